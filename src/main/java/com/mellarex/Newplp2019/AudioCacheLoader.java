/*
 * Loads one cache index file on the service's worker thread and reports the outcome by local
 * broadcast. onHandleIntent calls read, which parses the file into a fresh AudioCacheMap, and only
 * a map that parsed completely is registered with AudioCacheService. The broadcast action tells
 * the outcome. The file name and the merge flag ride along so the receiver can match the reply to
 * its request.
 */
package com.mellarex.Newplp2019;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file from the app's files into a new AudioCacheMap, registers the map with
 * AudioCacheService under the file's name and then broadcasts LOADED; FILE_NOT_FOUND or ERROR
 * otherwise. A request has no action; EXTRA_FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String LOADED = "com.mellarex.Newplp2019.AudioCacheLoader.broadcast.LOADED";
    public static final String FILE_NOT_FOUND = "com.mellarex.Newplp2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ERROR = "com.mellarex.Newplp2019.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_MERGE_AND_DELETE = "com.mellarex.Newplp2019.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if(request == null) {
            return;
        }
        // A missing file gives FILE_NOT_FOUND. Unreadable or malformed content, which readFrom
        // turns into IOException, or any runtime failure gives ERROR. In both cases no map is
        // registered.
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // Registered before LOADED goes out: the receiver looks the map up by name.
            AudioCacheService.registerMap(filename, map);
            result = LOADED;
        } catch(FileNotFoundException e) {
            result = FILE_NOT_FOUND;
        } catch(IOException | RuntimeException e) {
            result = ERROR;
        }
        Intent intent = new Intent(result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Sent back as false when the request did not carry it.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The map held in the app's file filename. FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file, which onHandleIntent
        // reports on its own. The finally block closes the stream even when parsing fails.
        InputStream in = context.openFileInput(filename);
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }
}
