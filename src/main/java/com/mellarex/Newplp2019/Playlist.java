/*
 * Holds one screen's track list, a current index and a play order, and moves the index on request.
 * advance and previous both go through step, which converts between list indexes and positions in
 * the order and builds the shuffled order when it is first needed. Every change to an index or
 * order takes one static lock shared by all Playlists. Lists come from PlaylistBuilder, which
 * reads track arrays or expands playlist files over the network and can be cancelled from another
 * thread. They can also come from PlaylistFile, which loads and saves a list and its settings as
 * JSON in the app's private files.
 */
package com.mellarex.Newplp2019;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, the track selected in it and the order they play in.
 * Indexes are positions in the list as shown; with Order.SHUFFLE, advance and previous walk a
 * shuffled order of those positions.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Order { SEQUENTIAL, SHUFFLE }

    public enum Mode { AUTOMATIC }

    /** MANUAL is the user's next; TRACK_ENDED is the player's, which repeats a track in ONE_TRACK. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";
    /**
     * Static, so changes to every Playlist serialize on one monitor. The monitor is reentrant,
     * which lets advance call step, and step call shuffle, while already holding it.
     */
    private static final Object lock = new Object();

    /** The class name of the screen that shows the list. */
    public String id;
    public String title, description, image, author, link, listId, streamHash;
    public long created;
    public int version;
    /** Asset folder that ASSET urls are relative to. */
    public String folder;
    public Mode mode = Mode.AUTOMATIC;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playbackState = AudioService.State.Stopped;

    /**
     * Never changed after construction, so indexes and the shuffled order stay valid once made.
     * The builder hands over a copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. Every setter leaves it at -1 or at a valid index.
     */
    private int currentIndex = -1;
    /**
     * A permutation of 0 to size-1 that is used only with SHUFFLE. It is null until first needed
     * and is rebuilt by playOrder when its length no longer matches the list.
     */
    private int[] shuffled;

    private Playlist (List<AudioItem> items)
    {
        this.items = items;
    }

    /** The list's lock: index and play order change under it. */
    static Object getLock()
    {
        return lock;
    }

    /** True when the track types hold an entry that has to be expanded (a playlist file). */
    static boolean isAvailable (Context context, int typesResId, int filesResId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray (typesResId);
        String[] files = res.getStringArray (filesResId);

        // Walks only as far as the shorter array. An empty file string does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Source.PLAYLIST.name().equals (types[i]) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex (int index)
    {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem (int index)
    {
        return isValidIndex (index) ? items.get (index) : null;
    }

    String getTrackUrl (int index)
    {
        AudioItem item = getItem (index);
        return item != null ? item.url : null;
    }

    int indexOf (AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Returns the first match by AudioItem.isSameAs, or -1 when there is none.
            if (items.get (i).isSameAs (item))
                return i;
        }
        return -1;
    }

    int indexOfUrl (String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null url matches nothing, so the result is -1.
            if (url != null && url.equals (items.get (i).url))
                return i;
        }
        return -1;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem (currentIndex);
    }

    void setCurrentIndex (int index)
    {
        synchronized (lock)
        {
            // Out-of-range input clears the selection: on a 3-track list, both 5 and -2 give -1.
            currentIndex = isValidIndex (index) ? index : -1;
        }
    }

    boolean isCurrentIndex (int index)
    {
        return index != -1 && index == currentIndex;
    }

    /** Same list: the same screen's list, whichever tracks it holds now. */
    boolean isSameAs (Playlist other)
    {
        // Two lists are the same when their ids are equal; the Context builder sets the id to the
        // screen's class name. Two lists without ids match only when they are the same object.
        return other != null && (other == this || id != null && id.equals (other.id));
    }

    /** The very same list object. */
    boolean matches (Object other)
    {
        return other == this;
    }

    boolean hasSameTracksAs (Playlist other)
    {
        // Compares position by position, so the same tracks in a different order do not match.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get (i).isSameAs (other.items.get (i)))
                return false;
        }
        return true;
    }

    /** A new shuffled order that starts at the current track, so every other track follows it. */
    void shuffle()
    {
        synchronized (lock)
        {
            int n = items.size();
            int[] order = new int[n];
            for (int i = 0; i < n; i++)
                order[i] = i;

            Random random = new Random();
            // A Fisher-Yates shuffle: each position, from the end down, swaps with a random
            // position at or before it, so every order is equally likely.
            for (int i = n - 1; i > 0; i--)
            {
                int j = random.nextInt (i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }

            // Swaps the current track to the front. With order [2,0,1] and current index 0,
            // position 1 swaps with position 0, giving [0,2,1]. With no current track the loop
            // does not run.
            for (int i = 0; currentIndex >= 0 && i < n; i++)
            {
                if (order[i] == currentIndex)
                {
                    order[i] = order[0];
                    order[0] = currentIndex;
                }
            }
            shuffled = order;
        }
    }

    /**
     * Moves the current index to the next track of the order. Past the last track it starts again
     * only with ALL_TRACKS; a track that ended stays current with ONE_TRACK. Returns false when
     * there is no next track.
     */
    boolean advance (AdvanceReason reason)
    {
        synchronized (lock)
        {
            // Only a track that ended repeats; a MANUAL advance in ONE_TRACK moves on as in OFF.
            // With no valid current index, control falls through to step, which starts at the
            // first track of the order.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex (currentIndex))
                return true;
            return step (1);
        }
    }

    /** Moves the current index back one track of the order; before the first only with ALL_TRACKS. */
    boolean previous()
    {
        // step takes the lock itself. Going back never repeats the same track, whatever the repeat
        // mode.
        return step (-1);
    }

    /**
     * Moves the current index delta tracks along the order, past either end only with ALL_TRACKS;
     * with no current track it goes to the first of the order.
     */
    private boolean step (int delta)
    {
        synchronized (lock)
        {
            int n = items.size();
            if (n == 0)
                return false;
            if (currentIndex < 0)
            {
                // With nothing selected, both directions start at the first track of the order,
                // whatever delta is.
                currentIndex = indexAt (0);
                return true;
            }

            // Works in order positions, not list indexes. In SHUFFLE with order [2,0,1] and
            // current index 0, advancing goes from position 1 to position 2, which is index 1.
            int position = positionOf (currentIndex) + delta;
            if (position < 0 || position >= n)
            {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                // Wraps only with ALL_TRACKS: on 4 tracks, position -1 becomes 3 and position 4
                // becomes 0.
                position = (position + n) % n;
            }
            currentIndex = indexAt (position);
            return true;
        }
    }

    private int[] playOrder()
    {
        // Null means the identity order, so indexAt and positionOf return their argument
        // unchanged.
        if (order != Order.SHUFFLE)
            return null;
        // A first use or a change in size makes a new shuffle, which also moves the current track
        // to the front.
        if (shuffled == null || shuffled.length != items.size())
            shuffle();
        return shuffled;
    }

    private int indexAt (int position)
    {
        int[] order = playOrder();
        return order == null ? position : order[position];
    }

    private int positionOf (int index)
    {
        int[] order = playOrder();
        for (int i = 0; order != null && i < order.length; i++)
        {
            if (order[i] == index)
                return i;
        }
        // With no order, or an index missing from it, the index itself serves as its position.
        return index;
    }

    /**
     * Builds a list: on a screen from its track arrays (withTracks), in a playlist manager by
     * expanding them (addTracks fetches each PLAYLIST entry's file and adds its entries as FILE
     * tracks). The manager may cancel it from another thread.
     */
    public static class PlaylistBuilder
    {
        public String id, title, description, image, author, link, listId, streamHash, folder;
        public long created;
        public int version;
        public Mode mode = Mode.AUTOMATIC;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending stays true until addTracks or build runs. running is true only while addTracks
         * works. cancelled can be set from any thread and is read between entries and between
         * lines. All three are volatile so those reads see the other thread's writes.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when an expansion throws, and makes build return null.
         */
        private boolean failed;

        public PlaylistBuilder (Context context)
        {
            // The screen's class name, which is the id Playlist.isSameAs compares.
            id = context.getClass().getName();
        }

        public PlaylistBuilder (String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the arrays as they are. */
        PlaylistBuilder withTracks (Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray (filesResId);
            String[] titles = res.getStringArray (titlesResId);
            String[] descriptions = res.getStringArray (descriptionsResId);
            String[] types = res.getStringArray (typesResId);

            // titles, descriptions and types must be at least as long as files, and each type must
            // name an AudioItem.Source constant, or this throws.
            for (int i = 0; i < files.length; i++)
                items.add (new AudioItem (files[i], titles[i], descriptions[i], AudioItem.Source.valueOf (types[i])));
            return this;
        }

        /** Adds the tracks of the arrays, each PLAYLIST entry replaced by the tracks of its file. */
        PlaylistBuilder addTracks (String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // pending is cleared before the work starts, so a manager polling isPending and
            // isRunning sees running for the whole expansion.
            pending = false;
            running = true;
            try
            {
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    AudioItem.Source source = AudioItem.Source.valueOf (types[i]);

                    // The PLAYLIST entry's own title is not used. Its description is copied to
                    // every track read from its file.
                    if (source == AudioItem.Source.PLAYLIST)
                        addPlaylistFile (files[i], descriptions[i]);
                    else
                        items.add (new AudioItem (files[i], titles[i], descriptions[i], source));
                }
            }
            catch (IOException e)
            {
                // One unreadable file ends the whole expansion. Tracks added before it stay in
                // items, but build will return null.
                Log.w (TAG, "Unable to expand the playlist", e);
                failed = true;
            }
            finally
            {
                running = false;
            }
            return this;
        }

        /** An extended M3U: "#EXTINF:seconds,title" lines, each before the url of its entry. */
        private void addPlaylistFile (String url, String description) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL (url).openConnection();
            // A 15 s limit on connecting and on each read, so a stalled server ends in an
            // IOException.
            connection.setConnectTimeout (15000);
            connection.setReadTimeout (15000);

            try (BufferedReader in = new BufferedReader (new InputStreamReader (connection.getInputStream(), "UTF-8")))
            {
                String entryTitle = null;
                String line;

                while (!cancelled && (line = in.readLine()) != null)
                {
                    line = line.trim();
                    if (line.startsWith ("#EXTINF:"))
                    {
                        // From "#EXTINF:215,Artist - Song" the title is "Artist - Song". A tag
                        // without a comma leaves no title.
                        int comma = line.indexOf (',');
                        entryTitle = comma >= 0 ? line.substring (comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith ("#"))
                    {
                        // Blank lines and other # lines, such as the #EXTM3U header, are skipped.
                        // A url with no title before it uses the url as its title. The title is
                        // then cleared, so it never carries over to a later url.
                        items.add (new AudioItem (line, entryTitle != null ? entryTitle : line, description, AudioItem.Source.FILE));
                        entryTitle = null;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        /** Null when the expansion failed or was cancelled. */
        Playlist build()
        {
            pending = false;
            // A failed or cancelled build gives null, so a partly expanded list is never handed
            // out.
            if (failed || cancelled)
                return null;

            // The list gets a copy, so later additions to the builder do not change a list already
            // built.
            Playlist playlist = new Playlist (new ArrayList<> (items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.link = link;
            playlist.listId = listId;
            playlist.streamHash = streamHash;
            playlist.created = created;
            playlist.version = version;
            playlist.folder = folder;
            playlist.mode = mode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            // Shuffled while there is no current track, so the order is plainly random until the
            // next shuffle.
            if (order == Order.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        boolean isPending()
        {
            return pending;
        }

        boolean isRunning()
        {
            return running;
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }
    }

    /**
     * A list saved as JSON in the app's files, with the time it was saved. The manager may set
     * state to CANCELLED from another thread; loading then stops and a save writes nothing.
     */
    public static class PlaylistFile
    {
        public enum LoadMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a manager may set CANCELLED from another thread. load and save check it
         * between steps and only move LOADING or SAVING on to DONE, so a cancel is never
         * overwritten.
         */
        public volatile LoadMode state = LoadMode.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile (Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isLoading()
        {
            return state == LoadMode.LOADING;
        }

        boolean isSaving()
        {
            return state == LoadMode.SAVING;
        }

        boolean isCancelled()
        {
            return state == LoadMode.CANCELLED;
        }

        /** The file was read but does not hold a playlist. */
        boolean hasFailed()
        {
            return state == LoadMode.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load (Context context, String filename) throws IOException
        {
            state = LoadMode.LOADING;
            StringBuilder text = new StringBuilder();

            try (Reader in = new InputStreamReader (context.openFileInput (filename), "UTF-8"))
            {
                char[] buffer = new char[4096];
                int n;
                // Reads until the end of the file or a cancel, which is checked between 4096-char
                // chunks.
                while (state != LoadMode.CANCELLED && (n = in.read (buffer)) > 0)
                    text.append (buffer, 0, n);
            }
            // A cancel leaves the earlier playlist and timestamp as they were.
            if (state == LoadMode.CANCELLED)
                return;

            try
            {
                // JSON errors and unknown enum names (IllegalArgumentException from valueOf) both
                // end in FAILED. Errors while reading the file are not caught here; they reach the
                // caller with state still LOADING.
                JSONObject json = new JSONObject (text.toString());
                JSONArray tracks = json.getJSONArray ("tracks");
                List<AudioItem> items = new ArrayList<>();

                for (int i = 0; i < tracks.length() && state != LoadMode.CANCELLED; i++)
                {
                    JSONObject t = tracks.getJSONObject (i);
                    AudioItem item = new AudioItem (string (t, "url"), string (t, "title"), string (t, "description"),
                                                    AudioItem.Source.valueOf (t.getString ("source")));
                    item.artist = string (t, "artist");
                    item.album = string (t, "album");
                    item.year = string (t, "year");
                    items.add (item);
                }
                if (state == LoadMode.CANCELLED)
                    return;

                Playlist p = new Playlist (items);
                p.id = string (json, "id");
                p.title = string (json, "title");
                p.description = string (json, "description");
                p.image = string (json, "image");
                p.author = string (json, "author");
                p.link = string (json, "link");
                p.listId = string (json, "listId");
                p.streamHash = string (json, "streamHash");
                p.folder = string (json, "folder");
                // When absent, created and version become 0, currentIndex becomes -1, and id and
                // the text fields become null. mode, order, repeatMode, timestamp and each track's
                // source must be present.
                p.created = json.optLong ("created");
                p.version = json.optInt ("version");
                p.mode = Mode.valueOf (json.getString ("mode"));
                p.order = Order.valueOf (json.getString ("order"));
                p.repeatMode = RepeatMode.valueOf (json.getString ("repeatMode"));
                // Set after the items so setCurrentIndex can check the range; an index past the
                // end becomes -1.
                p.setCurrentIndex (json.optInt ("currentIndex", -1));
                timestamp = json.getLong ("timestamp");
                playlist = p;
                // If a cancel arrives after the last check, playlist is already set but state
                // stays CANCELLED.
                if (state == LoadMode.LOADING)
                    state = LoadMode.DONE;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                Log.w (TAG, "Not a playlist file: " + filename, e);
                state = LoadMode.FAILED;
            }
        }

        void save (Context context, String filename) throws IOException
        {
            // Needs a playlist, given by the Playlist constructor or by an earlier load.
            state = LoadMode.SAVING;
            String text;

            try
            {
                JSONArray tracks = new JSONArray();
                // JSONObject.put with a null value stores nothing, so null fields are left out,
                // and load reads them back as null.
                for (AudioItem item : playlist.items)
                {
                    tracks.put (new JSONObject()
                        .put ("url", item.url).put ("title", item.title).put ("description", item.description)
                        .put ("artist", item.artist).put ("album", item.album).put ("year", item.year)
                        .put ("source", item.source.name()));
                }

                // The timestamp is updated even when the save is then cancelled.
                timestamp = System.currentTimeMillis();
                text = new JSONObject()
                    .put ("timestamp", timestamp)
                    .put ("id", playlist.id).put ("title", playlist.title).put ("description", playlist.description)
                    .put ("image", playlist.image).put ("author", playlist.author).put ("link", playlist.link)
                    .put ("listId", playlist.listId).put ("streamHash", playlist.streamHash)
                    .put ("folder", playlist.folder).put ("created", playlist.created).put ("version", playlist.version)
                    .put ("mode", playlist.mode.name()).put ("order", playlist.order.name())
                    .put ("repeatMode", playlist.repeatMode.name()).put ("currentIndex", playlist.currentIndex)
                    .put ("tracks", tracks)
                    .toString();
            }
            catch (JSONException e)
            {
                throw new IOException (e);
            }

            // A cancel before writing leaves the file on disk untouched.
            if (state == LoadMode.CANCELLED)
                return;

            // MODE_PRIVATE replaces any earlier file with this name.
            try (Writer out = new OutputStreamWriter (context.openFileOutput (filename, Context.MODE_PRIVATE), "UTF-8"))
            {
                out.write (text);
            }
            if (state == LoadMode.SAVING)
                state = LoadMode.DONE;
        }

        Playlist toPlaylist (Context context)
        {
            // The context is not used. The result is null until a constructor or a load has set a
            // playlist.
            return playlist;
        }

        private static String string (JSONObject json, String key)
        {
            // A missing key or a JSON null gives null. Any other value comes back as its string
            // form, so 5 gives "5".
            return json.isNull (key) ? null : json.optString (key);
        }
    }
}
