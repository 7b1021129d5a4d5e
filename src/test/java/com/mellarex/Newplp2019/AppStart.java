/*
 * Walks the app end to end as a user would and prints what it finds, asserting nothing. It lists
 * the launcher's entries. Then, for each entry, it clicks the entry, builds the activity from the
 * recorded start intent and lets the bound AudioService take its started commands. It then taps
 * the first row, advances the main looper twelve seconds and prints the rows and the now-playing
 * captions. Each screen and the launcher are drawn to a PNG by snapshot. The Station is stopped in
 * the finally block, so its port is released even when a step throws.
 */
package com.mellarex.Newplp2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README): runs the app in its host with the station stand-in, opens each audio
 * screen from the launcher, plays its first track, writes a PNG of each screen under target/ and
 * prints what each shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.registerMedia(95000);
        Station station = TestHost.station();
        try {
            AudioService service = TestHost.bindable(AudioService.class);
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // The launcher's list is looked up by android.R.id.list first; when that id is absent,
            // it is taken as the first child of the content frame.
            ListView list = (ListView) launcher.findViewById(android.R.id.list) != null
                    ? (ListView) launcher.findViewById(android.R.id.list)
                    : (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("== " + launcher.getTitle() + " (launcher)");
            for (int i = 0; i < list.getCount(); i++) System.out.println("   " + list.getItemAtPosition(i));
            snapshot(launcher, "launcher");

            for (int i = 0; i < list.getCount(); i++) {
                list.performItemClick(list.getChildAt(i), i, i);
                // Robolectric records started activities instead of launching them, so the screen
                // is built here from the intent's component class name, with the intent passed
                // along.
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                TestHost.idle();
                TestHost.runStartedServices(service);
                RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
                // 720 by 1280 pixels is the configured 360dp by 640dp at xhdpi's factor of two.
                // The rows must be measured and laid out before a view holder exists for position
                // 0.
                rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
                rows.layout(0, 0, 720, rows.getMeasuredHeight());
                rows.findViewHolderForAdapterPosition(0).itemView.performClick();
                TestHost.runStartedServices(service);
                // Twelve seconds of looper time let the playback and caption updates posted after
                // the tap run before the screen is read.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
                TestHost.idle();

                System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle() + " (" + screen.getLocalClassName() + ")");
                PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
                for (int r = 0; r < adapter.getItemCount(); r++) {
                    AudioItem item = (AudioItem) adapter.getItem(r);
                    System.out.println("   " + (r + 1) + ". " + item.title + " [" + item.source + "] " + item.description);
                }
                System.out.println("   now: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                        + " / " + text(screen, R.id.time_total) + "  state " + service.getState());
                snapshot(screen, screen.getLocalClassName());
                screen.finish();
            }
        } finally {
            station.stop();
        }
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static void snapshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Pending main-looper work runs first, so the decor view is laid out and current when it
        // is drawn; createBitmap rejects a zero width or height.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }
}
