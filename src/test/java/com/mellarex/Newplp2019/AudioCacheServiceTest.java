/*
 * Drives AudioCacheService through downloads, cancels, deletes, index saves, loads and merges, and
 * checks the broadcasts it sends and the files it leaves. setUp starts a Station on a free port,
 * makes AsyncTasks run inline and starts the service. It then records every AudioCache broadcast
 * and every FileDownloader progress broadcast, as short names in seen and as intents in received.
 * Robolectric only records service starts, so deliverNext hands each one to a helper controller
 * kept per class. pump alternates between the helpers' worker loopers and the main looper until no
 * start is left.
 */
package com.mellarex.Newplp2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AudioCacheService driven as the host drives services: its helper services run when the test
 * hands them the intents the service started; the files come from the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action suffixes; setUp appends each one to the AudioCache broadcast prefix, so a single
     * filter catches them all.
     */
    private static final String[] BROADCASTS = {"LOADED", "CANCELLED", "DELETED", "DOWNLOADING",
            "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "STATUS_CHANGE", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, so a class that is started several times keeps one instance, as a
     * running service would.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * seen holds the short names in arrival order for order checks, and received holds the
     * matching intents at the same indexes so last can read their extras.
     */
    private final List<String> seen = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private BroadcastReceiver recorder;
    private Station station;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Every start, of the cache service or of a helper, gets a fresh id, as the host hands out.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        station = Station.start(0);
        base = "http://localhost:" + station.getPort() + "/";
        // AsyncTask work then runs synchronously on the thread that executes it, so it completes
        // within a looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        IntentFilter filter = new IntentFilter("com.mellarex.Newplp2019.FileDownloader.broadcast.PROGRESS");
        for (String name : BROADCASTS) {
            filter.addAction("com.mellarex.Newplp2019.AudioCache.broadcast." + name);
        }
        // An intent that carries categories matches only a filter that lists each of them, so this
        // admits broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cache = startCache();
        // Registered after the service's receivers, so PROGRESS finds its notification updated.
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The short name is the text after the last dot, so an action ending in
                // .broadcast.STATUS_CHANGE becomes STATUS_CHANGE.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("STATUS_CHANGE")) {
                    name += " " + intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                } else if (name.equals("PROGRESS")) {
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // Progress is read back from the posted notification, which gives names like
                    // PROGRESS 32044/32044 when the current value equals the maximum.
                    name += " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                seen.add(name);
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager outlives the test: its receivers go.
        controller.destroy();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        station.stop();
        // registerMap is static state too; passing null for both index names used here keeps one
        // test's registered index from reaching the next.
        for (String name : new String[] {"audio_cache.dat", "Audio583093_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    /** Started with ACTION_START; the binder's service is returned. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startCache() {
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START))
                .create().startCommand(0, startId++);
        // onBind returns a ServiceBinder whose serviceRef leads to the running service, which the
        // tests then call directly.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, startId++);
    }

    /** The helper service of its class, one instance per test, created on first use. */
    private ServiceController<? extends Service> helper(Class<?> cls) {
        return helpers.computeIfAbsent(cls, c -> Robolectric.buildService(c.asSubclass(Service.class)).create());
    }

    /** The worker thread's looper of an IntentService helper. */
    private Looper worker(Class<?> cls) {
        // mServiceLooper is IntentService's private worker looper; reflection reaches it so the
        // intents queued on it can be run or held.
        return ReflectionHelpers.getField(helper(cls).get(), "mServiceLooper");
    }

    /** Hands the next started service intent to its helper; false when there is none. */
    private boolean deliverNext() throws ClassNotFoundException {
        // Takes the oldest recorded start and runs it on the helper of the named class, creating
        // that helper when it is first needed.
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return false;
        }
        helper(Class.forName(next.getComponent().getClassName())).withIntent(next).startCommand(0, startId++);
        return true;
    }

    /** Runs helpers, their workers and the main looper until nothing is left to do. */
    private void pump() throws ClassNotFoundException {
        // The workers idle first and the main looper after, so what the workers post is delivered
        // in the same round; the loop goes on while a started service remains.
        do {
            for (Class<?> cls : new ArrayList<>(helpers.keySet())) {
                shadowOf(worker(cls)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliverNext());
    }

    /**
     * Searches from the end, so the newest broadcast with that suffix is returned; a miss fails
     * and lists everything seen.
     */
    private Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith("." + name)) {
                return received.get(i);
            }
        }
        throw new AssertionError(name + " not received in " + seen);
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private Intent download(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    @Test
    public void downloadLandsInCacheWithProgressAndAutoplayThenIsAlreadyInCache() throws Exception {
        String url = base + "files/interview.wav";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(download(url).putExtra("com.mellarex.Newplp2019.extra.AUTOPLAY", true)
                .putExtra("com.mellarex.Newplp2019.extra.AUTOPLAY_INTENT", autoplay));
        // The foreground notification is up as soon as the command is handled, before any helper
        // has run.
        assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);
        pump();

        // The notification shows the downloader's progress.
        assertTrue(seen.remove("PROGRESS 32044/32044"));
        // Once the progress entry is removed, the order is fixed: queued, then downloading, then
        // downloaded, with each status change just before its own broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), seen);
        String path = last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The file is stored in the audio folder under the app's cache folder.
        assertEquals(new File(app.getCacheDir(), "audio").getPath(), new File(path).getParent());
        assertArrayEquals(fetch(url), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isInCache(url));
        assertEquals(path, cache.getFilePath(url));
        // LocalBroadcastManager delivers within the process without going through the application,
        // so the first broadcast the application recorded is the autoplay PendingIntent's.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        seen.clear();
        // A second request for a cached URL is still accepted, but it ends at READY and
        // ALREADY_IN_CACHE with the same path.
        assertTrue(cache.startDownload(url));
        pump();
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), seen);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // No new download: the service stays out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String url = base + "files/interview.wav";
        // The helper is created first, so its worker looper exists and can be paused before
        // anything is delivered.
        helper(FileDownloader.class);
        shadowOf(worker(FileDownloader.class)).pause();
        cache.startDownload(url);
        // The download intent reaches FileDownloader but waits on the paused worker, so the item
        // is still QUEUED when the cancel comes.
        deliverNext();
        cache.cancelDownload(url);
        // The start that the cancel recorded is delivered while the worker is still held; the
        // queue runs only after unPause.
        deliverNext();
        shadowOf(worker(FileDownloader.class)).unPause();
        pump();

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE CANCELLED"), seen);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsThatItCannot() throws Exception {
        String a = base + "files/news.wav";
        String b = base + "files/concert.wav";
        cache.startDownload(a);
        cache.startDownload(b);
        pump();
        File fileA = new File(cache.getFilePath(a));
        File fileB = new File(cache.getFilePath(b));

        command(new Intent(AudioCacheService.ACTION_DELETE_CACHE).putExtra(AudioCacheService.EXTRA_FROM_URI, a));
        pump();
        assertEquals(a, last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(fileA.exists());
        assertFalse(cache.isInCache(a));

        // A folder that holds a file cannot be deleted.
        assertTrue(fileB.delete() && fileB.mkdir() && new File(fileB, "x").createNewFile());
        command(new Intent(AudioCacheService.ACTION_DELETE_CACHE).putExtra(AudioCacheService.EXTRA_FROM_URI, b));
        pump();
        Intent error = last("ERROR");
        assertEquals(b, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The message names the path the service tried to delete, and the item stays in the cache.
        assertEquals("Unable to delete " + fileB.getPath(), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(cache.isInCache(b));

        // A delete still running when the service is destroyed ends all the same.
        assertTrue(new File(fileB, "x").delete());
        assertTrue(cache.deleteFromCache(b));
        controller.destroy();
        assertEquals(b, last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(fileB.exists());
    }

    @Test
    public void savedIndexLoadsBackWithItsItems() throws Exception {
        String url = base + "files/news.wav";
        cache.setCurrentFile("audio_cache.dat");
        cache.startDownload(url);
        pump();
        seen.clear();
        command(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        // The save goes to AudioCacheSaver; its worker writes the file now, but the SAVED
        // broadcast waits on the main looper.
        deliverNext();
        shadowOf(worker(AudioCacheSaver.class)).idle();   // its SAVED is received in pump(), after the change
        // Ten milliseconds on the clock give the status change below a later time than the write
        // above.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        // Setting a status for a URL that is not yet tracked adds it, here as QUEUED; the reload
        // below finds it again.
        cache.setStatus(base + "files/concert.wav", CacheItem.Status.QUEUED);
        pump();
        // The change came after the file was written: a save of changes only still writes it.
        command(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        pump();
        // One SAVED comes from the first save and one from the only-if-changed save, which shows
        // the second save was not skipped.
        assertEquals(2, Collections.frequency(seen, "SAVED"));
        String path = cache.getFilePath(url);

        // A new process: nothing registered, the index comes from its file.
        controller.destroy();
        AudioCacheService.registerMap("audio_cache.dat", null);
        cache = startCache();
        cache.setCurrentFile("audio_cache.dat");
        // The pump lets the service read the file and send LOADED with the file's name.
        pump();
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertEquals(path, cache.getFilePath(url));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(base + "files/concert.wav").status);
    }

    @Test
    public void mergeFoldsAnotherIndexInAndDeletesItsFile() throws Exception {
        String mine = base + "files/news.wav";
        String theirs = base + "files/concert.wav";
        cache.setCurrentFile("Audio583093_cache.dat");
        // A status set while the other index is current goes to that index's file, which exists
        // after the pump while the current index does not hold the URL.
        cache.setStatus(theirs, CacheItem.Status.QUEUED);
        cache.setCurrentFile("audio_cache.dat");
        cache.setStatus(mine, CacheItem.Status.PAUSED);
        pump();
        assertTrue(app.getFileStreamPath("Audio583093_cache.dat").exists());
        assertFalse(cache.isTracked(theirs));

        // requestMerge loads the other file into the current index and deletes the file, and the
        // entries from both keep their statuses.
        cache.requestMerge("Audio583093_cache.dat");
        pump();
        assertEquals("Audio583093_cache.dat", last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(theirs).status);
        assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem(mine).status);
        assertFalse(app.getFileStreamPath("Audio583093_cache.dat").exists());
        // A merged file is not asked for again.
        cache.requestMerge("Audio583093_cache.dat");
        // No service start is recorded for a file that has already been merged.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherIndexIsRecordedInItsFile() throws Exception {
        String url = base + "files/news.wav";
        // The download starts while the other index is current, and current is switched back
        // before it runs, so its record goes to the other index's file.
        cache.setCurrentFile("Audio583093_cache.dat");
        cache.startDownload(url);
        cache.setCurrentFile("audio_cache.dat");
        pump();
        assertFalse(cache.isTracked(url));
        assertEquals(url, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // Unregistering that index and selecting it again makes it load from its file, where the
        // finished download is DOWNLOADED and holds the station's bytes.
        AudioCacheService.registerMap("Audio583093_cache.dat", null);
        cache.setCurrentFile("Audio583093_cache.dat");
        pump();
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertArrayEquals(fetch(url), Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
    }

    @Test
    public void unacceptableTypeAndRefusedConnectionEndInError() throws Exception {
        // A port taken from a socket that is then closed has no listener, so a connection to it is
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each case pairs a URL with text its error message must contain: the HTML page is refused
        // for its content type, and the closed port fails to connect.
        String[][] cases = {{base + "7.html", "Unacceptable content type text/html"},
                {"http://localhost:" + closedPort + "/files/news.wav", "ConnectException"}};
        for (String[] failure : cases) {
            String url = failure[0];
            seen.clear();
            cache.startDownload(url);
            pump();
            // The status change comes just before the ERROR broadcast, which arrives last.
            assertEquals("STATUS_CHANGE ERROR", seen.get(seen.size() - 2));
            // The service passes the downloader's message on, with the item's key.
            assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(failure[1]));
            assertEquals(url, last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
            // A failed download leaves no file and takes the service out of the foreground.
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertTrue(shadowOf(controller.get()).isForegroundStopped());
        }
    }
}
