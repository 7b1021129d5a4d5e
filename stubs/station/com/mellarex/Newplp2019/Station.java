package com.mellarex.Newplp2019;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the internet radio station that the track arrays point at (res/values/station.xml):
 * a Shoutcast v1 server (an endless audio stream on /stream and its stats page /7.html, computed
 * from the stream's own listeners) plus a web server with the show files (/playlist.m3u and
 * /files/NAME.wav). All audio is generated here: tones as 8 kHz 8-bit mono PCM in WAV form.
 * It listens on localhost only.
 */
public final class Station {

    static final int RATE = 8000;                       // samples a second, 8 bits each, mono
    static final int BITRATE = RATE * 8 / 1000;         // kbit/s
    static final int MAX_LISTENERS = 32;

    /** The stream's rotation: title, tone in Hz, seconds. */
    private static final Object[][] SONGS = {
        { "Tone Quartet - A 440", 440, 20 },
        { "Tone Quartet - C 523", 523, 20 },
        { "Tone Quartet - E 659", 659, 20 },
    };

    /** The shows on the web server: file name, title, tone in Hz, seconds. */
    private static final Object[][] SHOWS = {
        { "interview", "Interview with the tone maker", 330, 4 },
        { "news", "Evening news", 392, 3 },
        { "concert", "Concert for one oscillator", 494, 6 },
    };

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int port;
    private final long startedAt = System.nanoTime();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private volatile boolean running = true;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    private Station(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        this.port = server.getAddress().getPort();
        for (Object[] show : SHOWS) {
            files.put((String) show[0], wav((int) show[2], (int) show[3]));
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static Station start(int port) throws IOException {
        return new Station(port);
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return port;
    }

    /** The port of a station URL such as R.string.station_stream. */
    public static int portOf(String url) {
        return URI.create(url).getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.US_ASCII));
            }
            else if (path.equals("/stream")) {
                stream(ex);
            }
            else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", ("<html><body>" + stats() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/playlist.m3u")) {
                send(ex, 200, "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
            }
            else if (path.startsWith("/files/") && path.endsWith(".wav")
                    && files.containsKey(path.substring(7, path.length() - 4))) {
                send(ex, 200, "audio/wav", files.get(path.substring(7, path.length() - 4)));
            }
            else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            }
        }
        finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private synchronized String stats() {
        // The stream status is fixed at 1 here, while a real Shoutcast v1 server reports 0
        // whenever no source is feeding it.
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + SONGS[songAt(clockSample())][0];
    }

    private String playlist() {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (Object[] show : SHOWS) {
            sb.append("#EXTINF:").append(show[3]).append(',').append(show[1]).append('\n')
              .append("http://localhost:").append(port).append("/files/").append(show[0]).append(".wav\n");
        }
        return sb.toString();
    }

    /** Sends the rotation from the station's clock on, in real time, until the listener leaves. */
    private void stream(HttpExchange ex) throws IOException {
        String who = ex.getRemoteAddress().getAddress().getHostAddress() + " "
                + ex.getRequestHeaders().getFirst("User-Agent");
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(who);
        }
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", "audio/wav");
            h.set("icy-name", "Newplp2019 test station");
            h.set("icy-genre", "Tones");
            h.set("icy-br", String.valueOf(BITRATE));
            h.set("icy-pub", "0");
            // Length 0 makes the JDK server answer "HTTP/1.1 200" with chunked transfer encoding,
            // while a Shoutcast v1 server answers "ICY 200 OK" and sends the stream unchunked. No
            // icy-metaint is sent either, so titles never appear inside the stream, even when a
            // client asks for Icy-MetaData.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // A generated, endless PCM WAV is sent instead of the encoded audio, such as MP3, that
            // a Shoutcast server relays from its source.
            out.write(wavHeader(-1));
            long sample = clockSample();
            long due = System.nanoTime();
            byte[] chunk = new byte[RATE / 10];
            while (running) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = tone((int) SONGS[songAt(sample)][1], sample);
                }
                out.write(chunk);
                out.flush();
                due += 100_000_000L;
                long wait = (due - System.nanoTime()) / 1_000_000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        }
        catch (IOException | InterruptedException gone) {
            // the listener hung up or the station stopped
        }
        finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private long clockSample() {
        return (System.nanoTime() - startedAt) * RATE / 1_000_000_000L;
    }

    private static int songAt(long sample) {
        int total = 0;
        for (Object[] song : SONGS) {
            total += (int) song[2];
        }
        long second = (sample / RATE) % total;
        for (int i = 0; i < SONGS.length; i++) {
            second -= (int) SONGS[i][2];
            if (second < 0) {
                return i;
            }
        }
        return 0;
    }

    private static byte tone(int hz, long sample) {
        return (byte) (128 + Math.round(60 * Math.sin(2 * Math.PI * hz * sample / RATE)));
    }

    private static byte[] wav(int hz, int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int samples = RATE * seconds;
        out.writeBytes(wavHeader(samples));
        for (int i = 0; i < samples; i++) {
            out.write(tone(hz, i));
        }
        return out.toByteArray();
    }

    /** A RIFF/WAVE header for 8-bit mono PCM; a negative length marks an endless stream. */
    private static byte[] wavHeader(int dataBytes) {
        int riff = dataBytes < 0 ? -1 : 36 + dataBytes;
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(h, riff, 4);
        h.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(h, 16, 4);           // fmt chunk size
        le(h, 1, 2);            // PCM
        le(h, 1, 2);            // mono
        le(h, RATE, 4);
        le(h, RATE, 4);         // bytes a second
        le(h, 1, 2);            // block align
        le(h, 8, 2);            // bits a sample
        h.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(h, dataBytes, 4);
        return h.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i));
        }
    }
}
