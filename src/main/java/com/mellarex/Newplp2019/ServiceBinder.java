/*
 * Holds a service behind a weak reference, so a client keeping the binder does not keep the
 * service reachable; serviceRef.get() returns null once the service has been collected.
 */
package com.mellarex.Newplp2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; clients reach the service through serviceRef.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder (S service)
    {
        serviceRef = new WeakReference<> (service);
    }
}
