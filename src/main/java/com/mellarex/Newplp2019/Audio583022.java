/*
 * Runs an Android screen that plays a Playlist: it shows the list in a RecyclerView through
 * PlaylistAdapter and sends play, pause, stop, seek, previous and next requests to a bound
 * AudioService as action intents. onStart binds the service and registers three local broadcast
 * receivers, and their messages update the title, seek bar, time labels and play/pause buttons;
 * onStop may save the list, then unbinds and unregisters them. A playlist manager service loads,
 * expands and saves the list in the background and replies by broadcast; the reply replaces the
 * playlist field and is synced into the service. Shuffle and repeat choices are kept in shared
 * preferences and applied to both the local list and the service's list. The row context menu
 * offers track info, ringtone, notification and alarm sounds, and sharing; permission steps are
 * chained through pendingRequestType and pendingRequestValue.
 */
package com.mellarex.Newplp2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.os.AsyncTask;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and indicator buttons wired in onCreate. It is also
 * the PlaylistAdapter's listener for row selection and row context menus, so the adapter calls
 * back into onTrackSelected and populateContextMenu.
 */
public class Audio583022 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener
  {
  /**
   * -1 marks "not yet read"; onCreate fills it from the theme. The share fallback passes it to
   * getAppName.
   */
  private int themeColor = -1;

  /**
   * Swatch color from onToolbarSwatchReady, painted as the background of the music_controls bar;
   * stays 0 until a swatch other than -1 arrives.
   */
  private int toolbarColor;
  /**
   * Ringtone request waiting on a permission. Type 1, 2 or 3 picks ringtone, notification or alarm
   * sound, and pendingRequestValue holds the row index. Both are -1 when nothing waits. They
   * outlive the system settings screen and the permission dialog, so onActivityResult and
   * onRequestPermissionsResult know what to finish.
   */
  private int pendingRequestType = -1;
  private int pendingRequestValue = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Single Toast reused by showToast; later messages change its text and show it again instead of
   * creating a new toast each time.
   */
  private Toast toast = null;
  /**
   * Both start at 0xDFFFFFFF until applyToolbarColors runs. activeTint colors the transport
   * buttons, the texts and an enabled shuffle or repeat indicator; inactiveTint colors those
   * indicators when they are off.
   */
  private int activeTint = 0xDFFFFFFF;
  private int inactiveTint = 0xDFFFFFFF;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * serviceBinding is raised when bindService is called and serviceBound when onServiceConnected
   * runs. onStart checks both so it does not start a second bind, and onStop unbinds if either is
   * set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set and cleared by cacheConnection.
   */
  private boolean cacheServiceBound;

  /**
   * Feature switches read by populateContextMenu and onContextItemSelected for the ringtone,
   * notification, alarm and share entries; shareMenuEnabled decides whether the options menu keeps
   * its share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

// Top-level button controls
  private ImageButton playButton;
  private ImageButton pauseButton;

// Broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

// Playback controls
  private boolean blinkVisible = false;
  /**
   * Flashes the time while paused: each tick the runnable shows or hides currentTimeView and then
   * flips blinkVisible. It is started when this playlist is reported Paused and stopped through
   * stopTitleBlink, which leaves the time visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer
    (
    new Runnable()
      {
      public void run()
        {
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

          blinkVisible = !blinkVisible;
          }
        }
      }
    );

  private final Handler handler = new Handler();
  /**
   * Polls the service for its position once a second and mirrors it into the seek bar and the
   * current-time label. It reschedules itself on the seek bar only while the service is playing,
   * so a pause ends the loop; updatePlaybackUi posts it again when playback resumes. With no seek
   * bar, which onStop drops, it does not reschedule.
   */
  private Runnable progressUpdater = new Runnable()
    {
    public void run()
      {
      if (audioService == null) return;

      if (seekBar != null)
        {
        int pos = audioService.getPosition();

        // A position of -1 means the service has none yet, so the label shows "0:00" instead of a
        // formatted time.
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
          seekBar.postDelayed(this, 1000L);
          }

        return;
        }

      noteSeekBarUpdate();
      }
    };

  /**
   * Rotation of the default display as read in onCreate; stays -1 if no display is returned.
   */
  private int displayRotation = -1;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
   * across recreation and compared with the no_track string to decide whether a new title may
   * overwrite it.
   */
  private String statusText;

  /**
   * Cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheStateTask cacheStateTask;

  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheStatusListener playlistCache;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;

  /**
   * refreshNeeded keeps the refresh menu item; playlistExpandable marks a list that the playlist
   * manager loads, expands and saves; progressPending records a spinner request made before the
   * menu item existed. All three are saved in the instance state.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  /**
   * autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra (-1 when absent), and
   * autoPlayPending asks for track 0. Whichever of refreshPlaylistView and onServiceConnected
   * first has both a playlist and the service consumes them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrackIndex = -1;
  private boolean progressPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;

// Track info dialog
  private View trackInfoView;
  /**
   * Contents and scroll offset of the track info dialog. onSaveInstanceState saves them and
   * onCreate reads them back, so a recreated activity can rebuild the dialog from them.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Url of the last stream whose metadata fetch failed; isNewHtmlSource declines a new fetch for
   * it. Being volatile, a write made on another thread is seen by reads on the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Track whose info is being fetched while progress dialog 3 shows. It is parcelled into the
   * saved state, and a non-null value after recreation marks the info dialog as wanted.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;

  private static boolean enabledByDefault = true;
  /**
   * One checker shared by all instances of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable()
    {
    return parentChecker.isReachable(this, "material");
    }

  @Override
  public String[] getParentClassNamesArray()
    {
    return getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override
  protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Audio583022_activity_title);
    }

  @Override
  protected String getActivityTypeForAnalytics()
    {
    return "Audio";
    }

  @Override
  protected boolean getHandleCustomWindowColor()
    {
    return false;
    }

  @Override
  protected void setContentView()
    {
    setContentView(R.layout.audio_main);
    }

  /**
   * Empty and without a super call, so the inherited onUserLeaveHint is not run for this screen.
   */
  @Override
  protected void onUserLeaveHint()
    {
    }

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio583022_activity_title);

    // The music_controls stub is swapped for the control bar layout before any control is looked
    // up, since the buttons below exist only after inflation.
    ViewStub musicControls = findViewById(R.id.music_controls);

    if (musicControls != null)
      {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout.
      musicControls.setInflatedId(View.NO_ID);

      if (musicControls.inflate() == null)
        {
        musicControls.setVisibility(View.GONE);
        }
      }

    // The null checks share the lazy lookup that updatePlayControls also uses. Each button found
    // gets this activity as its click listener, and buttons absent from the layout are skipped.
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

    ImageButton btn = findViewById(R.id.prev);

    if (btn != null)
      {
      btn.setOnClickListener(this);
      }

    btn = findViewById(R.id.next);

    if (btn != null)
      {
      btn.setOnClickListener(this);
      }

    btn = findViewById(R.id.indicator_shuffle);

    if (btn != null)
      {
      btn.setOnClickListener(this);
      }

    btn = findViewById(R.id.indicator_repeat);

    if (btn != null)
      {
      btn.setOnClickListener(this);
      }

    // recyclerView is used unchecked here and elsewhere, so the layout must contain R.id.recycler.
    // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1)
      {
      themeColor = ResourceUtils.getThemeColor(this);
      }

    boolean showTrackInfo = false;

    // Restores what onSaveInstanceState wrote, under the same keys. showTrackInfo ends true when
    // the info dialog was open or a fetch was pending, which makes the playlist load below pass a
    // max age of 0.
    if (savedInstanceState != null)
      {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingItem != null)
        {
        showTrackInfo = true;
        }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
        {
        setTrackTitle(statusText);
        }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

    Intent intent = getIntent();

    if (intent != null)
      {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
      }

    autoPlayPending = false;

    // When the playlist manager is idle, a list that Playlist.isAvailable accepts is loaded by the
    // manager in the background. Otherwise the list is built at once from four parallel resource
    // arrays (files, titles, descriptions, types) and shown.
    if (!Audio583022_PlaylistManager.isLoading(this))
      {
      playlistExpandable = Playlist.isAvailable(this, R.array.Audio583022_track_types, R.array.Audio583022_track_files);

      if (playlistExpandable)
        {
        refreshNeeded = true;
        // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when the track info dialog was
        // showing or being fetched before recreation. The answer comes back as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast.
        requestPlaylistLoad(!showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000 : 0);
        }
      else
        {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Audio583022/playlist_1021745_823661_583022";
        builder = builder.withTracks(this, R.array.Audio583022_track_files,
                                     R.array.Audio583022_track_titles,
                                     R.array.Audio583022_track_descriptions,
                                     R.array.Audio583022_track_types);
        // Order and repeat mode come from the stored preferences, and id is this activity's class
        // name.
        builder.mode = Playlist.Mode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();

        refreshPlaylistView();
        }
      }
    else
      {
      // While the manager is busy the list arrives later by broadcast. On a fresh start
      // expandability is recomputed; after recreation the restored flags stand.
      if (savedInstanceState == null)
        {
        playlistExpandable = Playlist.isAvailable(this, R.array.Audio583022_track_types, R.array.Audio583022_track_files);
        refreshNeeded = playlistExpandable;
        }

      // Before the options menu exists this only sets progressPending; onCreateOptionsMenu then
      // starts the spinner.
      if (Audio583022_PlaylistManager.isExpanding(this))
        {
        startRefreshAnimation();
        }
      }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

