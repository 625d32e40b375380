/*
 * Runs one load per intent on the IntentService worker thread. It reads the stored JSON index
 * named by EXTRA_FILENAME from the app's private files into a fresh map sized by the service
 * default, then registers that map with AudioCacheService under the same name. It answers with a
 * local broadcast whose action gives the outcome, with the file name and the merge flag copied in
 * so a receiver can match the answer to its request.
 */
package com.garsatro.music.GusttavoLima;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Loads the stored index of a cache file into a new map, registers it with AudioCacheService
 * under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST_LOADED = "com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.ERROR";
    /**
     * Extra key, true when the loaded cache is to be merged into the current one. Echoed in every
     * broadcast.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.garsatro.music.GusttavoLima.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        String action = BROADCAST_LOADED;
        // A missing file is reported apart from a read failure, and nothing is registered for it.
        if (!file.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.readFrom(file);
                AudioCacheService.registerCache(fileName, map);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
