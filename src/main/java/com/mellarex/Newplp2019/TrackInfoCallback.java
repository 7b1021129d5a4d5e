package com.mellarex.Newplp2019;

final class TrackInfoCallback
        implements TrackInfoListener
{
    final AudioItem item;
    final Audio583022 audio;

    TrackInfoCallback(Audio583022 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The title comes from the tag when it has one, else from the item; the description always from
     * the item. Missing metadata blanks the other fields so values from a previous track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        this.audio.removeDialog(3);
        this.audio.stopTitleBlink();
        this.audio.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : this.item.title;
        if (metadata != null)
        {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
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
