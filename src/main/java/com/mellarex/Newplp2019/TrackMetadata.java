/*
 * Immutable holder of four tag strings, any of which may be null; read fills it from a
 * MediaMetadataRetriever's title, artist, album and year keys.
 */
package com.mellarex.Newplp2019;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; an absent tag is null.
 */
final class TrackMetadata
{
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source; null when it has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        // When all four keys are absent, read returns null rather than an empty holder, which
        // matches the listener's rule that null means the track has no tags.
        if (title == null && artist == null && album == null && year == null)
        {
            return null;
        }
        return new TrackMetadata(title, artist, album, year);
    }
}
