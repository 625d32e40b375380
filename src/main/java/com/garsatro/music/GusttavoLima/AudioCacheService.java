package com.garsatro.music.GusttavoLima;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the audio cache for the current file.
 */
public class AudioCacheService extends Service implements AudioCacheCallback
{
    /**
     * Setting keys.
     */
    private static final String SETTINGS_FILE = "AudioCacheService";
    private static final String SETTINGS_FILE_NOT_FOUND = "notfound_";

    /**
     * Listener for cache items being deleted from the cache.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // A failed delete is reported with the key and path instead of a delete broadcast.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Default maximum number of cache entries.
     */
    static int getDefaultCacheSize() {
        // The map capacity used for every newly created cache.
        return 1024;
    }

    /**
     * The current map. It is replaced whenever the current file changes.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Caches associated with a filename.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * An empty name means no file is current yet. setCurrentFile(String) treats that as the first
     * switch.
     */
    private String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    /**
     * File name of a cache waiting to be loaded once the current save has finished.
     */
    private String pendingFileName = "";
    /**
     * Every item status change updates this. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Used to broadcast events to other application components.
     */
    LocalBroadcastManager localBroadcastManager;

	/**
	 * Receiver for FileDownloader events.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.garsatro.music.GusttavoLima.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without a file name is never treated as belonging to the current file.
            boolean isCurrentFile = ((fileName != null) && fileName.equals(currentFileName));

            if ("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Events are handled for the current file, and also for other files whose key is
                // present in the current map.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.containsKey(fromUri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marking the key pending makes the later DOWNLOADED, CANCELLED or ERROR
                    // broadcast count it off activeDownloads, even when the download belongs to
                    // another cache file.
                    addPendingDownload(fromUri);

                    // Broadcast item is downloading
                    Intent newIntent = new Intent();
                    newIntent.setAction(AudioCacheService.ACTION_DOWNLOADING);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    newIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(newIntent);
                }
            }

            if ("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.containsKey(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garsatro.music.GusttavoLima.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.garsatro.music.GusttavoLima.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be read before the key is removed from pendingDownloads below,
                        // because isPending returns false once the key is gone and the download
                        // would then never be counted off activeDownloads.
                        boolean updateForegroundToggle = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty. isPending and addPendingDownload
                                // both accept a null set.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (updateForegroundToggle) {
                            // activeDownloads is clamped at zero. The cache is saved and the
                            // foreground notification removed only when the last counted download
                            // ends.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is forwarded to
                    // AudioCacheUpdater so that file's stored cache records it. This also happens
                    // when the key was updated in the current map above. All three of file name,
                    // key and path must be non-empty, or nothing is forwarded.
                    if (!isCurrentFile) {
                        // Mark the item as downloaded in the cache file it belongs to
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((fileName != null) && !fileName.isEmpty() &&
                            (fromUri != null) && !fromUri.isEmpty() &&
                            (path != null) && !path.isEmpty()) {
                            Intent service = new Intent(
                                    "com.garsatro.music.GusttavoLima.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras are copied first so that AUTOPLAY and
                                // AUTOPLAY_INTENT reach the updater. The three puts below then
                                // override the file name, key and path.
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.garsatro.music.GusttavoLima.extra.AUDIO_CACHE_FILENAME", fileName);
                            service.putExtra("com.garsatro.music.GusttavoLima.extra.KEY", fromUri);
                            service.putExtra("com.garsatro.music.GusttavoLima.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
                // The DOWNLOADING block above does not return, but no other action matches after
                // it.
                return;
            }

            if ("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.containsKey(fromUri))) {
                    long amountTransferred = intent.getLongExtra("com.garsatro.music.GusttavoLima.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garsatro.music.GusttavoLima.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String name = ((toPath != null) ? getFileName(toPath) : "");
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(name);
                    // The shared builder is reused, so this replaces the text and progress of the
                    // previous update. Notifying with the same id updates the foreground
                    // notification in place.
                    builder.setProgress((int) totalBytes, (int) amountTransferred, false);
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

			if ("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.containsKey(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
				}
                return;
			}

			if ("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.containsKey(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // Broadcast the error message as the file extra
                            Intent newIntent = new Intent();
                            // Here the message travels in EXTRA_FILE. broadcastErrorMessage
                            // instead puts the message in EXTRA_ERROR_MESSAGE and the key in
                            // EXTRA_FILE, so receivers must check both forms.
                            newIntent.setAction(ACTION_ERROR);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(newIntent);
                        } else {
                            // The generic error carries an empty EXTRA_FILE.
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
			}
		}
	}

    /**
     * Receiver for AudioCacheSaver events.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garsatro.music.GusttavoLima.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service started is acknowledged. A SAVED broadcast for any
                // other name is ignored. lastSaveTime is set only here, so after a cancelled or
                // failed save hasUnsavedChanges stays true.
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();

                    // Notify listeners that save has completed
                    Intent newIntent = new Intent();
                    newIntent.setAction(ACTION_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(newIntent);

                    // Clear saving flag
                    savingFileName = "";

                    // Start loading pending item
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // savingFileName is already cleared, so a save queued by the load does not
                        // clash. startLoading also clears pendingFileName when the names match.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.garsatro.music.GusttavoLima.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Notify listeners that save has been cancelled
                    broadcastCancelled(fileName);

                    // Clear saving flag
                    savingFileName = "";

                    // Start loading pending item
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.garsatro.music.GusttavoLima.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Notify listeners that there was an error
                    broadcastError();

                    // Clear saving flag
                    savingFileName = "";

                    // Start loading pending item
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Receiver for AudioCacheLoader events.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    // Merge loads never touch loadingFileName, so they run alongside a normal load
                    // of the current file.
                    if (intent.getBooleanExtra("com.garsatro.music.GusttavoLima.extra.MERGE_AND_DELETE", false)) {
                        // Merge file into current cache and delete it
                        if (mergeAndDelete(fileName)) {
                            // Update last change time
                            lastChangeTime = System.currentTimeMillis();

                            // Notify listeners that the audio cache file has changed
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // loadingFileName is cleared only after this call. If no map is registered
                        // under fileName, the startLoading inside setCurrentFile sees the same
                        // name in loadingFileName and does not start a second load.
                        setCurrentFile(fileName, true);

                        // Clear pending flag
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // Update last change time
                        lastChangeTime = System.currentTimeMillis();

                        // Notify listeners that the audio cache file has changed
                        broadcastLoaded(fileName);

                        // Clear loading flag
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // File load has been cancelled
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is tracking is acknowledged.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    // Notify listeners that load has been cancelled
                    broadcastCancelled(fileName);

                    // Clear loading flag
                    loadingFileName = "";
                }
                return;
            }

            if ("com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The file is marked so that loadAndMerge never tries to merge it again.
                if (intent.getBooleanExtra("com.garsatro.music.GusttavoLima.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    // File load has failed because the file doesn't exist
                    broadcastError();

                    // Clear loading flag
                    loadingFileName = "";
                }
                return;
            }

            if ("com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // There was an error loading the file
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.garsatro.music.GusttavoLima.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        // Notify listeners that there was an error
                        broadcastError();

                        // Clear loading flag
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Receiver for AudioCacheUpdater events.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garsatro.music.GusttavoLima.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.garsatro.music.GusttavoLima.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.garsatro.music.GusttavoLima.extra.PATH");
                    if (intent.getBooleanExtra("com.garsatro.music.GusttavoLima.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.garsatro.music.GusttavoLima.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a pending key is counted off activeDownloads. Either way listeners are
                    // told the item was downloaded.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            if ("com.garsatro.music.GusttavoLima.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.garsatro.music.GusttavoLima.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.garsatro.music.GusttavoLima.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.garsatro.music.GusttavoLima.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Switch to the cache of a new file, registering and loading it if it
     * isn't known yet.
     *
     * @param newFileName The new filename.
     * @param transfer true to transfer state from the current cache into an already registered one.
     */
    private void setCurrentFile(String newFileName, boolean transfer) {
        // Set load target file
        AudioCacheMap newCache = findCache(newFileName);
        // An unknown name gets a fresh empty map that is registered at once and filled by the
        // loader.
        if (newCache == null) {
            newCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            newCache.statusCallback = statusListener;
            registerCache(newFileName, newCache);
            // Start loading cache
            startLoading(newFileName);
        } else {
            // A registered map may carry listeners from earlier use or none at all, so both are
            // rebound to this service.
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusCallback = statusListener;
            // Only a map that already exists receives the timestamp of the map being replaced. A
            // freshly created map gets nothing from it.
            if (transfer && (cache != null) && (newCache != cache)) {
                newCache.setTimestamp(cache);
            }
        }
        // The new map becomes current at once, even while its load is still running.
        cache = newCache;
        currentFileName = newFileName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            // The download notification is kept quiet: hidden on the lock screen, with no badge,
            // light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register notification channel
            notificationManager.createNotificationChannel(channel);
        }

