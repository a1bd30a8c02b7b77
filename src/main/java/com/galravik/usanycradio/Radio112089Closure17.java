/*
 * Runnable that swaps the radio's track-info fields for one audio item's title and description,
 * then opens dialog 2.
 */
package com.galravik.usanycradio;

final class Radio112089Closure17 implements Runnable {
    final AudioItem audioItem;
    final Radio112089 radio;

    Radio112089Closure17(Radio112089 radio112089, AudioItem audioItem) {
        this.radio = radio112089;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio112089.clearPendingItem(this.radio);
        Radio112089.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.audioItem.title;
        // Blanked so that no earlier track's values remain alongside this item.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        Radio112089.clearTrackInfoScrollY(this.radio);
        this.radio.showingTrackInfo = true;
        // Called last, after every field and the scroll reset have been set.
        this.radio.showDialog(2);
    }
}
