/*
 * An immutable holder for the numbers and song title of a Shoutcast stats page. One shared
 * instance stands for "no stats".
 */
package com.mellarex.Newplp2019;

/**
 * A Shoutcast server's stats for its stream: status, listener counts, bitrate and current song.
 */
final class MediaInfo
{
    /**
     * All zeros and an empty title. empty() always returns this same object, so an identity check
     * tells it apart from a parsed page that happens to hold zeros.
     */
    private static final MediaInfo EMPTY = new MediaInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    MediaInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
        int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared "no stats" value; callers compare with ==. */
    static MediaInfo empty()
    {
        return EMPTY;
    }

    /** The current song, "" when the server names none. */
    String getSongTitle()
    {
        return songTitle;
    }
}
