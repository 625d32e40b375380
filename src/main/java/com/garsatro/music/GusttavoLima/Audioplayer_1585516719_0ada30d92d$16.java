/*
 * Download callback bound to one AudioItem: results are handed to the owner's handleDownloadResult
 * with that item, and errors may set the owner's errorMessage.
 */
package com.garsatro.music.GusttavoLima;

final class Audioplayer_1585516719_0ada30d92d$16 implements Downloader.PlaylistCallback {
    final Audioplayer_1585516719_0ada30d92d owner;
    final AudioItem item;

    Audioplayer_1585516719_0ada30d92d$16(Audioplayer_1585516719_0ada30d92d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Passes the item captured at construction so the owner knows which track the result
        // belongs to.
        owner.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update errorMessage; any other code is ignored.
        if (code == -3 || code == -1) {
            owner.errorMessage = message;
        }
    }
}
