/*
 * An IntentService that downloads URLs into files one request at a time on its worker thread and
 * announces each stage by local broadcast. onStartCommand records each cancel's time per URL on
 * the main thread. The worker checks that map before starting and again inside its copy loop, so a
 * cancel reaches a request whether it is still waiting in the queue or already copying. Every
 * broadcast carries the original request's extras, so receivers can tell which download it
 * concerns.
 */
package com.mellarex.Newplp2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into a file, reporting DOWNLOADING, PROGRESS and then exactly one of
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. A request has no action; every result
 * carries the request's extras.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.mellarex.Newplp2019.FileDownloader.action.CANCEL";

    public static final String DOWNLOADING = "com.mellarex.Newplp2019.FileDownloader.broadcast.DOWNLOADING";
    public static final String PROGRESS = "com.mellarex.Newplp2019.FileDownloader.broadcast.PROGRESS";
    public static final String DOWNLOADED = "com.mellarex.Newplp2019.FileDownloader.broadcast.DOWNLOADED";
    public static final String CANCELLED = "com.mellarex.Newplp2019.FileDownloader.broadcast.CANCELLED";
    public static final String ERROR = "com.mellarex.Newplp2019.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_ACCEPT_HEADER = "com.mellarex.Newplp2019.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mellarex.Newplp2019.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mellarex.Newplp2019.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mellarex.Newplp2019.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mellarex.Newplp2019.extra.TOTAL_BYTES";

    /** Shortest time between two PROGRESS broadcasts of a download. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Time of the latest cancel per URL. A request made at or before that time is cancelled,
     * whether it is still queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is noted here, on the main thread, so that it reaches requests already queued or
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel is keyed by URL. One sent without a timestamp extra is stamped now, so it
            // stops every request for that URL made up to this moment.
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Cancel intents are still passed on and queued. onHandleIntent then drops them because
        // they carry an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if(request == null
                || request.getAction() != null) {
            return;// Cancels were handled in onStartCommand
        }
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Checked before any I/O, so a request cancelled while queued sends only CANCELLED and
        // never DOWNLOADING.
        if(isCancelled(request)) {
            broadcast(CANCELLED, request, null);
            return;
        }
        File file = new File(path);
        // Without the overwrite extra, an existing file is left in place and the request is
        // reported as an ERROR.
        if(file.exists()
                && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(request, "File exists: " + path);
            return;
        }
        broadcast(DOWNLOADING, request, null);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 2xx statuses go on: 206 / 100 is 2 and passes, while 304 / 100 is 3 and becomes
            // an IOException that is reported as ERROR.
            int code = connection.getResponseCode();
            if(code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The type's parameters are dropped and the rest is lowercased before the check, so
            // "Audio/MPEG; charset=x" is compared as "audio/mpeg". When there is no type or no
            // list, nothing is refused.
            if(type != null
                    && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength gives -1 when the server sends no length, and that -1 goes out as
            // the total in every PROGRESS except the last.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = System.currentTimeMillis();
            boolean complete;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The read comes before the cancel check. A chunk read after a cancel is therefore
                // dropped unwritten, and n is left at that chunk's size instead of -1.
                while((n = in.read(buffer)) != -1
                        && !isCancelled(request)) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Sends at most one PROGRESS per 250 ms. Because lastProgress starts when
                    // copying begins, the first one comes no sooner than 250 ms in.
                    if(now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        broadcastProgress(request, done, total);
                        lastProgress = now;
                    }
                }
                // Only reaching the end of the stream counts as complete.
                complete = n == -1;
            } finally {
                out.close();
                in.close();
            }
            if(complete) {
                // With an unknown length the last PROGRESS uses done as the total, so receivers
                // see 5000 of 5000 instead of 5000 of -1.
                broadcastProgress(request, done, total < 0 ? done : total);
                broadcast(DOWNLOADED, request, null);
            }
            else {
                file.delete();
                broadcast(CANCELLED, request, null);
            }
        } catch(IOException e) {
            // Any IOException, including a malformed URL or a refused status or type, deletes
            // whatever is at path and sends ERROR with the exception's text.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        // A request is cancelled when a cancel for its URL was recorded at or after the request's
        // timestamp. A request stamped 1000 is cancelled by a cancel at 1200; one stamped 1300 is
        // not. A request without a timestamp counts as 0, so any recorded cancel stops it.
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return cancelTime != null
                && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent progress = new Intent();
        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcast(PROGRESS, request, progress);
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast(ERROR, request, error);
    }

    /**
     * Sends action with the request's extras and then those of result, if any.
     */
    private void broadcast(String action, Intent request, Intent result) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // The result's extras are put after the request's, so for a key in both the result's value
        // wins.
        if(result != null) {
            intent.putExtras(result);
        }
        broadcaster.sendBroadcast(intent);
    }
}
