/*
 * Runnable that fills the owner's track info fields from the item alone, leaving artist, album,
 * year and shoutcast blank, then swaps dialog 3 for dialog 2.
 */
package com.mellarex.Newplp2019;

final class Audio583096TrackInfoFallback implements Runnable {

    final Audio583096 owner;
    final AudioItem   item;

    Audio583096TrackInfoFallback(Audio583096 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.clearTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field is assigned, so the layout shows the new values.
        owner.updateTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
