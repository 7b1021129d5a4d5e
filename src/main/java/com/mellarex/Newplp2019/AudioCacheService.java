/*
 * Runs as an Android service that holds one current in-memory AudioCacheMap, downloads remote
 * audio into a shared cache folder, and saves and loads maps through separate loader, saver and
 * updater services. Requests arrive through onStartCommand actions or direct calls on the bound
 * instance. Results come back as local broadcasts handled by four inner receivers, which update
 * item status, the pendingDownloads set and the activeDownloads counter, and then send this
 * service's own broadcasts to clients. A static registry maps cache file names to maps so they can
 * be looked up by name. Saves and loads are tracked by savingFile, loadingFile and nextFile, and
 * isModified compares lastChangeTime with lastSaveTime.
 */
package com.mellarex.Newplp2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that downloads audio files into a local cache and keeps
 * track of them in {@link AudioCacheMap} instances, which are loaded and
 * saved by helper services.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
    /** Action on the intent for saving the current cache. */
    public static final String ACTION_SAVE_CACHE = "com.mellarex.Newplp2019.AudioCache.action.SAVE_CACHE";
    /** Action on the intent for loading a cache from disk. */
    public static final String ACTION_LOAD_CACHE = "com.mellarex.Newplp2019.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mellarex.Newplp2019.AudioCache.action.SET_ITEM";
    /** Action on the intent to asynchronously download the file from the network to the local cache. */
    public static final String ACTION_DOWNLOAD = "com.mellarex.Newplp2019.AudioCache.action.DOWNLOAD";
    /** Action on the intent to asynchronously delete the file from the local cache. */
    public static final String ACTION_DELETE_CACHE = "com.mellarex.Newplp2019.AudioCache.action.DELETE";
    /**
     * The internet address of the file that needs to get saved in the cache.
     */
    public static final String EXTRA_FROM_URI = "com.mellarex.Newplp2019.extra.FROM_URI";
    /**
     * The file path of the saved file.
     */
    public static final String EXTRA_TO_PATH = "com.mellarex.Newplp2019.extra.TO_PATH";
    /**
     * The name of the cache file, also used as the key of its in-memory map.
     */
    public static final String EXTRA_FILENAME = "com.mellarex.Newplp2019.extra.FILENAME";

    /**
     * Read by onStartCommand for ACTION_DOWNLOAD; when true, startDownload downloads again even if
     * the item is flagged cached and its file exists.
     */
    public static final String EXTRA_OVERWRITE = "com.mellarex.Newplp2019.extra.OVERWRITE";

    /**
     * Used with ACTION_SAVE_CACHE: true saves only when isModified reports a change since the last
     * completed save; false or absent saves unconditionally.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mellarex.Newplp2019.extra.ONLY_IF_CHANGED";

    /**
     * Sent by broadcastLoaded with EXTRA_FILENAME, either after a plain load of the current file
     * or after a merge has folded another file into the current map.
     */
    public static final String LOADED = "com.mellarex.Newplp2019.AudioCache.broadcast.LOADED";

    /**
     * Sent with EXTRA_FILENAME when the loader or saver reports a cancel for the file this service
     * is waiting on.
     */
    public static final String CANCELLED = "com.mellarex.Newplp2019.AudioCache.broadcast.CANCELLED";

    /**
     * Carries the item key in EXTRA_FROM_URI and the removed file's path in EXTRA_TO_PATH.
     */
    public static final String DELETED = "com.mellarex.Newplp2019.AudioCache.broadcast.DELETED";
    /**
     * DOWNLOADING, DOWNLOADED and ALREADY_IN_CACHE carry the item key in EXTRA_FROM_URI and the
     * local path in EXTRA_TO_PATH. SAVED carries the saved cache file name in EXTRA_FILENAME.
     */
    public static final String DOWNLOADING = "com.mellarex.Newplp2019.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED = "com.mellarex.Newplp2019.AudioCache.broadcast.DOWNLOADED";
    public static final String ALREADY_IN_CACHE = "com.mellarex.Newplp2019.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String SAVED = "com.mellarex.Newplp2019.AudioCache.broadcast.SAVED";

    /**
     * Sent by statusListener on every item status change. EXTRA_STATUS holds the enum constant's
     * name and EXTRA_FILE holds the item key, not a cache file name.
     */
    public static final String STATUS_CHANGE = "com.mellarex.Newplp2019.AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_STATUS = "com.mellarex.Newplp2019.extra.STATUS";

    /**
     * In status and error broadcasts this holds an item key; broadcastError puts an empty string
     * here when no item applies.
     */
    public static final String EXTRA_FILE = "com.mellarex.Newplp2019.extra.FILE";
    /**
     * Sent in two shapes: with EXTRA_ERROR_MESSAGE plus the item key in EXTRA_FILE, or by
     * broadcastError with only an empty EXTRA_FILE.
     */
    public static final String ERROR = "com.mellarex.Newplp2019.AudioCache.broadcast.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mellarex.Newplp2019.extra.ERROR_MESSAGE";

    /**
     * Only has to create the service: onStartCommand does nothing more for it, because receivers
     * and the notification channel are set up in onCreate.
     */
    public static final String ACTION_START = "com.mellarex.Newplp2019.AudioCache.action.START";

    /**
     * The name of the current cache file.
     */
    private String currentFile = "";
    /**
     * Cache file to load once the running save has finished.
     */
    private String nextFile = "";
    /**
     * Created and registered in onCreate and cleared in onDestroy; the null checks there prevent
     * registering a second receiver.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file a load was last requested for, or empty. startLoad skips a repeat
     * request for the same name, and loader results naming any other file are not reported.
     */
    private String loadingFile;
    /**
     * Installed on every map that becomes current. It turns a map's delete outcome into a DELETED
     * broadcast, or an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The in-memory cache for the current cache file.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /** Optional listener that status changes are passed on to. */
    private StatusCallback clientListener;
    /**
     * Attached to the current map. Each change stamps lastChangeTime, which makes isModified true
     * until a later save completes. It then broadcasts STATUS_CHANGE and passes the change on to
     * clientListener when one is set.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcaster.sendBroadcast(intent);
            if(clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    /**
     * Downloads started by startDownload that have not finished yet. Each finish decrements it;
     * once it reaches zero or below it is clamped to zero, the current map is saved if modified,
     * and the foreground state ends and its notification is removed.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file being saved, or empty. startSaver skips a second save of the same
     * name, and saver results for other names are ignored.
     */
    private String savingFile;
    /**
     * Time in milliseconds of the latest status change, load or merge.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime when a matching SAVED result arrives, never from the time the result
     * arrived.
     */
    private long lastSaveTime;
    /** When the save in flight started: a change after it is not in the saved file. */
    private long saveStartTime;

    /**
     * Static, so it outlives any one service instance. It is created lazily as a ConcurrentHashMap
     * by registerMap and stays null until the first registration.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Built lazily and reused, so every progress update rebuilds the same notification under one
     * id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads this service is waiting on. It is null whenever it would be empty: each
     * removal that empties it resets it to null, and markQueued recreates it.
     */
    private Set<String> pendingDownloads;

    // Local broadcast manager used to send status broadcasts and to receive
    // results from the worker services.
    LocalBroadcastManager broadcaster;

    /**
     * Handles the loader's four results. MERGE_AND_DELETE tells merge requests from requestMerge
     * apart from plain loads from startLoad, and each kind is handled differently.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();

            if("com.mellarex.Newplp2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mellarex.Newplp2019.extra.MERGE_AND_DELETE", false);
                    if(merge) {
                        // Merging the current file into itself is skipped, because its data is
                        // already in the current map.
                        if(!filename.equals(currentFile)) {
                            // Merge the current cache into the loaded one, make it current
                            // and delete the loaded file.
                            AudioCacheMap loadedCache = findCacheMap(filename);
                            // If no map is registered under the loaded name, the merge does
                            // nothing, not even the broadcast.
                            if(loadedCache != null) {
                                // Rebinding both callbacks makes the loaded map's deletes and
                                // status changes reach this service once it becomes current.
                                loadedCache.deleteCallback = deleteCallback;
                                loadedCache.statusListener = statusListener;
                                // Entries of the current map are copied into the loaded one only
                                // when they are distinct objects, so a map never merges with
                                // itself.
                                if(loadedCache != cache
                                        && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                // The loaded map replaces the current one but is registered under
                                // currentFile. For example, with current file "a" and merged file
                                // "b", b's map absorbs a's entries and is stored as "a". Below,
                                // b's file is deleted, b is flagged not found and its registry
                                // entry is removed, so a later requestMerge("b") is skipped.
                                cache = loadedCache;
                                registerMap(currentFile, cache);

                                // Delete the loaded cache table's file so that the data isn't persisted.
                                File f = getFileStreamPath(filename);
                                if(f.exists()) {
                                    // The delete result is ignored; the not-found flag below is
                                    // set whether or not the file goes away.
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleter.execute(f.getAbsolutePath());
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if(filename != null
                                        && filename.length() > 0) {
                                    if(cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Stamping the change time makes isModified true, so the merged
                                // map is saved at the next saveIfModified.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        // else ignore since loaded in the map already
                    }
                    else {
                        // A plain load is applied only if its file is still current. If no map is
                        // registered under the name, switchCurrentFile makes and registers an
                        // empty one. Its startLoad call is skipped while loadingFile still holds
                        // this name, which is cleared only after that call.
                        if(filename.equals(currentFile)) {
                            switchCurrentFile(filename, true);
                            // Clearing nextFile stops the saver receiver from loading this same
                            // file again after the next save.
                            if(filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                        // else ignore because the current file has changed; the load is over
                        else if(filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }
            else if("com.mellarex.Newplp2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null
                        && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if("com.mellarex.Newplp2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.mellarex.Newplp2019.extra.MERGE_AND_DELETE", false);
                if(merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null
                        && filename.equals(loadingFile)){
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.mellarex.Newplp2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.mellarex.Newplp2019.extra.MERGE_AND_DELETE", false);
                if(!merge) {
                    if(filename != null
                            && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                // errors while merging are ignored
            }
        }
    }

    /**
     * Applies FileDownloader results to the current map. A result is accepted when the request was
     * stamped with the current cache file name, or when the current map already tracks the key.
     * Results for other keys are dropped, apart from the updater hand-off in the DOWNLOADED
     * branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent) {
            String msg;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mellarex.Newplp2019.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentFile;
            // startDownload and cancelDownload stamp currentFile into the request, so this is true
            // only if the same cache file is still current.
            if(filename != null
                    && filename.equals(AudioCacheService.this.currentFile)) {
                isForCurrentFile = true;
            }
            else {
                isForCurrentFile = false;
            }

            // markQueued adds to a set, so a key already queued by startDownload stays a single
            // entry.
            if("com.mellarex.Newplp2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null
                        && key.length() > 0
                        && (isForCurrentFile || cache.contains(key))) {
                    String path =intent.getStringExtra(EXTRA_TO_PATH);

                    cache.updateStatus(key, CacheItem.Status.DOWNLOADING);
                    markQueued(key);
                    AudioCacheService.this.broadcastDownloading(key,path);
                }
            }
            // Starts a second if chain, separate from the one above. The action has one value, so
            // only one branch still runs.
            if("com.mellarex.Newplp2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null
                        && key.length() > 0) {
                    boolean finished;
                    if(isForCurrentFile
                            || cache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setCached(key, true);
                        cache.updateStatus(key, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent supplied with the request is fired once the file is
                        // present; if it was cancelled, the result is still recorded and
                        // broadcast.
                        boolean isAutoPlay = intent.getBooleanExtra("com.mellarex.Newplp2019.extra.AUTOPLAY", false);
                        if(isAutoPlay) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mellarex.Newplp2019.extra.AUTOPLAY_INTENT");
                            if(autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore the error
                                }
                            }
                        }
                        // Only downloads this service counted decrement activeDownloads: ones for
                        // the current file, or keys still in pendingDownloads. This check has to
                        // come before the key is removed below, or queued keys would never count
                        // as finished.
                        if(isForCurrentFile
                                || isQueued(key)) {
                            finished = true;
                        }
                        else {
                            finished = false;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if(finished) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saving before stopForeground lets the new cached flag and status
                                // be written while the service is still in the foreground.
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for a cache file that is no longer current is handed to
                    // AudioCacheUpdater with SET_DOWNLOADED. Results of that hand-off arrive at
                    // AudioCacheUpdaterReceiver. If the current map also tracked the key, it was
                    // removed from pendingDownloads above, so that receiver's isQueued check fails
                    // and the counter is not decremented twice.
                    if(!isForCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if(filename != null
                                && !filename.isEmpty()
                                && key != null
                                && !key.isEmpty()
                                && path != null
                                && !path.isEmpty()) {

                            Intent updater = new Intent("com.mellarex.Newplp2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Pass along the downloader's extras
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.mellarex.Newplp2019.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.mellarex.Newplp2019.extra.KEY", key);
                            updater.putExtra("com.mellarex.Newplp2019.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if("com.mellarex.Newplp2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null
                        && key.length() > 0
                        && (isForCurrentFile
                            || cache.contains(key))) {
                    long progress = intent.getLongExtra("com.mellarex.Newplp2019.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mellarex.Newplp2019.extra.TOTAL_BYTES", 0L);

                    // For notification
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The text is the last path segment: "/x/audio/a.mp3" gives "a.mp3". A
                    // backslash is tried if there is no slash, a path without separators is shown
                    // whole, and a null path leaves the text empty.
                    String file = "";
                    if(path != null) {
                        int sep = path.lastIndexOf('/');
                        if(sep < 0) {
                            sep = path.lastIndexOf('\\');
                        }

                        if(sep >= 0) {
                            file = path.substring(sep + 1);
                        }
                        else {
                            file = path;
                        }
                    }
                    // Byte counts are cast to int for setProgress, with total as the maximum and
                    // indeterminate off.
                    Notification notification = getNotificationBuilder().setContentText(file)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.mellarex.Newplp2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null
                        && key.length() > 0
                        && (isForCurrentFile
                            || cache.contains(key))) {
                    cache.updateStatus(key, CacheItem.Status.CANCELLED);
                    if(isForCurrentFile
                            || isQueued(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mellarex.Newplp2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key != null
                        && key.length() > 0
                        && (isForCurrentFile
                            || cache.contains(key))) {
                    cache.updateStatus(key, CacheItem.Status.ERROR);

                    msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(msg != null
                            && msg.length() > 0) {
                        Intent err = new Intent();
                        err.setAction(AudioCacheService.ERROR);
                        err.addCategory(Intent.CATEGORY_DEFAULT);
                        err.putExtra(EXTRA_ERROR_MESSAGE, msg);
                        err.putExtra(EXTRA_FILE, key);
                        broadcaster.sendBroadcast(err);
                    }
                    else {
                        broadcastError();
                    }

                    if(isForCurrentFile
                            || isQueued(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the file in savingFile only. Each of the three outcomes clears
     * savingFile and then starts the load waiting in nextFile, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            String filename;

            if("com.mellarex.Newplp2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null
                        && filename.equals(savingFile)) {
                    // Using the start time, not the current time, keeps changes made while the
                    // save ran marked as unsaved. For example, a save starting at 1000, a status
                    // change at 1005 and SAVED at 1010 give lastSaveTime 1000 < lastChangeTime
                    // 1005, so isModified stays true.
                    lastSaveTime =  saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction(AudioCacheService.SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(saved);
                    savingFile = "";
                    if(nextFile != null
                            && nextFile.length() > 0) {
                        // startLoad already clears nextFile when it matches; the clear below also
                        // covers a load that startLoad skipped.
                        startLoad(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if("com.mellarex.Newplp2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null
                        && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(nextFile != null
                            && nextFile.length() > 0) {
                        startLoad(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if("com.mellarex.Newplp2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null
                        && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if(nextFile != null
                            && nextFile.length() > 0) {
                        startLoad(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED hand-off made by FileDownloaderReceiver for downloads
     * tied to a cache file that is no longer current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            String key;

            if("com.mellarex.Newplp2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mellarex.Newplp2019.extra.KEY");
                if(key != null
                        && key.length() > 0) {
                    String path = intent.getStringExtra("com.mellarex.Newplp2019.extra.PATH");

                    // Fires the autoplay PendingIntent that reaches this receiver through the
                    // downloader extras copied into the updater request.
                    boolean isAutoPlay = intent.getBooleanExtra("com.mellarex.Newplp2019.extra.AUTOPLAY", false);
                    if(isAutoPlay) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mellarex.Newplp2019.extra.AUTOPLAY_INTENT");
                        if(autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore the error
                            }
                        }
                    }

                    // Only a key still waiting in pendingDownloads finishes a counted download.
                    // Otherwise DOWNLOADED is still broadcast, but the counter and foreground
                    // state are left alone.
                    if(isQueued(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else {// Not queued, so no active download to finish.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.mellarex.Newplp2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mellarex.Newplp2019.extra.KEY");
                if(key != null
                        && key.length() > 0
                        && isQueued(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
            else if("com.mellarex.Newplp2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mellarex.Newplp2019.extra.KEY");
                if(key != null
                        && key.length() > 0
                        && isQueued(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    public AudioCacheService() {
    }

    /**
     * Sets up shared state before any command or binding is handled. Every receiver is registered
     * on the local broadcast manager, so only broadcasts sent within this app reach it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Every map keeps its downloaded files in this folder.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8. The id "audio_cache" must match the one used
        // in getNotificationBuilder. The channel is low importance, hidden on the lock screen, and
        // shows no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance, so the current map can be changed
        // and given a listener.
        if(cache == null
                || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;

        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mellarex.Newplp2019.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mellarex.Newplp2019.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mellarex.Newplp2019.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mellarex.Newplp2019.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mellarex.Newplp2019.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mellarex.Newplp2019.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mellarex.Newplp2019.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mellarex.Newplp2019.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // A newly registered saver receiver starts with no save pending; the loader
                // receiver below does the same for loads.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mellarex.Newplp2019.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mellarex.Newplp2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mellarex.Newplp2019.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mellarex.Newplp2019.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mellarex.Newplp2019.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mellarex.Newplp2019.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mellarex.Newplp2019.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; the service is not restarted automatically after being
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;

        if(action.equals(ACTION_START)) {
            // Setup is done in onCreate.
        }
        else if(action.equals(ACTION_SAVE_CACHE)) {
            // Without a file name the current file is saved. If both are empty, startSaver ignores
            // the request.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null
                    || filename.length() == 0) {
                if(currentFile != null
                        && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if(!onlyIfChanged
                    || isModified()) {
                saveFile(filename);
            }
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a file name the current file is reloaded; with both empty, startLoad ignores
            // the request.
            if((filename == null
                        || filename.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) {
                filename = currentFile;
            }

            startLoad(filename);
        }
        else if(action.equals(ACTION_SET_ITEM)) {

        }
        else if(action.equals(ACTION_DOWNLOAD)) {
            // Autoplay flag, overwrite flag, autoplay PendingIntent and URL are passed straight to
            // startDownload, which handles a missing or empty URL.
            boolean isAutoPlay = intent.getBooleanExtra("com.mellarex.Newplp2019.extra.AUTOPLAY", false);
            boolean isOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            PendingIntent autoplay = intent.getParcelableExtra("com.mellarex.Newplp2019.extra.AUTOPLAY_INTENT");
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            startDownload(uri, isOverwrite, isAutoPlay, autoplay);
        }
        else if (action.equals(ACTION_DELETE_CACHE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteFromCache(uri);
        }
        return START_NOT_STICKY;// Not restarted by the system after being killed
    }

    /**
     * Saves the current map under currentFile, but only if something changed since the start of
     * the last completed save.
     */
    private void saveIfModified() {
        if(isModified()) {
            startSaver(currentFile, cache);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts, so it can be found through findCacheMap.
     * Starting a save under another name replaces savingFile, so results for the earlier name are
     * then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null
                && filename.length() > 0
                && map != null
                && !filename.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);

            saver.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();

            // On Android 8 and later, a service started this way is expected to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Asks AudioCacheLoader to read the named cache file; the outcome arrives at
     * AudioCacheLoaderReceiver. An empty name or the name already being loaded is ignored.
     */
    final void startLoad(String filename) {
        if(filename != null
                && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loader);

            if(filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * An empty or null name is ignored; a null map removes the name's entry rather than storing
     * null.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if(filename != null
                && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is registered, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if(filename != null
                && filename.length() > 0
                && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        else {
            return null;
        }
    }

    /**
     * Skips files flagged notfound_ in preferences, and the current file. Only those are sent to
     * the loader with MERGE_AND_DELETE. notFound holds that flag.
     */
    public final void requestMerge(String filename) {
        // The filename must not be null, since length() is called on it before the null check
        // below; an empty name does nothing.
        if(filename.length() > 0) {
            boolean notFound;
            if(filename != null
                    && filename.length() > 0) {
                // Reads the flag that markNotFound writes, from the preferences file named after
                // this class, under "notfound_" plus the file name.
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
                else {
                    notFound = false;
                }
            }
            else {
                notFound = false;
            }
            if(!notFound) {
                if(!filename.equals(currentFile)) {
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra(EXTRA_FILENAME, filename);
                    loader.putExtra("com.mellarex.Newplp2019.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }

    /**
     * Makes the named map current. A registered map is adopted, gets this service's callbacks and,
     * when merge is true, absorbs the old current map's entries. Otherwise an empty map is
     * registered and a load is requested to fill it. currentFile changes last, in both cases.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap found = findCacheMap(filename);
        if(found == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            registerMap(filename, cache);

            startLoad(filename);
        }
        else {
            found.deleteCallback = deleteCallback;
            found.statusListener = statusListener;

            if(merge
                    && cache != null
                    && found != cache) {
                found.mergeFrom(cache);
            }

            cache = found;
        }
        currentFile = filename;
    }

    /**
     * The filename must not be null. Choosing the current name again does nothing. When another
     * file was current, its map is registered and saved under the old name before switching
     * without merge. With no current name, the switch merges, so items tracked before any file was
     * chosen carry over. For example, switching from "" to "a" with two tracked items copies both
     * into a's registered map.
     */
    public final void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            if(cache != null) {
                if(filename.equals(currentFile)) {
                    return;
                }
                else {
                    if(currentFile == null
                            || currentFile.length() <= 0) {
                        // Nothing to save without a current filename
                        switchCurrentFile(filename, true);
                    }
                    else {
                        registerMap(currentFile, cache);
                        saveFile(currentFile);
                        switchCurrentFile(filename, false);
                    }
                }
            }
            else {
                switchCurrentFile(filename, false);
            }
        }
    }

    /**
     * lastChangeTime moves on every status change and on each load. lastSaveTime moves, to the time
     * that save started, only when a SAVED result matches savingFile.
     */
    private boolean isModified() {
        // Both times start at zero, so a new service is unmodified until its first status change,
        // load or merge.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adds the URL to the list of those that are queued up for download.
     */
    private void markQueued(String uri) {
        // Recreates the set after it was reset to null when it last emptied.
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Checks to see if the URL is currently pending download.
     * @param uri A network address to check in queue.
     * @return True if the URL is currently queued for download.
     */
    final boolean isQueued(String uri) {
        // Null-safe on both the set and the key, so an empty queue or a null URL simply returns
        // false.
        return pendingDownloads != null
                && uri != null
                && pendingDownloads.contains(uri);
    }

    /**
     * Downloads without overwrite or autoplay; same results as the full overload.
     */
    public final boolean startDownload(String networkURI) {
        return startDownload(networkURI, false, false, null);
    }

    /**
     * The builder is ongoing, alerts only once and hides its timestamp, so repeated progress
     * updates replace the notification quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A URL that is already queued returns true and leaves the counter and the notification
     * unchanged. Otherwise the service enters the foreground when the download is handed to
     * FileDownloader.
     */
    public final boolean startDownload(String networkURI, boolean overwriteCache, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns false only when no map is current, the URL is null or empty, or caching is
        // disabled; otherwise returns true, including when the item is already cached.
        boolean ok;
        if(isQueued(networkURI)) {
            ok = true;// Return true because already queued
        }
        else {
            if(cache != null
                    && networkURI != null
                    && networkURI.length() > 0) {
                // Downloads when an overwrite is requested, when the item is not flagged cached,
                // or when its flag is set but the file is gone. For example, a cached item whose
                // file was cleared from the cache folder is fetched again.
                if(overwriteCache
                        || !cache.isCached(networkURI)
                        || !new File(cache.getPath(networkURI)).exists()) {
                    if(CachePolicy.isEnabled()) {
                        // Setting QUEUED triggers statusListener, so clients get STATUS_CHANGE and
                        // the map counts as modified.
                        cache.updateStatus(networkURI, CacheItem.Status.QUEUED);
                        File parent = new File(cache.getDirectory());
                        parent.mkdirs();

                        // A fresh path is stored in the map first, and the request then reads it
                        // back from the map.
                        String path = cache.newPath(networkURI);
                        cache.setPath(networkURI, path);

                        // FileDownloader service will trigger DOWNLOADING and DOWNLOADED
                        Intent request = new Intent(this, FileDownloader.class);
                        request.putExtra(EXTRA_FROM_URI, networkURI);
                        request.putExtra(EXTRA_TO_PATH, cache.getPath(networkURI));
                        request.putExtra("com.mellarex.Newplp2019.extra.ACCEPT_HEADER", "audio/*");
                        request.putExtra("com.mellarex.Newplp2019.extra.AUTOPLAY", autoplay);
                        // FileDownloaderReceiver compares this stamp with currentFile to decide
                        // whether the result belongs to the current map.
                        request.putExtra("com.mellarex.Newplp2019.extra.AUDIO_CACHE_FILENAME", currentFile);
                        request.putExtra("com.mellarex.Newplp2019.extra.TIMESTAMP", System.currentTimeMillis());
                        if(autoplayIntent != null) {
                            request.putExtra("com.mellarex.Newplp2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets false here; overwriteCache only decides above
                        // whether to download at all.
                        request.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        request.putStringArrayListExtra("com.mellarex.Newplp2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // The counter goes up before the service enters the foreground and the
                        // request starts; the key joins pendingDownloads after that.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        startService(request);
                        markQueued(networkURI);
                        ok = true;
                    } else {
                        ok = false;// Caching is not enabled
                    }
                } else {
                    // The file is already cached; report it so that
                    // listeners can switch to the local file.
                    cache.updateStatus(networkURI, CacheItem.Status.READY);
                    String path = cache.getPath(networkURI);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, networkURI);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(intent);

                    ok = true;// Return true because cached
                }
            }
            else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Sends a cancel request only for items that are QUEUED or DOWNLOADING. No status or counter
     * changes here; FileDownloaderReceiver's CANCELLED branch handles those.
     */
    public final void cancelDownload(String uriString) {
        if(cache != null
                && uriString != null
                && uriString.length() > 0) {
            CacheItem.Status status = cache.getStatus(uriString);

            if(status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mellarex.Newplp2019.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uriString);
                intent.putExtra("com.mellarex.Newplp2019.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mellarex.Newplp2019.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of an item and marks the item as no longer
     * cached. Returns false if caching is not enabled or the item is not
     * cached; otherwise returns true. If the file cannot be deleted an error
     * is broadcast.
     * @param networkURI the key of the item
     * @return true if the item was cached and its deletion was started
     */
    public final boolean deleteFromCache(final String networkURI) {
        boolean ok;

        if(cache != null
                && networkURI != null
                && networkURI.length() > 0
                && CachePolicy.isEnabled()
                && cache.isCached(networkURI)) {
            // An empty or null path skips the deletion and leaves the item's flags unchanged, but
            // the method still returns true.
            final String path = cache.getPath(networkURI);
            if(path != null
                    && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    // The map is captured now because onDestroy may set cache to null before the
                    // task finishes.
                    final AudioCacheMap deletingFrom = cache;
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if(success) {
                                // Once onDestroy has dropped the cache, the map the item was in.
                                AudioCacheMap map = cache != null ? cache : deletingFrom;
                                map.setCached(networkURI,false);
                                map.updateStatus(networkURI, CacheItem.Status.READY);
                                broadcastDeleted(networkURI, path);
                            }
                            else {
                                broadcastErrorFor(networkURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    // The file is already gone, so the flags are cleared right away and no DELETED
                    // broadcast is sent.
                    cache.setCached(networkURI, false);
                    cache.updateStatus(networkURI, CacheItem.Status.READY);
                }
            }
            ok = true;
        }
        else {
            ok = false;// Return false because nothing was in cache
        }
        return ok;
    }

    /**
     * These accessors act on the current map. After onDestroy sets cache to null, they return an
     * empty item, false or "" instead, and the setters do nothing.
     */
    public final CacheItem getCacheItem(String key) {
        if(cache != null) {
            return cache.get(key);
        } else {
            return CacheItem.empty();
        }
    }
    public final boolean isTracked(String key) {
        if(cache != null) {
            return cache.contains(key);
        } else {
            return false;
        }
    }
    public final boolean isInCache(String key) {
        if(cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }
    public final void setCacheFlag(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    public final void setProgress(String key, int progress) {
        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if(cache != null) {
            cache.updateStatus(key, status);
        }
    }

    public final String getFilePath(String key) {
        if(cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * Receivers are unregistered first, so no helper results arrive during teardown. Any unsaved
     * change is handed to the saver while cache is still set, because startSaver needs a map. The
     * callbacks are then detached so the map, which stays in the static registry, no longer calls
     * into this instance.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means a later bind calls onRebind instead of onBind.
        return true;// onRebind is called for later bindings
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, through which callers reach the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    final void broadcastDownloading(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, destination);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, destination);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction(AudioCacheService.LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction(AudioCacheService.CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(cancelled);
    }

    final void broadcastDeleted(String key, String path) {
        Intent deleted = new Intent();
        deleted.setAction(AudioCacheService.DELETED);
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        deleted.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(deleted);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when the failing load, save or
     * download gave no details.
     */
    final void broadcastError() {
        Intent err = new Intent();
        err.setAction(AudioCacheService.ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(err);
    }

    /**
     * The item key goes into EXTRA_FILE.
     */
    final void broadcastErrorFor(String key, String msg) {
        // Receivers read the message from EXTRA_ERROR_MESSAGE.
        Intent err = new Intent();
        err.setAction(AudioCacheService.ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, msg);
        err.putExtra(EXTRA_FILE, key);
        broadcaster.sendBroadcast(err);
    }

    /**
     * Sets the flag that requestMerge checks. apply() writes asynchronously, but the in-memory
     * preferences reflect it at once, so an immediate requestMerge already sees it.
     */
    private static void markNotFound(Context context, String filename) {

        if(filename != null
                && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

}
