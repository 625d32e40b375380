/*
 * Handles SET_DOWNLOADED intents one at a time on the worker thread. It takes the cache file name,
 * item key and downloaded path from the extras, marks the item cached and DOWNLOADED in the map
 * for that file, and writes the map to the file's private index. When the file has a registered
 * map, that shared object is changed, so its status callback fires. Otherwise a map that is never
 * registered is built from the stored index. The answer always carries the key and path, and the
 * autoplay extras are added only on success.
 */
package com.garsatro.music.GusttavoLima;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to, in its registered map if there is
 * one, and writes that file's stored index. Broadcasts SAVED (with the autoplay extras) or ERROR.
 * Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.garsatro.music.GusttavoLima.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.garsatro.music.GusttavoLima.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.garsatro.music.GusttavoLima.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garsatro.music.GusttavoLima.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.garsatro.music.GusttavoLima.extra.KEY";
    static final String EXTRA_PATH = "com.garsatro.music.GusttavoLima.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.garsatro.music.GusttavoLima.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.garsatro.music.GusttavoLima.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        // The map still registered for the file is updated, so it keeps the item when the file is
        // current again. Else a file that is not stored yet is started with this one item.
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        Intent result = new Intent(BROADCAST_SAVED);
        try {
            if (map == null) {
                // This map is not registered, so only the written index keeps the change.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // File name and flag are set before the status, so the item is complete when a
            // registered map's status callback runs.
            map.setFileName(key, AudioCacheService.getFileName(path));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            // The autoplay extras are copied only after the write has succeeded.
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            result.putExtra(EXTRA_AUTOPLAY_INTENT, intent.<Parcelable>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result.setAction(BROADCAST_ERROR);
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
