/*
 * Opens each audio screen under Robolectric and works it as a user would, with a bound
 * AudioService, a Station and TestHost.registerMedia(2000) set up before each test. Each parameter
 * row gives the screen class, its title resource and whether its list is expanded through its
 * PlaylistManager. It also gives the row titles expected and a setter that tearDown uses to clear
 * that manager's playlist. The helpers click views, tap rows and pick menu or context items, then
 * call run. run lets started services finish and their broadcasts reach the screen before an
 * assertion reads it.
 */
package com.mellarex.Newplp2019;

import static com.mellarex.Newplp2019.TestHost.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/** The audio screens as the user drives them, each screen in turn (one parameter row per screen). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Row titles are compared as ordered lists, so each list must match the screen's rows
        // exactly, position by position.
        return asList(new Object[][] {
            { Audio583022.class, R.string.Audio583022_activity_title, false,
                asList("Sunrise", "Morning Walk", "Interview", "Station Live"),
                (Consumer<Playlist>) Audio583022_PlaylistManager::setCurrentPlaylist },
            // its PLAYLIST entry is replaced by the station's three shows
            { Audio583093.class, R.string.Audio583093_activity_title, true,
                asList("Dusk", "Interview", "Station Live", "Interview with the tone maker", "Evening news",
                        "Concert for one oscillator"),
                (Consumer<Playlist>) Audio583093_PlaylistManager::setCurrentPlaylist },
            { Audio583096.class, R.string.Audio583096_activity_title, true,
                asList("Dawn", "Interview", "Station Live", "Interview with the tone maker", "Evening news",
                        "Concert for one oscillator"),
                (Consumer<Playlist>) Audio583096_PlaylistManager::setCurrentPlaylist },
        });
    }

    private final Class<? extends AppCompatActivity> screen;
    private final int title;
    private final boolean expandable;
    private final List<String> tracks;
    private final Consumer<Playlist> setManagerList;

    public AudioScreensTest(Class<? extends AppCompatActivity> screen, int title, boolean expandable,
            List<String> tracks, Consumer<Playlist> setManagerList) {
        this.screen = screen; this.title = title; this.expandable = expandable; this.tracks = tracks;
        this.setManagerList = setManagerList;
    }

    private Station station;
    private AudioService service;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.registerMedia(2000);
        station = TestHost.station();
        service = TestHost.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        close();
        service.onDestroy();
        station.stop();
        // Clearing the manager's playlist through its static setter keeps one test's list from
        // reaching the next.
        setManagerList.accept(null);
    }

    // ---- driving the screen -------------------------------------------------------------------

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        run();
    }

    private void open() throws Exception {
        open(new Intent(app(), screen));
    }

    private void close() {
        // Pause, stop and destroy run in lifecycle order, and controller is set to null so a later
        // close does nothing.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Lets the services the screen started work, then delivers their broadcasts. */
    private void run() throws Exception {
        TestHost.idle();
        TestHost.runStartedServices(service);
    }

    private void click(int id) throws Exception {
        assertTrue(activity.findViewById(id).performClick());
        run();
    }

    private View row(int position) {
        return TestHost.row(activity, position);
    }

    private void tapRow(int position) throws Exception {
        assertTrue(row(position).performClick());
        run();
    }

    private MenuItem menuItem(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu runs first, so the items' visibility and checked marks match the
        // screen's current state.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(menuItem(id));
        run();
    }

    private void contextItem(int position, int title) throws Exception {
        assertTrue(TestHost.pickContextItem(activity, position, title));
        run();
    }

    private static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String shared() {
        // The share is the next activity the application recorded; it must be a plain-text
        // ACTION_SEND, and its EXTRA_TEXT is returned.
        Intent send = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String managerBroadcast(String name) {
        // For Audio583093 this yields
        // com.mellarex.Newplp2019.Audio583093.PlaylistManager.broadcast.PLAYLIST_SAVED, and
        // likewise for the other names.
        return "com.mellarex.Newplp2019." + screen.getSimpleName() + ".PlaylistManager.broadcast." + name;
    }

    private List<Intent> recordManager() {
        return TestHost.record(managerBroadcast("PLAYLIST_LOADED"), managerBroadcast("PLAYLIST_NOT_LOADED"),
                managerBroadcast("PLAYLIST_EXPANDED"), managerBroadcast("PLAYLIST_SAVED"), managerBroadcast("ERROR"));
    }

    private static List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private File savedList() {
        // The saved list is kept in the files folder, for example as Audio583093_playlist.json for
        // that screen.
        return new File(app().getFilesDir(), screen.getSimpleName() + "_playlist.json");
    }

    // ---- what the screen does -----------------------------------------------------------------

    /** Title, up arrow, rows and idle controls; an expandable list is expanded and saved. */
    @Test
    public void opensWithItsTitleTrackListAndControls() throws Exception {
        List<Intent> manager = recordManager();
        open();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(app().getString(title), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(tracks, rows());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        // An expandable list finds no saved file, so it is expanded and then saved; a list built
        // from the arrays sends nothing.
        assertEquals(expandable ? asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED") : asList(),
                names(manager));
        assertEquals(expandable, savedList().exists());
    }

    /** A tap on a row or on play; title, times, seek bar and play/pause follow the service. */
    @Test
    public void playsATappedRowOrThePlayButtonsTrack() throws Exception {
        open();
        click(R.id.play);                                  // nothing selected: the first track
        assertEquals(tracks.get(0), text(R.id.track_title));
        tapRow(1);
        assertEquals(tracks.get(1), text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // The tracks last 2000 ms here, so the total reads 0:02 and the seek bar maximum is 2000;
        // one second of looper time moves the current time to 0:01.
        assertEquals("0:02", text(R.id.time_total));
        play(Duration.ofMillis(1000));
        SeekBar seek = activity.findViewById(R.id.seekbar);
        assertTrue(seek.isEnabled());
        assertEquals(2000, seek.getMax());
        assertTrue(seek.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    /** Pause (caption blinks) and resume, next and previous through the service, stop. */
    @Test
    public void pausesResumesSkipsAndStops() throws Exception {
        open();
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // After 600 ms the paused time caption has blinked off.
        play(Duration.ofMillis(600));
        assertFalse(shown(R.id.time_current));            // the blinking caption
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        assertEquals(tracks.get(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(tracks.get(0), text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    /** Dragging the seek bar moves the player and the time caption. */
    @Test
    public void seeksWithTheSeekBar() throws Exception {
        open();
        tapRow(0);
        SeekBar seek = activity.findViewById(R.id.seekbar);
        // x lies three quarters of the way along the bar between its paddings; three quarters of
        // 2000 ms is 1500, and 1.5 s shows as 0:01 because the caption keeps whole seconds.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.75f;
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
        TestHost.idle();
        assertEquals(1500, service.getPosition(), 50);
        assertEquals("0:01", text(R.id.time_current));
    }

    /** The buttons cycle with their toasts, the menu's radio items set; the service follows. */
    @Test
    public void shuffleAndRepeatButtonsAndMenuSetTheServicesModes() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Order.SHUFFLE, service.getPlaylistOrder());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Order.SEQUENTIAL, service.getPlaylistOrder());

        List<String> toasts = new ArrayList<>();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        // Repeat cycles from off to one track, then all tracks, then back to off; each click shows
        // its toast and swaps the icon.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            modes.add(service.getRepeatMode());
            icons.add(shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(asList("Repeating the current song", "Repeating all songs", "Repeat is off"), toasts);
        // The plain repeat icon serves both all tracks and off; only the one-track mode has an
        // icon of its own.
        assertEquals(asList(R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp), icons);
        assertEquals(asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), modes);

        menu(R.id.repeat_mode_all);                        // past the last track, the first again
        tapRow(tracks.size() - 1);
        // 2100 ms runs past the end of the 2000 ms last track, so with repeat all the first track
        // starts.
        play(Duration.ofMillis(2100));
        assertEquals(tracks.get(0), text(R.id.track_title));
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.Order.SHUFFLE, service.getPlaylistOrder());
    }

    /** The menu's share item and the row's context item send the track as text. */
    @Test
    public void sharesTheCurrentTrackAndAChosenRow() throws Exception {
        open();
        menu(R.id.share);
        assertEquals("Listening to Newplp2019", shared());  // nothing playing: the app's name
        // Interview's share text carries the station_file string after the title.
        tapRow(tracks.indexOf("Interview"));
        menu(R.id.share);
        assertEquals("Listening to Interview " + app().getString(R.string.station_file), shared());
        contextItem(0, R.string.audio_context_menu_share);
        assertEquals("Listening to " + tracks.get(0), shared());
    }

    /** Refresh expands and saves the list again, its item spinning meanwhile; only if expandable. */
    @Test
    public void refreshExpandsAndSavesWithASpinner() throws Exception {
        open();
        // menuItem returns null when the menu has no refresh item, which is what the flag expects
        // of a list built from the arrays.
        MenuItem refresh = menuItem(R.id.refresh);
        assertEquals(expandable, refresh != null);
        if (!expandable) return;
        List<Intent> manager = recordManager();
        activity.onOptionsItemSelected(refresh);
        // The action view is expanded as soon as the item is selected, and it is collapsed once
        // the expansion and the save have run.
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(manager));
        assertEquals(tracks, rows());
    }

    /** Go to current track shows its toast. */
    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** The launcher opens the screen, whose up arrow returns to the launcher. */
    @Test
    public void theLauncherOpensTheScreenAndTheUpArrowReturns() throws Exception {
        // The query is limited to the app's package, so the first launcher activity found is this
        // app's.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        assertEquals(LauncherActivity.class.getName(),
                app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(list.getItemAtPosition(i));
        // The entry is found by the screen's title string, not by its position.
        assertTrue(shadowOf(list).performItemClick(titles.indexOf(app().getString(title))));
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());

        open(opened);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's ImageButton child; clicking it starts the launcher and
        // finishes the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) assertTrue(toolbar.getChildAt(i).performClick());
        }
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // ---- the rules it rests on ----------------------------------------------------------------

    /**
     * An expandable list is loaded from its file when reopened within a day, expanded again after; a
     * list built from the arrays never goes through the manager.
     */
    @Test
    public void aSavedListIsLoadedWithinADayAndExpandedAgainWhenOlder() throws Exception {
        open();
        // Closing and then running lets any pending save finish before the screen is opened again.
        close();
        run();
        List<Intent> manager = recordManager();
        open();
        if (!expandable) {
            assertEquals(asList(), names(manager));
            assertEquals(tracks, rows());
            assertFalse(savedList().exists());
            return;
        }
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), names(manager));
        assertEquals(tracks, rows());
        close();
        run();

        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedList().toPath()), StandardCharsets.UTF_8));
        // 25 hours is 90,000,000 ms, which is more than a day, so the next open treats the saved
        // file as too old and expands the list again.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(savedList().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        manager.clear();
        open();
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(manager));
        assertEquals(tracks, rows());
    }

    /** A screen opened for a track, as the notification opens it, plays it once its list is there. */
    @Test
    public void aRequestedTrackPlaysOnceTheListIsThere() throws Exception {
        // AutoPlayTrack 1 asks for the second track; the run inside open lets the list arrive
        // first.
        open(new Intent(app(), screen).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(tracks.get(1), text(R.id.track_title));
    }

    /** While the service holds another list, next and previous only move this list's selection. */
    @Test
    public void nextAndPreviousMoveTheSelectionWhileTheServicePlaysAnotherList() throws Exception {
        open();
        Playlist other = new Playlist.PlaylistBuilder("com.mellarex.Newplp2019.Other", "Other").build();
        service.setPlaylist(other);
        // From no selection, next moves to 0, 1 and 2, and prev returns to 1, the track that play
        // then starts.
        for (int id : new int[] { R.id.next, R.id.next, R.id.next, R.id.prev }) click(id);
        assertEquals(other, service.getPlaylist());         // nothing was sent to the service
        click(R.id.play);                                  // plays the selection
        assertEquals(tracks.get(1), text(R.id.track_title));
    }

    /**
     * Before an expandable list has arrived there is no playlist: next and previous say so. A list
     * built from the arrays is there at once.
     */
    @Test
    public void withNoPlaylistYetNextAndPreviousShowTheToast() throws Exception {
        // Unlike open, no services run after setup, so an expandable screen's manager has not yet
        // delivered a list.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        TestHost.idle();                                   // bound, but the manager has not run
        for (int id : new int[] { R.id.next, R.id.prev }) {
            ShadowToast.reset();
            assertTrue(activity.findViewById(id).performClick());
            // getTextOfLatestToast returns null when no toast has been shown, which is the
            // expected result for a list built from the arrays.
            assertEquals(expandable ? "No playlist" : null, ShadowToast.getTextOfLatestToast());
        }
    }

    /** The modes are kept in preferences: a reopened screen checks them and hands them to a new service. */
    @Test
    public void modesAreKeptAfterReopeningAndTheServiceFollowsThem() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        close();
        run();
        // A fresh service shows that the modes come from preferences, not from the old service.
        service.onDestroy();
        service = TestHost.bindable(AudioService.class);
        open();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.Order.SHUFFLE, service.getPlaylistOrder());
        tapRow(0);
        play(Duration.ofMillis(2100));                     // the track that ended plays again
        assertEquals(tracks.get(0), text(R.id.track_title));
        // With repeat set to one track, the index stays 0 after the track ends.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

}
