/*
 * Runs track info and "set as sound" end to end on three screens. Each run is parameterized by
 * screen class, asset folder, the list rows of an asset, a file and a stream track, and whether
 * the info dialog shows the title tag. Before each test, a Station starts on the playlist port,
 * AudioService is made bindable, and the screen is set up with the services it starts already run.
 * The AsyncTasks the screens execute are captured in fetches, so a test can check the progress
 * dialog before fetch() runs them. The sound tests answer the write-settings and storage
 * permission dialogs through activity results, then read the file the sound setting names.
 */
package com.mellarex.Newplp2019;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info and setting a track as a sound, driven through each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {

    /**
     * "{0}" names each run after the screen class, so a failure shows which screen broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return asList(new Object[][] {
            // screen, its asset folder, rows of an asset, a file and the stream, does dialog 2 show a title tag
            {Audio583022.class, "Audio583022/playlist_1021745_823661_583022", 0, 2, 3, true},
            {Audio583093.class, "Audio583093/playlist_1021745_823661_583093", 0, 1, 2, false},
            {Audio583096.class, "Audio583096/playlist_1021745_823661_583096", 0, 1, 2, false},
        });
    }

    @Parameter(0) public Class<? extends Activity> screenClass;
    @Parameter(1) public String folder;
    /**
     * The row values are list positions and also indexes into the screen's track arrays;
     * track(array, row) relies on both meanings.
     */
    @Parameter(2) public int assetRow;
    @Parameter(3) public int fileRow;
    @Parameter(4) public int streamRow;
    @Parameter(5) public boolean showsTitleTag;

    /**
     * The station the stream rows point to. It is null after a test stops it for good, which
     * stopStation checks.
     */
    private Station station;
    /**
     * runStartedServices sends AudioService start intents to this same bound instance.
     */
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /** The track info fetches the screens start, run when the test says. */
    private final List<Runnable> fetches = new ArrayList<>();
    /**
     * Connections opened by listen() stay open so they still count at the station, and they are
     * closed after each test.
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();

    @Before
    public void openScreen() throws Exception {
        station = TestHost.station();
        // Tasks handed to the AsyncTask executor are queued instead of run. Each entry is the
        // task's future, which is why cancellingTheProgressDialogStopsTheFetch can cast it to
        // Future.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // Every file-descriptor data source becomes "asset@" plus its offset, so an asset the
        // screen opens with openFd gets a key that assetSource can rebuild.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test starts with write-settings denied, so Settings.System.canWrite is false until
        // a test grants it.
        allowWriteSettings(false);
        service = TestHost.bindable(AudioService.class);
        // setup() takes the screen through create, start, postCreate and resume and makes it
        // visible, so the list can be laid out before rows are looked up.
        controller = Robolectric.buildActivity(screenClass).setup();
        started();
    }

    @After
    public void stopStation() {
        listeners.forEach(HttpURLConnection::disconnect);
        if (station != null) station.stop();
        DataSource.reset();
    }

    private void started() throws Exception {
        screen = controller.get();
        TestHost.idle();
        // The services the screen started while coming up are run here, so the screen is connected
        // and loaded before the test acts.
        TestHost.runStartedServices(service);
    }

    private void rotate() throws Exception {
        // recreate() destroys the activity and rebuilds it from its saved state. started() then
        // points screen at the new instance.
        controller.recreate();
        started();
    }

    /** The switch on the system's write-settings screen for this app (Settings.System.canWrite). */
    private static void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) TestHost.app().getSystemService(Context.APP_OPS_SERVICE);
        // canWrite reads this app op for the app's uid and package. MODE_ERRORED makes it false
        // and MODE_ALLOWED makes it true.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), TestHost.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the fetches started so far, then delivers their results. */
    private void fetch() {
        while (!fetches.isEmpty()) fetches.remove(0).run();
        // By this point the loop has run every queued task on the test thread, including tasks
        // queued while it ran. idle() then delivers the results that were posted to the main
        // looper.
        TestHost.idle();
    }

    /** An entry of the screen's track arrays (files, titles, descriptions). */
    private String track(String array, int row) {
        // Array names are built from the screen class; for example, Audio583093 with "titles"
        // gives Audio583093_track_titles. A missing array resolves to id 0, which getStringArray
        // cannot load.
        String name = screenClass.getSimpleName() + "_track_" + array;
        int id = screen.getResources().getIdentifier(name, "array", screen.getPackageName());
        return screen.getResources().getStringArray(id)[row];
    }

    /** The retriever's key for the asset track, which the screen reads through openFd. */
    private DataSource assetSource() throws IOException {
        try (AssetFileDescriptor afd = screen.getAssets().openFd(folder + "/" + track("files", assetRow))) {
            // Builds the same key that the transform in openScreen makes for the descriptor the
            // screen opens, because both use the asset's start offset.
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section (artist, album, year, shoutcast, description) of dialog 2; null when it is hidden. */
    private String section(String name) {
        Resources res = screen.getResources();
        TextView text = dialog().findViewById(res.getIdentifier(name + "_text", "id", screen.getPackageName()));
        View heading = dialog().findViewById(res.getIdentifier(name + "_heading", "id", screen.getPackageName()));
        // Heading and text must be shown or hidden together; a mismatch fails the test before the
        // text is read.
        assertEquals(heading.getVisibility(), text.getVisibility());
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static String title() {
        return ((TextView) dialog().findViewById(R.id.title_text)).getText().toString();
    }

    /** Answers the message dialog shown last with its message, by the button given. */
    private void answer(int message, int button) {
        TextView shown = dialog().findViewById(android.R.id.message);
        // Checks that the message matches before pressing the button, so a wrong dialog fails here
        // rather than in a later step.
        assertEquals(screen.getString(message), shown.getText().toString());
        ((AlertDialog) dialog()).getButton(button).performClick();
        TestHost.idle();
    }

    private void listen(String userAgent) throws Exception {
        // The stream row's files entry is the station URL. Reading one byte makes sure the
        // connection reached the station before stats are asked for.
        HttpURLConnection c = (HttpURLConnection) new URL(track("files", streamRow)).openConnection();
        c.setRequestProperty("User-Agent", userAgent);
        assertTrue(c.getInputStream().read() >= 0);
        listeners.add(c);
    }

    /** Track info on the stream: the stats section of dialog 2. */
    private String streamInfo() {
        // A stream has no tags, so artist, album and year must be hidden. The result is the stats
        // text, or null when the stats section is hidden.
        assertTrue(TestHost.pickContextItem(screen, streamRow, R.string.audio_context_menu_track_info));
        fetch();
        assertTrue(dialog().isShowing());
        assertNull(section("artist"));
        assertNull(section("album"));
        assertNull(section("year"));
        return section("shoutcast");
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOfAnAssetOrFileTrack() throws Exception {
        for (int row : new int[] {assetRow, fileRow}) {
            // The asset row is keyed by its descriptor offset, and the file row by its path from
            // the files array.
            DataSource source = row == assetRow ? assetSource() : DataSource.toDataSource(track("files", row));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

            assertTrue(TestHost.pickContextItem(screen, row, R.string.audio_context_menu_track_info));
            Dialog progress = dialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            fetch();
            assertFalse(progress.isShowing());
            assertTrue(dialog().isShowing());
            // Only screens with showsTitleTag show the tag's title; the others keep the array
            // title even though a title tag is registered.
            assertEquals(showsTitleTag ? "Tag title" : track("titles", row), title());
            assertEquals("Tag artist", section("artist"));
            assertNull(section("album"));
            assertEquals("2019", section("year"));
            assertNull(section("shoutcast"));
            assertEquals(track("descriptions", row), section("description"));
            ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.idle();
        }
    }

    @Test
    public void streamTrackInfoShowsTheStatsTheStationComputes() throws Exception {
        listen("first player");
        // With one connection open, the current-listeners line is expected with 1 for both values.
        // The title must start with the array title, a blank line, then the station's text.
        assertTrue(streamInfo().contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
        String blankLine = System.lineSeparator() + System.lineSeparator();
        assertTrue(title().startsWith(track("titles", streamRow) + blankLine + "Tone Quartet"));
        // The info dialog is cancelled so the next streamInfo opens a fresh one.
        dialog().cancel();
        TestHost.idle();

        listen("second player");
        // After the second connection, the lines are expected in this exact order, joined by line
        // separators: current listeners 2 of 2, peak 2, and the limits from Station's constants.
        assertEquals(String.join(System.lineSeparator(), screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 2, 2),
                screen.getString(R.string.metadata_peak_listeners, 2),
                screen.getString(R.string.metadata_max_listeners, Station.MAX_LISTENERS),
                screen.getString(R.string.metadata_bitrate, Station.BITRATE)), streamInfo());
    }

    @Test
    public void aStationThatIsDownIsRememberedAndNotAskedAgain() throws Exception {
        // With the station stopped, the fetch fails. The dialog still opens with the array title
        // and no stats, and the screen's lastBadHtml field, read by reflection, holds the stream
        // URL.
        station.stop();
        station = null;
        assertTrue(TestHost.pickContextItem(screen, streamRow, R.string.audio_context_menu_track_info));
        Dialog progress = dialog();
        fetch();
        assertFalse(progress.isShowing());
        assertEquals(track("titles", streamRow), title());
        assertNull(section("shoutcast"));
        assertEquals(track("files", streamRow), screenClass.getDeclaredField("lastBadHtml").get(screen));

        // Even up again and after a rotation, the station is not asked: no fetch, no stats.
        station = TestHost.station();
        listen("player");
        // The rotation restores the open info dialog, so its title is checked before the dialog is
        // cancelled.
        rotate();
        assertEquals(track("titles", streamRow), title());
        dialog().cancel();
        assertNull(streamInfo());
        // No task was queued, which shows the screen did not contact the station again for the
        // remembered URL.
        assertTrue(fetches.isEmpty());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        assertTrue(TestHost.pickContextItem(screen, assetRow, R.string.audio_context_menu_track_info));
        Dialog progress = dialog();
        // Cancelling the progress dialog is expected to cancel the queued task's future.
        // FutureTask.run then does nothing, so no info dialog replaces the progress dialog.
        progress.cancel();
        TestHost.idle();
        assertFalse(progress.isShowing());
        assertTrue(((Future<?>) fetches.get(0)).isCancelled());
        fetch();
        assertSame(progress, dialog());
    }

    @Test
    public void trackInfoSurvivesRotation() throws Exception {
        // The album tag is registered before the pick, so both the first fetch and the fetch after
        // rotation find it.
        ShadowMediaMetadataRetriever.addMetadata(assetSource(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        // Rotated while fetching: the new screen shows the progress dialog and fetches again.
        assertTrue(TestHost.pickContextItem(screen, assetRow, R.string.audio_context_menu_track_info));
        // The first screen's task is still queued, so fetch() runs it along with the new screen's
        // task.
        rotate();
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        fetch();
        assertEquals("Tag album", section("album"));

        // Rotated while showing it: the dialog comes back with what it showed.
        Dialog shown = dialog();
        rotate();
        // A different Dialog object is showing, so the restored activity rebuilt the dialog rather
        // than keeping the old one.
        assertTrue(dialog() != shown && dialog().isShowing());
        assertEquals(track("titles", assetRow), title());
        assertEquals("Tag album", section("album"));
        assertEquals(track("descriptions", assetRow), section("description"));
    }

    /** The system's answer to the storage permission request, as its permission screen gives it. */
    private void answerStorageRequest(int result) {
        // Takes the permission request off the started-for-result queue, then replies with
        // RESULT_OK and the names and results arrays, which the activity passes to
        // onRequestPermissionsResult.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        TestHost.idle();
    }

    /** The media store file that a sound setting names. */
    private byte[] sound(String setting) throws Exception {
        ContentResolver resolver = screen.getContentResolver();
        // The setting holds a media store URI, and that entry's DATA column is the path of the
        // copied file read here.
        try (Cursor c = resolver.query(Uri.parse(Settings.System.getString(resolver, setting)),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return Files.readAllBytes(Paths.get(c.getString(0)));
        }
    }

    @Test
    public void eachSoundTypeAsksForBothPermissionsThenIsSet() throws Exception {
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        byte[] asset;
        try (InputStream in = screen.getAssets().open(folder + "/" + track("files", assetRow))) {
            asset = in.readAllBytes();
        }
        ShadowApplication app = shadowOf(TestHost.app());
        // With the rationale flag on, the screen shows its own explanation dialog before it
        // requests storage.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);

        for (int i = 0; i < items.length; i++) {
            // Both permissions are reset on every pass, so both dialogs appear for every sound
            // type.
            allowWriteSettings(false);
            app.denyPermissions(WRITE_EXTERNAL_STORAGE);
            assertTrue(TestHost.pickContextItem(screen, assetRow, items[i]));
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settingsScreen = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.intent.getAction());
            assertEquals("package:com.mellarex.Newplp2019", settingsScreen.intent.getDataString());
            // The screen is expected to use request code 50 for the write-settings screen.
            assertEquals(50, settingsScreen.requestCode);
            // The grant is made before the result returns, as the user's switch would be, so the
            // screen sees canWrite true when it resumes.
            allowWriteSettings(true);
            shadowOf(screen).receiveResult(settingsScreen.intent, Activity.RESULT_OK, null);
            TestHost.idle();

            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE},
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions);
            app.grantPermissions(WRITE_EXTERNAL_STORAGE);
            answerStorageRequest(PackageManager.PERMISSION_GRANTED);
            // The screen is expected to have started SetRingtoneService, and running it writes the
            // setting that sound() reads.
            TestHost.runStartedServices(service);
            assertArrayEquals(asset, sound(settings[i]));
        }
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        ShadowApplication app = shadowOf(TestHost.app());
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // No to the write-settings dialog; then back from the settings screen without the grant.
        assertTrue(TestHost.pickContextItem(screen, assetRow, R.string.audio_context_menu_alarm_sound));
        // Pressing the negative button means no settings screen is started.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(TestHost.pickContextItem(screen, assetRow, R.string.audio_context_menu_alarm_sound));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        Dialog asked = dialog();
        Intent settingsScreen = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Returning without the grant leaves the latest dialog the same, so no further dialog or
        // storage request followed.
        shadowOf(screen).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);
        TestHost.idle();
        assertSame(asked, dialog());

        // Storage refused.
        allowWriteSettings(true);
        assertTrue(TestHost.pickContextItem(screen, assetRow, R.string.audio_context_menu_alarm_sound));
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // A denied storage request starts no service and leaves the alarm setting unset.
        assertNull(shadowOf(TestHost.app()).getNextStartedService());
        assertNull(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonesWithoutTelephonyAreRefused() throws Exception {
        allowWriteSettings(true);
        shadowOf(TestHost.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(TestHost.pickContextItem(screen, streamRow, R.string.audio_context_menu_ringtone));
        // Both permissions are granted, so the toast naming the sound type shows that stream rows
        // are refused for being streams.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted, an asset track is refused the same way and nothing is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(TestHost.pickContextItem(screen, assetRow, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(TestHost.app()).getNextStartedService());

        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony, the ringtone item is missing from the menu (pickContextItem returns
        // false and closes it), while notification sounds are still offered.
        assertFalse(TestHost.pickContextItem(screen, assetRow, R.string.audio_context_menu_ringtone));
        assertTrue(TestHost.pickContextItem(screen, assetRow, R.string.audio_context_menu_notification_sound));
    }
}
