/*
 * Reads the tags of one asset track in the background. doInBackground opens a retriever on the
 * asset's descriptor and reads TrackMetadata. It always releases the retriever and closes the
 * descriptor, then returns a Runnable that hands the listener the tags, or null after a failed
 * read.
 */
package com.mellarex.Newplp2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, which it closes afterwards.
 */
final class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor>
{
    private final TrackInfoListener listener;

    AssetFetchTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... fds)
    {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata tags = null;

        try
        {
            // Offset and length pick the asset's bytes out of the file the descriptor covers.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            tags = TrackMetadata.read(retriever);
        }
        catch (RuntimeException ex)
        {
            // Not a file the retriever can read: no tags.
        }
        finally
        {
            // Release and close sit in finally, each in its own try, so a failure in one does not
            // skip the other.
            try
            {
                retriever.release();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            try
            {
                fd.close();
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
