package com.garsatro.music.GusttavoLima;

/**
 * Download callback tied to one AudioItem; every result is handed to the owner together with that
 * item.
 */
final class Audioplayer_1585516719_0ada30d92d$16 implements Downloader.PlaylistCallback {
    final Audioplayer_1585516719_0ada30d92d owner;
    final AudioItem item;

    Audioplayer_1585516719_0ada30d92d$16(Audioplayer_1585516719_0ada30d92d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onStatus(String title, int trackIndex) {
        // Only track indices -3 and -1 update streamTitle; any other index is ignored.
        if (trackIndex == -3 || trackIndex == -1) {
            owner.streamTitle = title;
        }
    }
}
