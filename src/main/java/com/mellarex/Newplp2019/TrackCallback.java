package com.mellarex.Newplp2019;

/**
 * Forwards loader results for one AudioItem back to the activity.
 */
final class TrackCallback implements MetadataFetchTask.TrackListener
{
    final AudioItem item;
    final Audio583022 audio;

    TrackCallback(Audio583022 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo)
    {
        this.audio.showTrackInfo(this.item, mediaInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 fall through to record the url. All other codes are ignored.
        switch (code)
        {
        default:
            return;
        case -3:
        case -1:
        }
        this.audio.lastBadHtml = url;
    }
}
