/*
 * Owns one MediaPlayer and the playlist it plays, and runs its state machine on the main thread.
 * onStartCommand dispatches action intents, play builds a player and prepares it asynchronously,
 * and the MediaPlayer callbacks move the state to Playing, advance the list or fail. Every state
 * change is mirrored into the playlist and broadcast locally, and a main-thread chain broadcasts
 * the position once a second while playing. A PLAY for a list the service does not hold waits in
 * the pending fields while the list's load intent runs, and starts when onPlaylistLoaded or
 * onPlaylistExpanded posts back.
 */
package com.mellarex.Newplp2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind it to hand it their list and read its
 * state, and drive it with intents (START, PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREV); it
 * reports through local broadcasts and shows the playing track in a notification that reopens
 * the list's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener
{
    /**
     * Preparing also covers the wait for a playlist to load. Stopped is both the starting state
     * and the state after a failure.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.mellarex.Newplp2019.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREV = ACTION_PREFIX + "PREV";

    private static final String EXTRA_PREFIX = "com.mellarex.Newplp2019.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mellarex.Newplp2019.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final int NOTIFICATION_ID = 583001;
    private static final String CHANNEL_ID = "audio";
    private static final int POSITION_INTERVAL_MS = 1000;
    private static final String TAG = "AudioService";

    /** The running instance, reached by the managers' static calls. */
    private static volatile AudioService instance;

    /** The track PLAY starts when its intent names none. */
    public int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Answers getRepeatMode only while no playlist is held; once one is held, the playlist's own
     * mode is read.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoStart;
    /**
     * Sent back in every state broadcast. Each start intent may replace it, and an intent without
     * the extra keeps the previous value.
     */
    private int playerType;
    /** A PLAY for a list the service does not hold waits here until its manager has loaded it. */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending list arrives. pendingTitle is shown as the track title in
     * the meantime.
     */
    private int pendingIndex;
    private String pendingTitle;

    /**
     * Bound to the main looper, so posted tasks and the position chain run on the same thread as
     * the service's lifecycle calls.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain ends itself once the state leaves Playing. Callers remove it before
            // posting, so only one chain ever runs.
            if (state == State.Playing)
            {
                broadcastPosition();
                handler.postDelayed (this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler (Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance (this);
        notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

        // A notification channel is required from Android O on, and low importance keeps the
        // playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel (CHANNEL_ID, getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel (channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Clears the field only when it still points here, so it never unpublishes a different
        // instance.
        if (instance == this)
            instance = null;
        handler.removeCallbacks (positionUpdater);
        releasePlayer();
        // true also removes the notification.
        stopForeground (true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<> (this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Read before dispatch so that the state broadcasts of this command already carry it.
            playerType = intent.getIntExtra (EXTRA_PLAYER_TYPE, playerType);

            if (ACTION_START.equals (action))
            {
                // A START does nothing while playing, paused or preparing, without autoStart, or
                // without a list.
                if (autoStart && playlist != null && state == State.Stopped)
                    play (startIndex);
            }
            else if (ACTION_PLAY.equals (action))
                playRequested (intent);
            else if (ACTION_PAUSE.equals (action))
                pause();
            else if (ACTION_STOP.equals (action))
                stop();
            else if (ACTION_NEXT.equals (action))
            {
                // The list decides the next track. When advance returns false, nothing changes.
                if (playlist != null && playlist.advance (Playlist.AdvanceReason.MANUAL))
                    play (playlist.getCurrentIndex());
            }
            else if (ACTION_PREV.equals (action))
            {
                // At the first track it starts that track again.
                if (playlist != null)
                {
                    playlist.previous();
                    play (playlist.getCurrentIndex());
                }
            }
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    private void playRequested (Intent intent)
    {
        // Falls back to startIndex when the intent names no track.
        int index = intent.getIntExtra (EXTRA_TRACK_INDEX, startIndex);
        String id = intent.getStringExtra (EXTRA_PLAYLIST_ID);

        // Sent by a finished download when the screen may be gone: its list is loaded first.
        if (id != null && (playlist == null || !id.equals (playlist.id)))
        {
            PendingIntent load = intent.getParcelableExtra (EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the list cannot be fetched, so the request is dropped and
            // current playback continues.
            if (load == null)
                return;
            // Current playback stops and the state goes to Preparing with the pending title, so
            // screens show the coming track while the list loads. Example: holding list A and
            // asked for track 3 of B, it keeps B and 3 here and plays them once onPlaylistLoaded
            // delivers B.
            releasePlayer();
            currentItem = null;
            pendingPlaylistId = id;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra (EXTRA_TITLE);
            setState (State.Preparing);
            broadcastNowPlaying();
            try
            {
                load.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // Cleared before fail so that a late load for this request is ignored.
                pendingPlaylistId = null;
                fail (getString (R.string.error_no_playlist));
            }
            return;
        }

        // With no track selected, the first of the play order.
        if (index < 0 && playlist != null && playlist.advance (Playlist.AdvanceReason.MANUAL))
            index = playlist.getCurrentIndex();

        AudioItem item = playlist != null ? playlist.getItem (index) : null;
        // The same track with a live player is not restarted: the index is synced, a paused track
        // resumes, and a preparing or playing one is left alone.
        if (player != null && item != null && item.isSameAs (currentItem))
        {
            playlist.setCurrentIndex (index);
            if (state == State.Paused)
                resume();
            return;
        }
        play (index);
    }

    private void play (int index)
    {
        AudioItem item = playlist != null ? playlist.getItem (index) : null;
        // The previous player is released first, so at most one player exists. Clearing
        // pendingPlaylistId makes a later load for an older request do nothing.
        releasePlayer();
        pendingPlaylistId = null;

        // A missing playlist, or a null from getItem, ends in fail with no player.
        if (item == null)
        {
            currentItem = null;
            fail (getString (R.string.error_could_not_get_selected_item));
            return;
        }

        playlist.setCurrentIndex (index);
        currentItem = item;
        // All four player callbacks come back to this service and drive the state from here on.
        player = new MediaPlayer();
        player.setOnPreparedListener (this);
        player.setOnCompletionListener (this);
        player.setOnErrorListener (this);
        player.setOnSeekCompleteListener (this);

        try
        {
            if (item.isAsset())
            {
                // Asset names are relative to the playlist's folder: folder a with url b.mp3 opens
                // a/b.mp3.
                AssetFileDescriptor afd = getAssets().openFd (playlist.folder + "/" + item.url);
                player.setDataSource (afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed as soon as setDataSource returns.
                afd.close();
            }
            else
                player.setDataSource (item.url);

            // Broadcast order: Preparing, then TRACK_CHANGED with the index, then the title. All
            // of it goes out before prepareAsync, so screens update before onPrepared can fire.
            setState (State.Preparing);
            Intent changed = broadcastIntent (BROADCAST_TRACK_CHANGED);
            changed.putExtra (EXTRA_TRACK_INDEX, index);
            broadcaster.sendBroadcast (changed);
            broadcastNowPlaying();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset, a bad data source or a runtime failure while setting up logs the
            // URL and fails with the track title.
            Log.w (TAG, "Unable to play " + item.url, e);
            fail (getString (R.string.unable_to_play, getTrackTitle()));
        }
    }

    @Override
    public void onPrepared (MediaPlayer mp)
    {
        mp.start();
        setState (State.Playing);
        // Foreground status starts only once audio plays. The notification is built after the
        // state is Playing, so it shows the play icon and is ongoing.
        startForeground (NOTIFICATION_ID, buildNotification());
        // Removed before posting so that a resume or a new track never runs two position chains.
        handler.removeCallbacks (positionUpdater);
        handler.post (positionUpdater);
    }

    @Override
    public void onCompletion (MediaPlayer mp)
    {
        // A last position is sent so screens reach the end before the next track starts or
        // playback stops.
        broadcastPosition();
        // When advance returns false the list is over, and stop also ends the service.
        if (playlist != null && playlist.advance (Playlist.AdvanceReason.TRACK_ENDED))
            play (playlist.getCurrentIndex());
        else
            stop();
    }

    /** The player has reached the position seekTo asked for: the screens show it. */
    @Override
    public void onSeekComplete (MediaPlayer mp)
    {
        broadcastPosition();
    }

    @Override
    public boolean onError (MediaPlayer mp, int what, int extra)
    {
        fail (getString (R.string.unable_to_play, getTrackTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void pause()
    {
        // Only a playing track can pause; in any other state the request is ignored.
        if (state == State.Playing)
        {
            player.pause();
            setState (State.Paused);
            // false drops foreground status but keeps the notification. The notify call then
            // replaces it with one that shows the pause icon and is not ongoing.
            stopForeground (false);
            notificationManager.notify (NOTIFICATION_ID, buildNotification());
        }
    }

    private void resume()
    {
        // Reached only from playRequested, which has checked that a player exists and the state is
        // Paused.
        player.start();
        setState (State.Playing);
        startForeground (NOTIFICATION_ID, buildNotification());
        handler.removeCallbacks (positionUpdater);
        handler.post (positionUpdater);
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        // Clearing the pending request makes a later load for it do nothing.
        pendingPlaylistId = null;
        setState (State.Stopped);
        broadcastNowPlaying();
        stopForeground (true);
        // Unlike fail, stop also ends the service.
        stopSelf();
    }

    private void fail (String message)
    {
        // The service keeps running so it can take the next request, and the message reaches the
        // screens by broadcast.
        releasePlayer();
        currentItem = null;
        setState (State.Stopped);
        stopForeground (true);
        Intent error = broadcastIntent (BROADCAST_ERROR);
        error.putExtra (EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast (error);
    }

    private void releasePlayer()
    {
        // Stops the position chain before the player goes. With no player, nothing more happens.
        handler.removeCallbacks (positionUpdater);
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState (State newState)
    {
        state = newState;
        // Mirrored into the playlist so readers of the list see the service's state. Every call
        // broadcasts, even when the state does not change.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent changed = broadcastIntent (BROADCAST_STATE_CHANGED);
        changed.putExtra (EXTRA_STATE, newState.name());
        changed.putExtra (EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast (changed);
    }

    private void broadcastPosition()
    {
        Intent position = broadcastIntent (BROADCAST_POSITION_CHANGED);
        // getPosition is -1 unless playing or paused, and the broadcast sends 0 in that case.
        position.putExtra (EXTRA_SEEK_POSITION, Math.max (getPosition(), 0));
        broadcaster.sendBroadcast (position);
    }

    private void broadcastNowPlaying()
    {
        Intent text = broadcastIntent (BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Empty only when no track is current and no load is pending. During a load it carries the
        // pending title.
        text.putExtra (EXTRA_NOW_PLAYING_TEXT, hasTrack() || pendingPlaylistId != null ? getTrackTitle() : "");
        broadcaster.sendBroadcast (text);
    }

    private static Intent broadcastIntent (String action)
    {
        Intent intent = new Intent (action);
        // Receivers' intent filters must include CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The playing track; a tap on it reopens the list's screen (the playlist id is its class name). */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder (this, CHANNEL_ID)
            .setSmallIcon (state == State.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
            .setContentTitle (getTrackTitle())
            .setContentText (playlist != null ? playlist.title : null)
            .setOngoing (state == State.Playing);

        if (playlist != null && playlist.id != null)
        {
            Intent open = new Intent();
            open.setComponent (new ComponentName (this, playlist.id));
            // SINGLE_TOP delivers the intent to the screen when it is already on top, instead of
            // stacking a new one.
            open.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The screen receives the current index and a flag saying it was opened from the
            // notification.
            open.putExtra ("AutoPlayTrack", playlist.getCurrentIndex());
            open.putExtra ("fromNotification", true);
            // FLAG_IMMUTABLE exists from Android M on. Request code 0 with UPDATE_CURRENT keeps a
            // single PendingIntent whose extras each build replaces.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent (PendingIntent.getActivity (this, 0, open, flags));
        }
        return builder.build();
    }

    /** A manager loaded a saved list; a PLAY that waits for it starts now. Any thread. */
    static void onPlaylistLoaded (final Playlist loaded)
    {
        // Read once, so the posted task works on the instance that existed at the time of the
        // call.
        final AudioService service = instance;
        if (service != null && loaded != null)
        {
            service.handler.post (new Runnable()
            {
                @Override
                public void run()
                {
                    // Loads that no PLAY waits for, or that arrive after stop or a newer request
                    // cleared the pending id, are ignored.
                    if (loaded.id != null && loaded.id.equals (service.pendingPlaylistId))
                    {
                        service.setPlaylist (loaded);
                        service.play (service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A manager expanded the list because no saved file could be used: a PLAY that waits for that
     * list plays from the expanded one. Any thread.
     */
    static void onPlaylistExpanded (final Playlist expanded)
    {
        // Handled exactly like a load: only a matching pending id matters.
        onPlaylistLoaded (expanded);
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist (Playlist playlist)
    {
        this.playlist = playlist;
        // The new list takes the current playback state; the repeat mode is not copied here.
        if (playlist != null)
            playlist.playbackState = state;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    boolean hasTrack()
    {
        return currentItem != null;
    }

    String getTrackTitle()
    {
        if (currentItem == null)
            return pendingPlaylistId != null && pendingTitle != null ? pendingTitle : getString (R.string.no_track);
        // Falls back to the URL when the title is null or empty, so url x.mp3 with no title shows
        // x.mp3.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    State getState()
    {
        return state;
    }

    boolean isPlaying()
    {
        return state == State.Playing;
    }

    boolean isPaused()
    {
        return state == State.Paused;
    }

    boolean isPreparing()
    {
        return state == State.Preparing;
    }

    /** Playing or preparing a track: a new request restarts it. */
    boolean isActive()
    {
        return state == State.Playing || state == State.Preparing;
    }

    /** The track comes over the network, not from the app's assets. */
    boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Milliseconds, -1 while nothing is playing or paused. */
    int getPosition()
    {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    int getDuration()
    {
        // Preparing counts as not playing, so a track's length reads -1 until onPrepared.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    void seekTo (int position)
    {
        // Ignored while preparing or stopped. The new position reaches the screens through
        // onSeekComplete.
        if (player != null && (state == State.Playing || state == State.Paused))
            player.seekTo (position);
    }

    /** When set, a START plays the list from startIndex if nothing is playing. */
    void setAutoStart (boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    void setRepeatMode (Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        // The local copy answers getRepeatMode while no list is held.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.Order getPlaylistOrder()
    {
        // SEQUENTIAL while no list is held.
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    String getPlayAction()
    {
        // These getters give bound callers the action strings to send back as intents.
        return ACTION_PLAY;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }

    String getPrevAction()
    {
        return ACTION_PREV;
    }
}
