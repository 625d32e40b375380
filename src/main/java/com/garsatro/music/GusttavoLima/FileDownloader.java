/*
 * Handles download requests one after another on the IntentService worker thread. It checks for an
 * earlier cancel, broadcasts DOWNLOADING, streams the HTTP body into the partial file with
 * throttled PROGRESS broadcasts, and then renames the partial file onto the destination. Cancels
 * come in through onStartCommand on the main thread and are stored per source URI in cancelTimes,
 * which the worker reads before connecting and after each chunk. A request ends with a CANCELLED,
 * ERROR or DOWNLOADED broadcast, sent through LocalBroadcastManager with the request's source,
 * destination and cache file name.
 */
package com.garsatro.music.GusttavoLima;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one at a time, into the partial path beside its destination and then
 * moves it to the destination. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService
{
    /**
     * A cancel intent needs EXTRA_FROM_URI. EXTRA_TIMESTAMP is optional and defaults to the moment
     * it arrives.
     */
    static final String ACTION_CANCEL = "com.garsatro.music.GusttavoLima.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.garsatro.music.GusttavoLima.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.garsatro.music.GusttavoLima.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.garsatro.music.GusttavoLima.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.garsatro.music.GusttavoLima.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.garsatro.music.GusttavoLima.FileDownloader.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garsatro.music.GusttavoLima.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_ACCEPT_HEADER = "com.garsatro.music.GusttavoLima.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garsatro.music.GusttavoLima.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TIMESTAMP = "com.garsatro.music.GusttavoLima.extra.TIMESTAMP";
    static final String EXTRA_AUTOPLAY = "com.garsatro.music.GusttavoLima.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.garsatro.music.GusttavoLima.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = "com.garsatro.music.GusttavoLima.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.garsatro.music.GusttavoLima.extra.TOTAL_BYTES";

    /**
     * Shortest time between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Time of the latest cancel by source. A download queued at or before that time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name given here is the name of the single worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a download
        // that is still queued or already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // cancelTimes is a ConcurrentHashMap because it is written here on the main thread
                // and read on the worker thread. A later cancel for the same URI replaces the
                // earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Every intent is queued, CANCEL included. The CANCEL itself does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Return true if a cancel for the source came after the download was queued.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled. For example, a download queued at 1000 is cancelled by a
        // cancel at 1000 or 1500. A download queued at 2000 after that cancel runs normally.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this method too, because onStartCommand queues them; their work was
        // already done on the main thread.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp gets 0, so any cancel ever recorded for its URI (a time of
        // at least 0) cancels it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // A download cancelled while still queued never opens a connection, but it still reports
        // CANCELLED.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        // Data is written only to the partial file, so the destination path exists only after a
        // full, uncancelled copy has been renamed onto it.
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the response code sends the request. The code, content type and body all
            // come from that one response.
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            // "text/html; charset=utf-8" gives "text/html".
            String mimeType = ((contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any 2xx status is accepted. Anything else becomes an error holding the code, the
            // server's message and the URI.
            if ((responseCode < 200) || (responseCode > 299)) {
                error = "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri;
            } else if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType + ": " + fromUri;
            } else {
                // getContentLength returns -1 when the length is unknown, so EXTRA_TOTAL_BYTES can
                // be -1.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
                long lastProgressTime = 0;
                // If the directory can't be created, the FileOutputStream below throws, and that
                // becomes the error.
                partial.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        // Checked before each chunk is written, so a cancel stops the download
                        // within one read, and that chunk is dropped.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = System.currentTimeMillis();
                        // With chunks arriving every 100 ms, about every fifth chunk sends
                        // PROGRESS. Bytes keep counting between broadcasts, so each one reports
                        // the full total so far.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            Intent progress = createBroadcast(BROADCAST_PROGRESS, intent);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                            progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                } finally {
                    // Both streams are closed before the rename, so the renamed file holds every
                    // written byte.
                    out.close();
                    in.close();
                }
                // The rename is skipped after a cancel. A failed rename counts as an error, and
                // the partial file is then deleted below.
                if (!cancelled && !partial.renameTo(new File(toPath))) {
                    error = "Unable to move " + partial + " to " + toPath;
                }
            }
        } catch (IOException e) {
            // toString keeps the exception class name along with its message.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (cancelled || (error != null)) {
            // On success the partial file was already renamed, so only a cancelled or failed
            // download leaves one to remove.
            partial.delete();
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, intent);
        } else if (error != null) {
            Intent result = createBroadcast(BROADCAST_ERROR, intent);
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } else {
            Intent result = createBroadcast(BROADCAST_DOWNLOADED, intent);
            // Only a successful download passes the autoplay flag and intent on, and each falls
            // back to false or null when the request lacked it.
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            result.putExtra(EXTRA_AUTOPLAY_INTENT, intent.<Parcelable>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Create a broadcast carrying the source, destination and cache file name of a download.
     */
    private Intent createBroadcast(String action, Intent request) {
        // Every broadcast repeats the request's source, destination and cache file name, so a
        // receiver can match it to its download.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        result.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return result;
    }

    /**
     * Used for the broadcasts that need no more extras than createBroadcast adds.
     */
    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }
}
