/*
 * Asks the stream's own host and port for the Shoutcast stats page, reads at most about 8 KB of
 * it, and parses the comma-separated body into a MediaInfo. All the work happens in
 * doInBackground, which returns a Runnable holding the result and an error code; running that
 * Runnable makes the listener calls. read and parse give null for anything that is not a stats
 * page, and that null becomes code -3.
 */
package com.mellarex.Newplp2019;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast v1 stats page (/7.html on the stream's server) for a stream url.
 * On success the listener gets onMediaInfo(stats). On failure it gets onError(streamUrl, code) and
 * then onMediaInfo(null), so a screen always closes its progress dialog. The codes: -1 the server
 * could not be reached or read, -2 it answered with an HTTP error status, -3 the page is not a
 * stats page.
 */
final class MetadataFetchTask extends TrackInfoTask<String>
{
    interface TrackListener
    {
        void onMediaInfo(MediaInfo mi);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    // The stats page is a line; anything longer (a server sending its stream instead) is not one.
    private static final int MAX_PAGE = 8192;

    private final TrackListener listener;

    MetadataFetchTask(TrackListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... urls)
    {
        final String url = urls[0];
        MediaInfo stats = null;
        int code;

        try
        {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast v1 server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                // Any status outside 200 to 299 gives -2 without reading the body.
                if (connection.getResponseCode() / 100 != 2)
                {
                    code = -2;
                }
                else
                {
                    stats = parse(read(connection.getInputStream()));
                    code = stats != null ? 0 : -3;
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException ex)
        {
            // A malformed URL, a failed connection and a timeout all end here as -1, with stats
            // still null.
            code = -1;
        }

        final MediaInfo result = stats;
        final int error = code;
        return new Runnable()
        {
            @Override
            public void run()
            {
                // A nonzero code is reported first, and onMediaInfo then follows either way, with
                // null on failure.
                if (error != 0)
                {
                    listener.onError(url, error);
                }
                listener.onMediaInfo(result);
            }
        };
    }

    /** The page, or null when it is longer than a stats page can be. */
    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try
        {
            for (int n; (n = in.read(buffer)) != -1; )
            {
                page.write(buffer, 0, n);
                // Checked after every write, so a body is dropped as soon as it passes 8192 bytes,
                // for example a server sending audio.
                if (page.size() > MAX_PAGE)
                {
                    return null;
                }
            }
        }
        finally
        {
            in.close();
        }
        return page.toString("UTF-8");
    }

    /**
     * The body of a stats page is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE (the title may hold commas). Null for any other page.
     */
    private static MediaInfo parse(String page)
    {
        if (page == null)
        {
            return null;
        }
        String lower = page.toLowerCase(Locale.US);
        // Tags are searched in a lowercased copy, so <BODY> matches too. The end tag is searched
        // from the start tag onward.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
        {
            return null;
        }

        // 6 is the length of "<body>". The limit of 7 keeps commas inside the title, so
        // "12,1,40,100,9,128,A, B" gives the title "A, B".
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                // Any non-integer among the first six fields, including an empty one, means this
                // is not a stats page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
        return new MediaInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
            fields[6].trim());
    }
}
