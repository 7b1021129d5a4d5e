/*
 * Takes fetched track metadata and fills the owner's track info fields, then shows dialog 2 in
 * place of dialog 3. Title and description come from the item, not from the metadata.
 */
package com.mellarex.Newplp2019;

final class Audio583096TrackInfoListener implements TrackInfoListener {

    final Audio583096 owner;
    final AudioItem   item;

    Audio583096TrackInfoListener(Audio583096 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year left blank.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoView();
        owner.showDialog(2);
    }
}
