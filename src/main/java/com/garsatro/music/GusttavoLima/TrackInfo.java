/*
 * Reads a track's title, artist, album, genre and year with MediaMetadataRetriever on a new thread
 * and posts the outcome back through a Handler. lookup starts the thread and returns at once, and
 * read fills the TrackInfo. The track's bitrate is written straight onto the AudioItem from the
 * worker thread.
 */
package com.garsatro.music.GusttavoLima;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.util.HashMap;

/**
 * Metadata of a track, read by Android's MediaMetadataRetriever.
 */
final class TrackInfo
{
    String title;
    String artist;
    String album;
    String genre;
    String year;

    /**
     * Look up the info of a track on a worker thread. The track's bitrate is set from the reader.
     * @param track The track looked up.
     * @param source Where its data is read: a URL or a path in the cache.
     * @param listener Gets the result on the handler's thread; null if the reader knew nothing.
     * @param failure Runs on the handler's thread if the reader cannot read the source.
     * @param handler Handler of the thread that gets the answer.
     * @return false if there is no source to look up, otherwise true.
     */
    static boolean lookup(final AudioItem track, final String source, final ResultListener listener,
            final Runnable failure, final Handler handler)
    {
        // Returns false without starting a thread, so neither the listener nor the failure runs
        // for an empty source.
        if ((source == null) || (source.length() == 0)) {
            return false;
        }
        // Returning true only means the thread was started; the result arrives later on the
        // handler's thread.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A source containing :// is treated as a URL and set with an empty header map;
                // anything else is treated as a file path.
                if (source.contains("://")) {
                    retriever.setDataSource(source, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(source);
                }
                final TrackInfo info = read(retriever);
                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (bitrate != null) {
                    // A bitrate that is not an integer throws NumberFormatException, which is a
                    // RuntimeException, so the failure runs instead of the listener.
                    track.bitrate = Integer.parseInt(bitrate.trim());
                }
                handler.post(() -> listener.onResult(info));
            } catch (RuntimeException e) {
                // Only RuntimeException is caught here, including the IllegalArgumentException
                // that setDataSource throws for a source it cannot open.
                handler.post(failure);
            } finally {
                try {
                    // The retriever is released on every path, and any error from release is
                    // ignored so it cannot replace the result already posted.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }, "TrackInfo").start();
        return true;
    }

    /**
     * Read the fields from a reader that has its data source.
     * @return The info, or null if no field is known.
     */
    private static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with none of the five fields gives null rather than an empty TrackInfo. This
        // null is the null the listener receives.
        if ((info.title == null) && (info.artist == null) && (info.album == null)
                && (info.genre == null) && (info.year == null)) {
            return null;
        }
        return info;
    }
}
