/*
 * Marks one downloaded track in a cache index file and saves it, off the main thread, in a
 * foreground service. onHandleIntent prefers the map already registered with AudioCacheService
 * under that file name, so a loaded copy sees the change. Otherwise it reads the file, or starts
 * an empty map when the file does not exist. The updated map is written through
 * AudioCacheSaver.write. The reply starts as ERROR and becomes SAVED only after the write returns.
 */
package com.mellarex.Newplp2019;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not AudioCacheService's current one:
 * the key becomes cached and DOWNLOADED with the downloaded file, and the file is written back.
 * Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.mellarex.Newplp2019.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String SAVED = "com.mellarex.Newplp2019.AudioCacheUpdater.broadcast.SAVED";
    public static final String ERROR = "com.mellarex.Newplp2019.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mellarex.Newplp2019.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mellarex.Newplp2019.extra.KEY";
    private static final String EXTRA_PATH = "com.mellarex.Newplp2019.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mellarex.Newplp2019.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mellarex.Newplp2019.extra.AUTOPLAY_INTENT";

    /** Differs from AudioCacheService's and AudioCacheSaver's notifications. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Null requests, and requests without SET_DOWNLOADED, are dropped without a broadcast.
        if(request == null
                || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(ERROR);
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if(map == null) {
                try {
                    // Other read failures, such as a malformed file, reach the outer catch and
                    // give ERROR, so such a file is never overwritten with a nearly empty map.
                    map = AudioCacheLoader.read(this, filename);
                } catch(FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The pinned flag and file name are set before the status, so a status listener
            // hearing DOWNLOADED already finds the item cached with its file.
            map.setCached(key, true);
            map.setPath(key, path);
            map.updateStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);

            // Reached only when no earlier step threw; otherwise the intent keeps its ERROR
            // action.
            result.setAction(SAVED);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay extras pass through unchanged for the receiver to act on, and they are
            // sent only with SAVED.
            result.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch(IOException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added for both outcomes so receivers can match the reply to its track.
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
