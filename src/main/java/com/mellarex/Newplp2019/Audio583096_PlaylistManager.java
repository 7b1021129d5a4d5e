/*
 * Runs playlist work on the service's single worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each step records a PlaylistStatus both in memory and in private SharedPreferences, so
 * other components can poll it through the static helpers, and reports its outcome as a local
 * broadcast. The static currentPlaylist is the shared hand-off point: a successful load or expand
 * replaces it, and expand and save read it. Cancel requests are handled in onStartCommand on the
 * calling thread, because queued intents only reach onHandleIntent after the job before them
 * finishes.
 */
package com.mellarex.Newplp2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio583096_PlaylistManager extends IntentService {
    /**
     * Shared stem for the action and broadcast names and for the preferences file name; the extra
     * names use their own separate prefix.
     */
    private static final String actionPrefix = "com.mellarex.Newplp2019.Audio583096.";

    public static final String ACTION_LOAD = actionPrefix + "PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = actionPrefix + "PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = actionPrefix + "PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = actionPrefix + "PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = actionPrefix + "PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mellarex.Newplp2019.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Name of the private preferences file that holds the status string, written by setStatus and
     * read by getStatus, so the last status outlives this service instance.
     */
    private static final String PREF_STRINGS_FILENAME = actionPrefix + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * setCurrentPlaylist/getCurrentPlaylist; it keeps its value between intents and after the
     * service stops.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; each
     * new instance starts at UNKNOWN whatever the persisted value is.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and read by onHandleIntent on the worker thread; nothing
     * clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The file object of the load or save in progress, kept in a field so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    public Audio583096_PlaylistManager() {
        super("Audio583096_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save that is still in progress is marked CANCELLED, except while the status is
        // SAVING, so a save under way is not flagged by the service being destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving()) ) {
            playlistFile.state = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()) ) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a CANCEL reaches the load or expand that is running
        // now instead of waiting behind it; stopSelf then ends the service, and the queued CANCEL
        // intent is ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                boolean loadCancelled = false;

                Playlist playlist = null;

                // A null or empty filename is reported as ERROR_LOADING with an error broadcast,
                // and no file is opened.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancelled while loading? Then treat the load as cancelled.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled()) ) {
                    loadCancelled = true;
                }

                if (loadCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the newly loaded
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } // if (playlist != null)
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so the playlist being expanded does not change if
                // setCurrentPlaylist is called while the work runs.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    Playlist playlist = null;

                    final String playlistId = playlistToExpand.id;

                    // Missing extras default to resource id 0, so callers need to supply all four
                    // array ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename keeps the extra's value,
                    // and savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before building; a cancel that arrives during the build is
                    // detected afterwards through playlistBuilder.isCancelled.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field rather than a local so a CANCEL or onDestroy
                                // on the main thread can call cancel on it mid-build.
                                playlistBuilder =
                                        new Playlist.PlaylistBuilder(playlistToExpand.id,
                                                playlistToExpand.title);

                                if (playlistBuilder != null) {
                                    final String[] filenames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            res.getStringArray(descriptionsResId);
                                    final String[] trackTypeNames =
                                            res.getStringArray(trackTypesResId);

                                    // Copy the original's metadata so the expanded playlist keeps
                                    // its link, creation time, listId, streamHash and folder along with its
                                    // id and title.
                                    final Playlist.PlaylistBuilder builder = playlistBuilder;
                                    builder.link = playlistToExpand.link;
                                    builder.created = playlistToExpand.created;
                                    builder.listId = playlistToExpand.listId;
                                    builder.streamHash = playlistToExpand.streamHash;
                                    builder.folder = playlistToExpand.folder;

                                    // Tracks come from the four arrays, passed as files, titles,
                                    // descriptions and track types; the built playlist carries the
                                    // copied metadata above.
                                    playlist =
                                            builder
                                                    .addTracks(filenames, titles,
                                                            descriptions, trackTypeNames)
                                                    .build();
                                }
                            }
                        }
                    }

                    // Cancellation takes precedence over a result: even if build returned a
                    // playlist, a cancelled builder reports CANCELLED_EXPANDING and
                    // currentPlaylist is left unchanged.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            } // if (playlist != null)

                            // The save runs after the EXPANDED broadcast and sends its own SAVED
                            // or error broadcast, moving the status through SAVING to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is in currentPlaylist at the moment; when it is null or the
                // filename is null or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        } // if (intent != null)
    }

    // loadPlaylist
    //
    // Return an existing Playlist if it is saved in a file in our files folder and set the
    // status appropriately. We do _not_ broadcast anything as loadPlaylist is meant to be called
    // as a child procedure by onHandleIntent.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the load so the age is measured from when loading began. Example:
                // with maxAge one day (86,400,000 ms) and a file timestamp 90,000,000 ms earlier,
                // ageMills is 90,000,000, which exceeds maxAge, so the status becomes STALE and
                // null is returned.
                final long initialLoadTime = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancelled load returns null without changing status; a failed one is an error.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long ageMills = initialLoadTime - playlistFile.timestamp;
                    // A zero or less value of maxAge means "no max age" (i.e. any age is OK).
                    // Saved file timestamp is either negative (the clock has been reset
                    // since it was saved) or too old? Then treat it as if not present.
                    if (maxAge > 0 && (ageMills < 0 || ageMills > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as currentPlaylist and broadcasts it.
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    // savePlaylist
    //
    // Save the playlist to the given file and broadcast the result.
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Set only once save returns without throwing; any other path, including bad arguments or
        // an IOException, ends in ERROR_SAVING and an error broadcast.
        boolean copyMade = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onDestroy see this save; since the status is SAVING,
            // onDestroy leaves it unmarked.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                copyMade = true;
                // SAVED is persisted before the broadcast so a receiver that calls getStatus reads
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!copyMade) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // broadcastError
    //
    // Broadcast a BROADCAST_ERROR broadcast with the filename and/or playlistId supplied (they
    // may be null of course).
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS carries the current status name, so each caller sets the specific failure
        // or cancel status first; every call in this class does so just before calling.
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy is used in broadcasts and onDestroy; the persisted copy serves the
        // static queries from other components.
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(PREF_STRINGS_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so the new value is on disk before the next step
                // sends any broadcast.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned when nothing has been stored yet, for example before the service has ever
        // handled an intent.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREF_STRINGS_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored string is a PlaylistStatus name written by setStatus, which valueOf turns
            // back into the constant.
            currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            ret = true;
        }

        return ret;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean ret = false;

        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, so this is true for both the file load and the
        // resource-based expansion.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }

        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean ret = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }

        return ret;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio583096_PlaylistManager.ACTION_LOAD, null, context,
                Audio583096_PlaylistManager.class);
        intent.putExtra(Audio583096_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so a saved file of any age is accepted
        // instead of the one-day default.
        intent.putExtra(Audio583096_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the common start of every ACTION_ and BROADCAST_ name, for example actionPrefix
     * followed by "PlaylistManager." is the front of ACTION_LOAD; the extra names do not share it.
     */
    public static String getActionPrefix() { return actionPrefix + "PlaylistManager."; }
}