// Get current display rotation
    WindowManager windmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windmgr.getDefaultDisplay();

    if (display != null)
      {
      displayRotation = display.getRotation();
      }

    // -1 selects the colors from the toolbar theme.
    applyToolbarColors(-1);
    }

  /**
   * Tints the control bar. A toolbarColor of -1 takes the accent color of the toolbar theme; any
   * other value becomes activeTint directly. Because opaque white 0xFFFFFFFF equals -1 as an int,
   * passing it also selects the theme color. inactiveTint is derived from the theme and
   * activeTint, or equals activeTint when no toolbar theme is set.
   */
  private void applyToolbarColors(int toolbarColor)
    {
    if (toolbarColor == -1)
      {
      int resid = ThemeUtils.getThemeId(this, R.attr.toolbar_theme);

      // A theme id of 0 means the attribute is unset, and activeTint keeps its previous value
      // (0xDFFFFFFF on the first call).
      if (resid != 0)
        {
        activeTint = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, resid));
        }
      }
    else
      {
      activeTint = toolbarColor;
      }

    inactiveTint = activeTint;

    int resid = ThemeUtils.getThemeId(this, R.attr.toolbar_theme);

    if (resid != 0)
      {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, resid), activeTint);
      }

    ImageView imgv = findViewById(R.id.play);

    if (imgv != null)
      {
      imgv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

    imgv = findViewById(R.id.pause);

    if (imgv != null)
      {
      imgv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

    TextView tv = findViewById(R.id.track_title);

    if (tv != null)
      {
      tv.setTextColor(activeTint);
      }

    tv = findViewById(R.id.time_current);

    if (tv != null)
      {
      tv.setTextColor(activeTint);
      }

    imgv = findViewById(R.id.prev);

    if (imgv != null)
      {
      imgv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

    imgv = findViewById(R.id.next);

    if (imgv != null)
      {
      imgv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
      }

    // The indicators start with inactiveTint; updateShuffleIcon and updateRepeatIcon later retint
    // them by mode.
    imgv = findViewById(R.id.indicator_shuffle);

    if (imgv != null)
      {
      imgv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

    imgv = findViewById(R.id.indicator_repeat);

    if (imgv != null)
      {
      imgv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }

    tv = findViewById(R.id.time_total);

    if (tv != null)
      {
      tv.setTextColor(activeTint);
      }
    }

  /**
   * A swatch of -1 leaves the bar background alone. textColor still goes to applyToolbarColors,
   * where -1 again means theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    if (swatchColor != -1)
      {
      toolbarColor = swatchColor;

      LinearLayout controls = findViewById(R.id.music_controls);

      if (controls != null)
        {
        controls.setBackgroundColor(toolbarColor);
        }
      }

    applyToolbarColors(textColor);
    }

  private static String getEventName()
    {
    // Yields "audio_event".
    return (("Audio".toLowerCase() + "_event"));
    }

  @Override
  protected void onStart()
    {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The START intent carries PLAYER_TYPE 0. The connection result arrives later in
    // playerConnection.onServiceConnected, so audioService is unchanged here: null on a first
    // start, or the reference kept from before onStop on a restart.
    if (!serviceBound && !serviceBinding)
      {
      serviceBinding = true;
      Intent intent = new Intent("com.mellarex.Newplp2019.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.mellarex.Newplp2019.extra.PLAYER_TYPE", 0);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

    // Each receiver is registered only when its field is null. onStop unregisters and nulls all
    // three, so each onStart registers a fresh set with the local broadcast manager.
    if (audioServiceReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.mellarex.Newplp2019.broadcast.STATE_CHANGED");

      filter.addAction("com.mellarex.Newplp2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mellarex.Newplp2019.broadcast.POSITION_CHANGED");
      filter.addAction("com.mellarex.Newplp2019.broadcast.TRACK_CHANGED");
      filter.addAction("com.mellarex.Newplp2019.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
      }

    if (setRingtoneReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.mellarex.Newplp2019.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mellarex.Newplp2019.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
        {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
      }

    if (playlistManagerReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
      }

    // Runs before the bind completes, so on a first start it shows the no-track state;
    // onServiceConnected refreshes it.
    updatePlaybackUi();
    }

  @Override
  protected void onRestart()
    {
    super.onRestart();

    // Only lists handled by the playlist manager react. An EXPANDED status expands again and a
    // SAVED status reloads with the one-day age; other statuses change nothing.
    if (playlistExpandable)
      {
      AdManager.resume();

      PlaylistStatus status = Audio583022_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
        {
        expandPlaylist();
        }
      else if (status == PlaylistStatus.SAVED)
        {
        requestPlaylistLoad(24 * 60 * 60 * 1000);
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
    // Before the screen may be stopped, stores the first fully visible row in the activity's own
    // preferences, together with the playlist's playback state and current index when there is a
    // list.
    savePlaybackState();

    retainingConfig = false;
    }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  public void onDelayedAdLoad()
    {
    super.onDelayedAdLoad();

    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

  @Override
  protected void onStop()
    {
    super.onStop();

    // The list is saved only when the manager is neither saving nor expanding, so a save does not
    // overlap work already under way.
    if (playlistExpandable && !Audio583022_PlaylistManager.isSavingOrExpanding(this))
      {
      savePlaylist();
      }

    if (cacheStateTask != null)
      {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
      }

    // Unbinding does not call onServiceDisconnected, so audioService keeps its reference until
    // onDestroy clears it. A bind still in progress is undone too.
    if (serviceBound || serviceBinding)
      {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
      }

    if (audioServiceReceiver != null)
      {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
      }

    if (setRingtoneReceiver != null)
      {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
      }

    if (playlistManagerReceiver != null)
      {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
      }

    // Views are looked up again on their next use: setTrackTitle finds the title again and
    // updatePlaybackUi finds the seek bar again.
    trackTitleView = null;
    seekBar = null;

    // Collapses the spinner and clears progressPending.
    stopRefreshAnimation();
    }

  @Override
  protected void onDestroy()
    {
    // Cancels a running metadata fetch and forgets its track.
    if (trackInfoTask != null)
      {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
      }

    pendingItem = null;

    audioService = null;

    super.onDestroy();
    }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
    {
    // Marks that the activity is being kept for a configuration change; onPause clears it again.
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
    }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
    {
    super.onSaveInstanceState(savedInstanceState);

    // The pending track is written only while a fetch is under way; onCreate reads it back with
    // getParcelable.
    if (pendingItem != null)
      {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is taken from the live dialog only while it shows. Otherwise no
    // TrackInfoScrollY is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
      {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
        {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    super.onRestoreInstanceState(savedInstanceState);
    }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays. The manager's current
   * playlist is first set to one built with folder, mode, order, repeat mode and id, but without
   * withTracks. The intent then carries the four array ids, the file name and SAVE_AFTER_EXPANDING
   * true. The reply arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and either can stop the
   * spinner started here.
   */
  private void expandPlaylist()
    {
    Intent intent = new Intent("com.mellarex.Newplp2019.Audio583022.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio583022_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.folder = "Audio583022/playlist_1021745_823661_583022";
    builder.mode = Playlist.Mode.AUTOMATIC;
    builder.order = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    Audio583022_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio583022_track_files);
    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio583022_track_titles);
    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio583022_track_descriptions);
    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio583022_track_types);
    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.FILENAME", "Audio583022_playlist.json");
    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshAnimation();
    }

  /**
   * Binds the playlist to the list view, restores the saved scroll row and performs any pending
   * auto-play. The adapter is created on the first call and given the new list after that.
   * Auto-play needs both a playlist and the service; without them the request is left for
   * onServiceConnected.
   */
  private void refreshPlaylistView()
    {
    if (recyclerView == null)
      {
      return;
      }

    if (recyclerView.getAdapter() == null)
      {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio583022));
      }
    else
      {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
        {
        adapter.setPlaylist(playlist);
        }
      }

    // listIndex was stored by savePlaybackState; it is 0 when missing.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
      {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
        {
        layoutManager.scrollToPosition(listIndex);
        }
      }

    if (playlist != null && audioService != null)
      {
      if (autoPlayTrackIndex >= 0)
        {
        Playlist svcPlaylist = audioService.getPlaylist();
        boolean sameSource = playlist.isSameAs(svcPlaylist);

        // The && binds tighter than ||, so this reads "preparing, idle, or (paused and on a
        // different playlist)". A service that is playing, or paused on this same list, is left
        // alone.
        if (audioService.isPreparing() || audioService.getState() == AudioService.State.Stopped || audioService.isPaused() && !sameSource)
          {
          playTrack(autoPlayTrackIndex);
          }

        // The index is consumed after one try, whether or not it played.
        autoPlayTrackIndex = -1;
        }
      else
        {
        // Without a pending request this returns early, leaving autoPlayPending as it is.
        if (!autoPlayPending)
          {
          return;
          }

        Playlist svcPlaylist = audioService.getPlaylist();
        boolean sameSource = playlist.isSameAs(svcPlaylist);

        // Unlike the indexed case, a Stopped service does not trigger track 0 here; only a
        // preparing service, or one paused on another list, does.
        if (audioService.isPreparing() || audioService.isPaused() && !sameSource)
          {
          playTrack(0);
          }
        }

      autoPlayPending = false;
      }
    }

  @Override
  public final void onTrackSelected(int index)
    {
    // Negative indexes from the adapter are ignored.
    if (index < 0) return;

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
    }

  /**
   * Moves the playlist to index and asks the service to play it. Nothing is sent when the adapter
   * has no item there or the service is not connected. The service first receives this playlist,
   * startIndex 0 and autoStart false, then a play intent with TRACK_INDEX. If it is not bound yet,
   * the same intent is used to bind; otherwise the UI is refreshed at once.
   */
  private void playTrack(int index)
    {
    AudioItem item;

    if (playlist != null)
      {
      playlist.setCurrentIndex(index);
      }

    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

    if (adapter != null)
      {
      item = (AudioItem)adapter.getItem(index);
      }
    else
      {
      item = null;
      }

    if (item != null && audioService != null)
      {
// Make sure service shares the same playlist
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("com.mellarex.Newplp2019.extra.TRACK_INDEX", index);
      startService(intent);
      // Makes setTrackTitle look the title view up again.
      trackTitleView = null;

      if (!serviceBound)
        {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
      else
        {
        updatePlaybackUi();
        }
      }
    }

  /**
   * Holds REPEAT_MODE and PLAYLIST_MODE. The scroll row, player state and current track go to
   * getPreferences instead, which is the activity's own preferences file.
   */
  private SharedPreferences getPrefs()
    {
    return (getSharedPreferences("com.mellarex.Newplp2019.AudioActivity", Context.MODE_PRIVATE));
    }

  /**
   * Applies a repeat mode to the service, the local list, the indicator and the stored preference,
   * then shows toast if it is non-empty. commit writes the value before returning, so
   * getRepeatMode sees the new mode at once.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
    if (audioService != null)
      {
      audioService.setRepeatMode(mode);
      }

    if (playlist != null)
      {
      playlist.repeatMode = mode;
      }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
        {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
        }
      }

    if (toast != null && toast.length() > 0)
      {
      showToast(toast);
      }
    }

  /**
   * Applies an order to the local list and to the service's list, shuffling each when the order is
   * SHUFFLE, then updates the indicator, the preference and the toast.
   */
  private void setShuffleMode(Playlist.Order order, String toast)
    {
    if (playlist != null)
      {
      playlist.order = order;

      if (order == Playlist.Order.SHUFFLE)
        {
        playlist.shuffle();
        }
      }

    Playlist svcPlaylist;

    if (audioService != null)
      {
      svcPlaylist = audioService.getPlaylist();
      }
    else
      {
      svcPlaylist = null;
      }

    if (svcPlaylist != null)
      {
      svcPlaylist.order = order;

      // The service's list is not shuffled again when it has the same tracks as the local list,
      // for example after onServiceConnected made them the same object. A differing or absent
      // local list means it gets its own shuffle.
      if (order == Playlist.Order.SHUFFLE)
        {
        boolean shouldShuffle;

        if (playlist != null)
          {
          shouldShuffle = !svcPlaylist.hasSameTracksAs(playlist);
          }
        else
          {
          shouldShuffle = true;
          }

        if (shouldShuffle)
          {
          svcPlaylist.shuffle();
          }
        }
      }

    updateShuffleIcon(order);

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
        {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
        }
      }

    if (toast != null && toast.length() > 0)
      {
      showToast(toast);
      }
    }

  /**
   * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on a stored name that is not a RepeatMode
   * constant. The playlist, service and OFF fallbacks below are reached only when there are no
   * preferences.
   */
  private Playlist.RepeatMode getRepeatMode()
    {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
      {
      String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

      mode = Playlist.RepeatMode.valueOf(value);
      }

    if (mode == null)
      {
      if (playlist != null)
        {
        mode = playlist.repeatMode;
        }
      else if (audioService != null)
        {
        mode = audioService.getRepeatMode();
        }
      else
        {
        mode = Playlist.RepeatMode.OFF;
        }
      }

    return (mode);
    }

  /**
   * Same scheme as getRepeatMode, for PLAYLIST_MODE with default SEQUENTIAL.
   */
  private Playlist.Order getShuffleMode()
    {
    Playlist.Order order = null;

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
      {
      String value = prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name());

      order = Playlist.Order.valueOf(value);
      }

    if (order == null)
      {
      if (playlist != null)
        {
        order = playlist.order;
        }
      else if (audioService != null)
        {
        order = audioService.getPlaylistOrder();
        }
      else
        {
        order = Playlist.Order.SEQUENTIAL;
        }
      }

    return (order);
    }

  private void savePlaybackState()
    {
    if (layoutManager != null)
      {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      // NO_POSITION (-1) appears when no row is completely visible, for example on an empty list,
      // and is stored as 0.
      if (listIndex == RecyclerView.NO_POSITION)
        {
        listIndex = 0;
        }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
        {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
          {
          editor.putInt("listIndex", listIndex);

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

  /**
   * When shareMenuEnabled, the share item is pinned to the action bar with its icon; otherwise it
   * is removed. The refresh item is kept only when refreshNeeded, and a spinner requested earlier
   * (progressPending) starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
    {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled)
      {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
        {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
          {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
    else
      {
      menu.removeItem(R.id.share);
      }

    if (refreshNeeded)
      {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending)
        {
        startRefreshAnimation();
        }
      }
    else
      {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }

    return (super.onCreateOptionsMenu(inflater, menu, false));
    }

  /**
   * Ticks the shuffle and repeat radio entries from the stored preferences each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
    {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleModeItem != null)
      {
      SubMenu submenu = shuffleModeItem.getSubMenu();

      if (submenu != null)
        {
        MenuItem item;

        if (getShuffleMode() == Playlist.Order.SEQUENTIAL)
          {
          item = submenu.findItem(R.id.shuffle_mode_off);
          }
        else
          {
          item = submenu.findItem(R.id.shuffle_mode_on);
          }

        if (item != null)
          {
          item.setChecked(true);
          }
        }
      }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

    if (repeatModeItem != null)
      {
      SubMenu submenu = repeatModeItem.getSubMenu();

      if (submenu != null)
        {
        MenuItem item;

        Playlist.RepeatMode mode = getRepeatMode();

        switch (mode)
          {
        // default sits above OFF, so any other mode ticks the off entry.
        default:
        case OFF:
          item = submenu.findItem(R.id.repeat_mode_off);
          break;

        case ONE_TRACK:
          item = submenu.findItem(R.id.repeat_mode_single);
          break;

        case ALL_TRACKS:
          item = submenu.findItem(R.id.repeat_mode_all);
          break;
          }

        if (item != null)
          {
          item.setChecked(true);
          }
        }
      }

    return (super.onPrepareOptionsMenu(menu));
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    // Items that set consumed return true here. The rest go to the superclass as well, including
    // both shuffle items and the repeat items when there is no playlist.
    boolean consumed = false;

    switch (item.getItemId())
      {
      case R.id.goto_current_track :
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        consumed = true;
        break;

      // The scroll row is saved before the list is rebuilt.
      case R.id.refresh :
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        consumed = true;
        break;

      case R.id.repeat_mode_off :
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
          }
        break;

      case R.id.repeat_mode_single :
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
          }
        break;

      case R.id.repeat_mode_all :
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
          }
        break;

      case R.id.stop :
        if (audioService != null)
          {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }

        consumed = true;
        break;

      case R.id.shuffle_mode_on :
        setShuffleMode(Playlist.Order.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off :
        setShuffleMode(Playlist.Order.SEQUENTIAL, null);
        break;

      case R.id.share : {
        String message = "";

        // The message prefers the service's track: its title unless empty or equal to no_track,
        // then its url when shouldShowUrl allows. With no service track, the local list's current
        // item is formatted by buildNowPlayingText.
        if (audioService != null && audioService.hasTrack())
          {
          String songTitle = audioService.getTrackTitle();

          if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
            {
            message = getString(R.string.listening_to, songTitle);
            }

          AudioItem track = audioService.getCurrentItem();

          if (track != null && track.shouldShowUrl())
            {
            if (message.length() > 0)
              {
              message += " ";
              }

            message += track.url;
            }
          }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
          message = buildNowPlayingText(playlist.getCurrentItem());
          }

        // An empty message falls back to the app's name.
        if (message.length() == 0)
          {
          String appName = ResourceUtils.getAppName(this, themeColor);

          message = getString(R.string.listening_to, appName);
          }

        // The message is handed to other apps as plain text through ACTION_SEND.
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        }

        consumed = true;
        break;
      }

    if (!consumed)
      {
      return (super.onOptionsItemSelected(item));
      }
    else
      {
      return (true);
      }
    }

  /**
   * Off the UI thread, reconciles the cache service's records with the files on disk and with the
   * player's state. activity must be set before execute. The background pass returns true when any
   * record changed, and onPostExecute then redraws the list unless the task was cancelled. Both
   * loops stop early after cancel, as onStop calls it.
   */
  final class CacheStateTask extends AsyncTask<Object, Void, Boolean>
    {
    Audio583022 activity;

    @Override
    protected final Boolean doInBackground(Object... params)
      {
      boolean changed = false;

      // Nothing is done without both a playlist and the cache service.
      if (activity.playlist != null && activity.audioCacheService != null)
        {
        boolean cacheAudioEnabled = CachePolicy.isEnabled();
        boolean prefetchAudioEnabled = CachePolicy.isQueueEnabled();

        if (activity.audioService != null)
          {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;

          if (samePlaylist)
            {
            currentItem = activity.audioService.getCurrentItem();
            }
          else
            {
            // When the service plays another list, AudioItem.empty() stands in as the current item
            // so no row matches it.
            currentItem = AudioItem.empty();
            }

          int itemCount = activity.playlist.size();

          for (int i = 0; i < itemCount; i++)
            {
            if (isCancelled()) break;

            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
              {
              String url = item.url;
              boolean isCurrent = item.isSameAs(currentItem);

              if (activity.audioCacheService.isTracked(url))
                {
                CacheItem entry = activity.audioCacheService.getCacheItem(url);

                // A flagged entry whose file is gone, or any flagged entry while caching is
                // disabled, loses its flag.
                if (entry.pinned)
                  {
                  boolean exists = cacheAudioEnabled && isCachedFile(activity, entry.fileName);

                  if (!exists)
                    {
                    activity.audioCacheService.setCacheFlag(url, false);
                    changed = true;
                    }
                  }
                else if (entry.status == CacheItem.Status.DOWNLOADED)
                  {
                  // A DOWNLOADED entry gets the flag when its file exists and is otherwise reset
                  // to NONE; either way the list is marked changed.
                  boolean exists = cacheAudioEnabled && isCachedFile(activity, entry.fileName);

                  if (exists)
                    {
                    activity.audioCacheService.setCacheFlag(url, true);
                    }
                  else
                    {
                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                    }

                  changed = true;
                  }

                CacheItem.Status state = entry.status;

                // With prefetch on, queued items start downloading if they are downloadable and
                // not streams.
                if (prefetchAudioEnabled && state == CacheItem.Status.QUEUED)
                  {
                  if (item.isDownloadable() && !item.source.isStream())
                    {
                    activity.audioCacheService.startDownload(item.url);
                    }
                  }
                else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                  {
                  // A PLAYING or STREAMING mark left on a row that is no longer current becomes
                  // STOPPED.
                  if (!samePlaylist || !isCurrent)
                    {
                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                    changed = true;
                    }
                  }
                }

              // The current row gets STREAMING, PLAYING or PAUSED from the service state, whether
              // or not the cache tracked its url before.
              if (samePlaylist && isCurrent)
                {
                if (activity.audioService.isPlaying())
                  {
                  if (activity.audioService.isStreaming())
                    {
                    activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                    }
                  else
                    {
                    activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                    }

                  changed = true;
                  }
                else if (activity.audioService.isPaused())
                  {
                  activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                  changed = true;
                  }
                }
              }
            }
          }
        else
          {
          // Without a service only the file checks run; no play-state marks change.
          int itemCount = activity.playlist.size();

          for (int i = 0; i < itemCount; i++)
            {
            if (isCancelled()) break;

            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
              {
              String url = item.url;

              if (activity.audioCacheService.isTracked(url))
                {
                CacheItem entry = activity.audioCacheService.getCacheItem(url);

                if (entry.pinned)
                  {
                  boolean exists = cacheAudioEnabled && isCachedFile(activity, entry.fileName);

                  if (!exists)
                    {
                    activity.audioCacheService.setCacheFlag(url, false);
                    changed = true;
                    }
                  }
                else if (entry.status == CacheItem.Status.DOWNLOADED)
                  {
                  boolean exists = cacheAudioEnabled && isCachedFile(activity, entry.fileName);

                  if (exists)
                    {
                    activity.audioCacheService.setCacheFlag(url, true);
                    }
                  else
                    {
                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                    }

                  changed = true;
                  }
                }
              }
            }
          }
        }

      return (changed);
      }

    @Override
    protected final void onPostExecute(Boolean changed)
      {
      if (!isCancelled() && changed)
        {
        if (activity.recyclerView != null)
          {
          RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

          if (listAdapter != null)
            {
            listAdapter.notifyDataSetChanged();
            }
          }
        }
      }

    @Override
    protected final void onCancelled()
      {
      }
    }

  /**
   * Turns the audio service's broadcasts into UI updates. Every broadcast is dropped unless the
   * service's playlist is this screen's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            // Player state
            if ("com.mellarex.Newplp2019.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mellarex.Newplp2019.extra.STATE");
                intent.getIntExtra("com.mellarex.Newplp2019.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state)
                {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, and the seek bar and time are reset.
                    case Preparing :
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayControls(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Playing :
                        noteStateChange();
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopTitleBlink();

                        break;

                    // A pause shows the play button and starts flashing the current time.
                    case Paused :
                        updatePlayControls(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;

                    // The seek bar is looked up again because onStop may have dropped it. A title
                    // other than no_track is cleared.
                    case Stopped :
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default :
                        break;
                }

                // The list is redrawn after each state change so rows can show the new state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mellarex.Newplp2019.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra (0 when missing) drives both the bar and the time label.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mellarex.Newplp2019.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    noteSeekBarUpdate();
                }
            }
            else if ("com.mellarex.Newplp2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                noteNowPlayingChange();

                String text = intent.getStringExtra("com.mellarex.Newplp2019.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. When the service is stopped, any other shown title
                // is cleared to an empty string instead of showing the new text.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mellarex.Newplp2019.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a null message is ignored.
                String text = intent.getStringExtra("com.mellarex.Newplp2019.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      noteCacheStateChange();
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

  /**
   * Handles the playlist manager's replies. A loaded or expanded list replaces the local one and
   * is pushed into the service; a list that could not be loaded triggers an expansion; an
   * expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();

      if ("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        // Computed before playlist is replaced, so it compares the service's list with the old
        // local list; a service without any list counts as the same source.
        boolean sameSource = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode rm = getRepeatMode();
        Playlist.Order so = getShuffleMode();
        Playlist newPlaylist = Audio583022_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
          {
          playlist = newPlaylist;
          // Stored preferences override the order and repeat mode carried by the loaded list.
          playlist.repeatMode = rm;
          playlist.order = so;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The freshly loaded list is saved back through the manager.
          savePlaylist();

          if (sameSource)
            {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            }

          noteStateChange();
          updatePlaybackUi();
          noteSeekBarUpdate();

          if (audioService != null && isPlayingThisPlaylist())
            {
            AudioService.State state = audioService.getState();

            if (state == AudioService.State.Paused)
              {
              if (blinkTimer != null)
                {
                blinkTimer.start();
                }
              }
            }

          noteCacheStateChange();
          }
        }
      else if ("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        // The list could not be loaded, so it is rebuilt from resources.
        expandPlaylist();
        }
      else if ("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        boolean sameSource = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode rm = getRepeatMode();
        Playlist.Order so = getShuffleMode();
        Playlist newPlaylist = Audio583022_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
          {
          playlist = newPlaylist;
          playlist.repeatMode = rm;
          playlist.order = so;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (sameSource)
            {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            }

          noteCacheStateChange();
          }

        // The spinner stops even when the manager returned no list.
        stopRefreshAnimation();
        }
      else if ("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
      else if ("com.mellarex.Newplp2019.Audio583022.PlaylistManager.broadcast.ERROR".equals(action))
        {
        String status = intent.getStringExtra("com.mellarex.Newplp2019.PlaylistManager.extra.STATUS");

        if (status != null)
          {
          // valueOf throws on a status that is not a PlaylistStatus constant; only ERROR_EXPANDING
          // has an effect.
          PlaylistStatus mgrStatus = PlaylistStatus.valueOf(status);

          switch (mgrStatus)
            {
            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
            }
          }
        }
      }
    }

  // Hands the new playlist to the service, keeping the service's current track selected when both lists match.
  private void syncServicePlaylist(Playlist newPlaylist)
    {
    if (audioService != null && newPlaylist != null)
      {
      Playlist svcPlaylist = audioService.getPlaylist();

      if (svcPlaylist != null)
        {
        Playlist.getLock();

        // Both call sites assign playlist = newPlaylist first, so this asks whether the service's
        // list matches the new one. If it does not, and it also comes from another source, the
        // service keeps its own list and this returns.
        if (!svcPlaylist.matches(playlist))
          {
          if (!svcPlaylist.isSameAs(newPlaylist))
            {
            return;
            }

          // The service's index is kept when it still points at the service's current item.
          // Otherwise the item is searched in the new list, first as an item and then by url. For
          // example, a playing track at index 3 that sits at index 5 in the new list ends up as
          // index 5. A track not found gives -1, and isValidIndex decides whether that is applied.
          int index = svcPlaylist.getCurrentIndex();

          if (index == -1 || !AudioItem.sameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem()))
            {
            AudioItem svcTrack = audioService.getCurrentItem();

            if (svcTrack != null)
              {
              index = newPlaylist.indexOf(svcTrack);

              if (index == -1)
                {
                index = newPlaylist.indexOfUrl(svcTrack.url);
                }
              }
            else
              {
              index = -1;
              }
            }

          if (newPlaylist.isValidIndex(index))
            {
            newPlaylist.setCurrentIndex(index);
            }
          }

        // The new list takes over the service's state, so the row indicators agree with the
        // player.
        newPlaylist.playbackState = audioService.getState();
        }

      // Reached when the service has no list, when its list matches, or when it comes from the
      // same source.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
      }
    }

  /**
   * Shows the spinner on the refresh item. Before onCreateOptionsMenu has found that item,
   * progressPending remembers the request instead.
   */
  private void startRefreshAnimation()
    {
    if (refreshMenuItem != null)
      {
      MenuItemCompat.expandActionView(refreshMenuItem);

      progressPending = false;
      }
    else
      {
      progressPending = true;
      }
    }

  private void stopRefreshAnimation()
    {
    if (refreshMenuItem != null)
      {
      MenuItemCompat.collapseActionView(refreshMenuItem);
      }

    progressPending = false;
    }

  @Override
  public void onClick(View view)
    {
    if (view != null)
      {
      int id = view.getId();

      // Play hands this playlist to the service and starts the list's current index, or index 0
      // when there is no list.
      if (id == R.id.play)
        {
        if (audioService != null)
          {
// Make sure service shares the same playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

          intent.putExtra("com.mellarex.Newplp2019.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mellarex.Newplp2019.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
          }
        }
      else if (id == R.id.pause)
        {
        if (audioService != null)
          {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
      else if (id == R.id.stop)
        {
        if (audioService != null)
          {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
      else if (id == R.id.prev)
        {
        // When the service plays another list, previous and next only move the local selection and
        // redraw the list; no playback starts.
        if (isPlayingThisPlaylist())
          {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
          }
        else if (playlist != null)
          {
          playlist.previous();

          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

          if (listAdapter != null)
            {
            listAdapter.notifyDataSetChanged();
            }
          }
        else
          {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      else if (id == R.id.next)
        {
        if (isPlayingThisPlaylist())
          {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          }
        else if (playlist != null)
          {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

          if (listAdapter != null)
            {
            listAdapter.notifyDataSetChanged();
            }
          }
        else
          {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      else if (id == R.id.indicator_shuffle)
        {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
        if (getShuffleMode() == Playlist.Order.SEQUENTIAL)
          {
          setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
        else
          {
          setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        }
      else if (id == R.id.indicator_repeat)
        {
        Playlist.RepeatMode mode = getRepeatMode();

        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
        // own toast.
        switch (mode)
          {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
          }
        }
      }
    }

  private boolean isPlayingThisPlaylist()
    {
    // True only when the service holds a list from the same source as this one; it does not check
    // whether the service is playing.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

  /**
   * Builds the row menu. The group id names the action and the item id carries the row index,
   * which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3
   * alarm sound and 4 share. The ringtone entry also needs telephony.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int listIndex)
    {
    if (playlist != null && playlist.isValidIndex(listIndex))
      {
      AudioItem track = playlist.getItem(listIndex);

      if (track != null)
        {
        menu.setHeaderTitle(track.title);
        menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
      else
        {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

      if (ringtoneEnabled && hasTelephony())
        {
        menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }

      if (notificationEnabled)
        {
        menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }

      if (alarmEnabled)
        {
        menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

      if (shareEnabled)
        {
        menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
    {
    // The item id is the row index set by populateContextMenu; -1 goes straight to the superclass.
    int listIndex = menuItem.getItemId();

    if (listIndex != -1)
      {
      int group = menuItem.getGroupId();

      boolean playlistChanged = false;

      switch (group)
        {
        case 6: {
          if (playlist != null)
            {
            AudioItem track = playlist.getItem(listIndex);

            if (track != null)
              {
              track.source.isStream();
              pendingItem = track;
              // pendingItem must be set before dialog 3 opens, because onPrepareDialog starts the
              // fetch for it.
              showDialog(3);
              }
            }

          return (true);
        }

        // Sound entries first need write-settings access, then storage permission, and only then
        // start the ringtone service. Each step that must wait resumes through pendingRequestType
        // and pendingRequestValue.
        case 1: {
          if (ringtoneEnabled)
            {
            if (!canWriteSettings())
              {
              requestWriteSettingsPermission(1, listIndex);
              }
            else
              {
              ensureStoragePermission(1, listIndex);
              }
            }
          break;
        }

        case 2: {
          if (notificationEnabled)
            {
            if (!canWriteSettings())
              {
              requestWriteSettingsPermission(2, listIndex);
              }
            else
              {
              ensureStoragePermission(2, listIndex);
              }
            }
          break;
        }

        case 3: {
          if (alarmEnabled)
            {
            if (!canWriteSettings())
              {
              requestWriteSettingsPermission(3, listIndex);
              }
            else
              {
              ensureStoragePermission(3, listIndex);
              }
            }
          break;
        }

        case 4: if (shareEnabled)
          {
          Intent intent = null;

          if (playlist != null)
            {
            AudioItem track = playlist.getItem(listIndex);

            if (track != null)
              {
              // An empty text from buildNowPlayingText falls back to the app name.
              String message = buildNowPlayingText(track);

              if (message.length() == 0)
                {
                String appName = ResourceUtils.getAppName(this, themeColor);

                message = getString(R.string.listening_to, appName);
                }

              intent = new Intent(Intent.ACTION_SEND);

              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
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

        case 11: if (playlist != null)
          {
          AudioItem track = playlist.getItem(listIndex);

          if (track != null && track.isDownloadable() && !track.source.isStream())
            {
            // Two separate ids from IdGenerator keep the play and load PendingIntents apart, since
            // pending intents with the same request code and equal intents are treated as one.
            int requestCode = IdGenerator.next();
            String title = track.title;
            Intent playIntent = new Intent("com.mellarex.Newplp2019.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.mellarex.Newplp2019.extra.TRACK_INDEX", listIndex);
            playIntent.putExtra("com.mellarex.Newplp2019.extra.PLAYER_TYPE", 0);

            if (playlist != null)
              {
              playIntent.putExtra("com.mellarex.Newplp2019.extra.PLAYLIST_ID", playlist.id);
              }

            playIntent.putExtra("com.mellarex.Newplp2019.extra.PLAYLIST_MANAGER_PREFIX", Audio583022_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
              {
              playIntent.putExtra("com.mellarex.Newplp2019.extra.TITLE", title);
              }

            Intent loadIntent = Audio583022_PlaylistManager.createLoadIntent(this, "Audio583022_playlist.json");

            playIntent.putExtra("com.mellarex.Newplp2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (playPendingIntent != null)
              {
              // With the cache service bound, the download starts directly with the play
              // PendingIntent. Otherwise a DOWNLOAD intent to AudioCacheService carries the url,
              // AUTOPLAY true and the same PendingIntent.
              if (audioCacheService != null)
                {
                audioCacheService.startDownload(track.url, false, true, playPendingIntent);
                }
              else
                {
                Intent downloadIntent = new Intent("com.mellarex.Newplp2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.mellarex.Newplp2019.extra.FROM_URI", track.url);
                downloadIntent.putExtra("com.mellarex.Newplp2019.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mellarex.Newplp2019.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
                }

              getEventName();
              getActivityTitleForAnalytics();
              }
            else
              {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        break;

        case 12: if (playlist != null)
          {
          AudioItem track = playlist.getItem(listIndex);

          // Group 12 downloads without playing, only for downloadable non-stream tracks, either by
          // a direct call or by a DOWNLOAD intent with AUTOPLAY false.
          if (track != null && track.isDownloadable() && !track.source.isStream())
            {
            if (audioCacheService != null)
              {
              audioCacheService.startDownload(track.url);
              }
            else
              {
              Intent downloadIntent = new Intent("com.mellarex.Newplp2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.mellarex.Newplp2019.extra.FROM_URI", track.url);
              downloadIntent.putExtra("com.mellarex.Newplp2019.extra.AUTOPLAY", false);
              startService(downloadIntent);
              }
            }
          }
        break;

        case 13: if (playlist != null && audioCacheService != null)
          {
          AudioItem track = playlist.getItem(listIndex);

          if (track != null)
            {
            audioCacheService.cancelDownload(track.url);
            }
          }
        break;

        case 14:
          playTrack(listIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 15:
          playTrack(listIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 16:
          // Groups 16 and 17 pause or stop only when the row is the current track of the list the
          // service holds.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
            {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          break;

        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
            {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          break;

        case 18:
          if (audioService != null && playlist != null)
            {
            // Group 18 rewinds. The current row of the service's list is sought to 0 and its
            // stored progress is reset; any other row only has its stored progress reset, which
            // needs the cache service. The list is redrawn when something changed.
            boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);

            if (playing)
              {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);

              if (audioCacheService != null)
                {
                audioCacheService.setProgress(playlist.getTrackUrl(listIndex), 0);
                }

              playlistChanged = true;
              }
            else if (audioCacheService != null)
              {
              audioCacheService.setProgress(playlist.getTrackUrl(listIndex), 0);

              playlistChanged = true;
              }

            if (playlistChanged)
              {
              RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

              if (listAdapter != null)
                {
                listAdapter.notifyDataSetChanged();
                }
              }
            }
          break;

        case 19: if (playlist != null)
          {
          AudioItem track = playlist.getItem(listIndex);

          if (track != null)
            {
            if (audioCacheService != null)
              {
              // Group 19 removes the track from the cache, through the bound service or through a
              // DELETE intent.
              audioCacheService.deleteFromCache(track.url);
              }
            else
              {
              Intent deleteIntent = new Intent("com.mellarex.Newplp2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.mellarex.Newplp2019.extra.FROM_URI", track.url);
              startService(deleteIntent);
              }
            }
          }
        break;

        default:
          return (super.onContextItemSelected(menuItem));
        }

      return (true);
      }

    return (super.onContextItemSelected(menuItem));
    }

  /**
   * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, when that is
   * granted already, starts the ringtone service at once and clears the record. The permission
   * request code is the type itself (1, 2 or 3), which onRequestPermissionsResult maps back. When
   * the system says a rationale is due, a confirm dialog comes first, and declining or cancelling
   * it clears the record.
   */
  private void ensureStoragePermission(int requestType, int listIndex)
    {
    pendingRequestType = requestType;
    pendingRequestValue = listIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
          {
          public void onClick(DialogInterface dialog, int which)
            {
            switch (which)
              {
            case DialogInterface.BUTTON_POSITIVE:
              // Uses the stored type, since the dialog answers after this method has returned.
              ActivityCompat.requestPermissions(Audio583022.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingRequestValue = -1;
              break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
            {
            public void onCancel(DialogInterface dialog)
              {
              pendingRequestType = -1;
              pendingRequestValue = -1;
              }
            }
        );
        }
      else
        {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        }
      }
    else
      {
      switch (requestType)
        {
      case 1:
        startRingtoneService(listIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        startRingtoneService(listIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        startRingtoneService(listIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
        }

      pendingRequestType = -1;
      pendingRequestValue = -1;
      }
    }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener
  )
    {
    // Both buttons share one listener, which tells them apart by the which value.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
      .show();
    }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    // The request code picks the ringtone type and pendingRequestValue supplies the row. A refusal
    // does nothing, and the record is cleared after any result.
    switch (requestCode)
      {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        startRingtoneService(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
        }

      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        startRingtoneService(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
        }

      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        startRingtoneService(pendingRequestValue, RingtoneManager.TYPE_ALARM);
        }

      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);

      break;
      }

    pendingRequestType = -1;
    pendingRequestValue = -1;
    }

  /**
   * Asks for confirmation, then opens the system screen where the user lets this app change system
   * settings, with request code 50; onActivityResult continues from there. Declining or cancelling
   * the dialog clears the pending record.
   */
  private void requestWriteSettingsPermission(int requestType, int listIndex)
    {
    pendingRequestType = requestType;
    pendingRequestValue = listIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
      public void onClick(DialogInterface dialog, int which)
        {
        switch (which)
          {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

          // The package URI names this app's package, so the settings screen opens on its entry.
          intent.setData(Uri.parse("package:com.mellarex.Newplp2019"));
          startActivityForResult(intent, 50);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestType = -1;
          pendingRequestValue = -1;
          break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
        {
        public void onCancel(DialogInterface dialog)
          {
          pendingRequestType = -1;
          pendingRequestValue = -1;
          }
        }
    );
    }

  private boolean canWriteSettings()
    {
    // Settings.System.canWrite exists from API 23 (M); on older versions the right is assumed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
      return (Settings.System.canWrite(this));
      }
    else
      {
      return (true);
      }
    }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    // After the settings screen closes, a granted right continues to the storage permission step
    // when a request is pending; otherwise the pending request is dropped.
    if (requestCode == 50)
      {
      if (canWriteSettings())
        {
        if (pendingRequestType != -1 && pendingRequestValue != -1)
          {
          ensureStoragePermission(pendingRequestType, pendingRequestValue);
          }
        }
      else
        {
        pendingRequestType = -1;
        pendingRequestValue = -1;
        }
      }

    super.onActivityResult(requestCode, resultCode, data);
    }

  private boolean hasTelephony()
    {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as having telephony.
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

  /**
   * Starts SetRingtoneService for a row with the item, the playlist folder and the sound type. It
   * needs mounted external storage, a playlist and a valid row. Streams are refused, and on a
   * device without telephony only notification and alarm sounds are allowed; each refusal shows a
   * toast.
   */
  private void startRingtoneService(int trackIndex, int ringtoneType)
    {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
      {
      if (playlist != null)
        {
        AudioItem item;
        boolean validIndex = playlist.isValidIndex(trackIndex);

        if (validIndex)
          {
          item = playlist.getItem(trackIndex);
          }
        else
          {
          item = null;
          }

        if (item != null)
          {
          if (item.source.isStream())
            {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
          else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
            {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.mellarex.Newplp2019.SetRingtoneService.AUDIO_ITEM", item);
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
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
      else
        {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    else // SD card not available
      {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG
      ).show();
      }
    }

  private String getRingtoneTypeName(int ringtoneType)
    {
    switch (ringtoneType)
      {
    case RingtoneManager.TYPE_RINGTONE:
      return (getString(R.string.ringtone));

    case RingtoneManager.TYPE_NOTIFICATION:
      return (getString(R.string.notification_sound));

    case RingtoneManager.TYPE_ALARM:
      return (getString(R.string.alarm_sound));

    default:
      // Types other than ringtone, notification and alarm throw IllegalArgumentException.
      throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
      }
    }

  /**
   * Title "Song", artist "A", no album, year "1999", url shown gives "Song (A, 1999) url", passed
   * into listening_to. Without a title only the url is used. A null track, or one with neither, gives
   * an empty string.
   */
  private String buildNowPlayingText(AudioItem track)
    {
    String message = "";

    if (track != null)
      {
      String songTitle = track.title;

      if (songTitle != null && songTitle.length() > 0)
        {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear)
          {
          boolean hasPrevious = false;

          songTitle += " (";

          if (hasArtist)
            {
            songTitle += artist;
            hasPrevious = true;
            }

          if (hasAlbum)
            {
            if (hasPrevious)
              {
              songTitle += ", ";
              }

            songTitle += album;
            hasPrevious = true;
            }

          if (hasYear)
            {
            if (hasPrevious)
              {
              songTitle += ", ";
              }

            songTitle += year;
            hasPrevious = true;
            }

          songTitle += ")";
          }

        if (track.shouldShowUrl())
          {
          if (songTitle.length() > 0)
            {
            songTitle += " ";
            }

          songTitle += track.url;
          }

        message += songTitle;
        }
      else
        {
        String trackUrl = track.url;

        if (trackUrl != null && trackUrl.length() > 0)
          {
          message += track.url;
          }
        }
      }

    if (message.length() > 0)
      {
      message = getString(R.string.listening_to, message);
      }

    return (message);
    }

  void showTrackInfo(final AudioItem track, final MediaInfo stats)
    {
    // The fetch is finished, so its task and track are released before the dialog work is posted
    // to the UI thread.
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null)
      {
      handler.post
        (
        new Runnable()
          {
          @Override
          public void run()
            {
            // The progress dialog is removed before the info dialog is shown.
            removeDialog(3);

            String separator = System.getProperty("line.separator");

            // With no metadata (null, or the MediaInfo.empty() instance compared by reference),
            // only the track title shows. Otherwise a non-empty song title from the stats is
            // appended after a blank line, and the trackInfoShoutcast text lists online status,
            // current and unique listeners, peak, maximum and bitrate, one per line.
            if (stats == null || stats == MediaInfo.empty())
              {
              trackInfoTitle = track.title;
              trackInfoShoutcast = "";
              }
            else
              {
              if (stats.getSongTitle().length() > 0)
                {
                trackInfoTitle = track.title + separator + separator + stats.getSongTitle();
                }
              else
                {
                trackInfoTitle = track.title;
                }

              trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                separator + getString(R.string.metadata_current_listeners, stats.currentListeners,
                stats.uniqueListeners
              ) +
                separator + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                separator + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                separator + getString(R.string.metadata_bitrate, stats.bitrate);
              }

            // Artist, album and year are cleared, so those sections stay hidden in
            // onPrepareDialog.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = track.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);

            isNewHtmlSource(track.url);
            }
          }
      );
      }
    }

  /**
   * Called as a fetch result is shown: the fetch is over and dialog 2 opens scrolled to the top.
   */
  void clearTrackInfoView()
    {
    trackInfoTask = null;
    pendingItem = null;
    trackInfoScrollY = 0;
    }

  /**
   * onPrepareDialog lays the trackInfo fields out; a dialog left from an earlier track is dropped so
   * that the next showDialog(2) builds it afresh.
   */
  void updateTrackInfoLayout()
    {
    removeDialog(2);
    }

  /**
   * A null lastBadHtml makes any non-null url count as new; a null url is not new.
   */
  private boolean isNewHtmlSource(String url)
    {
    return (url != null && !url.equals(lastBadHtml));
    }

  @Override
  protected Dialog onCreateDialog(int id)
    {
    Dialog dlg;

    // Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and
    // onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
    // progress dialog, and cancelling it aborts the running fetch and forgets the pending track.
    switch (id)
      {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                                                                         new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int which)
          {
          showingTrackInfo = false;
          }
        }
      ).setOnCancelListener
        (
        new DialogInterface.OnCancelListener()
          {
          public void onCancel(DialogInterface dialog)
            {
            showingTrackInfo = false;
            }
          }
      ).create();
      break;

    case 3: {
      ProgressDialog progressDlg = new ProgressDialog(this);

      dlg = progressDlg;

      progressDlg.setMessage(getString(R.string.getting_track_info));
      progressDlg.setIndeterminate(true);
      progressDlg.setOnCancelListener
        (
        new DialogInterface.OnCancelListener()
          {
          @Override
          public void onCancel(DialogInterface dialog)
            {
            if (trackInfoTask != null)
              {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;

              removeDialog(3);
              }
            }
          }
      );
      break;
    }

    default:
      dlg = super.onCreateDialog(id);
      }

    return (dlg);
    }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
    {
    super.onPrepareDialog(id, dialog);

    // Each optional section of dialog 2 shows its heading, divider and text only when its field is
    // non-empty, and is GONE otherwise. An empty title shows track_has_no_title.
    if (id == 2)
      {
      if (showingTrackInfo && trackInfoView != null)
        {
        TextView view = trackInfoView.findViewById(R.id.title_text);

        if (view != null)
          {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
            view.setText(trackInfoTitle);
            }
          else
            {
            view.setText(getString(R.string.track_has_no_title));
            }
          }

        View headerView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = trackInfoView.findViewById(R.id.artist_text);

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

            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
              {
              // Posted so the saved offset is applied after the new text is laid out. The offset
              // is restored only when a description is shown.
              scrollView.post
                (
                new Runnable()
                  {
                  @Override
                  public void run()
                    {
                    scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  }
              );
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
      }

    else if (id == 3)
      {
      // Dialog 3 starts the fetch for pendingItem. Streams use MetadataFetchTask unless their url
      // failed before, in which case the bare title shows at once. Other tracks read their info
      // from an asset file descriptor or from the url.
      if (pendingItem != null)
        {
        final AudioItem track = pendingItem;

        if (track.source.isStream())
          {
          if (isNewHtmlSource(track.url))
            {
            pendingItem = track;

            // A failed fetch records the url in lastBadHtml, then shows the bare title.
            MetadataFetchTask.TrackListener callback = new TrackCallback(this, track);

            MetadataFetchTask task = new MetadataFetchTask(callback);

            trackInfoTask = task;
            task.execute(new String[]{track.url});
            }
          else
            {
            showTrackInfo(track, MediaInfo.empty());
            }
          }
        else
          {
          pendingItem = track;

          TrackInfoListener callback = new TrackInfoCallback(this, track);

          // Assets are opened under the playlist folder, e.g. folder "F" and url "track.mp3" gives
          // "F/track.mp3". While the list is still loading, the manager's list gives the folder.
          if (track.isAsset())
            {
            AssetFetchTask task = new AssetFetchTask(callback);

            trackInfoTask = task;

            try
              {
              String source = track.url;
              String subfolder = (playlist != null ? playlist : Audio583022_PlaylistManager.getCurrentPlaylist()).folder;

              if (subfolder != null && !"".equals(subfolder))
                {
                source = subfolder + "/" + source;
                }

              task.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
              }
            catch (IOException ex)
              {
              // An asset that cannot be opened clears the fetch state and posts
              // TrackInfoErrorRunnable.
              ex.printStackTrace();

              trackInfoTask = null;
              pendingItem = null;

              if (handler != null)
                {
                handler.post(new TrackInfoErrorRunnable(this));
                }
              }
            }
          else
            {
            PlainFetchTask task = new PlainFetchTask(callback);

            trackInfoTask = task;
            task.execute(new String[]{track.url});
            }
          }
        }
      else
        {
        if (handler != null)
          {
          // Without a track, the progress dialog is removed through the handler after this prepare
          // call has returned.
          handler.post(new Runnable()
            {
            @Override
            public void run()
              {
              removeDialog(3);
              }
            });
          }
        }
      }
    }

  void stopTitleBlink()
    {
    // Both the timer and the time view must exist; the view is left visible.
    if (blinkTimer != null && currentTimeView != null)
      {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
      }
    }

  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  /**
   * Syncs the seek bar, time labels, title and play buttons with the service. When the service is
   * absent or plays another list, all of them show the no-track state. Otherwise the bar's maximum
   * is the track duration and the title is set only when none is shown or it reads no_track. The
   * position poller starts while playing, and a seek listener is installed.
   */
  private void updatePlaybackUi()
    {
    seekBar = findViewById(R.id.seekbar);

    if (seekBar != null)
      {
      if (audioService == null || !isPlayingThisPlaylist())
        {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

        if (listAdapter != null)
          {
          listAdapter.notifyDataSetChanged();
          }
        }
      else
        {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
          {
          int duration = audioService.getDuration();
          int pos;

          seekBar.setMax(duration);

          // A null trackTitleView means the view was just dropped by onStop or playTrack, so the
          // title is refreshed from the service.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
            setTrackTitle(audioService.getTrackTitle());
            }

          pos = audioService.getPosition();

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

          duration = audioService.getDuration();

          // A duration of -1 shows "0:00".
          if (duration != -1)
            {
            setTotalTime(TimeFormatter.format(duration));
            }
          else
            {
            setTotalTime("0:00");
            }

          if (audioService.isPlaying())
            {
            seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
        else
          {
          seekBar.setProgress(0);
          }

        seekBar.setOnSeekBarChangeListener
          (
          new SeekBar.OnSeekBarChangeListener()
            {
            @Override
            public void onStartTrackingTouch(SeekBar bar)
              {
              }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
              {
              }

            @Override
            public void onProgressChanged(SeekBar seek, int pos, boolean fromTouch)
              {
              // Only user drags seek. setProgress calls made by this class arrive with fromTouch
              // false, so they do not feed back into seekTo. If the service has since moved to
              // another list, only the label changes.
              if (fromTouch && audioService != null)
                {
                if (isPlayingThisPlaylist())
                  {
                  audioService.seekTo(pos);
                  }

                setCurrentTime(TimeFormatter.format(pos));
                }
              }
            }
        );
        updatePlayControls(audioService.isPlaying());
        }
      }
    }

  private void requestPlaylistLoad(long maxAge)
    {
    // The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
    // which starts an expansion.
    Intent intent = new Intent("com.mellarex.Newplp2019.Audio583022.PlaylistManager.action.LOAD", null, this, Audio583022_PlaylistManager.class);

    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.FILENAME", "Audio583022_playlist.json");
    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
    }

  private void savePlaylist()
    {
    Intent intent = new Intent("com.mellarex.Newplp2019.Audio583022.PlaylistManager.action.SAVE", null, this, Audio583022_PlaylistManager.class);

    intent.putExtra("com.mellarex.Newplp2019.PlaylistManager.extra.FILENAME", "Audio583022_playlist.json");
    // The list is handed over through setCurrentPlaylist before the SAVE request starts.
    Audio583022_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    }

  private void updatePlayControls(boolean playing)
    {
    boolean playingThisPlaylist;

    // Exactly one of the two buttons is visible: pause only when playing this playlist, play in
    // every other case.
    if (playing && isPlayingThisPlaylist())
      {
      playingThisPlaylist = true;
      }
    else
      {
      playingThisPlaylist = false;
      }

    if (playButton == null)
      {
      playButton = findViewById(R.id.play);
      }

    if (playButton != null)
      {
      if (playingThisPlaylist)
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
      if (playingThisPlaylist)
        {
        pauseButton.setVisibility(View.VISIBLE);
        }
      else
        {
        pauseButton.setVisibility(View.GONE);
        }
      }
    }

  private void updateShuffleIcon(Playlist.Order order)
    {
    ImageButton imageButton = findViewById(R.id.indicator_shuffle);

    if (imageButton != null)
      {
      // SHUFFLE keeps the current drawable and only tints it active; other orders reset the
      // shuffle drawable with the inactive tint.
      switch (order)
        {
      case SEQUENTIAL:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;

      default:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
        }
      }
    }

  private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
    ImageView imageView = findViewById(R.id.indicator_repeat);

    if (imageView != null)
      {
      switch (mode)
        {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;

      // The later setColorFilter replaces the colorPrimary filter, so ALL_TRACKS ends with
      // activeTint on the plain repeat icon, while ONE_TRACK uses the repeat-one icon.
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;

      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
        }
      }
    }

  private void showToast(String msg)
    {
    // Null or empty messages are ignored.
    if (msg != null && msg.length() > 0)
      {
      if (toast == null)
        {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

      if (toast != null)
        {
        toast.setText(msg);
        toast.show();
        }
      }
    }

  private void setTotalTime(String text)
    {
    if (totalTimeView == null)
      {
      totalTimeView = findViewById(R.id.time_total);
      }

    if (totalTimeView != null)
      {
      totalTimeView.setText(text);
      }
    }

  private void setCurrentTime(String text)
    {
    if (currentTimeView == null)
      {
      currentTimeView = findViewById(R.id.time_current);
      }

    if (currentTimeView != null)
      {
      currentTimeView.setText(text);
      }
    }

  private void setTrackTitle(String text)
    {
    // statusText is stored even when the view is missing, so the title survives until a view is
    // found.
    statusText = text;

    if (trackTitleView == null)
      {
      trackTitleView = findViewById(R.id.track_title);
      }

    if (trackTitleView != null)
      {
      trackTitleView.setText(text);
      }
    }

  private ServiceConnection playerConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
      {
      // Takes the service from the binder's serviceRef, marks the bind complete and refreshes the
      // UI, flashing the time if this playlist is paused.
      audioService = ((AudioService)(((ServiceBinder)service).serviceRef.get()));
      serviceBound = true;
      updatePlaybackUi();
      noteSeekBarUpdate();

      if (audioService != null)
        {
        if (isPlayingThisPlaylist())
          {
          AudioService.State state = audioService.getState();

          if (state == AudioService.State.Paused)
            {
            if (blinkTimer != null)
              {
              blinkTimer.start();
              }
            }
          }
        }

      if (playlist != null && audioService != null)
        {
        Playlist svcPlaylist = audioService.getPlaylist();

        // A non-empty service list from the same source replaces the local one, so both share
        // index and state. A null or empty service list receives this one. A non-empty list from
        // another source is left alone.
        if (svcPlaylist != null && svcPlaylist.size() != 0)
          {
          if (playlist.isSameAs(svcPlaylist))
            {
            playlist = svcPlaylist;
            audioService.startIndex = 0;
            // noteCacheStateChange returns false, so autoStart is switched off.
            audioService.setAutoStart(noteCacheStateChange());
            noteCacheStateChange();

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
              {
              adapter.setPlaylist(svcPlaylist);
              }
            }
          }
        else
          {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(noteCacheStateChange());
          }

        noteCacheStateChange();

        // An index from the intent takes precedence over the pending request for track 0.
        if (autoPlayTrackIndex >= 0)
          {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
          }
        else if (autoPlayPending)
          {
          playTrack(0);
          autoPlayPending = false;
          }
        }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
      }

    @Override
    public final void onServiceDisconnected(ComponentName className)
      {
      // Only the flag is cleared; audioService keeps its reference.
      serviceBound = false;
      }
    };

  private ServiceConnection cacheConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
      {
      // Points the cache service at its data file and asks it to merge this screen's own cache
      // file.
      audioCacheService = ((AudioCacheService)(((ServiceBinder)service).serviceRef.get()));
      cacheServiceBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestMerge("Audio583022_cache.dat");
      noteCacheStateChange();
      }

    @Override
    public final void onServiceDisconnected(ComponentName className)
      {
      cacheServiceBound = false;
      playlistCache = null;
      noteCacheStateChange();
      }
    };

  /**
   * The file name is resolved through getFilePath. It is false without a cache service, or for a
   * null or empty name.
   */
  static boolean isCachedFile(Audio583022 activity, String fileName)
    {
    boolean cached = false;

    if (activity.audioCacheService != null)
      {
      if (fileName != null && fileName.length() > 0)
        {
        String fullPath = activity.audioCacheService.getFilePath(fileName);
        File f = new File(fullPath);

        if (f.exists())
          {
          cached = true;
          }
        }
      }

    return (cached);
    }

  /**
   * Each of these four helpers returns a constant: noteStateChange and noteNowPlayingChange give
   * true, noteSeekBarUpdate and noteCacheStateChange give false.
   * setAutoStart(noteCacheStateChange()) therefore passes false.
   */
  private static boolean noteStateChange()
    {
    return (true);
    }

  private static boolean noteSeekBarUpdate()
    {
    return (false);
    }

  private static boolean noteNowPlayingChange()
    {
    return (true);
    }

  private static boolean noteCacheStateChange()
    {
    return (false);
    }
  }
