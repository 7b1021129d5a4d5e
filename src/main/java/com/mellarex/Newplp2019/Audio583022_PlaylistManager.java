package com.mellarex.Newplp2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio583022_PlaylistManager extends IntentService
{
	/**
	 * Mirrored into shared preferences by setStatus so other components can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances and read by the UI through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the calling thread in onStartCommand and read on the worker thread. Once true, it
	 * stays true for this instance, so later queued LOAD and EXPAND intents report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so onDestroy and CANCEL can stop work running on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	public Audio583022_PlaylistManager() 
	{
	    super ("Audio583022_PlaylistManager");
	}
    
	static void setCurrentPlaylist (final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so the file is not left half written.
		if (status == PlaylistStatus.SAVING) {
			// Let any saving activity complete.
		}
		else {
			// Cancel any loading activity.
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistFile.LoadMode.CANCELLED;
			}
		}

		// Cancel any expanding activity.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		// CANCEL is handled here because onHandleIntent runs intents one at a time, and a queued
		// CANCEL would only arrive after the work it should stop. It is still passed to super and
		// reaches the empty branch below.
		if (intent != null && CANCEL.equals (intent.getAction()))
		{
			// Cancel any running load or expand.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoadMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand (intent, flags, startId);
	}
		
	/**
	 * Action: load a playlist from a save file.
	 */
	public static final String LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action: expand the current playlist with tracks from resources.
	 */
	public static final String EXPAND = getActionPrefix() + "action.EXPAND";


	public static final String CANCEL = getActionPrefix() + "action.CANCEL";


	public static final String SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Broadcast Actions
	 */
	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = getActionPrefix() + "broadcast.ERROR";


	/**
	 * extras
	 */
	public static final String FILENAME = "com.mellarex.Newplp2019.PlaylistManager.extra.FILENAME";
	public static final String STATUS = "com.mellarex.Newplp2019.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID = "com.mellarex.Newplp2019.PlaylistManager.extra.PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS = "com.mellarex.Newplp2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID = "com.mellarex.Newplp2019.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.mellarex.Newplp2019.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.mellarex.Newplp2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.mellarex.Newplp2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.mellarex.Newplp2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Ends with '.'. setStatus and getStatus strip it to form the preferences file name.
	 */
	public static String getActionPrefix()
	{
	    return "com.mellarex.Newplp2019.Audio583022.PlaylistManager.";
	} // getActionPrefix()

	/**
	 * Builds an intent that loads the given playlist file with no age limit.
	 */
	static Intent createLoadIntent (final Context context, final String filename)
	{
		Intent intent = new Intent (Audio583022_PlaylistManager.LOAD, null, context, Audio583022_PlaylistManager.class);
		intent.putExtra (Audio583022_PlaylistManager.FILENAME, filename);
		// 0 means no age limit in loadPlaylist.
		intent.putExtra (Audio583022_PlaylistManager.MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent()

	@Override
	protected void onHandleIntent (final Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (LOAD.equals (action))
		{
			// Load the playlist from a save file.
			setStatus (PlaylistStatus.LOADING);
			String filename = intent.getStringExtra (FILENAME);
			// Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms,
			// computed as long.
			long maxAge = intent.getLongExtra (MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); 

			if (filename == null || filename.equals ("")) {
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (filename, null);
			}
			else {
				Playlist playlist = loadPlaylist (filename, maxAge);

				// Checked after loading, because a cancel can land while loadPlaylist runs.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError (filename, null);
				}
				else {
					if (playlist != null) {
						// Broadcast to the UI that the playlist has been loaded.
						Intent done = new Intent();
						done.setAction (PLAYLIST_LOADED);
						done.addCategory (Intent.CATEGORY_DEFAULT);

						// Set before broadcasting so receivers calling getCurrentPlaylist see the
						// new playlist.
						setCurrentPlaylist (playlist);

						done.putExtra (FILENAME, filename);
						done.putExtra (PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast (done);
					} // playlist != null
					else {
						Intent done = new Intent();
						done.setAction (PLAYLIST_NOT_LOADED);
						done.addCategory (Intent.CATEGORY_DEFAULT);

						// describe why we re not loading a playlist
						done.putExtra (STATUS, status.name());
						done.putExtra (FILENAME, filename);
						broadcaster.sendBroadcast (done);
					} // playlist != null
				}
			}
		} // LOAD
		else if (EXPAND.equals (action)) 
		{
			// Expand the current playlist with tracks from string-array resources,
			// optionally saving it afterwards.
			setStatus (PlaylistStatus.EXPANDING);
			// Read once so a concurrent setCurrentPlaylist cannot change it mid-expansion.
			final Playlist orig_playlist = currentPlaylist;
			if (orig_playlist == null)
			{
				// An existing playlist is required.
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
				return;
			}
			String playlist_id = orig_playlist.id;
			Playlist playlist = null;
			// A missing extra leaves 0, which is not a valid resource id, so callers must supply
			// all four arrays.
			int filesResId = intent.getIntExtra (FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra (TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra (DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra (TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra (FILENAME);
			// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals (filename) ? intent.getBooleanExtra (SAVE_AFTER_EXPANDING, false) : false;

			if (cancelled)
			{
				setStatus (PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, orig_playlist.id);
				return;
			}
			else if (orig_playlist == null) {
				playlist = null;
			}
			else // orig_playlist != null
			{
				Resources r = getResources();
	    	
				if (r == null)
					playlist = null;
				else // r != null
				{
					// Keeps the original id and title so the expanded playlist replaces the
					// original under the same id.
					expander = new Playlist.PlaylistBuilder (orig_playlist.id, orig_playlist.title);

					if (expander == null)
						playlist = null;
					else // expander != null
					{
						String[] audio_files = r.getStringArray (filesResId);
						String[] titles = r.getStringArray (titlesResId);
						String[] descriptions = r.getStringArray (descriptionsResId);
						String[] trackTypes = r.getStringArray (trackTypesResId);

						// Copy settings from the original playlist.
						expander.description = orig_playlist.description;
						expander.image = orig_playlist.image;
						expander.author = orig_playlist.author;
						expander.link = orig_playlist.link;
						expander.folder = orig_playlist.folder;

						playlist = expander.addTracks (audio_files, titles, descriptions, trackTypes).build();
					} // expander != null
				} // r != null
			} // orig_playlist != null

			if (expander != null && expander.isCancelled()) {
				// The builder was cancelled while expanding.
				setStatus (PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, playlist_id);
			} // expander != null && expander.isCancelled()
			else if (playlist != null) {
				setStatus (PlaylistStatus.EXPANDED);
				// AudioService, the broadcast and the current playlist all get the expanded one.
				AudioService.onPlaylistExpanded (playlist);

				if (playlist != null)
				{
					// Broadcast to the UI that the playlist has been expanded.
					Intent done = new Intent();
					done.setAction (PLAYLIST_EXPANDED);
					done.addCategory (Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist (playlist);

					done.putExtra (PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast (done);
				} // playlist != null

				// Saving runs after the broadcast, so status goes EXPANDED, then SAVING, then
				// SAVED or ERROR_SAVING.
				if (save) 
					savePlaylist (playlist, filename);
			}
			else {
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, playlist_id);
			} // playlist == null
		} // EXPAND
		else if (SAVE.equals (action))
		{
			setStatus (PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra (FILENAME);
			savePlaylist (playlist, filename);
		} // SAVE
		else if (CANCEL.equals (action))
		{
			// Handled in onStartCommand().
		} // CANCEL
	} // onHandleIntent()

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status
	 * records which.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;

		// Keep the loader in a field so that loading can be cancelled.
		loader = new Playlist.PlaylistFile();

		if (loader == null) {
		}
		else {
			try {
				// This will generate a FileNotFoundException when the file doesn't exist.
				long now = System.currentTimeMillis();

				// Load the whole playlist as needed.
				loader.load (this, filename);

				// Skip if loading was cancelled or failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The time is taken before loading, so load time does not count toward the
					// age. A future timestamp gives a negative age, which is stale unless maxAge
					// is 0 or less. Example: a save 2 hours old has age 7,200,000 and is fresh
					// under the one-day default.
					long age = now - loader.timestamp;

					// If maxAge <= 0 then there is no age limit, so skip this test.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.toPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (playlist);
					}
					else {
						// Too old to use.
						setStatus (PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					// The file was read but holds no playlist.
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} // try
			catch (FileNotFoundException e) {
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		} // loader != null

		return playlist;
	} // loadPlaylist()

	private void savePlaylist (final Playlist playlist, final String filename)
	{
		if ((playlist == null || filename == null || filename.equals (""))) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
		else {
			setStatus (PlaylistStatus.SAVING);
			// Replacing loader lets onDestroy see isSaving on it.
			loader = new Playlist.PlaylistFile (playlist);

			if (loader == null) {
			}
			else {
				try {
					loader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);

					// Broadcast to the UI that the playlist has been saved.
					Intent done = new Intent();
					done.setAction (PLAYLIST_SAVED);
					done.addCategory (Intent.CATEGORY_DEFAULT);

					done.putExtra (FILENAME, filename);
					broadcaster.sendBroadcast (done);
				} // try
				catch (IOException e) {
					e.printStackTrace();
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (filename, null);
				}
			} // loader != null
		} // playlist != null
	} // savePlaylist()

	/**
	 * commit() writes synchronously on the worker thread, so a reader calling getStatus next sees
	 * the new value.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences (getActionPrefix().substring (0, getActionPrefix().length() - 1), MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putString ("STATUS", status.name());
				ed.commit();
			}
		}
	} // setStatus()

	static PlaylistStatus getStatus (ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences (getActionPrefix().substring (0, getActionPrefix().length() - 1), MODE_PRIVATE);

		if (prefs != null && prefs.contains ("STATUS"))
			status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	} // getStatus()

	static boolean isExpanding (ContextWrapper cw)
	{
		return getStatus (cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus (cw);
		// Expanding counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus (cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** 
	* errors
	*/
	private void broadcastError (String filename, String playlist_id)
	{
		// Broadcast to the UI that we couldn't load, expand or save a playlist.
		Intent err_msg = new Intent();
		err_msg.setAction (ERROR);
		err_msg.addCategory (Intent.CATEGORY_DEFAULT);

		// describe why the operation failed
		err_msg.putExtra (STATUS, status.name());

		if (filename != null)
			err_msg.putExtra (FILENAME, filename);

		if (playlist_id != null)
			err_msg.putExtra (PLAYLIST_ID, playlist_id);

		this.broadcaster.sendBroadcast (err_msg);
	} // broadcastError()

} // Audio583022_PlaylistManager
