/*
 * Fetches the text of a playlist link over HTTP on a new thread, splits it into entry URLs and
 * hands the outcome back on the main thread. download is the entry point: fetch reads the body,
 * parse fills a DownloadResult, and a runnable posted to the main looper calls onError when
 * something failed and then always calls onResult. parse can also be used by itself on text
 * already at hand.
 */
package com.garsatro.music.GusttavoLima;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a playlist link (M3U or PLS) and parses its entries.
 */
final class Downloader
{
    /**
     * Error code: the playlist could not be fetched.
     */
    static final int ERROR_FETCH = -1;
    /**
     * Error code: the playlist holds no entry.
     */
    static final int ERROR_NO_ENTRY = -3;

    /**
     * Receives the outcome of a playlist download on the main thread.
     */
    interface PlaylistCallback
    {
        /**
         * Called last for every download, with no entries when it failed.
         * @param result The entries found.
         */
        void onResult(DownloadResult result);

        /**
         * Called before onResult when the download went wrong.
         * @param message What went wrong.
         * @param code One of the ERROR_ codes.
         */
        void onError(String message, int code);
    }

    private Downloader()
    {
    }

    /**
     * Fetch and parse a playlist link on a worker thread.
     * @param url The link.
     * @param callback Gets the outcome on the main thread.
     */
    static void download(final String url, final PlaylistCallback callback)
    {
        // The handler is made on the calling thread, but it is bound to the main looper, so both
        // callbacks run on the main thread whichever thread calls download.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final DownloadResult result = new DownloadResult();
            String message = null;
            // Code 0 means success. Both error codes are negative, so they can never be mistaken
            // for it.
            int code = 0;
            try {
                // A bad URL, a non-200 response or a read failure all arrive here as IOException
                // and become ERROR_FETCH. An empty list after parsing becomes ERROR_NO_ENTRY, and
                // the empty result is still delivered.
                parse(fetch(url), result);
                if (result.entries.isEmpty()) {
                    message = "No entry in " + url;
                    code = ERROR_NO_ENTRY;
                }
            } catch (IOException e) {
                message = "Unable to download " + url + ": " + e.getMessage();
                code = ERROR_FETCH;
            }
            // The lambda below can only capture effectively final locals, so the values are copied
            // here.
            final String errorMessage = message;
            final int errorCode = code;
            handler.post(() -> {
                // Both calls run in one posted runnable, so onError always comes right before
                // onResult.
                if (errorCode != 0) {
                    callback.onError(errorMessage, errorCode);
                }
                callback.onResult(result);
            });
        }, "Downloader").start();
    }

    /**
     * Read the text of a URL.
     */
    private static String fetch(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, 204 included, is thrown as an IOException with text such
            // as "HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined again with '\n', so parse sees one kind of line ending
                    // whatever the server sent.
                    text.append(line).append('\n');
                }
            }
            return text.toString();
        } finally {
            // Runs on both the success and the throwing path.
            connection.disconnect();
        }
    }

    /**
     * Add the entries of an M3U or PLS text to a result. In a PLS text the entries are the
     * FileN= lines; in an M3U text every line that is neither blank nor a # comment.
     */
    static void parse(String text, DownloadResult result)
    {
        // Only the first non-blank text decides the format, and the test ignores case, so
        // "[Playlist]" also selects PLS.
        boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
        // Splitting on an optional '\r' accepts both Windows and Unix line endings.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (pls) {
                int equals = line.indexOf('=');
                if ((equals > 4) && line.regionMatches(true, 0, "File", 0, 4)) {
                    result.entries.add(line.substring(equals + 1).trim());
                }
            } else if ((line.length() > 0) && !line.startsWith("#")) {
                result.entries.add(line);
            }
        }
    }
}
