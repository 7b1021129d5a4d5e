package com.mellarex.Newplp2019;

/**
 * Forwards loader results for one AudioItem back to the activity.
 */
final class TrackCallback implements MetadataFetchTask.TrackListener
{
    final AudioItem item;
    final Audio583022 audio;

    TrackCallback(Audio583022 paramItem, AudioItem item)
    {
        this.audio = paramItem;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo paramMediaInfo)
    {
        this.audio.showTrackInfo(this.item, paramMediaInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only codes -3 and -1 fall through to record the message. All other codes are ignored.
        switch (paramInt)
        {
        default:
            return;
        case -3:
        case -1:
        }
        this.audio.lastBadHtml = paramString;
    }
}
