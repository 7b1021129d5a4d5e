/*
 * Deletes each given path on an AsyncTask worker thread. On the UI thread it passes true to the
 * callback only when every delete succeeded.
 */
package com.mellarex.Newplp2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and reports the result back on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for(String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails. With no
            // paths the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if(callback != null) {
            callback.onResult(deleted);
        }
    }
}
