/*
 * Describes a playlist track and carries it between components as a Parcelable. A track's identity
 * is the pair of source and url, tested by isSameAs; the other text fields are display data.
 * Source values travel as their constant names, in the parcel as in the track-type arrays, and
 * valueOf turns them back into constants.
 */
package com.mellarex.Newplp2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track-type arrays hold the names of the Source constants.
 */
public class AudioItem implements Parcelable
{
    public enum Source
    {
        /** url is an asset name relative to the playlist's folder. */
        ASSET,
        /** url is a file on a server that can be downloaded. */
        FILE,
        /** url is a live stream. */
        STREAM,
        /** url is a playlist file whose entries EXPAND adds as tracks. */
        PLAYLIST;

        boolean isStream()
        {
            return this == STREAM;
        }
    }

    /**
     * Any of these may be null; the parcel code writes and restores nulls as they are.
     */
    public String url, title, description, artist, album, year;
    public Source source;

    AudioItem (String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem (Parcel in)
    {
        // Reads in the exact order writeToParcel writes, so a change to one must be mirrored in
        // the other.
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String name = in.readString();
        // A null name restores a null source. An unknown name makes valueOf throw
        // IllegalArgumentException.
        source = name == null ? null : Source.valueOf (name);
    }

    /** A placeholder that is the same as no real track. */
    static AudioItem empty()
    {
        return new AudioItem ("", "", "", Source.ASSET);
    }

    static boolean sameTrack (AudioItem a, AudioItem b)
    {
        // False when a is null; otherwise isSameAs decides, and it handles a null b.
        return a != null && a.isSameAs (b);
    }

    boolean isAsset()
    {
        return source == Source.ASSET;
    }

    boolean isDownloadable()
    {
        return source == Source.FILE;
    }

    /** An asset name means nothing outside the app, a network address does. */
    boolean shouldShowUrl()
    {
        return source != Source.ASSET;
    }

    boolean isSameAs (AudioItem other)
    {
        // The same url with a different source is a different track, for example a FILE and a
        // STREAM at one address. A null url never matches, not even another null.
        return other != null && source == other.source && url != null && url.equals (other.url);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel (Parcel out, int flags)
    {
        out.writeString (url);
        out.writeString (title);
        out.writeString (description);
        out.writeString (artist);
        out.writeString (album);
        out.writeString (year);
        out.writeString (source == null ? null : source.name());
    }

    /**
     * Parcelable needs this to rebuild items and arrays from a parcel.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel (Parcel in)
        {
            return new AudioItem (in);
        }

        @Override
        public AudioItem[] newArray (int size)
        {
            return new AudioItem[size];
        }
    };
}
