/*
 * Saves a registered cache map to its index file while running as a foreground service. Each start
 * first posts the shared helper notification through startForeground. IntentService then queues
 * the request, and onHandleIntent runs it on a worker thread, looking the map up in
 * AudioCacheService's registry by file name. write and foregroundNotification are static so that
 * AudioCacheUpdater reuses them for its own saves and notification.
 */
package com.mellarex.Newplp2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to that file in the app's
 * files, then broadcasts SAVED, or ERROR when there is no such map or the write fails. Started as
 * a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String SAVED = "com.mellarex.Newplp2019.AudioCacheSaver.broadcast.SAVED";
    public static final String ERROR = "com.mellarex.Newplp2019.AudioCacheSaver.broadcast.ERROR";

    /** Differs from R.id.audio_download_notification, which AudioCacheService shows. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start before the request is queued, so the service is in the foreground
        // whenever it works.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if(request == null) {
            return;
        }
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // Stays ERROR unless the map exists and write returns without an exception.
        String result = ERROR;
        if(map != null) {
            try {
                write(this, filename, map);
                result = SAVED;
            } catch(IOException e) {
                // The failure is only logged; the receiver learns of it through the ERROR action.
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Replaces the app's file filename with the map.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents. The finally block closes the stream whether
        // or not writeTo succeeds.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * The quiet notification of the cache's helper services, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // Ongoing, with the service category and no title, so it only marks that work is running.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }
}
