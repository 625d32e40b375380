package com.garsatro.music.GusttavoLima;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a downloaded playlist link, in playlist order.
 */
final class DownloadResult
{
    /**
     * The URL the playlist was downloaded from.
     */
    final String url;
    /**
     * URLs of the entries.
     */
    final List<String> entries = new ArrayList<>();

    DownloadResult(String url)
    {
        this.url = url;
    }
}
