package com.garsatro.music.GusttavoLima;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a downloaded playlist link, in playlist order.
 */
final class DownloadResult
{
    /**
     * URLs of the entries.
     */
    final List<String> entries = new ArrayList<>();
}
