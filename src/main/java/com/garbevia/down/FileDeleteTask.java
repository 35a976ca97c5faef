package com.garbevia.down;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and reports whether it is gone on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