        // Create new cache if necessary
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        cache.statusCallback = statusListener;

        // Register broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garsatro.music.GusttavoLima.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsatro.music.GusttavoLima.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garsatro.music.GusttavoLima.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garsatro.music.GusttavoLima.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the receiver resets the saving flag, so no earlier save is waited
                // on.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garsatro.music.GusttavoLima.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsatro.music.GusttavoLima.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garsatro.music.GusttavoLima.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garsatro.music.GusttavoLima.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver is already unregistered here, so this instance never sees the result
        // of this save.
        saveIfChanged();
        // Listeners are detached because the map may stay in the static registry after this
        // service is gone.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Get the directory containing the cached files.
     * @return The cache directory. Returns an empty string if there is no cache.
     */
    public final String getCacheDirectory() {
        return ((cache != null) ? cache.getDirectory() : "");
    }

    /**
     * Make a file the current one. The cache of the previous file is saved first.
     * @param fileName Name of the new current file.
     */
    public final void setCurrentFile(String fileName) {
        // fileName must not be null. An empty name is ignored.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // For the first file there is nothing to save, so the current map hands over its
                // timestamp instead.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // The outgoing map is registered under its own name before the save starts, so it
                // stays reachable by name after cache is replaced.
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // After a switch no timestamp is carried from the outgoing map.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Check if this cache contains an item.
     * @param key Key of the item to check for.
     * @return true if this cache contains the item, otherwise false.
     */
    public final boolean containsItem(String key)
    {
        return ((cache != null) ? cache.containsKey(key) : false);
    }

    /**
     * Get a cached item.
     * @param key Key of the item to retrieve.
     * @return The item specified. Returns the default item if there is no cache.
     */
    public final CacheItem getCacheItem(String key)
    {
        return ((cache != null) ? cache.get(key) : CacheItem.getDefault());
    }

    /**
     * Return the full path for a cache item.
     * @param key Key of the item.
     * @return The full path for the cache item. Returns an empty string if there is no cache.
     */
    public final String getCachedPath(String key) {
        return ((cache != null) ? cache.getCachedPath(key) : "");
    }

    /**
     * Return the full path for a cache item which has partial data present.
     * @param key Key of the item.
     * @return The path for partial cache data. Returns an empty string if there is no cache.
     */
    public final String getPartialPath(String key) {
        return ((cache != null) ? cache.getPartialPath(key) : "");
    }

    /**
     * Check if an item is cached.
     * @param key Key of the item.
     * @return true if the item exists otherwise false.
     */
    public final boolean isCached(String key) {
        return ((cache != null) ? cache.isCached(key) : false);
    }

    /**
     * Set the status of an item.
     * @param key Key of the item.
     * @param status The new status.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
	    if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Set the status and progress value of an item.
     * @param key Key of the item.
     * @param progress Progress value to set.
     * @param status The new status.
     */
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    /**
     * Set the progress value of an item.
     * @param key Key of the item.
     * @param progress Progress value to set.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Set the flag of an item.
     * @param key Key of the item.
     * @param flag The flag value.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Broadcast action when an audio cache item status changes.
     */
    public static final String ACTION_STATUS_CHANGE = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra key for intent status event broadcast.
     * Should contain the current status of an audio cache item.
     */
    public static final String EXTRA_STATUS = "com.garsatro.music.GusttavoLima.extra.STATUS";
    /**
     * Extra key for intent status event broadcast.
     * Should contain the filename of the audio cache item that has changed status.
     */
    public static final String EXTRA_FILE = "com.garsatro.music.GusttavoLima.extra.FILE";

    /**
     * Status change listener for cache items.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Any status change counts as an unsaved change and is later written by saveIfChanged.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            Intent newIntent = new Intent();
            newIntent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_STATUS, status.name());
            newIntent.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(newIntent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private StatusCallback externalListener;

    /**
     * Return true if any entries in the cache were changed since the last cache save.
     * @return true if changes have occured since the last cache save otherwise false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Broadcast action when audio cache saving completes for the current file.
     */
    public static final String ACTION_SAVED = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.SAVED";
    /**
     * Broadcast action when audio cache saving or loading is cancelled.
     */
    public static final String ACTION_CANCELLED = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.CANCELLED";
    /**
     * Broadcast action when an audio cache error occurs.
     */
    public static final String ACTION_ERROR = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.ERROR";
    /**
     * Broadcast action when audio cache loading completes for the current file.
     */
    public static final String ACTION_LOADED = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.LOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADING = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.garsatro.music.GusttavoLima.AudioCache.broadcast.DELETED";
    public static final String EXTRA_FROM_URI = "com.garsatro.music.GusttavoLima.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.garsatro.music.GusttavoLima.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.garsatro.music.GusttavoLima.extra.ERROR_MESSAGE";

    /**
     * Register a CacheMap for a filename, or remove the registration if the map is null.
     * @param fileName The filename to register the map for.
     * @param newCache The map to register.
     */
    public static void registerCache(String fileName, AudioCacheMap newCache)
    {
        // Null or empty names are ignored. A null map removes the registration, since the map
        // accepts no null values.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (newCache != null) {
                    caches.put(fileName, newCache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Find a CacheMap associated with a filename.
     * @param fileName The filename to search for.
     * @return The AudioCacheMap found for the filename. Returns null if no map is found.
     */
    public static AudioCacheMap findCache(String fileName) {
        Map<String, AudioCacheMap> cacheMap = null;

        if ((fileName != null) && (fileName.length() > 0)) {
            // registerCache is the only place the registry is created. The
            // result is null until something has been registered.
            cacheMap = caches;
        }
        return ((cacheMap != null) ? cacheMap.get(fileName) : null);
    }

    /*
     * Mark a file as not found.
     * @param context Context used to access storage.
     * @param fileName The filename of the cache to mark.
     */
    private static void markFileNotFound(Context context, String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // The key is the prefix plus the file name, e.g. "notfound_" plus "a.cache"
                    // gives "notfound_a.cache". This class never clears it. apply writes it
                    // asynchronously.
                    editor.putBoolean(SETTINGS_FILE_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveCache(String fileName)
    {
        // Save cache file
        startSaver(fileName, cache);
    }

    /**
     * Start the AudioCacheLoader.
     * @param fileName Name of the virtual file to load.
     */
    final void startLoading(String fileName) {
        // At most one load is tracked. Asking again for the same name is ignored. Asking for
        // another name replaces loadingFileName, so CANCELLED or ERROR from the earlier load are
        // then ignored.
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra(EXTRA_FILENAME, fileName);

            loadingFileName = fileName;

            startService(service);

            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Load another cache file to merge it into the current cache and delete it,
     * unless it was marked as not found.
     * @param fileName Name of the other cache.
     */
    public final void loadAndMerge(String fileName) {
        // fileName must not be null. The current file is never merged into itself.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(SETTINGS_FILE_NOT_FOUND + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra(EXTRA_FILENAME, fileName);
                service.putExtra("com.garsatro.music.GusttavoLima.extra.MERGE_AND_DELETE", true);
                startService(service);
            }
        }
    }

    /**
     * Broadcast an error.
     */
    final void broadcastError()
    {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast an error message for an item.
     * @param key Key of the item that caused the error.
     * @param message The error message.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        newIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast when the audio cache loading has finished.
     * @param fileName Filename for the cache that finished loading.
     */
    final void broadcastLoaded(String fileName) {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_LOADED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(newIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_CANCELLED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast when an item is downloaded into the cache.
     * @param fromUri Source of the download.
     * @param toPath Destination download path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_DOWNLOADED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast when an item is removed from the cache.
     * @param fromUri Source of the file. Used as a key for cache entries.
     * @param path Full path for the file.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_DELETED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Broadcast that an item is already in the cache.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent newIntent = new Intent();
        newIntent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FROM_URI, fromUri);
        newIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Import content from another cache into the current cache,
     * and delete the other cache.
     * @param fileName Name of the other cache.
     * @return true if the other cache was found, otherwise false.
     */
    final boolean mergeAndDelete(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
            AudioCacheMap newCache = findCache(fileName);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteListener = cacheDeleteListener;
                    newCache.statusCallback = statusListener;
                    // The map loaded for fileName becomes current and is registered under
                    // currentFileName. The previous map only passes on what setTimestamp copies.
                    if ((newCache != cache) && (cache != null)) {
                        newCache.setTimestamp(cache);
                    }
                    cache = newCache;
                    registerCache(currentFileName, cache);
                }

                // The stored cache file lives in the app's private files directory. Its deletion
                // runs in the background and its result is not used.
                File virtualFile = getFileStreamPath(fileName);
                String virtualFilePath = virtualFile.getAbsolutePath();

                // Delete virtual file
                if (virtualFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                        }
                    });
                    deleteTask.execute(virtualFilePath);
                }

                // Mark non-existence of cache settings key
                markFileNotFound(this, fileName);

                // Remove virtual file cache if it exists
                if ((fileName != null) && (fileName.length() > 0)) {
                    // The map now lives only under the current name, so its registration under the
                    // merged name is dropped.
                    Map<String, AudioCacheMap> cacheMap = caches;
                    if (cacheMap != null) {
                        cacheMap.remove(fileName);
                    }
                }

                // True means the map was found and merged, whether or not a stored file existed.
                return true;
            }
        }
        return false;
    }

