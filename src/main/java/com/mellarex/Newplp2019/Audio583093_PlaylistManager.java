/*
 * IntentService that loads a playlist file, expands the active playlist from resource string
 * arrays, and saves a playlist, reporting each outcome through local broadcasts. onHandleIntent
 * runs requests one at a time on a worker thread. onStartCommand and onDestroy run on the main
 * thread and can flag the current file operation or expander as cancelled through the shared
 * volatile fields. Progress is kept as a PlaylistStatus both in a field and in shared preferences,
 * so static helpers can read it from any context. The loaded or expanded playlist is held in a
 * static field that other classes read through getCurrentPlaylist.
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

public class Audio583093_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are all built from getActionPrefix, so senders and receivers must
	 * use these constants rather than literals; the extra keys below use their own fixed prefix.
	 */
	public static final String ACTION_CANCEL
		= getActionPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD
		= getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND
		= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE
		= getActionPrefix() + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED
		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
		= getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME
		= "com.mellarex.Newplp2019.PlaylistManager.extra.FILENAME";
	/**
	 * Absent means one day; zero or less turns the age check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.mellarex.Newplp2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID
		= "com.mellarex.Newplp2019.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mellarex.Newplp2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS
		= "com.mellarex.Newplp2019.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID
		= "com.mellarex.Newplp2019.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= "com.mellarex.Newplp2019.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mellarex.Newplp2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mellarex.Newplp2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String SP_KEY_STATUS = "STATUS";

	/* The currently active playlist */
	private static Playlist activePlaylist = null;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; each load and save replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and checked by load and expand on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	public Audio583093_PlaylistManager()
		{ super("Audio583093_PlaylistManager");
		}

	static void setCurrentPlaylist(Playlist pl)
		{ activePlaylist = pl;
		}

	static Playlist getCurrentPlaylist()
		{ return activePlaylist;
		}

	@Override
	public void onCreate()
		{ super.onCreate();
		// Set in onCreate because that runs before any intent is handled, and every broadcast
		// below uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy()
		{ /* Flag any ongoing activity to cancel */
		// A save in progress is never interrupted here, and a load is flagged only while the file
		// still reports it is running.
		if (status != PlaylistStatus.SAVING
		&& playlistFile != null
		&& (playlistFile.isLoading() == true
		|| playlistFile.isSaving() == true))
			playlistFile.state = Playlist.PlaylistFile.LoadMode.CANCELLED;
		if (playlistExpander != null
		&& (playlistExpander.isPending() == true
		|| playlistExpander.isRunning() == true))
			playlistExpander.cancel();
		super.onDestroy();
		}

	@Override
	public int onStartCommand(Intent intent
		, int flags
		, int startid)
		{ if (intent != null)
			{ String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because queued requests run one by one,
			// so a cancel waiting in that queue would only run after the work it should stop.
			if (ACTION_CANCEL.equals(action))
				{ cancelled = true;
				/* Flag any ongoing activity to cancel */
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoadMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
				}
			}
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startid);
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{ if (intent != null)
			{ final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
				{ Playlist pl = null;
				setStatus(PlaylistStatus.LOADING);
				final String pl_file_s = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_ms = intent.getLongExtra
					(EXTRA_MAX_AGE_MILLISECS
					, DateUtils.DAY_IN_MILLIS);
				if (pl_file_s != null && pl_file_s.equals("") == false)
					/* Attempt to load the playlist from the file */
					pl = loadPlaylist(pl_file_s, max_age_ms);
				else
					{ setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pl_file_s, null);
					return;
					}

				// A cancelled file load returns null without changing the status, so cancellation
				// must be tested before the null check below or it would be reported as not
				// loaded.
				if (cancelled == true
				|| (playlistFile != null
				&& playlistFile.isCancelled() == true)
				|| (playlistExpander != null
				&& playlistExpander.isCancelled() == true))
					{ setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(pl_file_s, null);
					}
				else if (pl != null)
					{ if (pl != null)
						{ /* Send a "PLAYLIST_LOADED" broadcast notification */
						Intent bcast_intent = new Intent();
						bcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made active before the broadcast so receivers calling getCurrentPlaylist
						// get this playlist.
						setCurrentPlaylist(pl);
						bcast_intent.putExtra(EXTRA_FILENAME, pl_file_s);
						bcast_intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(bcast_intent);
						}
					}
				else
					{ /* Send a "PLAYLIST_NOT_LOADED" broadcast
					   * notification, with the status reason why the
					   * playlist was not loaded.
					   */
					Intent bcast_intent = new Intent();
					bcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					bcast_intent.putExtra(EXTRA_STATUS, status.name());
					bcast_intent.putExtra(EXTRA_FILENAME, pl_file_s);
					broadcastManager.sendBroadcast(bcast_intent);
					}
				}
			else if (ACTION_EXPAND.equals(action))
				{ setStatus(PlaylistStatus.EXPANDING);
				// Each id defaults to 0 and must name a string-array resource, or getStringArray
				// throws Resources.NotFoundException.
				final int files_resid = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_resid = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_resid = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_resid = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String pl_file_s
					= intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean do_save
					= "".equals(pl_file_s) ? false
					: intent.getBooleanExtra
						(EXTRA_SAVE_AFTER_EXPANDING
						, false);
				Playlist new_pl = null;
				// Expansion works on the static active playlist, so an earlier load or expansion
				// must have set it.
				Playlist pl = activePlaylist;
				if (pl == null)
					{ setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					}
				final String from_id = pl.id;

				/* Expand the playlist from the given resource arrays */
				if (cancelled == true)
					{ setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
					}
				else if (pl != null)
					{ Resources res = getResources();
					// The builder goes into the field rather than a local so that a cancel from
					// the main thread can reach it while tracks are added.
					if (res != null)
						{ playlistExpander
							= new Playlist.PlaylistBuilder
								(pl.id, pl.title);
						if (playlistExpander != null)
							{ String [] files
								= res.getStringArray
									(files_resid);
							String [] titles
								= res.getStringArray
									(titles_resid);
							String [] descriptions
								= res.getStringArray
									(descriptions_resid);
							String [] track_types
								= res.getStringArray
									(track_types_resid);
							// Metadata is copied from the source playlist; only the tracks come
							// from the resource arrays.
							playlistExpander.description = pl.description;
							playlistExpander.author = pl.author;
							playlistExpander.version = pl.version;
							playlistExpander.created = pl.created;
							playlistExpander.folder = pl.folder;
							new_pl = playlistExpander
								.addTracks
									(files
									, titles
									, descriptions
									, track_types).build();
							} }
					}
				else
					new_pl = null;
				// Cancellation is tested before null, so a cancelled build reports
				// CANCELLED_EXPANDING instead of ERROR_EXPANDING.
				if (playlistExpander != null
				&& playlistExpander.isCancelled() == true)
					{ setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, from_id);
					return;
					}
				else if (new_pl == null)
					{ setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, from_id);
					return;
					}
				else
					setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(new_pl);
				if (new_pl != null)
					{ /* Send a "PLAYLIST_EXPANDED" broadcast notification */
					Intent bcast_intent = new Intent();
					bcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The active playlist is replaced before the broadcast so that receivers
					// calling getCurrentPlaylist see the expanded one.
					setCurrentPlaylist(new_pl);
					bcast_intent.putExtra
						(EXTRA_PLAYLIST_ID, new_pl.id);
					broadcastManager.sendBroadcast(bcast_intent);
					}
				if (do_save == true)
					savePlaylist(new_pl, pl_file_s);
				}
			else if (ACTION_SAVE.equals(action))
				{ setStatus(PlaylistStatus.SAVING);
				/* Save the given playlist under the given filename */
				final String pl_file_s = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is active; if there is none, or the filename is
				// null or empty, the result is ERROR_SAVING and an error broadcast.
				savePlaylist(activePlaylist, pl_file_s);
				}
			else if (ACTION_CANCEL.equals(action))
				{ /* Handled in onStartCommand */
				}
			}
		}

	/**
	 * Returns a Playlist only when the file is neither cancelled, failed nor stale, setting FRESH
	 * and telling AudioService. Otherwise it returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the status unchanged when cancelled.
	 */
	private Playlist loadPlaylist(String playlist_file_s
			, long max_age_ms)
		{ Playlist pl = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
			{ try
				{ long now = System.currentTimeMillis();
				// A FileNotFoundException from here gives NOT_FOUND; it is caught before
				// IOException, its superclass, which gives ERROR_LOADING.
				playlistFile.load(this, playlist_file_s);
				if (playlistFile.isCancelled() == false
				&& playlistFile.hasFailed() == false)
					/* Never load anything from some distant past */
					{ long age = (now - playlistFile.timestamp);
					// Example with the one-day default: a timestamp 30 hours old gives an age of
					// 108000000, which is greater than 86400000, so the file is STALE. A timestamp
					// in the future gives a negative age and is also STALE.
					if (max_age_ms > 0
					&& (age < 0 || age > max_age_ms))
						setStatus(PlaylistStatus.STALE);
					else
						{ pl = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
						}
					}
				else if (playlistFile.hasFailed() == true)
					/* The file was read but holds no playlist */
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			catch (FileNotFoundException e)
				{ setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException e)
				{ e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return pl;
		}

	private void savePlaylist(Playlist pl, String playlist_file_s)
		{ if (pl != null
		&& playlist_file_s != null
		&& playlist_file_s.equals("") == false)
			{ setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a cancel request can flag this save; onDestroy leaves it
			// alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile == null)
				return;
			try
				{ playlistFile.save(this, playlist_file_s);
				setStatus(PlaylistStatus.SAVED);
				/* Send a "PLAYLIST_SAVED" broadcast notification */
				Intent bcast_intent = new Intent();
				bcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				bcast_intent.putExtra(EXTRA_FILENAME, playlist_file_s);
				broadcastManager.sendBroadcast(bcast_intent);
				return;
				}
			catch (IOException e)
				{ e.printStackTrace();
				}
			}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlist_file_s, null);
		}

	/**
	 * commit writes synchronously, so getStatus, which reads the same preference file, sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s)
		{ this.status = s;
		SharedPreferences sp
			= getSharedPreferences("com.mellarex.Newplp2019.Audio583093.PlaylistManager"
				, Context.MODE_PRIVATE);
		if (sp != null)
			{ SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
				{ spe.putString(SP_KEY_STATUS, s.name());
				spe.commit();
				}
			}
		}

	/**
	 * Returns UNKNOWN when nothing is stored; the stored string must be a PlaylistStatus name, or
	 * valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
		{ PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp
			= cw.getSharedPreferences("com.mellarex.Newplp2019.Audio583093.PlaylistManager"
				, Context.MODE_PRIVATE);
		if (sp != null)
			{ if (sp.contains(SP_KEY_STATUS))
				s = PlaylistStatus.valueOf
					(sp.getString
						(SP_KEY_STATUS
						, PlaylistStatus.UNKNOWN.name()));
			}
		return s;
		}

	static boolean isExpanding(ContextWrapper cw)
		{ PlaylistStatus s = getStatus(cw);
		if (s == PlaylistStatus.EXPANDING)
			return true;
		return false;
		}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw)
		{ PlaylistStatus s = getStatus(cw);
		if (s == PlaylistStatus.LOADING
		|| s == PlaylistStatus.EXPANDING)
			return true;
		return false;
		}

	static boolean isSavingOrExpanding(ContextWrapper cw)
		{ PlaylistStatus s = getStatus(cw);
		if (s == PlaylistStatus.SAVING
		|| s == PlaylistStatus.EXPANDING)
			return true;
		return false;
		}

	/**
	 * Sets the max age to 0, so a load from this intent skips the staleness check.
	 */
	static Intent createLoadIntent(Context c, String filename)
		{ Intent load_intent = new Intent
			(ACTION_LOAD, null, c, Audio583093_PlaylistManager.class);
		load_intent.putExtra
			(EXTRA_FILENAME, filename);
		load_intent.putExtra
			(EXTRA_MAX_AGE_MILLISECS, 0l);
		return load_intent;
		}

	/**
	 * Sends the current status, so setStatus must be called first; the filename and id extras are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String id)
		{ /* Send an "ERROR" broadcast notification */
		Intent bcast_intent = new Intent();
		bcast_intent.setAction(BROADCAST_ERROR);
		bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		bcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast_intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			bcast_intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(bcast_intent);
		}

	public static String getActionPrefix()
		{ return "com.mellarex.Newplp2019.Audio583093.PlaylistManager.";
		}
}
