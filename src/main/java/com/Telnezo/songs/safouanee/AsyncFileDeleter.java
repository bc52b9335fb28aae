package com.Telnezo.songs.safouanee;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether every one
 * of them went.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteListener listener;

    public AsyncFileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteFinished(deleted);
    }
}
