/*
 * Runs one save per intent on the worker thread. It looks up the map registered under
 * EXTRA_FILENAME, writes it as JSON to the private file of the same name, and broadcasts the
 * result together with the file name. The service enters the foreground in onCreate, before any
 * intent is handled, and shares its notification builder and notification id with
 * AudioCacheUpdater.
 */
package com.garsatro.music.GusttavoLima;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to the stored index of that
 * file and broadcasts SAVED or ERROR. Runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_SAVED = "com.garsatro.music.GusttavoLima.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.garsatro.music.GusttavoLima.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Build the foreground notification of the services that write stored indexes.
     * @param context Context of the service.
     * @return A quiet notification on the "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps repeated posts of the same notification quiet, and no time is
        // shown.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String action = BROADCAST_ERROR;
        // With no registered map there is nothing to write, so the answer is ERROR and the file is
        // left as it was.
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
