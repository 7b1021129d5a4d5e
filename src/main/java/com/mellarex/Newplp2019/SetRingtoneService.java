/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras,
 * then openTrack opens the audio from the app's assets or the network. store copies it into the
 * type's public folder and registers or updates its media store row, and the returned uri then
 * becomes the default for that sound type. The result starts as ERROR and becomes RINGTONE_SET
 * only after the default is set, so an IOException or a null uri leaves ERROR to be broadcast
 * locally.
 */
package com.mellarex.Newplp2019;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: puts a copy into that sound's public
 * folder and the media store, and makes it the default. Broadcasts RINGTONE_SET, or ERROR when a
 * step fails.
 */
public class SetRingtoneService extends IntentService
{
    public static final String AUDIO_ITEM = "com.mellarex.Newplp2019.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mellarex.Newplp2019.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mellarex.Newplp2019.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mellarex.Newplp2019.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mellarex.Newplp2019.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super ("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        AudioItem item = intent.getParcelableExtra (AUDIO_ITEM);
        String folder = intent.getStringExtra (AUDIO_FOLDER);
        // Without this extra the track becomes the phone ringtone.
        int type = intent.getIntExtra (RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;

        try
        {
            InputStream in = openTrack (item, folder);

            try
            {
                // The file is named after the url's last path segment, which also drives the mime
                // guess; for example, a url ending in /clips/bell.mp3 stores bell.mp3.
                Uri uri = store (in, Uri.parse (item.url).getLastPathSegment(), item.title, type);

                if (uri != null)
                {
                    // store returns null when the media store insert fails; then no default is set
                    // and the result stays ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri (this, type, uri);
                    result = RINGTONE_SET;
                }
            }
            finally
            {
                // Closes the track stream even when store throws, since copy closes only its
                // output.
                in.close();
            }
        }
        catch (IOException e)
        {
            // The caller learns of the failure only through the ERROR broadcast below.
            e.printStackTrace();
        }

        // Sent on every path, failure included, with CATEGORY_DEFAULT added to the intent.
        LocalBroadcastManager.getInstance (this).sendBroadcast (new Intent (result).addCategory (Intent.CATEGORY_DEFAULT));
    }

    /**
     * An asset track is read from the playlist's asset folder, any other from its url.
     */
    private InputStream openTrack (AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // An empty or missing folder means the url is an asset path on its own; otherwise
            // folder tracks with url a.mp3 opens tracks/a.mp3.
            return getAssets().open (folder != null && !"".equals (folder) ? folder + "/" + item.url : item.url);
        }

        // Streams the url directly, and connection errors reach onHandleIntent as IOException.
        return new URL (item.url).openStream();
    }

    /**
     * Copies the track into the public folder of its type and returns its media store entry. A file
     * stored there before under the same name keeps its entry and gets this type's flag. From
     * Android 10 on the media store writes the file; before, the app writes it and the entry names
     * it.
     */
    private Uri store (InputStream in, String name, String title, int type) throws IOException
    {
        String dir = getDirectory (type);
        File file = new File (Environment.getExternalStoragePublicDirectory (dir), name);
        String mimeType = URLConnection.guessContentTypeFromName (name);
        ContentValues values = new ContentValues();

        values.put (MediaStore.MediaColumns.TITLE, title);
        values.put (MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true for the three known types; any other type sets
        // none of them, though getDirectory still files it with ringtones.
        values.put (MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put (MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put (MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put (MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Looks up an existing row by the file's absolute path, so storing again updates that row
        // instead of adding a second.
        Uri uri = findEntry (resolver, table, file.getAbsolutePath());

        // From Android 10 on, the app gives the media store a display name and relative path and
        // writes through the entry's uri; before, it writes the file itself and names the path in
        // DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (uri == null)
            {
                values.put (MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put (MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = resolver.insert (table, values);
            }
            else
            {
                resolver.update (uri, values, null, null);
            }

            if (uri != null)
            {
                // Mode wt truncates old content first, so a shorter track does not keep the tail
                // of a longer one.
                copy (in, resolver.openOutputStream (uri, "wt"));
            }
        }
        else
        {
            // Creates the public folder if it is missing; the file is fully written before its
            // entry is inserted or updated.
            file.getParentFile().mkdirs();
            copy (in, new FileOutputStream (file));

            if (uri == null)
            {
                values.put (MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert (table, values);
            }
            else
            {
                resolver.update (uri, values, null, null);
            }
        }

        return uri;
    }

    private static Uri findEntry (ContentResolver resolver, Uri table, String path)
    {
        // Asks only for the id of rows whose DATA path equals path exactly.
        Cursor cursor = resolver.query (table, new String[] { MediaStore.MediaColumns._ID },
            MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);

        if (cursor == null)
        {
            return null;
        }

        try
        {
            // Takes the first match only, appending its id to table to form the entry uri.
            return cursor.moveToFirst() ? ContentUris.withAppendedId (table, cursor.getLong (0)) : null;
        }
        finally
        {
            // Closed on every path, including when moveToFirst or getLong throws.
            cursor.close();
        }
    }

    private static void copy (InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;

            while ((n = in.read (buffer)) != -1)
            {
                out.write (buffer, 0, n);
            }
        }
        finally
        {
            // The output is closed even when a read or write fails; the input is left to the
            // caller.
            out.close();
        }
    }

    private static String getDirectory (int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            // TYPE_RINGTONE and any unknown type go to the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
