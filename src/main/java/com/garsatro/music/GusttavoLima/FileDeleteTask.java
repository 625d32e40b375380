/*
 * Deletes each path given to execute on a background thread and then passes one combined true or
 * false to the callback on the main thread.
 */
package com.garsatro.music.GusttavoLima;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Receives the result of a FileDeleteTask.
     */
    public interface DeleteCallback
    {
        /**
         * @param deleted true if every file was deleted, otherwise false.
         */
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    /**
     * @param callback Callback told the result.
     */
    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure. If no paths are
            // given, the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // AsyncTask runs this on the main thread, so the callback may touch the UI.
        callback.onDeleteResult(deleted);
    }
}