    /**
     * Start the AudioCacheSaver.
     * @param fileName Name of the virtual file to save.
     * @param newCache The cache map to save.
     */
    private void startSaver(String fileName, AudioCacheMap newCache) {
        // A save already running for the same name is not started again. A null map or an empty
        // name is ignored.
        if ((fileName != null) && (fileName.length() > 0) && (newCache != null) && !fileName.equals(savingFileName)) {
            Intent service = new Intent(this, AudioCacheSaver.class);

            // Register cache map for save or copy operation
            registerCache(fileName, newCache);

            // Begin save operation
            service.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;

            ContextCompat.startForegroundService(this, service);
        }
    }

    /**
     * If there are unsaved changes in the cache, save them.
     */
    private void saveIfChanged() {
        // A save already in progress for the current name suppresses a second one in startSaver.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            // Save cache file
            saveCache(currentFileName);
        }
    }

    /**
     * Get a filename from a path.
     * @param path Path containing the filename.
     * @return The filename only, discarding the path.
     */
    static String getFileName(String path) {
        String fileName = "";
        if (path != null) {
            fileName = path;
	        // A backslash is looked for only when there is no slash. For example "/a/b.mp3" gives
	        // "b.mp3", "C:\x\y.mp3" gives "y.mp3", and null gives "".
	        int index = fileName.lastIndexOf('/');
	        if (index < 0) {
	            index = fileName.lastIndexOf('\\');
            }
	        if (index >= 0) {
	            fileName = fileName.substring(index + 1);
	        }
        }
        return fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind locally and get this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Download a file with the specified callbacks for AudioPlayer.
     * @param fromUri Source to download from.
     * @param overwrite true to download again even if the file is already cached, otherwise false.
     * @param autoplay true to autoplay the file after download is complete, otherwise false.
     * @param autoPlayIntent Intent to send when autoplaying audio. Ignored when AutoPlay is false.
     * @return true if the download was queued, is already queued or the file is already cached, otherwise false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent)
    {
        // A key already being downloaded returns true at once, without touching the notification
        // or the counter.
        if (isPending(fromUri)) {
            return true;
        }

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (!overwrite && cache.isCached(fromUri)) {
                String cachedPath = cache.getCachedPath(fromUri);
                // A cached flag is not enough. The file must also exist on disk, otherwise the
                // item is downloaded again.
                if (new File(cachedPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    return true;
                }
            }
            // Without a network the status is left untouched and false is returned.
            if (NetworkUtils.isNetworkAvailable()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Create cache directory
                File directory = new File(cache.getDirectory());
                directory.mkdirs();

                // The file name is stored in the map before the destination path is read below, so
                // the path passed to the downloader uses this name.
                String fileName = cache.createFileName(fromUri);
                cache.setFileName(fromUri, fileName);

                // Start the download
                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra(EXTRA_FROM_URI, fromUri);
                service.putExtra(EXTRA_TO_PATH, cache.getCachedPath(fromUri));
                service.putExtra("com.garsatro.music.GusttavoLima.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.garsatro.music.GusttavoLima.extra.AUTOPLAY", autoplay);
                // The download records which cache file was current when it started. The receivers
                // compare it with currentFileName, so a download that finishes after a file switch
                // is routed to the cache it belongs to.
                service.putExtra("com.garsatro.music.GusttavoLima.extra.AUDIO_CACHE_FILENAME", currentFileName);
                service.putExtra("com.garsatro.music.GusttavoLima.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    service.putExtra("com.garsatro.music.GusttavoLima.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cached-file check above is skipped.
                service.putExtra("com.garsatro.music.GusttavoLima.extra.OVERWRITE", false);
                ArrayList<String> mimeFilter = new ArrayList<>();
                // Responses of type text/html are rejected by the downloader.
                mimeFilter.add("text/html");
                service.putStringArrayListExtra("com.garsatro.music.GusttavoLima.extra.UNACCEPTABLE_MIME_TYPES", mimeFilter);
                showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
                startService(service);
                // The key is added after the downloader is started. The DOWNLOADING broadcast adds
                // it again, which the set keeps as one entry.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Cancel the download for a given source to download from.
     * @param fromUri Source of the download.
     */
    public final void cancelDownload(String fromUri)
    {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = cache.getStatus(fromUri);
            // Only queued or downloading items are cancelled. The outcome arrives as a CANCELLED
            // broadcast from the downloader.
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent newIntent = new Intent("com.garsatro.music.GusttavoLima.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                newIntent.putExtra(EXTRA_FROM_URI, fromUri);
                newIntent.putExtra("com.garsatro.music.GusttavoLima.extra.TIMESTAMP", System.currentTimeMillis());
                newIntent.putExtra("com.garsatro.music.GusttavoLima.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(newIntent);
            }
        }
    }

    /**
     * Delete an entry from the cache.
     * @param key Key of the entry to delete.
     * @return true if the entry was cached and its deletion was started, otherwise false.
     */
    public final boolean deleteFromCache(String key)
    {
        if (cache != null) {
            if ((key != null) && (key.length() > 0)) {
                if (cache.isCached(key)) {
                    final String path = cache.getCachedPath(key);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    // cache is read when the callback runs, so this updates
                                    // whichever map is current at that time.
                                    if (deleted) {
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    // Returns true for any cached item, including one with an empty path where
                    // nothing is done.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queue download for a given source to download from.
     * @param fromUri Source to download from.
     * @return Status of the queued download (true if download queued or already queued otherwise false).
     */
    public final boolean queueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Ticker text for the ongoing audio download notification.
     */
    private static final String AUDIO_DOWNLOAD_NOTIFICATION_TICKER = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;
    private Set<String> pendingDownloads;

    /**
     * Handle service commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. Actions not listed below are ignored.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Service start
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Close the cache, flushing data to disk
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without a name and without a current file, the empty name makes startSaver do
            // nothing.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                // Filename not specified, use current filename
                fileName = currentFileName;
            }
            // Save only if necessary
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load cache
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                // Filename not specified, use current filename
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Set cache item fields
        } else if (action.equals(ACTION_DOWNLOAD)) {
			// Download a file
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.garsatro.music.GusttavoLima.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garsatro.music.GusttavoLima.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garsatro.music.GusttavoLima.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
			// Delete a file if it is cached
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFromCache(fromUri);
        }

        // START_NOT_STICKY -- Tells the system not to restart this service if the system kills it.
        return START_NOT_STICKY;
    }

    /**
     * Get the notification builder.
     * @return The notification builder created or ready to be used.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // "audio_cache" must match the channel id created in onCreate. One builder is shared
            // by every download notification.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker(AUDIO_DOWNLOAD_NOTIFICATION_TICKER)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Count an active download and show the notification as a foreground service.
     * @param notification Notification to show.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Each call counts one active download. The count is only reduced when a pending download
        // finishes, is cancelled or fails.
        activeDownloads++;

        // Start foreground service
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Add a source to the list of downloads in progress.
     * @param fromUri Source to download from.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) {
            // A set, so repeated adds of one key keep a single entry. The counter, however, counts
            // calls.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Return true if the source is in the list of downloads in progress.
     * @param fromUri Source to download from.
     * @return true if the source is in the list of downloads in progress otherwise false.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Service action to start the audio cache service.
     */
    public static final String ACTION_START = "com.garsatro.music.GusttavoLima.AudioCache.action.START";
    /**
     * Service action to save the audio cache.
     */
    public static final String ACTION_SAVE_CACHE = "com.garsatro.music.GusttavoLima.AudioCache.action.SAVE_CACHE";
    /**
     * Service action to load the audio cache.
     */
    public static final String ACTION_LOAD_CACHE = "com.garsatro.music.GusttavoLima.AudioCache.action.LOAD_CACHE";
    /**
     * Extra key for service intent used to specify an optional filename.
     */
    public static final String EXTRA_FILENAME = "com.garsatro.music.GusttavoLima.extra.FILENAME";
    /**
     * Extra key for service intent used to specify if cache should only be saved
     * if there are unsaved changes.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.garsatro.music.GusttavoLima.extra.ONLY_IF_CHANGED";
    /**
     * Service action to set a cache item. Currently ignored.
     */
    public static final String ACTION_SET_ITEM = "com.garsatro.music.GusttavoLima.AudioCache.action.SET_ITEM";
    /**
     * Service action to download an entry into the cache.
     */
    public static final String ACTION_DOWNLOAD = "com.garsatro.music.GusttavoLima.AudioCache.action.DOWNLOAD";
    /**
     * Service action to delete an item from the cache.
     */
    public static final String ACTION_DELETE = "com.garsatro.music.GusttavoLima.AudioCache.action.DELETE";
}
