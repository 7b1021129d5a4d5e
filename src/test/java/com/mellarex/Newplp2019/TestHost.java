/*
 * Static helpers that let tests act as the device around the app. start and send hand intents to
 * services through a ServiceController and then call idle(), which drains each IntentService
 * worker looper before the main looper, so the intents are handled and their local broadcasts are
 * delivered. runStartedServices pulls the intents the app passed to startService and routes them
 * either to the bound instance or to a fresh one. All these paths share one startId counter. The
 * other helpers prepare binding, broadcast capture, media playback and the network station, or
 * drive a screen's list and context menu. ManagedDialogs sends Activity's managed-dialog calls to
 * the real Activity code through the DeviceDialogs reflector.
 */
package com.mellarex.Newplp2019;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/** What the host does for the app in tests: drives services, delivers broadcasts, knows the media. */
final class TestHost {
    /**
     * The last start id handed to onStartCommand. It is pre-incremented, so the first id is 1 and
     * every later start through any helper gets a larger one.
     */
    private static int startId;

    private TestHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service and hands it the intent, as startService would; then idles. */
    static <S extends Service> ServiceController<S> start(Class<S> cls, Intent intent) {
        // create() runs only onCreate. The intent is delivered in send, so first and later starts
        // take the same path.
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
        return send(controller, intent);
    }

    /** Another startService to a running service; then idles. */
    static <S extends Service> ServiceController<S> send(ServiceController<S> controller, Intent intent) {
        // withIntent replaces the controller's stored intent, so onStartCommand receives this
        // intent rather than the one the controller was built with.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
        return controller;
    }

    /** Runs what IntentServices' worker threads have queued, then the main looper (local broadcasts). */
    static void idle() {
        // Worker threads are found by scanning every live thread for a HandlerThread named with
        // the "IntentService[" prefix. getLooper returns null once a thread has quit, so a thread
        // that stops between the isAlive check and this call is skipped.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.isAlive() && t.getName().startsWith("IntentService[")) {
                Looper looper = ((HandlerThread) t).getLooper();
                if (looper != null) shadowOf(looper).idle();
            }
        }
        // The main looper runs last, so broadcasts the workers sent are delivered before idle
        // returns. Work that the main looper posts back to a worker during this pass waits for the
        // next idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services the app has started since the last call, as the device would, until none is
     * left: intents for the bound service go to it, others to a new instance of their service.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices(Service bound) throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes the intent from Robolectric's queue. The loop therefore
        // also runs services started while earlier ones were handled, and it ends when the queue
        // is empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The service class is taken from the intent's component, so only explicit intents can
            // be routed here.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The classes are compared exactly, so a subclass of the bound service's class counts
            // as a different service.
            if (bound != null && cls == bound.getClass()) {
                // onStartCommand is called directly on the bound instance, which bindable created,
                // so the state its clients already see is kept.
                bound.onStartCommand(intent, 0, ++startId);
                idle();
            } else {
                // Every intent for an unbound service builds and creates a new instance, even when
                // the same class was started earlier in this loop.
                start(cls, intent);
            }
        }
    }

    /** Creates the service and lets bindService reach it (connects after idle()). */
    static <S extends Service> S bindable(Class<S> cls) {
        ServiceController<S> controller = Robolectric.buildService(cls).create();
        S service = controller.get();
        // Robolectric hands this binder to any bindService call naming the component, and the
        // connection is made once the main looper runs. onBind is called only here with a bare
        // intent, so extras on the app's bind intent never reach it.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), cls), service.onBind(new Intent(app(), cls)));
        return service;
    }

    /** Records the local broadcasts with these actions (CATEGORY_DEFAULT, as the app sends them). */
    static List<Intent> record(String... actions) {
        // The filter starts empty and gets one action per argument; called with no actions, it
        // matches nothing.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The returned list fills in as broadcasts are delivered during later idle() calls. The
        // receiver is never unregistered.
        return received;
    }

    /** Every data source MediaPlayer is given plays for durationMs, prepared at once. */
    static void registerMedia(int durationMs) {
        // The provider ignores the source, so every path, URI or descriptor gets the same
        // duration; the second argument is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The station stand-in on the port the track arrays name; waits while another test holds it. */
    static Station station() throws IOException, InterruptedException {
        // The port is taken from the app's station_playlist string, so the station listens where
        // the app's stream URLs point.
        int port = Station.portOf(app().getString(R.string.station_playlist));
        // Tries up to 61 times, one second apart, while the port is bound elsewhere; the last
        // BindException is rethrown. Any other IOException propagates at once.
        for (int attempt = 0; ; attempt++) {
            try {
                return Station.start(port);
            } catch (BindException e) {
                if (attempt == 60) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** A screen's track row at position (R.id.recycler), scrolled into view. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A row that has not been laid out has no view holder. Scrolling to it and idling the main
        // looper lays it out.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses row index of the screen's track list and picks the context menu item titled by
     * the string titleRes; false (and the menu closed) when the menu has no such item.
     */
    static boolean pickContextItem(Activity screen, int index, int titleRes) {
        row(screen, index).performLongClick();
        idle();
        // The long-press menu is expected to be an AlertDialog whose adapter items are MenuItems;
        // both casts depend on this.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are compared against the screen's own resources, so the match follows the
            // current locale, and the first matching item is clicked.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return true;
            }
        }
        // The menu is dismissed so it does not stay showing over the screen for the test's next
        // step.
        menu.dismiss();
        idle();
        return false;
    }

    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs to itself: it prepares a dialog only when
     * it creates it, and the activity neither saves nor restores them. With this shadow (named in
     * robolectric.properties, so every test class shares it) the activity manages its dialogs as on
     * a device: onPrepareDialog before every show, shown dialogs restored after a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity this shadow is attached to, which the reflector calls target.
         */
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct method runs Activity's real showDialog instead of this shadow. The call
            // does not recurse back here, and onCreateDialog and onPrepareDialog run as the
            // framework decides.
            return reflector(DeviceDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DeviceDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DeviceDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DeviceDialogs {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }
}
