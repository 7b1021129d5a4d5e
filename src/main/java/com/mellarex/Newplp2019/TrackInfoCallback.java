package com.mellarex.Newplp2019;

final class TrackInfoCallback
        implements TrackInfoListener
{
    final AudioItem item;
    final Audio583022 audio;

    TrackInfoCallback(Audio583022 paramItem, AudioItem paramTrackMetadata)
    {
        this.audio = paramItem;
        this.item = paramTrackMetadata;
    }

    /**
     * Title and description always come from the item. Missing metadata blanks the other fields so
     * values from a previous track are not shown.
     */
    @Override
    public final void onInfoLoaded(TrackMetadata paramTrackMetadata)
    {
        this.audio.removeDialog(3);
        this.audio.stopTitleBlink();
        this.audio.trackInfoTitle = this.item.title;
        if (paramTrackMetadata != null)
        {
            this.audio.trackInfoArtist = paramTrackMetadata.artist;
            this.audio.trackInfoAlbum = paramTrackMetadata.album;
            this.audio.trackInfoYear = paramTrackMetadata.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
