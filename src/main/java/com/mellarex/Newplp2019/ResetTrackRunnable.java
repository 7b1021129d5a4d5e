/*
 * Shows track info for an item with no tag data: it closes dialog 3, stops the title blink, fills
 * title and description from the item, then opens dialog 2.
 */
package com.mellarex.Newplp2019;

final class ResetTrackRunnable
        implements Runnable
{
    final AudioItem item;
    final Audio583022 audio;

    ResetTrackRunnable(Audio583022 audio, AudioItem item)
{
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
{
        this.audio.removeDialog(3);
        this.audio.stopTitleBlink();
        this.audio.clearTrackInfoView();
        this.audio.trackInfoTitle = this.item.title;
        // Blanking these fields keeps a previous track's values from showing.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoLayout();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
