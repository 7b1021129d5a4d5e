/*
 * Tests Playlist and AudioItem directly: advance and previous under each repeat mode and under
 * shuffle, a JSON round trip through PlaylistFile with its failure cases, and a Parcel round trip
 * of an AudioItem. Playlists come from tracks, which builds n asset tracks named t0.wav, t1.wav
 * and so on.
 */
package com.mellarex.Newplp2019;

import static com.mellarex.Newplp2019.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist tracks(int n) {
        String[] urls = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            urls[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "ASSET";
        }
        // The titles array is passed twice, as titles and as descriptions.
        return new Playlist.PlaylistBuilder("list", "List").addTracks(urls, titles, titles, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks(3);
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));   // OFF: nothing after the last
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));    // the ended track again
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));        // the user's next does not wrap

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps to the last track, 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With OFF, previous at the first track returns false and leaves the index at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryOtherTrackOnceAfterTheCurrent() {
        Playlist p = tracks(8);
        p.order = Playlist.Order.SHUFFLE;
        p.setCurrentIndex(5);
        // The current index is set before shuffling. The loop then expects each advance to give an
        // index not yet played until advance returns false, covering all 8 tracks.
        p.shuffle();
        Set<Integer> played = new LinkedHashSet<>();
        played.add(5);
        while (p.advance(Playlist.AdvanceReason.TRACK_ENDED)) assertTrue(played.add(p.getCurrentIndex()));
        assertEquals(8, played.size());
        // Seven previous steps retrace the shuffled order back to the starting track 5.
        for (int i = 0; i < 7; i++) assertTrue(p.previous());
        assertEquals(5, p.getCurrentIndex());
    }

    @Test
    public void playlistFileRoundTripsThroughJson() throws Exception {
        Playlist p = tracks(3);
        p.folder = "Audio583093/playlist_1021745_823661_583093";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.getItem(1).artist = "Artist";
        p.getItem(2).source = AudioItem.Source.STREAM;
        p.setCurrentIndex(1);
        // Taken before saving, so the saved timestamp must fall between this and the time after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(p).save(app(), "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app(), "round.json");
        Playlist q = file.toPlaylist(app());
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertTrue(q.isSameAs(p) && q.hasSameTracksAs(p));
        assertEquals(p.folder, q.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(1, q.getCurrentIndex());
        assertEquals("Artist", q.getItem(1).artist);
        assertEquals("Track 2", q.getItem(2).title);

        // A truncated JSON object makes load mark the file failed rather than throw, while a
        // missing file throws FileNotFoundException.
        try (FileOutputStream out = app().openFileOutput("broken.json", 0)) {
            out.write("{\"tracks\":".getBytes());
        }
        file.load(app(), "broken.json");
        assertTrue(file.hasFailed());
        try {
            file.load(app(), "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void onlyListsWithAPlaylistFileNeedExpandingAndTracksTravelInParcels() {
        // isAvailable is true for Audio583093's arrays, the list the managers expand from the
        // station, and false for Audio583022's.
        assertTrue(Playlist.isAvailable(app(), R.array.Audio583093_track_types, R.array.Audio583093_track_files));
        assertFalse(Playlist.isAvailable(app(), R.array.Audio583022_track_types, R.array.Audio583022_track_files));

        AudioItem item = new AudioItem("http://localhost/x.wav", "X", "d", AudioItem.Source.FILE);
        item.year = "2019";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position is rewound to the start; otherwise createFromParcel would read from
        // where writing ended.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("2019", copy.year);
    }
}
