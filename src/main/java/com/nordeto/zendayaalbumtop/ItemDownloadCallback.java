/*
 * Forwards one AudioItem's download events to Audio472461: results go on with the item attached,
 * and status reports are used only to record an error message.
 */
package com.nordeto.zendayaalbumtop;

final class ItemDownloadCallback implements Downloader.DownloadCallback {

    private final Audio472461 audio;
    private final AudioItem item;

    ItemDownloadCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        // The item is supplied here, so the caller's result handler knows which download finished.
        this.audio.onItemResult(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message. All other codes are dropped.
        if (code == -3 || code == -1) {
            this.audio.lastError = message;
        }
    }

}
