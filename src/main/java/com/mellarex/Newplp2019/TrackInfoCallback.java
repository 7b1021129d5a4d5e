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
     * The title comes from the tag when it has one, else from the item; the description always from
     * the item. Missing metadata blanks the other fields so values from a previous track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata paramTrackMetadata)
    {
        this.audio.removeDialog(3);
        this.audio.stopTitleBlink();
        this.audio.trackInfoTitle = paramTrackMetadata != null && paramTrackMetadata.title != null && paramTrackMetadata.title.length() > 0 ? paramTrackMetadata.title : this.item.title;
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
        this.audio.updateTrackInfoLayout();
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoView();
        this.audio.showDialog(2);
    }
}
