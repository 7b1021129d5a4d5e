package com.mellarex.Newplp2019;

/**
 * Receives the tags that an AssetFetchTask or PlainFetchTask read.
 */
interface TrackInfoListener
{
    /** tm is null when the track has no tags or could not be read. */
    void onTrackInfo(TrackMetadata tm);
}
