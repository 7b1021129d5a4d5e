/*
 * Checks SetRingtoneService through its start intent and the local broadcasts it sends. Each test
 * starts the service with an AudioItem, the asset folder and a RingtoneManager type, then drains
 * the service's worker looper and after it the main looper. It then reads what the service left in
 * the system settings and the media store. The receiver registered before each test records
 * broadcast actions in arrival order, so index i matches the i-th start within one test.
 */
package com.mellarex.Newplp2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The asset folder that holds the tracks. It is also passed as AUDIO_FOLDER, so the service
     * reads the same file whose bytes the test compares against.
     */
    private static final String FOLDER = "Audio583022/playlist_1021745_823661_583022";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the actions of received local broadcasts in order. JUnit creates a new instance for
     * each test method, so the list starts empty in every test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // IntentFilter.match rejects an intent carrying a category the filter lacks. Without this
        // line, the service's broadcasts, which carry CATEGORY_DEFAULT, would never be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens do and runs its worker thread, then delivers its broadcast. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1. For an
        // IntentService that only queues the intent; the work runs when the worker looper is
        // idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The worker is the looper thread whose name begins with "IntentService[", and idling it
        // runs the queued intent. The main looper is idled afterwards because
        // LocalBroadcastManager delivers on the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("IntentService[")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] asset;
        try (InputStream in = context.getAssets().open(FOLDER + "/sunrise.wav")) {
            asset = in.readAllBytes();
        }
        ContentResolver resolver = context.getContentResolver();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};

        // Every pass sets the same asset for another type, so broadcasts.get(i) is this pass's
        // broadcast. Each pass expects the copy in its own type folder.
        for (int i = 0; i < types.length; i++) {
            setSound(new AudioItem("sunrise.wav", "Sunrise", "", AudioItem.Source.ASSET), types[i]);

            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
            // The setting names the media store entry; the entry names the copy and its type.
            Uri sound = Uri.parse(Settings.System.getString(resolver, settings[i]));
            try (Cursor c = resolver.query(sound, new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                    flags[0], flags[1], flags[2]}, null, null, null)) {
                assertTrue(c.moveToFirst());
                String path = c.getString(0);
                // Only the parent folder's name is checked, so the assertion holds wherever
                // external storage is rooted.
                assertEquals(folders[i], new File(path).getParentFile().getName());
                assertArrayEquals(asset, Files.readAllBytes(Paths.get(path)));
                assertEquals("Sunrise", c.getString(1));
                // Column 2 + f holds flags[f] in the projection. For example, in the alarm pass (i
                // = 2) IS_RINGTONE and IS_NOTIFICATION must read 0 and IS_ALARM must read 1.
                for (int f = 0; f < flags.length; f++) {
                    assertEquals(flags[f], f == i ? 1 : 0, c.getInt(2 + f));
                }
            }
        }
    }

    @Test
    public void missingTrackBroadcastsErrorAndLeavesTheSettingAlone() {
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);

        // List equality also proves that no RINGTONE_SET was sent alongside the error.
        assertEquals(List.of(SetRingtoneService.ERROR), broadcasts);
        // Robolectric gives each test fresh settings, so null here means the service wrote no
        // alarm setting.
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
