/*
 * Tests three background fetch tasks under Robolectric. MetadataFetchTask reads a stats page and
 * reports to a TrackListener. PlainFetchTask and AssetFetchTask read tags through the shadowed
 * MediaMetadataRetriever and hand a TrackMetadata, or null, to a TrackInfoListener. Each test gets
 * a fresh Station from TestHost. Afterwards it closes the stream connections it opened, stops the
 * station if still running and resets the shadow data sources. fetch starts a task, then keeps
 * idling the paused main looper until the expected number of callbacks has been recorded.
 */
package com.mellarex.Newplp2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Stats requests and the listener connections both go to this URL, so the station TestHost
     * starts must answer on it.
     */
    private final String streamUrl = RuntimeEnvironment.getApplication().getString(R.string.station_stream);
    private Station station;
    /**
     * Open stream connections that keep the station's listener count up; they stay open until the
     * test ends.
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();

    /** What a MetadataFetchTask handed over, in order: "error <url> <code>" and then the stats (or null). */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Records callbacks in arrival order, so a failure test can check for the error string first
     * and the null MediaInfo second.
     */
    private final MetadataFetchTask.TrackListener recorder = new MetadataFetchTask.TrackListener() {
        @Override public void onMediaInfo(MediaInfo mi) { calls.add(mi); }
        @Override public void onError(String url, int code) { calls.add("error " + url + " " + code); }
    };

    @Before
    public void startStation() throws Exception {
        station = TestHost.station();
    }

    @After
    public void stopStation() {
        listeners.forEach(HttpURLConnection::disconnect);
        // station is null when a test has already stopped it itself, which avoids stopping it
        // twice.
        if (station != null) station.stop();
        // Undoes the file-descriptor transform the tag test installs, so it cannot leak into other
        // tests.
        DataSource.reset();
    }

    /** Runs the task and idles the main looper until the task's last callback has arrived. */
    private void fetch(Runnable execute, List<?> results, int expected) throws Exception {
        execute.run();
        // Gives up after 10 seconds, failing the test through the assertTrue below rather than
        // hanging.
        long deadline = System.currentTimeMillis() + 10_000;
        while (results.size() < expected) {
            assertTrue("no result in time", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the expected count is reached, waits once more and idles again, so a stray extra
        // callback fails the size check. For example, a success followed by an error would give 2
        // against 1.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, results.size());
    }

    private MediaInfo stats() throws Exception {
        calls.clear();
        // Exactly one callback is expected here, and it must be the MediaInfo, with no error in
        // front of it.
        fetch(() -> new MetadataFetchTask(recorder).execute(streamUrl), calls, 1);
        return (MediaInfo) calls.get(0);
    }

    private void listen(String userAgent) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(streamUrl).openConnection();
        c.setRequestProperty("User-Agent", userAgent);
        // Reading a byte proves the station accepted the connection, and the stub counts the
        // listener before it sends its headers.
        assertTrue(c.getInputStream().read() >= 0);
        listeners.add(c);
    }

    @Test
    public void streamStatsFollowTheStationsListeners() throws Exception {
        listen("first player");
        MediaInfo mi = stats();
        assertEquals(1, mi.online);
        assertEquals(1, mi.currentListeners);
        assertEquals(1, mi.peakListeners);
        assertEquals(1, mi.uniqueListeners);
        // These come from the station's constants: 32 listeners at most, and a bitrate of 8000 * 8
        // / 1000 = 64.
        assertEquals(Station.MAX_LISTENERS, mi.maxListeners);
        assertEquals(Station.BITRATE, mi.bitrate);
        // Only the prefix is checked, because the current song depends on how long the station has
        // run; every rotation title starts this way.
        assertTrue(mi.getSongTitle().startsWith("Tone Quartet"));

        // A different User-Agent is needed because the station counts unique listeners by address
        // plus agent, and both connections come from localhost.
        listen("second player");
        mi = stats();
        assertEquals(2, mi.currentListeners);
        assertEquals(2, mi.peakListeners);
        assertEquals(2, mi.uniqueListeners);
    }

    @Test
    public void failuresReportTheStreamUrlAndCodeThenNullStats() throws Exception {
        // -1: nothing answers.
        station.stop();
        // Cleared so @After does not stop the station a second time.
        station = null;
        fetch(() -> new MetadataFetchTask(recorder).execute(streamUrl), calls, 2);
        assertEquals("error " + streamUrl + " -1", calls.get(0));
        assertNull(calls.get(1));

        // -2 for an HTTP error status, -3 for a page that is not the stats line.
        int[] status = {500};
        String[] body = {"down"};
        // Port 0 lets the system pick a free port.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", ex -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status[0], b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        other.start();
        try {
            String url = "http://localhost:" + other.getAddress().getPort() + "/live";
            calls.clear();
            fetch(() -> new MetadataFetchTask(recorder).execute(url), calls, 2);
            assertEquals("error " + url + " -2", calls.get(0));
            assertNull(calls.get(1));

            status[0] = 200;
            // The first page has no stats line at all; the second has all seven fields but a
            // non-numeric third one. Both must give -3.
            for (String page : new String[] {"<html><body>Welcome</body></html>", "<html><body>1,1,x,32,1,64,Song</body></html>"}) {
                body[0] = page;
                calls.clear();
                fetch(() -> new MetadataFetchTask(recorder).execute(url), calls, 2);
                assertEquals("error " + url + " -3", calls.get(0));
                assertNull(calls.get(1));
            }

            // The stats line sits in uppercase tags after other markup, and the title holds a
            // comma. The second field, 0, becomes online, the fifth, 4, becomes uniqueListeners,
            // and "Artist, Song" must come back whole.
            body[0] = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,0,9,50,4,128,Artist, Song</body></html>";
            calls.clear();
            // A stream status of 0 still yields one MediaInfo, not an error.
            fetch(() -> new MetadataFetchTask(recorder).execute(url), calls, 1);
            MediaInfo mi = (MediaInfo) calls.get(0);
            assertEquals(0, mi.online);
            assertEquals(4, mi.uniqueListeners);
            assertEquals("Artist, Song", mi.getSongTitle());
        } finally {
            // Stopped in finally so the server's port is freed even when an assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void tagTasksReadTheRetrieversTagsOrHandOverNull() throws Exception {
        List<TrackMetadata> got = new ArrayList<>();
        TrackInfoListener listener = got::add;

        String fileUrl = RuntimeEnvironment.getApplication().getString(R.string.station_file);
        // The shadow keys its tags by data source, so these tags are returned only for this exact
        // URL.
        DataSource remote = DataSource.toDataSource(fileUrl);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Interview");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        fetch(() -> new PlainFetchTask(listener).execute(fileUrl), got, 1);
        TrackMetadata tm = got.get(0);
        assertEquals("Interview", tm.title);
        assertEquals("Host", tm.artist);
        assertEquals("Shows", tm.album);
        assertEquals("2019", tm.year);

        // A source without any tag, and one the retriever cannot read, hand over null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
        // Nothing is registered for the untagged path, so every key reads null. The broken path
        // makes setDataSource throw. Both must hand over null.
        fetch(() -> new PlainFetchTask(listener).execute("/sdcard/untagged.mp3"), got, 2);
        fetch(() -> new PlainFetchTask(listener).execute("/sdcard/broken.mp3"), got, 3);
        assertNull(got.get(1));
        assertNull(got.get(2));

        // An asset is read through its descriptor (keyed by offset here), which the task closes.
        File file = File.createTempFile("track", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The descriptor covers bytes 16 to 63 of the 64-byte file, so its start offset is 16.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48);
        // Maps a descriptor and its offset to a key, so the task's read of the asset resolves to
        // "asset@16".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@16"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        fetch(() -> new AssetFetchTask(listener).execute(afd), got, 4);
        // Only the artist is registered, yet a TrackMetadata still arrives, with a null title.
        assertEquals("Band", got.get(3).artist);
        assertNull(got.get(3).title);
        // An invalid descriptor shows the task closed it.
        assertFalse(afd.getFileDescriptor().valid());
        file.delete();
    }
}
