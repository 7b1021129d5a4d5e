/*
 * Opens a MediaMetadataRetriever on the url, reads its tags through TrackMetadata.read and
 * releases the retriever. It returns a Runnable that hands the tags, or null when none could be
 * read, to the listener.
 */
package com.mellarex.Newplp2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by an http(s) url or a file path.
 */
final class PlainFetchTask extends TrackInfoTask<String>
{
    private final TrackInfoListener listener;

    PlainFetchTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... urls)
    {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata tags = null;

        try
        {
            // Remote urls go through the overload that takes request headers, here an empty map.
            // Anything else is treated as a local path.
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else
            {
                // The retriever throws runtime exceptions, such as IllegalArgumentException, for a
                // source it cannot open; tags then stays null.
                retriever.setDataSource(url);
            }
            tags = TrackMetadata.read(retriever);
        }
        catch (RuntimeException ex)
        {
            // Not a file the retriever can read: no tags.
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        final TrackMetadata result = tags;
        return new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTrackInfo(result);
            }
        };
    }
}
