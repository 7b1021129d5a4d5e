/*
 * Hands out increasing ints starting at 1. The atomic increment keeps them distinct even when
 * several threads call at once.
 */
package com.mellarex.Newplp2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes and notification ids that no other call in this process has been given.
 */
public class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger();

    public static int next()
    {
        return last.incrementAndGet();
    }
}
