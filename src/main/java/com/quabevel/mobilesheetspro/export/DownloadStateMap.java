/*
 * Maps download states, by ordinal, to switch case numbers: MEDIA_COMPLETE gives 1, and every
 * other state stays 0.
 */
package com.quabevel.mobilesheetspro.export;

import com.google.api.client.googleapis.media.MediaHttpDownloader;

// Lookup table used when switching on download states
class DownloadStateMap {
    static final int[] $SwitchMap$com$google$api$client$googleapis$media$MediaHttpDownloader$DownloadState = new int[MediaHttpDownloader.DownloadState.values().length];

    static {
        // A missing constant raises NoSuchFieldError, which is caught here so class setup still
        // succeeds.
        try {
            $SwitchMap$com$google$api$client$googleapis$media$MediaHttpDownloader$DownloadState[MediaHttpDownloader.DownloadState.MEDIA_COMPLETE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
    }
}
