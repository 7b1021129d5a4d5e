/*
 * Playlist screen that lists tracks, drives the playback service through start intents, and
 * mirrors the service's state in a control panel. The service is bound from onStart to onStop.
 * Three local broadcast receivers, registered over the same span, feed service state, ringtone
 * results and playlist-manager results back into the views. The playlist is either built from
 * resource arrays in onCreate or loaded, expanded and saved by Audio583096_PlaylistManager, whose
 * broadcasts replace the playlist field and resync the service. Track info runs through progress
 * dialog 3, whose preparation starts the fetch, and then dialog 2. Ringtone actions chain the
 * WRITE_SETTINGS grant and the storage permission.
 */
package com.mellarex.Newplp2019;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen with transport controls. It binds AudioService between onStart and onStop, and
 * either builds its playlist from resource arrays or loads and expands it through
 * Audio583096_PlaylistManager.
 */
public class Audio583096 extends AndromoActivity implements
View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Last swatch received in onToolbarSwatchReady; it is painted on the controls panel.
	 */
	private int toolbarColor;
	static private boolean sharedFlag = true;
	/**
	 * ParentChecker keeps no state, so one static instance serves every instance of this screen.
	 */
	static private ParentChecker parentChecker = new ParentChecker();

	// System integration.
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Receivers are registered through this in-process manager, so they get only broadcasts sent
	 * through it within the app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 until onCreate reads the theme colour. It is later passed to getAppName for the share
	 * fallback text.
	 */
	int themeColor = -1;

	/**
	 * Ringtone action waiting on permissions: the group (1 ringtone, 2 notification, 3 alarm) and
	 * the row position. Both are kept across the rationale dialog, the settings screen and the
	 * permission callback; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;

	/**
	 * Read again from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	// Control colors.
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Saved and restored with the activity. While true, onCreate passes a max age of 0 instead of
	 * one day to loadPlaylist, and onPrepareDialog fills dialog 2.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for the track-info dialog. showTrackInfo writes it and onSaveInstanceState saves it, so
	 * dialog 2 can be filled again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's ScrollView. It is reapplied after the description text has
	 * been laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Fetch in flight behind dialog 3. The dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), parceled in
	 * onSaveInstanceState and restored in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * A stream URL equal to this value skips the network fetch in onPrepareDialog. The field is
	 * volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	// Music controls.
	private SeekBar seekBar;
	/**
	 * Cached views. onStop clears titleView and seekBar, and the code that uses each view looks it
	 * up again when it is null.
	 */
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Current playlist.
	private Playlist playlist;
	/**
	 * True when the resource arrays mark the list as expandable. Loading, saving and refreshing
	 * then go through the playlist manager instead of a direct build.
	 */
	private boolean playlistExpandable;
	private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when the last menu build kept the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation ran before the menu existed. It is saved across recreation,
     * so the new menu can start the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;

	/**
	 * Track requested by the launching intent. It is consumed by whichever of onServiceConnected
	 * and refreshPlaylistView first sees both a playlist and a service.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Request to start at track 0 once a playlist and a service both exist; onCreate resets it.
	 */
	private boolean playFirstPending;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	// Options.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Timers and progress.
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Toggles the current-time caption on each tick while a track is paused. blinkVisible holds
	 * the state to apply on the next tick.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Null until setCurrentTime has looked the view up, so early ticks do nothing.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}

				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flipping after applying makes successive ticks alternate between visible and
				// invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Leaves the caption visible. Does nothing before currentTimeView has been looked up.
	 */
	void stopTitleBlink()
	{
		if (titleBlinker != null)
		{
			if (currentTimeView != null)
			{
				// Stopping first and then forcing VISIBLE leaves the caption shown whatever phase
				// the blink was in.
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so everything posted to it runs there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Reschedules itself every 1000 ms only while the service is playing. A pause or stop ends the
	 * loop until updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Checked on every tick, since onDestroy clears audioService while a tick may still be
			// queued.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Uses the same unit as the seek bar's maximum, which updateControls sets from
					// getDuration.
					int pos = audioService.getPosition();

					// -1 means no position is available, and the caption shows "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}

					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// The loop continues only while playing. The Playing broadcast calls
						// updateControls, which posts it again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// binder.serviceRef.get() can yield null, so every use below checks audioService first.
			audioService = (AudioService)binder.serviceRef.get();
			// bindingInProgress stays set after the connection; onStop resets both flags together.
			serviceBound = true;

			// Controls update before the playlist reconciliation below, so they reflect whether
			// the service was already on this list when it connected.
			updateControls();

			if (audioService != null)
			{
				// A service paused on this list restarts the blink here, because the Paused
				// broadcast may have been sent while the receivers were unregistered.
				if (isServiceOnPlaylist())
				{
					AudioService.State state = audioService.getState();

					if (state == AudioService.State.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}

			// Reconciliation needs both. When no playlist exists yet, the later manager broadcast
			// hands the list over through syncServicePlaylist.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0)
				{
					// Force the service to track the current playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				else
				{
					// Adopt the service's playlist when it matches the current one.
					if (playlist.isSameAs(serviceList))
					{
						// Sharing the service's instance keeps the current index and player state
						// that the service advances in step with the rows shown here.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// An explicit track index wins over play-first. Both are cleared so a later rebind
				// does not start playback again.
				if (autoPlayTrackIndex >= 0)
				{
					// For example, an intent with AutoPlayTrack 2 plays row 2 on the first
					// connection, then stores -1, so a reconnect in a later onStart plays nothing.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstPending = false;
				}

				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Icon state comes from stored preferences, so it is correct even before any playlist
			// exists.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// This is only called when the connection is lost, not after unbindService. The
			// audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		// ParentChecker tries the names in this array's order and stops at the first declared one.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio583096_activity_title);
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		// Turns on the toolbar setup in the base class and the swatch callback that colours the
		// controls panel.
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// The status bar keeps the theme's colour.
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		// Up opens the declared parent rather than going back.
		return false;
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain recycler, contentAdLayout and the music_controls stub that
		// onCreate inflates.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Override to do nothing.
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate sets this layout and the toolbar first; every lookup below searches that
		// view tree.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio583096_activity_title);
		// The controls layout is swapped into the stub at runtime. NO_ID makes the inflated root
		// keep the id from its own layout rather than take the stub's id.
		ViewStub musicControls = findViewById(R.id.music_controls);

		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			// inflate takes the stub out of the hierarchy, and a second call would throw, so this
			// runs once per view tree.
			View inflatedView = musicControls.inflate();

			if (inflatedView == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each field is looked up only while still null, the same pattern setPlayPauseVisible
		// uses, so either method may run first.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView. It is used without a null check here and in
		// many handlers.
		recyclerView = findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that item changes never resize the view itself, so
		// they don't request a layout of the whole view.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// The theme colour is read once per instance.
		if (themeColor == -1)
		{
			themeColor = ResourceUtils.getThemeColor(this);
		}

		boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // Track info counts as pending when its dialog was showing or a metadata fetch was in
            // flight (pendingItem was restored).
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores whatever caption setTrackTitle last wrote, including error text.
            if (statusText != null)
            {
				setTrackTitle(statusText);
            }

			// Restored so that a spinner requested before recreation starts once the new menu is
			// built.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// Kept only when a load is still running; otherwise the branch below recomputes it.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else
        {
			trackInfoPending = false;
        }

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 means no track was requested.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// While the manager reports a load, no second load or build starts here. This instance
		// waits for the manager's broadcast instead.
		if (!Audio583096_PlaylistManager.isLoading(this))
		{
			// The resource arrays decide whether the list is expandable. Expandable lists load
			// through the playlist manager; others are built directly below.
			playlistExpandable = Playlist.isAvailable(this,
					R.array.Audio583096_track_types, R.array.Audio583096_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxLoadAge = 0;

				if (!showingTrackInfo && !trackInfoPending)
				{
					// One day, the same limit onRestart passes. The value stays 0 while track info
					// is being restored.
					maxLoadAge = DateUtils.DAY_IN_MILLIS;
				}

				// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on the receiver
				// registered in onStart, so playlist stays null until then.
				loadPlaylist(maxLoadAge);
			}

			else
			{
				// Fill the playlist from static resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This storageKey must equal the one in expandPlaylist so both paths build the
				// list under the same key.
				builder.folder = "Audio583096/playlist_1021745_823661_583096";

				builder = builder.withTracks(this,
				R.array.Audio583096_track_files,
				R.array.Audio583096_track_titles,
				R.array.Audio583096_track_descriptions,
				R.array.Audio583096_track_types);

				// Modes come from stored preferences, so the built list matches the indicator
				// icons.
				builder.mode = Playlist.Mode.AUTOMATIC;
				builder.order = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// Creates the adapter and restores the saved scroll. The service is not bound
				// until onStart, so any requested auto-play waits for onServiceConnected.
				refreshPlaylistView();
			}
		}

		else
		{
			// On recreation, the saved expandable flag and refresh setting are kept rather than
			// recomputed.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isAvailable(this,
					R.array.Audio583096_track_types, R.array.Audio583096_track_files);

				needRefreshAction = playlistExpandable;
            }

			// A load still running keeps the spinner going. The menu may not exist yet, in which
			// case startRefreshAnimation only sets a flag.
			if (Audio583096_PlaylistManager.isLoading(this))
			{
				// Show progress while the playlist manager is busy.
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's toolbar text colour until the swatch arrives.
		applyColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int optimalTextColor)
	{
		// -1 means there is no swatch. As an int, -1 is also opaque white (0xFFFFFFFF), so a white
		// swatch or text colour is treated as absent.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout panel = findViewById(R.id.music_controls);

			if (panel != null)
			{
				panel.setBackgroundColor(toolbarColor);
			}
		}

		// The text colour is applied even without a swatch; -1 makes applyColors fall back to the
		// theme.
		applyColors(optimalTextColor);
	}

	private void applyColors(int textColor)
	{
		// With -1 and no toolbar_theme, primaryColor keeps its earlier value, which on the first
		// call is the field's default.
		if (textColor == -1)
		{
			int theme = ThemeUtils.getThemeId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				primaryColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme));
			}
		}

		else
		{
			// Apply the final color instead of the default.
			primaryColor = textColor;
		}

		// In their idle state, shuffle and repeat use the secondary colour. It falls back to the
		// primary when the theme defines no other.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.getThemeId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, theme), primaryColor);
		}

		ImageView playIcon;
		ImageView pauseIcon;
		TextView trackTitle;
		TextView currentTime;
		ImageView prevIcon;
		ImageView nextIcon;
		ImageView shuffleIcon;
		ImageView repeatIcon;
		TextView totalTime;

		// Every control is looked up by id on each call, so colours apply even before the cached
		// view fields are filled.
		playIcon = findViewById(R.id.play);

		if (playIcon != null)
		{
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		pauseIcon = findViewById(R.id.pause);

		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		trackTitle = findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		currentTime = findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}

		prevIcon = findViewById(R.id.prev);

		if (prevIcon != null)
		{
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		nextIcon = findViewById(R.id.next);

		if (nextIcon != null)
		{
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		shuffleIcon = findViewById(R.id.indicator_shuffle);

		// Shuffle and repeat start in the idle colour here. updateShuffleIcon and updateRepeatIcon
		// switch an active one to the primary colour.
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		repeatIcon = findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		totalTime = findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Yields "audio_event": "Audio" lowercased, plus the suffix.
	 */
	private static String getEventPrefix()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Audio");
		return builder.toString().toLowerCase() + "_event";
	}

    @Override
    protected void onStart()
    {
        super.onStart();
		// The player type is read on every start, so a changed preference applies when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress)
        {
        	// Blocks a second bindService call in the window between this call and
        	// onServiceConnected.
        	bindingInProgress = true;
			Intent intent = new Intent("com.mellarex.Newplp2019.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mellarex.Newplp2019.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. onServiceConnected follows later, on
			// the main thread.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means that receiver is not registered. All three are registered
        // per start and removed in onStop.
        if (audioReceiver == null)
        {
            // These five actions are the ones AudioServiceReceiver tests; an action handled there
            // must be added here too.
            IntentFilter filter = new IntentFilter("com.mellarex.Newplp2019.broadcast.STATE_CHANGED");
            filter.addAction("com.mellarex.Newplp2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mellarex.Newplp2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.mellarex.Newplp2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.mellarex.Newplp2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

		if (ringtoneReceiver == null)
		{
			// Results of the service that setRingtone starts.
			IntentFilter localFilter = new IntentFilter("com.mellarex.Newplp2019.SetRingtoneService.RINGTONE_SET");
			localFilter.addAction("com.mellarex.Newplp2019.SetRingtoneService.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, localFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// PlaylistManagerReceiver tests exactly these five actions.
			IntentFilter localFilter = new IntentFilter("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localFilter.addAction("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localFilter.addAction("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localFilter.addAction("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localFilter.addAction("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, localFilter);
			}
		}

		// Uses any service reference kept from before the stop. After a new bind,
		// onServiceConnected calls it again.
		updateControls();
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on return. EXPANDED rebuilds the list, SAVED reloads
		// it with the 24 h (86,400,000 ms) max age, and any other status leaves it as it is.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio583096_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}

			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

	@Override
    protected void onPause()
    {
		super.onPause();
		// Scroll position and player state are saved on every pause, including the pause before a
		// rotation.
		savePlaybackState();
		configChanging = false;
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		// The container is looked up again, because this runs later, from the callback posted in
		// onPostCreate.
		AdManager.loadAd(this, contentLayout);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Update the playlist manager cache with the current playlist.
		if (playlistExpandable)
		{
			// When the manager is persistent it keeps the list itself. Otherwise the list is
			// written out on each stop.
			if (!Audio583096_PlaylistManager.isSavingOrExpanding(this))
			{
				// savePlaylist hands the current list to the manager before it starts the SAVE
				// request.
				savePlaylist();
			}
		}

		// onServiceDisconnected is not delivered for an explicit unbind, so both flags are reset
		// here to let the next onStart bind again. A bind still in progress is undone too.
		if (serviceBound || bindingInProgress)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These are dropped so the next updateControls and setTrackTitle look the views up again.
		titleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so the next menu build does not restart the spinner.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a track-info fetch that is still in flight.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		// Dropping the service here rather than in onStop keeps it usable between a stop and the
		// next start.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change. onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);

		// Only an in-flight fetch is saved. Its presence makes onCreate treat track info as
		// pending.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is written only while the dialog is showing. Otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null)
            {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	private void expandPlaylist()
	{
		// The manager receives a skeleton playlist with the same storage key and the current
		// modes, plus the resource ids to fill it from. SAVE_AFTER_EXPANDING writes the result to
		// the same JSON file that loadPlaylist reads.
		Intent expandIntent = new Intent("com.mellarex.Newplp2019.Audio583096.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio583096_PlaylistManager.class);
		// There is no withTracks call here, unlike onCreate. The manager fills the list from the
		// resource ids below, and the receiver reads the result back through getCurrentPlaylist on
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio583096/playlist_1021745_823661_583096";
		builder.mode = Playlist.Mode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// Handed over through a static setter before startService, so the manager has it when the
		// request runs.
		Audio583096_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio583096_track_files);
		expandIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio583096_track_titles);
		expandIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio583096_track_descriptions);
		expandIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio583096_track_types);
		// Same file name that loadPlaylist and savePlaylist use.
		expandIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.FILENAME", "Audio583096_playlist.json");
		expandIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshAnimation();
	}

    private void refreshPlaylistView()
    {
    	if (recyclerView == null)
    	{
    		return;
    	}

        // The adapter is created once. After that it only receives the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as the adapter's context and as both of its listener interfaces,
            // so row events come back to this class.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            	R.layout.audio_list_row_audio583096));
        }

        else
        {
        	PlaylistAdapter controllableAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        	if (controllableAdapter != null)
        	{
        		controllableAdapter.setPlaylist(playlist);
        	}
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // This is the scroll position saved by savePlaybackState, kept in the activity's own
            // preferences.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
            	// Runs on every refresh, so a reloaded or expanded list jumps back to the saved
            	// row.
            	layoutManager.scrollToPosition(index);
            }
        }

        // Pending auto-play waits until both a playlist and a service exist. onServiceConnected
        // handles the opposite arrival order.
        if (playlist != null && audioService != null)
        {
        	if (autoPlayTrackIndex >= 0)
        	{
        		// matching matters only for the paused case below.
        		boolean matching = playlist.isSameAs(audioService.getPlaylist());

				// An active service restarts at the requested track, an idle one starts it, and a
				// paused one switches only when it is on a different list. In every case the
				// request is consumed.
				if (audioService.isActive() || audioService.getState() == AudioService.State.Stopped)
				{
					// Restart from the requested track.
					playTrack(autoPlayTrackIndex);
				}

				else if (audioService.isPaused())
				{
					if (!matching)
					{
						playTrack(autoPlayTrackIndex);
					}
				}

				autoPlayTrackIndex = -1;
        	}

        	else
        	{
        		// With nothing pending, there is nothing to start.
        		if (!playFirstPending)
        		{
        			return;
        		}

				boolean matching = playlist.isSameAs(audioService.getPlaylist());

				// This branch acts only on an active or paused service; a stopped one stays idle.
				if (audioService.isActive())
				{
					// Restart from the first track.
					playTrack(0);
				}

				else if (audioService.isPaused())
				{
					if (!matching)
					{
						playTrack(0);
					}
				}
			}

			// Cleared once both a playlist and a service exist, whichever branch ran.
			playFirstPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position)
    {
    	// Negative positions are ignored.
    	if (position < 0)
    	{
    		return;
    	}

		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's index even when no service is bound. Playback starts only with a bound
     * service and an adapter item at that position. The whole playlist is handed to the service
     * each time, and the index travels in the intent.
     */
    private void playTrack(int position)
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(position);
    	}

    	// The item comes from the adapter, so position must be valid for the adapter's list.
    	PlaylistAdapter controllableAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = controllableAdapter != null ? (AudioItem)controllableAdapter.getItem(position) : null;

		if (audioItem != null)
		{
			if (audioService != null)
			{
				// Always force playlist to be loaded and initialize the index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				// The action name and class come from the bound instance, so the request reaches
				// the same service.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mellarex.Newplp2019.extra.TRACK_INDEX", position);
				startService(intent);
				// Forces setTrackTitle to look the title view up again.
				titleView = null;

				// When not yet bound, the same play intent is also used to bind.
				if (!serviceBound)
				{
					bindingInProgress = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}

				else
				{
					// When already bound, the controls update now; otherwise onServiceConnected
					// does it.
					updateControls();
				}
			}
		}
    }

	/**
	 * Repeat and shuffle modes live in this named file. Scroll position and player state use
	 * getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mellarex.Newplp2019.AudioActivity", MODE_PRIVATE);
    }

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service, the local list and the stored preference all get the same mode.
		// getRepeatMode reads back only the preference.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored by enum name, so renaming a RepeatMode constant makes valueOf throw on
				// values stored earlier.
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, on the UI thread.
				editor.commit();
			}
		}

		// Menu choices pass null, so only the indicator buttons show a toast.
		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	private void setShuffleMode(Playlist.Order shuffleMode, String message)
	{
		if (playlist != null)
		{
			// The order is set on the local list first, then on the service's list, and is stored
			// last under PLAYLIST_MODE.
			playlist.order = shuffleMode;

			// The local list is reshuffled on every switch to SHUFFLE.
			if (shuffleMode == Playlist.Order.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;

		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null)
		{
			serviceList.order = shuffleMode;

			if (shuffleMode == Playlist.Order.SHUFFLE)
			{
				// Don't re-shuffle, because it might be the same one.
				boolean differentQueues = playlist != null ? !serviceList.hasSameTracksAs(playlist) : true;

				if (differentQueues)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored by name, as repeat mode is, and read back by getShuffleMode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
			// constant. The fallbacks below run only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}

			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}

			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.Order getShuffleMode()
	{
		Playlist.Order shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// The same rules apply as for repeat mode, with SEQUENTIAL as the stored default.
			shuffleMode = Playlist.Order.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.order;
			}

			else if (audioService != null)
			{
				shuffleMode = audioService.getPlaylistOrder();
			}

			else
			{
				shuffleMode = Playlist.Order.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, so 0 is stored instead.
			int firstCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstCompleteIndex == RecyclerView.NO_POSITION)
			{
				firstCompleteIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					// listIndex is the row refreshPlaylistView scrolls back to. Player state and
					// track index are stored only while a playlist exists.
					editor.putInt("listIndex", firstCompleteIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		 }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		// The resource must hold share, refresh, shuffle_mode and repeat_mode. Items are removed,
		// not added, according to the flags.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when refresh applies. startRefreshAnimation uses its
		// presence to choose between animating now and deferring through startProgressWhenReady.
		if (needRefreshAction)
		{
			// findItem may return null; startRefreshAnimation then only sets the flag again.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Starts a spinner that was requested before the menu existed.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}

		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked entries follow changes made with the
		// indicator buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				item = submenu.findItem(getShuffleMode() == Playlist.Order.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int actionId = R.id.repeat_mode_off;

				// Modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
				switch(repeatMode)
				{
					case ONE_TRACK:
						actionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						actionId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(actionId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll row is saved first, since refreshPlaylistView scrolls back to it once
				// the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share:
			{
				// Message priority: the service's title and URI, then the list's current item,
				// then the app-name fallback.
				String message = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();

					// A title equal to no_track leaves the message empty here, so only the URL or
					// the fallback below is used.
					if (title != null && title.length() > 0)
					{
						// Only want actual title text, not the "no track" caption.
						if (!title.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (audioItem.shouldShowUrl())
						{
							if (message.length() > 0)
							{
								message += " ";
							}

							message += audioItem.url;
						}
					}
				}

				else if (playlist != null)
				{
					// -1 means there is no current item; the message stays empty for the fallback.
					int current = playlist.getCurrentIndex();

					if (current != -1)
					{
						message = describeItem(playlist.getCurrentItem());
					}
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				// A plain ACTION_SEND without a chooser; the system picks the target app or asks
				// the user.
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is requested by intent, as play, pause, previous and next are.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}

			// Repeat choices are handled only while a playlist exists; otherwise the item goes to
			// super.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			// Shuffle choices leave handled false, so the item also reaches super after the mode
			// is set.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.Order.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.Order.SHUFFLE, null);
				break;
			}
		}

		return handled ? handled : super.onOptionsItemSelected(item);
    }

	private boolean isServiceOnPlaylist()
	{
		// False when either side is missing. It gates the receiver, the seek bar, prev and next
		// routing, and pause visibility.
		boolean matches = false;

		if (audioService != null && playlist != null)
		{
        	matches = playlist.isSameAs(audioService.getPlaylist());
		}

		return matches;
	}

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
    	// Nothing is added for a missing list or an invalid position.
    	if (!(playlist == null || !playlist.isValidIndex(position)))
    	{
    		AudioItem item = playlist.getItem(position);

    		if (item != null)
    		{
    			menu.setHeaderTitle(item.title);

				// Group 6: track info.
   				menu.add(6,
   					position, 0, R.string.audio_context_menu_track_info);
    		}

	 		else
    		{
    			// A null item still gets the sound and share entries, under the generic title.
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}

			// The ringtone option appears only on devices with a phone radio. setRingtone checks
			// this again.
			if (ringtoneMenuEnabled && isPhoneCapable())
			{
				// Groups 1 to 4 select ringtone, notification, alarm and share in
				// onContextItemSelected, and the item id carries the row position.
				menu.add(1,
					position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2,
					position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3,
					position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
		        menu.add(4,
		        	position, 0, R.string.audio_context_menu_share);
			}
    	}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position, and the group id selects the action.
		int position = item.getItemId();

		// -1 is never a row position, so such items pass through.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		switch (group)
		{
			// Set as ringtone.
			case 1:
			{
				if (this.ringtoneMenuEnabled)
				{
					// Ringtone-type changes need the WRITE_SETTINGS grant first and the storage
					// permission second. requestWriteSettings resumes the chain from
					// onActivityResult.
					if (canWriteSettings())
					{
					    // For example, choosing alarm on row 4 with the grant present calls
					    // requestStoragePermission(3, 4). Without the grant,
					    // requestWriteSettings(3, 4) asks first, and onActivityResult continues
					    // the chain.
					    requestStoragePermission(1, position);
					}

					else
					{
					    requestWriteSettings(1, position);
					}
				}

				break;
			}

			// Set as notification sound.
			case 2:
			{
				if (this.notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
					    requestStoragePermission(2, position);
					}

					else
					{
					    requestWriteSettings(2, position);
					}
				}

				break;
			}

			// Set as alarm sound.
			case 3:
			{
				if (this.alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
					    requestStoragePermission(3, position);
					}

					else
					{
					    requestWriteSettings(3, position);
					}
				}

				break;
			}

			// Share.
			case 4:
			{
				if (this.shareMenuEnabled)
				{
					Intent intent = null;

					if (this.playlist != null)
					{
						// The row is looked up in the playlist, not in the adapter as playTrack
						// does.
						AudioItem audioItem = this.playlist.getItem(position);

						if (audioItem != null)
						{
							String description = describeItem(audioItem);

							if (description.length() == 0)
							{
								// An item with neither title nor URL falls back to the app-name
								// text.
								description = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeColor));
							}

							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}

						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}

					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}

			// Track info.
			case 6:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.source.isStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// starts the fetch from it.
						pendingItem = audioItem;
						showDialog(3);
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every listed group counts as handled, even when its action did nothing.
		return true;
	}

	/**
	 * Stores the action group (1 ringtone, 2 notification, 3 alarm) and the track position so they
	 * survive the dialog and permission callbacks. The group also serves as the permission request
	 * code, which is why onRequestPermissionsResult switches on the same values 1 to 3.
	 */
	private void requestStoragePermission(int requestType, int position)
	{
	    permissionRequestCode = requestType;
	    permissionRequestArg = position;

	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	    PackageManager.PERMISSION_GRANTED)
	    {
	        // True after an earlier denial that did not choose "don't ask again"; the rationale
	        // dialog then explains before the system prompt.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	            // Show an explanation to the user before requesting the permission.
	            showPermissionDialog(getString(R.string.file_save_permission_request),
	            new DialogInterface.OnClickListener()
	            {
	                @Override
	                public final void onClick(DialogInterface dialog, int id)
	                {
	                    switch (id)
	                    {
	                        // Both dialog buttons share this listener.
	                        case DialogInterface.BUTTON_NEGATIVE:
	                        {
	                            // Clearing both fields abandons the pending action.
	                            permissionRequestCode = -1;
	                            permissionRequestArg = -1;
	                            break;
	                        }

	                        case DialogInterface.BUTTON_POSITIVE:
	                        {
	                            // permissionRequestCode still equals requestType here, since both
	                            // were set on entry.
	                            ActivityCompat.requestPermissions(Audio583096.this,
	                                new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
	                            break;
	                        }

	                        default:
	                        {
	                            permissionRequestCode = -1;
	                            permissionRequestArg = -1;
	                            break;
	                        }
	                    }
	                }
	            },
	            new DialogInterface.OnCancelListener()
	            {
	                @Override
	                public final void onCancel(DialogInterface dialog)
	                {
	                    permissionRequestCode = -1;
	                    permissionRequestArg = -1;
	                }
	            });
	        }

	        else
	        {
	            // The result reaches onRequestPermissionsResult, which takes the position from
	            // permissionRequestArg.
	            ActivityCompat.requestPermissions(this,
	                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
	        }
	    }

	    else
	    {
	        // Permission has already been granted.
	        switch (requestType)
	        {
	            // Groups 1, 2 and 3 map to the ringtone, notification and alarm types, the same
	            // mapping onRequestPermissionsResult uses.
	            case 1:
	            {
	                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
	                break;
	            }

	            case 2:
	            {
	                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
	                break;
	            }

	            case 3:
	            {
	                setRingtone(position, RingtoneManager.TYPE_ALARM);
	                break;
	            }
	        }

	        // Both values are cleared after a direct dispatch so a later result cannot reuse a
	        // stale position.
	        permissionRequestCode = -1;
	        permissionRequestArg = -1;
	    }
	}

	private void showPermissionDialog(String message,
	DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
	    // Both buttons share clickListener and are told apart by the button id.
	    AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
	    dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int [] grantResults)
	{
	    switch (requestCode)
	    {
	        case 1:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                // Permission was granted.
	                setRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
	            }

	            break;
	        }

	        case 2:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
	            }

	            break;
	        }

	        case 3:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
	            }

	            break;
	        }

	        default:
	        {
	            // Codes other than 1 to 3 go to the superclass.
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }

	    // Pending values are cleared for every result, granted or not.
	    permissionRequestCode = -1;
	    permissionRequestArg = -1;
	}

	private void requestWriteSettings(int requestType, int position)
	{
		// Stored first, so onActivityResult can resume with them after the settings screen
		// returns.
		permissionRequestCode = requestType;
		permissionRequestArg = position;

		// Ask permission to change the system ringtone.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app; it must
						// equal the application id.
						intent.setData(Uri.parse("package:com.mellarex.Newplp2019"));
						// Request code 50 must match the case in onActivityResult, which continues
						// with the storage permission using the stored group and position.
						startActivityForResult(intent, 50);
						break;
					}

					default:
					{
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// WRITE_SETTINGS is a runtime grant only from API 23 (M). Earlier versions are treated as
		// always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	void showTrackInfo(final AudioItem item, final MediaInfo info)
	{
		// Called from fetch callbacks. Pending state is cleared at once, and the dialog work is
		// posted to the main thread.
		metadataTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog dismisses the progress dialog and forgets it, so it is not
					// restored after recreation.
					removeDialog(3);

					// This is an identity test: any info other than the shared empty instance
					// counts as fetched.
					if (info == null || info == MediaInfo.empty())
					{
						// Without info, the shoutcast section stays empty and is hidden in dialog
						// 2.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					else
					{
						String NL = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							// For example, title "News" with song "Intro" gives "News", two line
							// breaks, then "Intro".
							trackInfoTitle = item.title + NL + NL + info.getSongTitle();
						}

						else
						{
							trackInfoTitle = item.title;
						}

						// online is an int; any non-zero value reads as online.
						String statusCaption = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeningCaption = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakCaption = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxCaption = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrateCaption = getString(R.string.metadata_bitrate, info.bitrate);
						// Five lines (status, listeners, peak, max and bitrate), joined by the
						// platform line separator.
						trackInfoShoutcast = statusCaption + NL + listeningCaption + NL + peakCaption + NL + maxCaption + NL + bitrateCaption;
					}

					// Artist, album and year are always cleared here, so dialog 2 hides those
					// sections for every result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills dialog 2 from the fields set above, which is why they
					// are assigned first.
					showDialog(2);
					hasNewTrackInfo(item.url);
				}
			});
		}
	}

	/**
	 * Called as a fetch result is shown: the fetch is over and dialog 2 opens scrolled to the top.
	 */
	void clearTrackInfoView()
	{
		metadataTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * onPrepareDialog lays the trackInfo fields out; a dialog left from an earlier track is dropped
	 * so that the next showDialog(2) builds it afresh.
	 */
	void updateTrackInfoLayout()
	{
		removeDialog(2);
	}

	private boolean hasNewTrackInfo(String requestUrl)
	{
		// False for a null URL or for one equal to lastBadHtml.
		return (requestUrl != null) && !requestUrl.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int whichDialog)
	{
		Dialog dialog = null;

        switch (whichDialog)
         {
            // Track info.
            case 2:
            {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
				// offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// The dialog has only a positive button; a back press reaches the cancel listener
				// instead.
				dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so a later recreation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
            }

			// Progress while fetching track info.
			case 3:
			{
				// A ProgressDialog is cancelable by default, so a back press reaches the cancel
				// listener below.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the dialog does anything only while a fetch is in flight.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

            default:
            {
            	dialog = super.onCreateDialog(whichDialog);
				break;
            }
        }

        return dialog;
	}

    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog)
    {
        super.onPrepareDialog(whichDialog, dialog);

        switch (whichDialog)
         {
			case 2:
			{
				// Each section (heading, line and text) is hidden when its value is null or empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					View headerView;
					View lineView;
					TextView textView;
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}

						else
						{
							// An empty title still shows a caption, while the other sections are
							// hidden.
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist, album and year use the same visible-or-gone pattern as the sections
					// after them.
					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);

					// Holds the five-line listener summary from showTrackInfo, or is hidden when
					// the info was empty.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
                            // The saved offset is reapplied only inside the description branch.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the saved offset is applied after the new text is laid
                                // out.
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // trackInfoScrollY is read when the post runs, not
                                            // when it was queued.
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
						}
					}

					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
            }

			// Preparing the progress dialog is what starts the fetch. Live sources query metadata
			// unless the URL matches lastBadHtml, assets are opened from the APK, and other items
			// are fetched by URI. Every path ends by showing dialog 2.
			case 3:
			{
				// After recreation, the restored pendingItem makes this start the fetch again.
				final AudioItem audioItem = pendingItem;

				if (audioItem != null)
				{
					if (audioItem.source.isStream())
					{
						if (hasNewTrackInfo(audioItem.url))
						{
							pendingItem = audioItem;
							MetadataFetchTask.TrackListener callback = new Audio583096TrackListener(this, audioItem);

							MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
							metadataTask = fetchTask;
							fetchTask.execute(new String [] {audioItem.url});
							return;
						}

						// A null URL, or one equal to lastBadHtml, skips the network and shows the
						// item's own title and description.
						showTrackInfo(audioItem, MediaInfo.empty());
						return;
					}

					pendingItem = audioItem;
					TrackInfoListener callback = new Audio583096TrackInfoListener(this, audioItem);

					// Assets are read through a file descriptor into the APK, which AssetFetchTask
					// closes.
					if (audioItem.isAsset())
					{
						AssetFetchTask assetFetch = new AssetFetchTask(callback);
						metadataTask = assetFetch;

						try
						{
							String assetName = audioItem.url;
							// The folder comes from the shown playlist, or from the manager's list
							// when none is set yet.
							String assetFolder = (playlist != null ? playlist : Audio583096_PlaylistManager.getCurrentPlaylist()).folder;
							// For example, with assets "music" and uri "a.mp3" the path is
							// "music/a.mp3". A null or empty folder uses the uri alone.
							String assetPath = (assetFolder != null && !"".equals(assetFolder)) ?
								assetFolder + "/" + assetName : assetName;
							assetFetch.execute(new AssetFileDescriptor [] {getAssets().openFd(assetPath)});
							return;
						}

						catch (IOException e)
						{
							// An openFd failure still shows the dialog, with empty metadata.
							e.printStackTrace();
							// Cleared before posting, so a cancel of dialog 3 in the meantime
							// finds no task.
							metadataTask = null;
							pendingItem = null;

							if (uiHandler != null)
							{
								// Posted, so it runs after onPrepareDialog has returned.
								uiHandler.post(new Audio583096TrackInfoFallback(this, audioItem));
							}

							return;
						}
					}

					// Any other item is fetched by its URL, with the same listener.
					PlainFetchTask plainFetch = new PlainFetchTask(callback);
					metadataTask = plainFetch;
					plainFetch.execute(new String [] {audioItem.url});
					return;
				}

				// With no pending item, only the progress dialog is removed.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							// Posted, so the removal happens after this preparation has finished.
							removeDialog(3);
						}
					});
				}

				break;
			}
		 }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		switch (requestCode)
		{
			case 50:
			{
				// The settings screen returns no grant result, so the grant is checked again here.
				// Both stored values must still be set (not -1) for the chain to continue.
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionRequestArg != -1)
					{
						requestStoragePermission(permissionRequestCode, permissionRequestArg);
					}
				}

				else
				{
					// When the settings grant is still missing, the pending action is abandoned.
					permissionRequestCode = -1;
					permissionRequestArg = -1;
				}

			}
		}

		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable()
	{
		// Defaults to capable when no TelephonyManager is available.
		boolean phoneCapable = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephony != null)
		{
			// PHONE_TYPE_NONE is what devices without a telephony radio report.
			phoneCapable = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return phoneCapable;
	}

	private void setRingtone(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		// Requires mounted external storage, a valid position and a non-live item. Only the
		// ringtone type also needs a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// An invalid index gives null here and the error toast below, so getItem is never
				// called out of range.
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (audioItem != null)
				{
					if (!audioItem.source.isStream())
					{
						if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, its playlist folder and the type travel as extras.
							// SetRingtoneReceiver listens for this service's RINGTONE_SET and
							// ERROR broadcasts.
							intent.putExtra("com.mellarex.Newplp2019.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mellarex.Newplp2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mellarex.Newplp2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}

						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}

					else
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}

				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String captionType;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				captionType = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				captionType = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				captionType = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				// Callers pass only the three RingtoneManager types above.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return captionType;
	}

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by " "
     * and the URI when showUri is set. Without a title the URI alone is used, or "" if there is
     * none. A non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item)
    {
		String itemDescription = "";

		if (item != null)
		{
			itemDescription = item.title;

			if (itemDescription != null && itemDescription.length() > 0)
			{
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					// For example, album "B" and year "2001" without an artist give "Title (B,
					// 2001)".
					String decoratedTitle = itemDescription + " (";

					if (hasArtist)
					{
						decoratedTitle += itemArtist;

						if (hasAlbum)
						{
							decoratedTitle += ", " + itemAlbum;
						}

						if (hasYear)
						{
							decoratedTitle += ", " + itemYear;
						}
					}

					else if (hasAlbum)
					{
						decoratedTitle += itemAlbum;

						if (hasYear)
						{
							decoratedTitle += ", " + itemYear;
						}
					}

					else if (hasYear)
					{
						decoratedTitle += itemYear;
					}

					decoratedTitle += ")";
					itemDescription = decoratedTitle;
				}

				if (item.shouldShowUrl())
				{
					if (itemDescription.length() > 0)
					{
						itemDescription += " ";
					}

					itemDescription += item.url;
				}
			}

			else
			{
				String itemUri = item.url;
				itemDescription = "";

				if (itemUri != null && itemUri.length() > 0)
				{
					itemDescription = item.url;
				}
			}
		}

		return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView == null)
		{
			return;
		}

		int viewId = clickedView.getId();

		// Play starts from the list's current index, so a row reached earlier with prev or next,
		// while the service was elsewhere, becomes the starting track.
		if (viewId == R.id.play)
		{
            if (audioService != null)
            {
				// Always force playlist to be loaded and initialize the index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// The service gets the whole list again on every play tap.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts from the list's current index, after the whole list has been handed
				// to the service.
				intent.putExtra("com.mellarex.Newplp2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mellarex.Newplp2019.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
            }
		}

		else if (viewId == R.id.pause)
		{
            if (audioService != null)
            {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
		}

		else if (viewId == R.id.stop)
		{
            if (audioService != null)
            {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
		}

		else if (viewId == R.id.prev)
		{
			// When the service is not on this list, only the local index moves and the rows
			// redraw. Nothing starts playing.
			if (isServiceOnPlaylist())
			{
				// audioService is non-null here, since isServiceOnPlaylist requires it.
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}

			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (viewId == R.id.next)
		{
			if (isServiceOnPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}

			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (viewId == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.Order.SEQUENTIAL)
			{
				setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}

			else
			{
				setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
				case OFF:
				{
					// For example, a tap in OFF stores ONE_TRACK and shows repeating_current_song;
					// the next tap moves to ALL_TRACKS.
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mellarex.Newplp2019.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}

			else if ("com.mellarex.Newplp2019.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

    private void startRefreshAnimation()
    {
    	// Before the menu exists, the request is parked in startProgressWhenReady for
    	// onCreateOptionsMenu.
    	if (refreshMenuItem != null)
    	{
			// Expanding the refresh item's action view is what shows the spinner.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
    	}

    	else
    	{
			startProgressWhenReady = true;
    	}
    }

    private void stopRefreshAnimation()
    {
		// A null item is skipped, but the flag below is still cleared.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The deferred request is cleared whether or not a menu item exists.
		startProgressWhenReady = false;
    }

	private void updateControls()
	{
		// The seek bar is looked up on every call, because onStop drops it. It is enabled only
		// while the service plays this list.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isServiceOnPlaylist())
			{
				seekBar.setEnabled(true);

				// Without a track, the bar stays enabled at position 0 and the time captions keep
				// their values.
				if (audioService.hasTrack())
				{
					// The maximum equals the duration, so progress values are positions in the
					// same unit.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view is cached, no caption is set, or the
					// caption is the no-track text. This keeps error messages visible.
					if (titleView == null || statusText == null ||
					(statusText != null && statusText.equals(getString(R.string.no_track))) )
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int pos = audioService.getPosition();

					// -1 means the service has no position yet.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}

					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					// -1 means no duration is known yet.
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}

					else
					{
						setTotalTime("0:00");
					}

					// Starts the one-second progress ticker only while audio is playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				else
				{
					seekBar.setProgress(0);
				}

				// Each call replaces the previous listener, so only one is ever active.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// A user drag seeks the player only when it is on this list, but the time
						// caption follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isServiceOnPlaylist())
							{
	  							audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// audioService is non-null in this branch; it was checked above.
				setPlayPauseVisible(audioService.isPlaying());
			}

			else
			{
				// Resets every control while the service is missing or on another list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Rows redraw to reflect a service that is missing or on another list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mellarex.Newplp2019.Audio583096.PlaylistManager.action.LOAD", null,
			this, Audio583096_PlaylistManager.class);
		// maxAgeMillis is passed through unchanged, and the answer reaches
		// PlaylistManagerReceiver.
		loadIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.FILENAME", "Audio583096_playlist.json");
		loadIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		// Create the json and write to storage.
		Intent saveIntent = new Intent("com.mellarex.Newplp2019.Audio583096.PlaylistManager.action.SAVE", null,
			this, Audio583096_PlaylistManager.class);
		saveIntent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.FILENAME", "Audio583096_playlist.json");

		// The list goes through a static setter, because the intent carries only the file name.
		Audio583096_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setPlayPauseVisible(boolean visible)
	{
		// Exactly one of play and pause is visible. Pause is shown only while the service plays
		// this list.
		boolean showPause = visible && isServiceOnPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}

			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}

			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.Order mode)
	{
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
		{
			// Only SEQUENTIAL and unknown modes set the drawable. SHUFFLE keeps the current
			// drawable and only recolours it.
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					// Sequential uses the idle colour, and shuffle uses the primary colour to mark
					// it active.
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
		{
			// OFF and ALL_TRACKS share the plain repeat drawable; ONE_TRACK switches to the
			// repeat-one drawable.
			switch (mode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(accentColor);
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				// One Toast is reused so rapid taps replace its text instead of queueing new
				// toasts.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setTotalTime(String caption)
	{
		// Kept once found, since onStop does not clear this view.
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(caption);
		}
	}

	private void setCurrentTime(String caption)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(caption);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even without a view, so the caption survives for
		// onSaveInstanceState.
		statusText = title;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	// Hands the reloaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens while unbound or for a null list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.getLock();

				// Index reconciliation is skipped when the service list is the same as this
				// playlist. A service list that does not match the new one is left alone and not
				// replaced.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only while it still points at the item being
					// played. Otherwise the item is searched for by identity, then by URI. If
					// nothing is found, the new list keeps its own index.
					int position = serviceList.getCurrentIndex();

					if (position == -1 ||
					!AudioItem.sameTrack(serviceList.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							// For example, a current item found at row 5 of the new list makes 5
							// its index. If neither search finds it, -1 fails isValidIndex and the
							// new list keeps its own index.
							position = newPlaylist.indexOf(currentItem);

							if (position == -1)
							{
								position = newPlaylist.indexOfUrl(currentItem.url);
							}
						}

						else
						{
							position = -1;
						}
					}

					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}

				// Carries the service's player state over to the new list.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached in every case except the early return above.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped while the service is on a different playlist, so playback
			// of another list never drives these controls.
			if (!isServiceOnPlaylist())
			{
				return;
			}

			if ("com.mellarex.Newplp2019.broadcast.STATE_CHANGED".equals(action))
			{
				String stateParam = intent.getStringExtra("com.mellarex.Newplp2019.extra.STATE");
				intent.getIntExtra("com.mellarex.Newplp2019.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				switch (AudioService.State.valueOf(stateParam))
				{
					// Preparing sets position and time to zero while the new track loads.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}

						// The pause button replaces play as soon as preparation starts.
						setPlayPauseVisible(true);
						stopTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopTitleBlink();

						// Keep the "no track" caption, clear anything else.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						// updateControls resets the maximum, title and times, and restarts the
						// one-second ticker.
						updateControls();
						setPlayPauseVisible(true);
						stopTitleBlink();
						break;
					}

					case Paused:
					{
						// Paused leaves the seek bar and times alone; only the buttons and the
						// blink change.
						setPlayPauseVisible(false);

						if (titleBlinker != null)
						{
							titleBlinker.start();
						}

						break;
					}

					default:
					{
						break;
					}
				}

		   		// Rows are redrawn after every state change so the adapter reflects the service's
		   		// new state.
		   		RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
		    		adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mellarex.Newplp2019.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ignored until updateControls has looked the seek bar up.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mellarex.Newplp2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}

			else if ("com.mellarex.Newplp2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mellarex.Newplp2019.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows the no_track caption.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}

				else
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						// Keep the "no track" caption, clear anything else.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								title = "";
							}
						}
					}
				}

				setTrackTitle(title);
			}

			else if ("com.mellarex.Newplp2019.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.mellarex.Newplp2019.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mellarex.Newplp2019.extra.ERROR_MESSAGE");

				// A null message leaves the title unchanged. Otherwise the error stays, because
				// updateControls keeps non-default captions.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playing = true;

				// Whether the service follows this list is decided against the old playlist,
				// before it is replaced below.
				if (audioService == null ||
				audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					playing = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.Order shuffle = getShuffleMode();
				// The manager's loaded list replaces the field, so the adapter and the service
				// switch to that instance.
				Playlist current = Audio583096_PlaylistManager.getCurrentPlaylist();

				if (current != null)
				{
					// The loaded list carries its own saved modes. The stored user choices
					// override them.
					playlist = current;
					playlist.repeatMode = repeat;
					playlist.order = shuffle;
					// Runs before the view refresh, so rows are drawn with the service's index and
					// state already carried over.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The list is saved again after loading. The expanded case skips this because
					// its expand request already set SAVE_AFTER_EXPANDING.
					savePlaylist();

					// audioService is non-null here, because playing is false whenever it is null.
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					// A paused service on the new list restarts the blink, as onServiceConnected
					// does.
					if (audioService != null)
					{
						if (isServiceOnPlaylist())
						{
							AudioService.State state = audioService.getState();

							if (state == AudioService.State.Paused)
							{
								if (titleBlinker != null)
								{
									titleBlinker.start();
								}
							}
						}
					}
				}
			}

			else if ("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing was loaded, the list is rebuilt from the resource arrays instead.
				expandPlaylist();
			}

			else if ("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = true;

				if (audioService == null ||
				audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					playing = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.Order shuffle = getShuffleMode();
				// Handled as PLAYLIST_LOADED is, except that the spinner is stopped below.
				Playlist currentList = Audio583096_PlaylistManager.getCurrentPlaylist();

				if (currentList != null)
				{
					playlist = currentList;
					playlist.repeatMode = repeat;
					playlist.order = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the spinner started by expandPlaylist. ERROR_EXPANDING is the only other
				// place that stops it.
				stopRefreshAnimation();
			}

			else if ("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.mellarex.Newplp2019.Audio583096.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local shadows the statusText field, so the title caption is not changed
				// here. PlaylistStatus.valueOf throws for a name that is not a constant.
				String statusText = intent.getStringExtra("com.mellarex.Newplp2019.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_LOADING:
						{
		   					break;
						}

						case ERROR_SAVING:
						{
		   					break;
						}

						case ERROR_EXPANDING:
						{
		   					// Only an expand error stops the spinner.
		   					stopRefreshAnimation();
		   					break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}
}
