/*
 * Runs the same scenarios against each of the three playlist manager services through the MANAGERS
 * table, checking each manager's broadcasts, stored status and current playlist. run starts a
 * manager with the first intent and feeds it the rest in order. It reduces each recorded broadcast
 * to its action suffix plus any STATUS extra, so expected sequences compare as short strings. The
 * expand test also checks that an AudioService already waiting with a PLAY for the list ID
 * receives the expanded list once the manager has it. Playlist files are written to the app's
 * files directory, some edited by hand to make stale and malformed cases.
 */
package com.mellarex.Newplp2019;

import static com.mellarex.Newplp2019.TestHost.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.mellarex.Newplp2019.PlaylistManager.extra.";
    private static final String ID = "com.mellarex.Newplp2019.Audio583093";
    private static final String FOLDER = "Audio583093/playlist_1021745_823661_583093";

    /** One of the three managers, by its class and static API. */
    private static final class Manager {
        /**
         * Service class started for this manager.
         */
        final Class<? extends IntentService> cls;
        /**
         * Both action names ("action.") and broadcast names ("broadcast.") begin with this prefix.
         */
        final String prefix;
        /**
         * set, get and status bind the manager's static current-playlist setter, getter and status
         * reader, so the loops can drive any manager the same way.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> cls, String prefix, Consumer<Playlist> set,
                Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
            this.cls = cls; this.prefix = prefix; this.set = set; this.get = get; this.status = status;
        }
    }

    /**
     * Each entry binds one manager class to its own static methods. A new entry here is covered by
     * every test.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio583022_PlaylistManager.class, Audio583022_PlaylistManager.getActionPrefix(),
                Audio583022_PlaylistManager::setCurrentPlaylist, Audio583022_PlaylistManager::getCurrentPlaylist,
                Audio583022_PlaylistManager::getStatus),
        new Manager(Audio583093_PlaylistManager.class, Audio583093_PlaylistManager.getActionPrefix(),
                Audio583093_PlaylistManager::setCurrentPlaylist, Audio583093_PlaylistManager::getCurrentPlaylist,
                Audio583093_PlaylistManager::getStatus),
        new Manager(Audio583096_PlaylistManager.class, Audio583096_PlaylistManager.getActionPrefix(),
                Audio583096_PlaylistManager::setCurrentPlaylist, Audio583096_PlaylistManager::getCurrentPlaylist,
                Audio583096_PlaylistManager::getStatus),
    };

    private static Intent intent(Manager m, String action, String filename) {
        Intent intent = new Intent(m.prefix + "action." + action, null, app(), m.cls);
        // A null filename leaves FILENAME out, as for CANCEL and the bare EXPAND.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the manager with the intents in turn; returns "ACTION[:STATUS]" of each broadcast. */
    private static List<String> run(Manager m, Intent... intents) {
        String b = m.prefix + "broadcast.";
        // Recording starts before the service exists, so broadcasts sent while it handles the
        // first intent are caught.
        List<Intent> got = TestHost.record(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED",
                b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
        // All intents go to the one controller, so a CANCEL sent first affects the intents after
        // it.
        ServiceController<? extends IntentService> controller = TestHost.start(m.cls, intents[0]);
        for (int i = 1; i < intents.length; i++) TestHost.send(controller, intents[i]);
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // A PLAYLIST_NOT_LOADED broadcast with STATUS STALE becomes
            // "PLAYLIST_NOT_LOADED:STALE"; a broadcast without STATUS gives just the suffix.
            names.add(intent.getAction().substring(b.length()) + (status == null ? "" : ":" + status));
        }
        return names;
    }

    /** What a screen hands the manager before EXPAND: settings, no tracks. */
    private static Playlist unexpanded() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Evening Radio");
        builder.folder = FOLDER;
        return builder.build();
    }

    /** An AudioService whose PLAY of track index waits for the list ID from the manager m. */
    private static ServiceController<AudioService> playWaitingForTheList(Manager m, int index) {
        TestHost.registerMedia(2000);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        String extra = "com.mellarex.Newplp2019.extra.";
        // The load intent names a file the test never writes, so the player can get its list only
        // through the manager's EXPAND and LOAD run by the test.
        PendingIntent load = PendingIntent.getService(app(), 1, intent(m, "LOAD", "absent.json"), PendingIntent.FLAG_IMMUTABLE);
        return TestHost.send(player, new Intent(AudioService.ACTION_PLAY, null, app(), AudioService.class)
                .putExtra(extra + "TRACK_INDEX", index).putExtra(extra + "PLAYLIST_ID", ID)
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", load));
    }

    @Test
    public void eachManagerExpandsFromTheStationSavesAndLoads() throws Exception {
        Station station = TestHost.station();
        try {
            for (Manager m : MANAGERS) {
                // The player is created before the manager runs, so its PLAY is already waiting.
                // Index 4 falls among the shows added from the station.
                ServiceController<AudioService> player = playWaitingForTheList(m, 4);
                String file = m.cls.getSimpleName() + ".json";
                // The unexpanded list is made current so EXPAND has settings to fill with tracks.
                m.set.accept(unexpanded());
                // The four resource IDs supply the tracks. SAVE_AFTER_EXPANDING is why
                // PLAYLIST_SAVED follows PLAYLIST_EXPANDED before the LOAD.
                Intent expand = intent(m, "EXPAND", file)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio583093_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio583093_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio583093_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio583093_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

                assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                        run(m, expand, intent(m, "LOAD", file)));
                assertEquals(PlaylistStatus.FRESH, m.status.apply(app()));
                Playlist loaded = m.get.get();
                // dusk, interview, stream, then the station playlist's three shows in its place
                assertEquals(6, loaded.size());
                assertEquals(ID, loaded.id);
                assertEquals(FOLDER, loaded.folder);
                assertEquals(AudioItem.Source.ASSET, loaded.getItem(0).source);
                AudioItem show = loaded.getItem(3);
                assertEquals("Interview with the tone maker", show.title);
                assertEquals(AudioItem.Source.FILE, show.source);
                // The show's URL is built from the running station's port, so it points at the
                // local station rather than a fixed address.
                assertEquals("http://localhost:" + station.getPort() + "/files/interview.wav", show.url);
                // The waiting PLAY is given the expanded list: it plays one of the added shows.
                assertTrue(player.get().isPlaying());
                assertEquals("Evening news", player.get().getTrackTitle());
                // Each manager's pass gets a fresh player.
                player.destroy();
            }
        } finally {
            // The station is stopped even when an assertion fails part-way through the loop.
            station.stop();
        }
    }

    @Test
    public void filesOlderThanADayMissingOrNotAPlaylistAreNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            String file = m.cls.getSimpleName() + "_old.json";
            new Playlist.PlaylistFile(unexpanded()).save(app(), file);
            File saved = new File(app().getFilesDir(), file);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // A timestamp 25 hours back is one hour past a day, so a default LOAD reports STALE.
            // The same file loads once MAX_AGE_MILLISECS is 0.
            json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

            // "[]" is valid JSON but not an object, and its LOAD reports ERROR_LOADING.
            Files.write(new File(app().getFilesDir(), "not_a_playlist.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));

            assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                            "PLAYLIST_NOT_LOADED:ERROR_LOADING"),
                    run(m, intent(m, "LOAD", file),
                            intent(m, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L),
                            intent(m, "LOAD", "absent.json"), intent(m, "LOAD", "not_a_playlist.json")));
            // The stored status reflects the last intent handled, here the malformed file.
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app()));
        }
    }

    @Test
    public void cancelStopsTheLoadsAndExpansionsAfterIt() {
        for (Manager m : MANAGERS) {
            m.set.accept(unexpanded());
            // CANCEL itself broadcasts nothing; each LOAD and EXPAND after it reports a cancelled
            // ERROR, and the status keeps the last.
            assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"),
                    run(m, intent(m, "CANCEL", null), intent(m, "LOAD", "any.json"), intent(m, "EXPAND", null)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app()));
        }
    }
}
