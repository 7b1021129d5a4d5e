/*
 * Exercises AudioService under Robolectric by sending it action intents, then checking the
 * broadcasts it sends, its foreground notification and its playlist state. setUp records the five
 * broadcast actions into got and creates the service. send clears got before each intent, so each
 * assertion sees only the broadcasts that one command caused. Time moves only through play, which
 * idles the main looper so prepared tracks progress, position updates fire and tracks end. The
 * last test covers a PLAY for a playlist the service does not hold, which is satisfied through the
 * load PendingIntent to the playlist manager.
 */
package com.mellarex.Newplp2019;

import static com.mellarex.Newplp2019.TestHost.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the broadcast actions the service sends. X prefixes their extras and the extras on
     * incoming intents. ID is the playlist id and also the class name of the screen the
     * notification opens.
     */
    private static final String B = "com.mellarex.Newplp2019.broadcast.";
    private static final String X = "com.mellarex.Newplp2019.extra.";
    private static final String ID = "com.mellarex.Newplp2019.Audio583022";

    /**
     * Broadcasts recorded since the last clear, in arrival order; states and extra read only from
     * this list.
     */
    private List<Intent> got;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        TestHost.registerMedia(2000);
        got = TestHost.record(B + "STATE_CHANGED", B + "POSITION_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED",
                B + "TRACK_CHANGED", B + "ERROR");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** Audio583022's list: two asset tones, a file and the live stream on the station. */
    private static Playlist list() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, null);
        builder.folder = "Audio583022/playlist_1021745_823661_583022";
        // The resource arrays give the tracks in order; the tests rely on index 0 being "Sunrise",
        // 1 "Morning Walk" and 3 the stream titled "Station Live".
        return builder.withTracks(app(), R.array.Audio583022_track_files, R.array.Audio583022_track_titles,
                R.array.Audio583022_track_descriptions, R.array.Audio583022_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent("com.mellarex.Newplp2019.audio.action." + action, null, app(), AudioService.class);
        // A negative index leaves TRACK_INDEX out, so PAUSE, NEXT, PREV and STOP carry no index.
        if (index >= 0) intent.putExtra(X + "TRACK_INDEX", index);
        got.clear();
        TestHost.send(controller, intent);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Only STATE_CHANGED broadcasts count, so a fresh PLAY yields the sequence Preparing then
        // Playing.
        for (Intent i : got) if (i.getAction().equals(B + "STATE_CHANGED")) states.add(i.getStringExtra(X + "STATE"));
        return states;
    }

    private String extra(String action, String extra) {
        // Takes the first matching broadcast and stringifies its extra, so an int index 0 reads
        // "0". It returns null when no broadcast with that action arrived, which the resume check
        // relies on.
        for (Intent i : got) if (i.getAction().equals(B + action)) return String.valueOf(i.getExtras().get(X + extra));
        return null;
    }

    private static void play(Duration time) {
        // Idling advances Robolectric's clock, letting playback progress and run the service's
        // scheduled position updates and completions.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void playsPausesSkipsAndStopsWithBroadcastsAndNotification() {
        service.setPlaylist(list());
        send("PLAY", 0);
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals("0", extra("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals("Sunrise", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sunrise", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent reopens screen ID with AutoPlayTrack set to the
        // playing index and fromNotification set.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));

        got.clear();
        play(Duration.ofMillis(1000));
        assertTrue(Integer.parseInt(extra("POSITION_CHANGED", "SEEK_POSITION")) >= 1000);

        send("PAUSE", -1);
        assertEquals(asList("Paused"), states());
        send("PLAY", 0);                                   // resumes, no new track
        assertEquals(asList("Playing"), states());
        // Resuming sends no TRACK_CHANGED, and the position kept from the first second shows the
        // track was not restarted.
        assertEquals(null, extra("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.getPosition() >= 1000);

        send("NEXT", -1);
        assertEquals("Morning Walk", service.getTrackTitle());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send("PREV", -1);
        assertEquals("Sunrise", service.getTrackTitle());
        assertTrue(service.isPlaying());

        send("STOP", -1);
        assertEquals(asList("Stopped"), states());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("No track", service.getTrackTitle());
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheRepeatMode() {
        Playlist p = list();
        service.setPlaylist(p);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 3);
        // 2100 ms is just over the 2000 passed to registerMedia, so the last track (index 3) ends
        // and ALL_TRACKS wraps to index 0.
        play(Duration.ofMillis(2100));
        assertEquals(0, p.getCurrentIndex());              // past the last, the first again
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        got.clear();
        // Under ONE_TRACK, the ending of track 0 replays it, broadcasting TRACK_CHANGED with index
        // 0 again.
        play(Duration.ofMillis(2100));
        assertEquals("0", extra("TRACK_CHANGED", "TRACK_INDEX"));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 3);
        play(Duration.ofMillis(2100));
        // With OFF, the last track ending leaves nothing to play, so the service stops.
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        DataSource stream = DataSource.toDataSource(app().getString(R.string.station_stream));
        // No media info is returned for the stream URL only, so preparing index 3 fails while the
        // asset tones still get a 2000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                stream.equals(source) ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
        service.setPlaylist(list());
        send("PLAY", 3);
        assertEquals("Unable to play Station Live", extra("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aPlayForAListItDoesNotHoldWaitsForTheManagersLoad() throws Exception {
        Playlist saved = list();
        new Playlist.PlaylistFile(saved).save(app(), "Audio583022_playlist.json");
        Intent load = Audio583022_PlaylistManager.createLoadIntent(app(), "Audio583022_playlist.json");
        // The PLAY names a playlist ID the service lacks and carries a TITLE to show meanwhile,
        // plus a PendingIntent that starts the manager's LOAD of the saved file.
        Intent play = new Intent(service.getPlayAction(), null, app(), AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2).putExtra(X + "PLAYLIST_ID", ID).putExtra(X + "TITLE", "Interview")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app(), 1, load, PendingIntent.FLAG_IMMUTABLE));
        got.clear();
        TestHost.send(controller, play);
        // Without the list, the service only reaches Preparing and shows the given TITLE as its
        // now-playing text.
        assertEquals(asList("Preparing"), states());
        assertEquals("Interview", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

        // The service fired the load PendingIntent. Running the manager with that intent delivers
        // the list, after which the service plays index 2 of it.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        TestHost.start(Audio583022_PlaylistManager.class, started);
        assertTrue(service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
