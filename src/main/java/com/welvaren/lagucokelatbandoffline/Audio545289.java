/*
 * Shows one audio playlist as a list with a control bar, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio545289_PlaylistManager, whose result broadcasts replace the playlist field.
 * onStart binds both services and registers three local receivers, and onStop undoes each step;
 * the bound, binding and receiver fields keep either from happening twice. Playback broadcasts
 * redraw the control bar, and CacheStatusTask checks cache entries against stored files once the
 * cache service connects.
 */
package com.welvaren.lagucokelatbandoffline;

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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control bar buttons and as both track callbacks of
 * AudioListAdapter, which is why refreshPlaylistAdapter passes this for three constructor
 * arguments.
 */
public class Audio545289
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Context menu group ids. onCreateTrackContextMenu puts one of these in the group slot and the
     * track's list index in the item id slot. onContextItemSelected switches on the group to pick
     * the action and reads the item id back as the track index.
     */
    private static final int ACTION_ID_SET_RINGTONE             = 1;
    private static final int ACTION_ID_SET_NOTIFICATION         = 2;
    private static final int ACTION_ID_SET_ALARM                = 3;
    private static final int ACTION_ID_SHARE                    = 4;
    private static final int ACTION_ID_TRACK_INFO               = 6;

    /**
     * Further group ids in the same scheme, each with a case in onContextItemSelected that looks
     * the track up by the item id.
     */
    private static final int ACTION_ID_PLAY_DOWNLOAD            = 11;
    private static final int ACTION_ID_DOWNLOAD                 = 12;
    private static final int ACTION_ID_DOWNLOAD_CANCEL          = 13;
    private static final int ACTION_ID_PLAY_AUDIO_SERVICE       = 14;
    private static final int ACTION_ID_PLAY_EXPAND              = 15;
    private static final int ACTION_ID_PAUSE                    = 16;
    private static final int ACTION_ID_STOP                     = 17;
    private static final int ACTION_ID_RESTART                  = 18;
    private static final int ACTION_ID_DELETE_CACHED_TRACK      = 19;

    /**
     * Ids for the managed dialogs. showDialog passes each one to onCreateDialog once and to
     * onPrepareDialog on every show. They are separate from the menu group ids, so sharing the
     * value 2 with ACTION_ID_SET_NOTIFICATION causes no clash.
     */
    static final int DIALOG_TRACK_INFO                          = 2;
    static final int DIALOG_PROGRESS                            = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it before
     * resuming the pending ringtone request. Storage permission requests use codes 1 to 3 and come
     * back through a separate callback.
     */
    private static final int REQUEST_WRITE_SETTINGS             = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();

    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation. updateSeekBar and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Set from the LocalBinder in onServiceConnected and cleared only in onDestroy, so it still
     * holds the previous reference after onStop unbinds. Every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again after onStop. While it is null, the download,
     * delete and play-download menu actions fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept so onStop can cancel a check that is still running.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The track info fields are written by showTrackInfo and read by onPrepareDialog to fill the
     * dialog. onSaveInstanceState carries them so a recreated activity can show them again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind DIALOG_PROGRESS. It is saved as a parcelable, and
     * after recreation a non-null value makes onCreate request the playlist with a maximum age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URI for which isNewMetadata answers false, so onPrepareDialog shows the info dialog
     * without starting a stream fetch. It is saved and restored under its own key. volatile makes
     * a write from one thread visible to readers on another.
     */
    volatile String lastBadHtml;

    /**
     * Chooses between the two playlist sources. True sends loading, expanding and saving through
     * Audio545289_PlaylistManager; false builds a fixed playlist from resources in onCreate. It
     * also gates the playlist refresh in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready.
     * onServiceConnected and refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean pendingPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and reset in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null before the menu is built, or when needRefreshAction led to
     * its removal. showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made while refreshItem was null.
     * onCreateOptionsMenu applies it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It follows playlistExpandable and survives
     * recreation through the saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Non-null from onStart until onStop or a cache disconnect. onStart creates a new binding only
     * when it is null.
     */
    private CacheBinding cacheBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int activityIndex = -1;                     // Created in onCreate

    /**
     * A ringtone request waiting on a permission dialog, the settings screen or a permission
     * result. The type is 1 for ringtone, 2 for notification and 3 for alarm, and the track is a
     * list index. Both are -1 when nothing is pending and are cleared together on every refusal or
     * completion.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a quick run of shuffle or repeat taps replaces the text
     * on screen instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the play, pause, previous and next icons and the texts. secondaryColor
     * tints the shuffle and repeat indicators while their mode is off. applyToolbarColors replaces
     * both during onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBinding becomes true when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches that onCreateTrackContextMenu reads before adding each action, and that
     * onContextItemSelected reads again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is kept.
     */
    private boolean shareOptionVisible = true;

    /**
     * Flipped on every tick of the blink runnable; true means the next tick shows the current
     * time.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted from task callbacks therefore run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * -1 means no autoplay. The value is read from the launch intent on first creation only. It is
     * used once, by whichever of onServiceConnected and refreshPlaylistAdapter runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;                     // set when creating the activity

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service from the LocalBinder and marks the connection live before anything
            // below reads audioService.
            audioService = (AudioService) ((LocalBinder) service).service.get();
            serviceBound = true;

            // Refreshes the control bar against whatever playlist the service already holds,
            // before the code below may replace that playlist.
            updateSeekBar();

            // A service that is paused on this playlist starts the time display blinking, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's instance, so the index, shuffle order and player state are shared.
                    // The adapter is then pointed at that instance.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Playback of the adopted playlist restarts from position 0 with
                        // continuation off.
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist. A service holding a different non-empty playlist keeps it, so
                    // nothing here interrupts other playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // The launch request takes priority over pendingPlayFirst. Both are cleared, so
                // neither fires again from refreshPlaylistAdapter.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                }
                else if (pendingPlayFirst)
                {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }

            // The icons read the saved modes after the playlist has settled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // serviceBinding stays true. The framework keeps the binding and calls
            // onServiceConnected again if the service comes back.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Takes the cache service from the LocalBinder, the same way as the player connection.
            cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheBound = true;

            // switch the service to the shared audio cache, saving any other cache that is loaded
            AudioCacheService service = cacheService;
            if (service.cacheMap != null)
            {
                // Nothing changes when the shared file is already selected.
                if (!"audio_cache.dat".equals(service.currentFile))
                {
                    if (service.currentFile == null || service.currentFile.length() <= 0)
                    {
                        service.selectCache("audio_cache.dat", true);
                    }
                    else
                    {
                        service.saveCache(service.currentFile);
                        // the saver finds the map in the registry, so dropping it here keeps the save
                        service.cacheMap = null;
                        service.selectCache("audio_cache.dat", false);
                    }
                }
            }
            else
            {
                // With no map loaded at all, the shared file is selected directly.
                service.selectCache("audio_cache.dat", false);
            }

            // merge this activity's own cache into the shared one
            if (!AudioCacheService.isMarkedNotFound(service, "Audio545289_cache.dat")
                && !"Audio545289_cache.dat".equals(service.currentFile))
            {
                // Runs only when isMarkedNotFound reports false for the per-activity file and that
                // file is not the one loaded. The extras ask the loader to merge the file into the
                // shared cache and delete it.
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.welvaren.lagucokelatbandoffline.extra.FILENAME", "Audio545289_cache.dat");
                intent.putExtra("com.welvaren.lagucokelatbandoffline.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // The check starts only now because its background work reads cacheService. The task
            // is stored so onStop can cancel it.
            cacheStatusTask = new CacheStatusTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheStatusTask.activity = Audio545289.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping the binding lets the next onStart bind again.
            cacheBinding = null;
        }
    };

    /**
     * BlinkTimer bundles the handler, runnable, interval and running flag that startBlinking and
     * stopBlinking use. Each run toggles the current time between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second while the service is playing. It
     * reposts itself only while playing. It stops when audioService or seekBar is null, and onStop
     * makes seekBar null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int current_pos = audioService.getCurrentPosition();
                // -1 means the service has no position yet, so the text shows "0:00".
                if (current_pos != -1)
                {
                    seekBar.setProgress(current_pos);
                    setCurrentTimeText(TimeFormatter.format(current_pos));
                }
                else
                {
                    seekBar.setProgress(current_pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posted through the seek bar, so the next run is queued on that view.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray()
    {
        Resources appResources = getResources();
        // The same array that onCreate searches to find activityIndex.
        return appResources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545289_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must hold the music_controls stub and the recycler that onCreate looks up.
        // The recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545289_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id. onToolbarSwatchReady later looks up
            // music_controls as a LinearLayout, which finds the inflated root only when that
            // layout gives its root the same id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout, and a missing one simply gets no listener. The
        // play and pause buttons are kept in fields because updatePlayPauseButtons switches them.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this since changes in content do not change the layout size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityIndex starts at -1 on every new instance, so this search runs on each creation.
        if (activityIndex == -1)
        {
            // need to find this activity's place in the list of activities
            Resources res = getResources();
            String[] classNames = res.getStringArray(R.array.activity_000_classes);
            String actualClassName = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int index = 0, length = classNames.length; index < length; index++)
            {
                // Entries are simple class names. Package "com.welvaren.lagucokelatbandoffline"
                // plus "." plus "Audio545289" gives this class's full name. If no entry matches,
                // activityIndex stays -1.
                if (actualClassName.equals(prefix + classNames[index]))
                {
                    activityIndex = index;
                    break;
                }
            }
        }

        boolean hasPendingTask = false;
        // The keys mirror onSaveInstanceState. A saved pendingItem means a track-info fetch was
        // cut off by recreation; hasPendingTask then forces a fresh playlist load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo =                      savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =                           savedInstanceState.getString("LastBad7Html");
            pendingItem =                           (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingTask =                        (pendingItem != null);
            trackInfoTitle =                        savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =                        savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =                       savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =                         savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =                  savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =                      savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =                            savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts back the last title, including an error message that was shown before
                // recreation.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =                     savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity (after a rotation) keeps the launch intent, so its autoplay request
        // is read on the first creation only.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // we use -1 to mean don't auto play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts cleared on every creation; the saved state does not carry it.
        pendingPlayFirst = false;

        // When the manager is already loading or expanding this playlist, no second request is
        // made. Its broadcast reaches PlaylistManagerReceiver once onStart has registered it.
        if (!Audio545289_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // Expandable playlists keep the refresh menu item.
                needRefreshAction = true;

                // one day, or reload at once while track info is pending or shown
                long maxAge = (hasPendingTask || showingTrackInfo)
                              ? 0L
                              : DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAge); // Audio545289_PlaylistManager will call expandPlaylist if not found
            }
            else // not expandable
            {
                // A fixed playlist is built at once from the four resource arrays. It uses the
                // same id string as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio545289/playlist_986808_636870_545289";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FIXED;

                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Audio545289_track_files);
                String[] titles = resources.getStringArray(R.array.Audio545289_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio545289_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio545289_track_types);

                expander.setTrackData(files, titles, descriptions, trackTypes);
                expander.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, not from fixed defaults.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.parentClassName = getClass().getName();

                playlist = expander.build();

                // With a fixed playlist the adapter can be filled straight away. On the expandable
                // path, PlaylistManagerReceiver fills it.
                refreshPlaylistAdapter();
            }
        }
        else // playlist is being Loaded or Expanded by Audio545289_PlaylistManager
        {
            // On a fresh start the flags are computed here; on recreation the restored values are
            // kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // Shows progress at once if an expansion is under way. With no menu yet, the request
            // is deferred through startProgressWhenReady.
            if (Audio545289_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // tell the system that the hardware volume controls should change media volume
        // (when playing music we want this, not the ringtone volume)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }

        // Tints the controls now; onToolbarSwatchReady tints them again when the toolbar colours
        // are known.
        applyToolbarColors(-1);
    }

    /**
     * -1 selects the text colour of the toolbar theme, and any other value is used directly as an
     * ARGB colour. secondaryColor then starts equal to primaryColor. When the theme is found,
     * ThemeUtils.getSecondaryColor derives it from the primary colour.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            // take the text color from the toolbar theme
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute resolves to 0, primaryColor keeps its previous value.
            if (toolbarThemeId != 0)
            {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int overlayThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (overlayThemeId != 0)
        {
            Context overlayThemeContext = ThemeUtils.createThemedContext(this, overlayThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(overlayThemeContext, primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            // SRC_IN keeps each icon's shape from its alpha and replaces its colour with the tint.
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            // The indicators get the secondary colour here. updateShuffleIcon and updateRepeatIcon
            // switch them to the primary colour while their mode is on.
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 means none, so the control bar background is left alone. The text colour is
     * still applied, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null)
            {
                llMusicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    private static String eventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor binding avoids a second bind when onStart repeats
        // before the connection arrives.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 0
            // travel with the binding intent.
            Intent startAudio = new Intent(
                    "com.welvaren.lagucokelatbandoffline.audio.action.START",
                    null,
                    this,
                    AudioService.class
                                          );

            startAudio.putExtra("com.welvaren.lagucokelatbandoffline.extra.PLAYER_TYPE", 0);

            bindService(startAudio, playerConnection, BIND_AUTO_CREATE);
        }

        // cacheBinding guards the cache service binding in the same way; onStop releases it.
        if (cacheBinding == null)
        {
            // CacheBinding is given cacheConnection; onStop releases it through unbind.
            cacheBinding = new CacheBinding(this, cacheConnection);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach these receivers.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welvaren.lagucokelatbandoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.welvaren.lagucokelatbandoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvaren.lagucokelatbandoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvaren.lagucokelatbandoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvaren.lagucokelatbandoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welvaren.lagucokelatbandoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvaren.lagucokelatbandoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the control bar at once; onServiceConnected redraws it when the connection
        // arrives.
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists refresh on restart. EXPANDED runs the expansion again; SAVED
        // reloads the file if it is under one day old.
        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio545289_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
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

        // Saves the list position, player state and current track whenever the activity leaves the
        // foreground.
        savePlaybackState();

        retaining = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, because expandPlaylist asks
        // the manager to save after expanding.
        if (playlistExpandable && !Audio545289_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
            // onPostExecute.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound)
        {
            // Unbinds and clears both flags so the next onStart binds again. audioService itself
            // is kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBinding != null)
        {
            // With cacheService null, cacheFileExists returns false and the menu actions switch to
            // intents.
            cacheBinding.unbind();
            cacheBinding = null;
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cleared views are looked up again on next use. A null seekBar also ends the
        // progressUpdater loop.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and drops any deferred request.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        // onSaveInstanceState has already stored pendingItem, so clearing it here does not lose
        // the fetch for a recreated activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a recreation for a configuration change; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is shown. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio545289_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save it as Audio545289_playlist.json. Before the service starts, a skeleton playlist holding
     * only the id, modes and parent class is stored as the manager's current playlist. On
     * PLAYLIST_EXPANDED, PlaylistManagerReceiver reads the expanded result back from that same
     * slot. The refresh progress shows until that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Audio545289_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio545289/playlist_986808_636870_545289";
        expander.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.parentClassName = getClass().getName();

        Audio545289_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545289_track_files);
        expandIntent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545289_track_titles);
        expandIntent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545289_track_descriptions);
        expandIntent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545289_track_types);
        expandIntent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.FILENAME", "Audio545289_playlist.json");
        // The manager is asked to save after expanding, which is why onStop skips its own save
        // during an expansion.
        expandIntent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and restores the
     * saved scroll position. When the service is bound, it then serves a pending autoplay or
     * play-first request. onCreate calls it for fixed playlists, and PlaylistManagerReceiver calls
     * it after a load or expansion.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(int) is the activity's own preference file, which savePlaybackState
        // writes. It is separate from the named file returned by the private getPreferences().
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay starts only when the service is stopped, or is paused on another playlist.
            // Example: a service playing another playlist is neither stopped nor paused, so
            // nothing starts, yet autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    // start playing the requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // in any case, do not autoplay again
            }
            else
            {
                // Without a play-first request there is nothing to start.
                if (!pendingPlayFirst)
                {
                    return;
                }

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    // start playing the first track
                    playTrack(0);
                }
            }

            // Cleared after either branch, so the request fires at most once.
            pendingPlayFirst = false;
        }
    }

    @Override
    public final void onTrackClick(int listIndex)
    {
        // A negative index, such as an adapter position with no row, is ignored.
        if (listIndex < 0)
        {
            return;
        }

        playTrack(listIndex);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects a track and asks the service to play it. The playlist index is set even with no
     * service connected. Playback starts only when the adapter's playlist yields an item and
     * audioService is non-null; the service then gets this playlist and a play intent naming the
     * index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter's playlist, which is the one the list shows. It is null
        // when there is no adapter or the adapter holds no playlist.
        AudioItem item = adapter != null
                         ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null)
                         : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            // The play action and the component both come from the service instance, so the intent
            // reaches the service the activity is bound to.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.TRACK_INDEX", index);

            // The service is started as well as bound, so playback continues after this activity
            // unbinds in onStop.
            startService(playIntent);
            // Clearing titleView lets updateSeekBar replace the title with the service's
            // now-playing text.
            titleView = null;

            // With no live connection, a binding is made with the play intent, and the control bar
            // is updated when onServiceConnected runs.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. Its name is fixed, not derived
     * from this class.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.welvaren.lagucokelatbandoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator icon and the
     * preference, in that order. A null or empty msg shows no toast; the options menu passes null,
     * and the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value straight
                // after.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, keeping one
     * shuffled order for both. It then updates the icon and saves the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The shuffle runs on every switch to SHUFFLE, so each switch draws a new order.
                playlist.shuffle();
            }
        }

        Playlist service_playlist = null;
        if (audioService != null)
        {
            service_playlist = audioService.getPlaylist();
        }

        if (service_playlist != null)
        {
            service_playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean copied = false;
                // The activity's order is copied when the service list is empty or has the same
                // length. Example: a 10-entry order is copied onto a 10-track service list, while
                // a 12-track service list is shuffled on its own. When both fields hold one
                // object, the order is copied onto itself and no second shuffle happens.
                if (playlist != null && playlist.shuffleOrder != null &&
                    (service_playlist.items == null || service_playlist.items.size() == 0
                     || playlist.shuffleOrder.size() == service_playlist.items.size()))
                {
                    // reuse the shuffled order so activity and service agree
                    service_playlist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }

                if (!copied)
                {
                    service_playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            // valueOf returns a constant or throws for an unrecognised name, so repeatMode stays
            // null only when getPreferences returns null. In that case the playlist, the service
            // and finally OFF are tried in turn.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * The same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, the player state and the current track in the
     * activity's own preferences. refreshPlaylistAdapter later scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current track are written only when a playlist exists;
                    // the list index is written either way.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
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
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept as an always-shown toolbar action with its own icon, or removed
        // when shareOptionVisible is false.
        if (shareOptionVisible)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A progress request deferred while refreshItem was null is applied now that the item
        // exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            // Without a refresh action the item is removed and the field cleared, so
            // showRefreshItem can only defer.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the saved modes each time the menu opens. Example: a
     * stored ONE_TRACK checks repeat_mode_single. SEQUENTIAL checks shuffle_mode_off, and any
     * other shuffle mode checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleAction = menu.findItem(R.id.shuffle_mode);
        if (shuffleAction != null)
        {
            SubMenu shuffleMenu = shuffleAction.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem shuffleMenuItem = shuffleMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                );

                if (shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatAction = menu.findItem(R.id.repeat_mode);
        if (repeatAction != null)
        {
            SubMenu repeatMenu = repeatAction.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any unmatched mode fall back to repeat_mode_off.
                int idRepeatMenuItem = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        idRepeatMenuItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idRepeatMenuItem = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(idRepeatMenuItem);
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not marked handled go on to the base class.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position and state before asking the manager to rebuild the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat choices need a playlist; without one the item goes to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Builds the share text from the service's now-playing text, adding the current item's
            // uri when the item is remote. With no player, the activity's current item is
            // described instead. When both give nothing, the activity title is used.
            case R.id.share:
            {
                String listeningTo = "";
                if (audioService != null && audioService.hasPlayer())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // An empty title or the no_track placeholder adds nothing to the text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            // The uri follows the title after one space, or stands alone when
                            // there is no title.
                            listeningTo += " ";
                        }
                        listeningTo += trackInfo.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }

                Intent shareAudio = new Intent(Intent.ACTION_SEND);
                shareAudio.setType("text/plain");
                shareAudio.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareAudio);
                handled = true;
                break;
            }

            // The shuffle choices leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // The stop action is sent as a service intent. Without a service the item is
                    // still marked handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and Playlist.isSameAs matches the
     * service's playlist to this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a valid row. Each entry's group is an ACTION_ID and its item
     * id is the row index, which onContextItemSelected reads back. The ringtone entry also needs
     * isPhone, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int listIndex)
    {
        if (playlist != null && playlist.isValidIndex(listIndex))
        {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(ACTION_ID_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone())
            {
                contextMenu.add(ACTION_ID_SET_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(ACTION_ID_SET_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(ACTION_ID_SET_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(ACTION_ID_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int requestedId = item.getItemId();
        // An item id of -1 is treated as the menu header, which carries no track, and is passed to
        // the base class.
        if (requestedId != -1) // handle unselectable header
        {
            switch (item.getGroupId())
            {
                case ACTION_ID_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItemInfo = playlist.getItem(requestedId);
                        if (audioItemInfo != null)
                        {
                            audioItemInfo.trackType.isLiveStream();
                            // onPrepareDialog for DIALOG_PROGRESS picks up pendingItem and starts
                            // the matching fetch.
                            pendingItem = audioItemInfo;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case ACTION_ID_SET_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // The write-settings grant is needed first. With it, the flow moves
                        // straight to the storage permission; without it, the settings screen is
                        // offered and onActivityResult resumes the flow. The numbers 1, 2 and 3
                        // stand for ringtone, notification and alarm throughout.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, requestedId);
                        }
                        else
                        {
                            requestWriteSettings(1, requestedId);
                        }
                    }
                    break;

                case ACTION_ID_SET_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, requestedId);
                        }
                        else
                        {
                            requestWriteSettings(2, requestedId);
                        }
                    }
                    break;

                case ACTION_ID_SET_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, requestedId);
                        }
                        else
                        {
                            requestWriteSettings(3, requestedId);
                        }
                    }
                    break;

                case ACTION_ID_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem itemSelected = playlist.getItem(requestedId);
                            if (itemSelected != null)
                            {
                                String trackDescription = describeItem(itemSelected);
                                // describeItem's result is checked for emptiness, and the activity
                                // title is used when it is empty.
                                if (trackDescription.length() == 0)
                                {
                                    trackDescription = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Queues a download that starts playback when it finishes. A play intent for
                // AudioService carries the track index, playlist id, manager action prefix, title,
                // and a nested intent that reloads Audio545289_playlist.json. That intent is
                // wrapped as a PendingIntent and handed to the cache service.
                case ACTION_ID_PLAY_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItemPlayDownload = playlist.getItem(requestedId);
                        if (audioItemPlayDownload != null && audioItemPlayDownload.isDownloadable()
                            && !audioItemPlayDownload.trackType.isLiveStream())
                        {
                            // With flags 0, a PendingIntent with an equal intent and request code
                            // is reused with its old extras, so each one gets a fresh code from
                            // RequestCodeGenerator.
                            int requestCode = RequestCodeGenerator.next();
                            String title = audioItemPlayDownload.title;

                            Intent playTrackIntent = new Intent(
                                    "com.welvaren.lagucokelatbandoffline.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );

                            playTrackIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.TRACK_INDEX", requestedId);
                            playTrackIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                playTrackIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playTrackIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                     Audio545289_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playTrackIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.TITLE", title);
                            }

                            Intent load = Audio545289_PlaylistManager.createLoadIntent(this, "Audio545289_playlist.json");
                            playTrackIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.PLAYLIST_LOAD_INTENT",
                                                     PendingIntent.getService(this, RequestCodeGenerator.next(), load, 0));

                            PendingIntent receiver = PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                            if (receiver != null)
                            {
                                // With the cache service bound, the request goes straight to it.
                                // Otherwise the same request travels as a DOWNLOAD intent with
                                // autoplay on.
                                if (cacheService != null)
                                {
                                    cacheService.downloadRequest(audioItemPlayDownload.uri, false, true, receiver);
                                }
                                else
                                {
                                    Intent cache = new Intent("com.welvaren.lagucokelatbandoffline.AudioCache.action.DOWNLOAD", null,
                                                              getApplicationContext(), AudioCacheService.class);

                                    cache.putExtra("com.welvaren.lagucokelatbandoffline.extra.FROM_URI", audioItemPlayDownload.uri);
                                    cache.putExtra("com.welvaren.lagucokelatbandoffline.extra.AUTOPLAY", true);
                                    cache.putExtra("com.welvaren.lagucokelatbandoffline.extra.AUTOPLAY_INTENT", receiver);
                                    startService(cache);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case ACTION_ID_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItemDownload = playlist.getItem(requestedId);
                        if (audioItemDownload != null && audioItemDownload.isDownloadable()
                            && !audioItemDownload.trackType.isLiveStream())
                        {
                            // Downloads without autoplay, directly when the cache service is bound
                            // and by intent otherwise.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItemDownload.uri);
                            }
                            else
                            {
                                Intent cache = new Intent("com.welvaren.lagucokelatbandoffline.AudioCache.action.DOWNLOAD", null,
                                                          getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.welvaren.lagucokelatbandoffline.extra.FROM_URI", audioItemDownload.uri);
                                cache.putExtra("com.welvaren.lagucokelatbandoffline.extra.AUTOPLAY", false);
                                startService(cache);
                            }
                        }
                    }
                    break;

                case ACTION_ID_DOWNLOAD_CANCEL:
                    // Cancelling needs the bound cache service, because it reads the live cache
                    // map.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItemDownloadCancel = playlist.getItem(requestedId);
                        if (audioItemDownloadCancel != null)
                        {
                            AudioCacheService service = cacheService;
                            String uri = audioItemDownloadCancel.uri;
                            if (service.cacheMap != null && uri != null && uri.length() > 0)
                            {
                                // only queued or running downloads can be cancelled
                                CacheItem.CacheState state = service.cacheMap.getState(uri);
                                // Only a queued or running download is cancelled. The cancel goes
                                // as an intent to FileDownloader naming the uri, the current time
                                // and the cache file in use.
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                                {
                                    Intent cancel = new Intent("com.welvaren.lagucokelatbandoffline.FileDownloader.action.CANCEL",
                                                               null, service.getApplicationContext(), FileDownloader.class);
                                    cancel.putExtra("com.welvaren.lagucokelatbandoffline.extra.FROM_URI", uri);
                                    cancel.putExtra("com.welvaren.lagucokelatbandoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancel.putExtra("com.welvaren.lagucokelatbandoffline.extra.AUDIO_CACHE_FILENAME",
                                                    service.currentFile);
                                    service.startService(cancel);
                                }
                            }
                        }
                    }
                    break;

                case ACTION_ID_PLAY_AUDIO_SERVICE:
                    playTrack(requestedId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case ACTION_ID_PLAY_EXPAND:
                    playTrack(requestedId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case ACTION_ID_PAUSE:
                    // Pause applies only when the service plays this playlist and the chosen row
                    // is its current track.
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(requestedId))
                    {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case ACTION_ID_STOP:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(requestedId))
                    {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case ACTION_ID_RESTART:
                    // For the service's current track, playback seeks to 0 and the cached progress
                    // is reset. For any other track only the cached progress is reset, which needs
                    // the cache service. The list is redrawn when either happened.
                    if (audioService != null && playlist != null)
                    {
                        boolean track_changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(requestedId))
                        {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(requestedId), 0);
                            }
                            track_changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(requestedId), 0);
                            track_changed = true;
                        }

                        if (track_changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ACTION_ID_DELETE_CACHED_TRACK:
                    if (playlist != null)
                    {
                        // Deletes the cached copy, directly when the cache service is bound and by
                        // a DELETE intent otherwise.
                        AudioItem audioItemDelete = playlist.getItem(requestedId);
                        if (audioItemDelete != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItemDelete.uri);
                            }
                            else
                            {
                                Intent cache = new Intent("com.welvaren.lagucokelatbandoffline.AudioCache.action.DELETE", null,
                                                          getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.welvaren.lagucokelatbandoffline.extra.FROM_URI", audioItemDelete.uri);
                                startService(cache);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Continues a ringtone request once settings can be written. The type and track are stored
     * first because the permission result arrives later in onRequestPermissionsResult. There the
     * request code, which equals the type, maps back to a ringtone type. With permission already
     * granted, the track is set at once and the pending pair cleared.
     */
    private void requestStoragePermission(int type, int requestedId)
    {
        pendingRequestType = type;
        pendingRequestTrack = requestedId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestType instead of type, because this
                                        // runs after the dialog closes.
                                        ActivityCompat.requestPermissions(
                                                Audio545289.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType
                                                                         );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button abandon the
                                        // request.
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                                    );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                                                 );
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setRingtone(requestedId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(requestedId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(requestedId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument. The cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler);
        // the cancel button uses the same click handler
        builder.setNegativeButton(android.R.string.cancel, handler);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm for the stored track. An empty
     * result array means the request was interrupted, and nothing is set. The pending pair is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The return comes
     * through onActivityResult with REQUEST_WRITE_SETTINGS, which checks the grant again before
     * continuing to the storage permission.
     */
    private void requestWriteSettings(final int type, final int requestedId)
    {
        pendingRequestType = type;
        pendingRequestTrack = requestedId;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welvaren.lagucokelatbandoffline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
                            );
    }

    private boolean canWriteSettings()
    {
        // Below Android M there is no per-app write-settings grant, so the check passes.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Receives a finished fetch and shows the info dialog. The pending fields are cleared at once.
     * The dialog work is posted to the main-thread handler because the listener may be called from
     * a task callback.
     */
    void showTrackInfo(final AudioItem originalItem, final LoadResult result)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    // The empty result is compared by reference, so only the object
                    // LoadResult.empty() returns counts as no data.
                    if (result != null && result != LoadResult.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        if (result.getCurrentSong().length() > 0)
                        {
                            // Example: title "Radio X" with current song "Song Y" becomes "Radio
                            // X", a blank line, then "Song Y".
                            trackInfoTitle = originalItem.title + eol + eol + result.getCurrentSong();
                        }
                        else
                        {
                            trackInfoTitle = originalItem.title;
                        }

                        // Five lines, joined with the platform line separator: online or offline
                        // (status 0 means offline), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = originalItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = originalItem.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(originalItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewMetadata(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Managed dialogs are created once per id and cached by the activity until removeDialog;
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState work on it
                // after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               @Override
                               public final void onClick(DialogInterface dialog, int button)
                               {
                                   // Clearing the flag stops onSaveInstanceState from recording
                                   // the dialog as shown.
                                   showingTrackInfo = false;
                               }
                           })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public final void onCancel(DialogInterface dialog)
                               {
                                   showingTrackInfo = false;
                               }
                           })
                        .create();
                break;
            }

            case DIALOG_PROGRESS:
            {
                // An indeterminate spinner. Cancelling it stops the running fetch and removes the
                // dialog, so the next request creates a fresh one.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the inflated view from the track info fields. For
     * DIALOG_PROGRESS, starts the fetch for pendingItem: a stream status task for live streams, an
     * asset task for bundled files and a URL task otherwise. When nothing is pending, it closes
     * the spinner.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of the five sections below shows its heading, divider and text only when
                // its value is non-empty, and hides all three otherwise.
                View heading, line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so it runs after
                        // layout, when the text has a height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // Held in a final local so the listeners below capture this item even if pendingItem
            // changes later.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream()) // internet stream
                {
                    // A uri equal to lastBadHtml skips the fetch and shows the title and
                    // description with an empty status.
                    if (isNewMetadata(item.uri))
                    {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // stop the task.
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoLoaded(LoadResult result)
                    {
                        showTrackInfo(item, result);
                    }
                };

                if (item.isAsset())
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    pendingTask = task;
                    try
                    {
                        String itemUri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + itemUri : itemUri;
                        // openFd hands the task a descriptor for the bundled file. It throws
                        // IOException when the asset is missing or cannot be opened this way.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the dialog still shows the title and
                        // description, after the progress dialog is removed.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track gets its info from its uri.
                UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                pendingTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // No pending item means the fetch already finished or was cancelled, so the spinner is
            // closed. The close is posted so it runs after the current showDialog returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Without the grant the pending request is dropped; with it the flow continues to the
        // storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as a phone when the telephony service is missing or reports any phone type
     * other than NONE.
     */
    private boolean isPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist and index give an
     * item, that the item is not a live stream, and that a ringtone is requested only on a phone.
     * It then hands the item, folder and type to SetRingtoneService. Each failed check shows its
     * own toast.
     */
    private void setRingtone(int id, int type)
    {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageMounted)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (item != null)
                {
                    if (!item.trackType.isLiveStream()) // can't save live stream
                    {
                        // Notification and alarm sounds pass on any device; only TYPE_RINGTONE
                        // needs isPhone.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welvaren.lagucokelatbandoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welvaren.lagucokelatbandoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welvaren.lagucokelatbandoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for the error toasts. Any type other than the three RingtoneManager
     * types throws.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts present and appends the uri after a
     * space for remote items; with no title it uses the bare uri. Example: title "T", album "A",
     * no artist and year "Y" give "T (A, Y)". The result always goes through the listening_to
     * format, even when empty.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                description = trackTitle;

                if (item.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Routes the control bar buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.welvaren.lagucokelatbandoffline.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    eventName();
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
                // When the service plays this playlist, the service moves the track. Otherwise
                // only the activity's selection moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);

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
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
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

    /**
     * Expands the refresh item's action view when the menu exists, and otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // reset even if item was null
        startProgressWhenReady = false;
    }

    // enable the seek bar and show progress only while this playlist is playing
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or with another playlist playing, the bar is disabled and the
            // display is reset to zero times, the no_track title and no blinking.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                // not playing so disable seek bar and reset
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasPlayer())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when the title view is not
                    // cached yet or the status is empty or no_track. An error message set by the
                    // receiver therefore stays.
                    if (titleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int current_pos = audioService.getCurrentPosition();
                    if (current_pos != -1)
                    {
                        seekBar.setProgress(current_pos);
                        setCurrentTimeText(TimeFormatter.format(current_pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second refresh while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call. Only user drags seek, and only while
                // this playlist is playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Chooses the play or pause button from the service state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * maxAge is in milliseconds: 0 forces a reload, and DateUtils.DAY_IN_MILLIS accepts a saved
     * file up to one day old. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.action.LOAD", null,
                                   this, Audio545289_PlaylistManager.class);
        intent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.FILENAME", "Audio545289_playlist.json");
        intent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the activity's playlist as Audio545289_playlist.json, the same file that loadPlaylist
     * and expandPlaylist use. The playlist is stored as the manager's current one before the
     * service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.action.SAVE", null, this,
                                   Audio545289_PlaylistManager.class);
        intent.putExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.FILENAME", "Audio545289_playlist.json");
        Audio545289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause and hides play only while the service is playing this playlist. Example: playing
     * is true but another playlist is loaded, so play still shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

    /**
     * Off uses the plain shuffle icon in the secondary colour. SHUFFLE keeps the current drawable
     * and tints it with the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Chooses the repeat drawable and tint. OFF and unknown modes use the secondary colour,
     * ONE_TRACK uses the single-track icon in the primary colour, and ALL_TRACKS uses the plain
     * icon in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int attrColorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(attrColorPrimary);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String msg)
    {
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

    /**
     * The views are looked up lazily and cached, so these setters work before and after the
     * control bar exists.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is recorded even when no title view exists, so it survives in the saved
        // state.
        statusText = trackTitle;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blink and leaves the time visible. It does nothing while the current time view has
     * not been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second call from posting another tick. The first tick comes after
     * the timer's interval.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * True only for a non-empty name whose file exists in the cache map's directory. It expects
     * cacheMap to be loaded whenever cacheService is set.
     */
    private boolean cacheFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
               && new File(cacheService.cacheMap.getDirectory(), filename).exists();
    }

    /**
     * Resets the bar and the time text to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both icons follow the saved preferences.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // hand the new playlist to the audio service, keeping the track it is playing selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service. When the activity's playlist matches the service's,
        // either as the same object or on ten fields, only the player state is copied over.
        // Otherwise the service keeps its own playlist unless Playlist.isSameAs matches it to the
        // new one; in that case the new playlist's index is set to the service's current item.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                boolean plsEqual = true;
                // The callers in PlaylistManagerReceiver assign playlist before calling, so
                // playlist is already newPlaylist here.
                if (playlist != servicePlaylist)
                {
                    if (playlist != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.playbackMode, playlist.playbackMode) ||
                            !ObjectUtils.equal(servicePlaylist.id, playlist.id) ||
                            !ObjectUtils.equal(servicePlaylist.parentClassName, playlist.parentClassName) ||
                            !ObjectUtils.equal(servicePlaylist.folder, playlist.folder) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) ||
                            !ObjectUtils.equal(servicePlaylist.currentTrack, playlist.currentTrack) ||
                            !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) ||
                            !ObjectUtils.equal(servicePlaylist.origin, playlist.origin) ||
                            !ObjectUtils.equal(servicePlaylist.items, playlist.items) ||
                            !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder))
                        {
                            plsEqual = false;
                        }
                    }
                    else
                    {
                        plsEqual = false;
                    }
                }

                if (!plsEqual)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when its item is the one playing.
                    // Otherwise the playing item is searched for in the new list, first by equals
                    // and then by uri ignoring case. Example: a service playing uri "a.mp3" finds
                    // "A.MP3" at index 3 and selects 3.
                    if (newIndex == -1 || !AudioItem.same(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = (newPlaylist.items == null)
                                       ? -1
                                       : newPlaylist.items.indexOf(currentItem);

                            if (newIndex == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int trackCount = newPlaylist.items.size();
                                    for (int i = 0; i < trackCount; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index that stays -1 or falls outside the list leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new playlist takes the service's current state so the list can show it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist); // note does not start playback
            audioService.startPosition = 0;
        }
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService. It is registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welvaren.lagucokelatbandoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.welvaren.lagucokelatbandoffline.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Applies the manager's load, expand, save and error broadcasts to this activity.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. It is false with no service, and true when
                // the service has no playlist or one that matches the old playlist. Example: a
                // service holding a different playlist gives false, so the service keeps that
                // playlist below.
                boolean playingThisPlaylist = !(audioService == null ||
                                                (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // preserve user selection if possible
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio545289_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    // The loaded playlist replaces the current one and takes the saved repeat and
                    // shuffle choices.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Saves the loaded playlist back through the manager.
                    savePlaylist();

                    // playingThisPlaylist is false without a service, so audioService is non-null
                    // here. This covers the case where syncServicePlaylist returned early because
                    // the service's playlist did not match the new one.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist); // note does not start playback
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls, then starts blinking if the service is paused on this
                    // playlist.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like the loaded case, but without saving, since the manager saves after
                // expanding; the refresh progress is then hidden.
                boolean playingThisPlaylist = !(audioService == null ||
                                                (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // preserve user selection if possible
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio545289_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist); // note does not start playback
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An error without a status is ignored. A status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String sStatus = intent.getStringExtra("com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.STATUS");
                if (sStatus == null)
                {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                switch (status)
                {
                    case ERROR_LOADING:
                        break;

                    // Only an expansion error needs the refresh progress hidden.
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's broadcasts onto the control bar.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist, or arriving with no service, are ignored.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.welvaren.lagucokelatbandoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String latestStateName = intent.getStringExtra("com.welvaren.lagucokelatbandoffline.extra.STATE");
                intent.getIntExtra("com.welvaren.lagucokelatbandoffline.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                AudioService.State newState = AudioService.State.valueOf(latestStateName);
                switch (newState)
                {
                    // Preparing shows the new title, the pause button and zero progress.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the progress, shows play, and blanks the title unless it
                    // already shows no_track. Example: "Song Y" becomes "", while no_track stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reruns updateSeekBar to set the maximum and restart the
                    // once-a-second refresh.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows may show the state of the current track, so the list is redrawn after any
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welvaren.lagucokelatbandoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when it is absent.
                    int trackPosition = intent.getIntExtra("com.welvaren.lagucokelatbandoffline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                }
            }
            else if ("com.welvaren.lagucokelatbandoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.welvaren.lagucokelatbandoffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives while the service is stopped
                // blanks the title, unless the title shows no_track. Example: stopped with "Song
                // Y" shown, a new "Song Z" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                         (statusText != null && !statusText.equals(getString(R.string.no_track))))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.welvaren.lagucokelatbandoffline.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.welvaren.lagucokelatbandoffline.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title and stays until a state change or a new
                // now-playing text overwrites it.
                String errorMessage = intent.getStringExtra("com.welvaren.lagucokelatbandoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // checks the cache state of every track in the playlist and marks the one now playing
    final class CacheStatusTask
            extends AsyncTask
    {
        /**
         * Set before execute; every playlist, service and cache read in the task goes through this
         * reference.
         */
        Audio545289 activity;

        @Override
        protected final void onPostExecute(Object param)
        {
            // The background result is a Boolean that is true when any cache entry changed; only
            // then is the list redrawn.
            Boolean changed = (Boolean) param;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dataFound = false;
            // Nothing happens without a playlist and a bound cache service.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted, because the task only checks whether
                // files exist.
                boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Read once per run; queued downloads start only when the policy allows them.
                boolean canDownload = CachePolicy.canDownload();

                if (activity.audioService != null)
                {
                    boolean isNowPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    // When the service is on another playlist, an empty item is used, so no row
                    // counts as playing.
                    if (isNowPlayingThisPlaylist)
                    {
                        nowPlaying = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlaying = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String selectedUri = item.uri;
                            boolean nowPlayingThisItem;
                            if (nowPlaying != null && item.uri != null && nowPlaying.uri != null)
                            {
                                // The uris are compared after normalizeUri, ignoring case.
                                nowPlayingThisItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));
                            }
                            else
                            {
                                nowPlayingThisItem = false;
                            }

                            // Only entries that the cache service reports as ready are checked.
                            if (activity.cacheService.isReady(selectedUri))
                            {
                                CacheItem citem = activity.cacheService.getItem(selectedUri);
                                // Example: an entry flagged as cached whose file has been removed,
                                // or whose storage is unmounted, loses its flag.
                                if (citem.cached)
                                {
                                    // drop cached files that are no longer on storage
                                    if (!(externalStorageMounted && activity.cacheFileExists(citem.filename)))
                                    {
                                        activity.cacheService.setFlag(selectedUri, false);
                                        dataFound = true;
                                    }
                                }
                                else if (citem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that is not yet flagged becomes cached
                                    // when its file exists, and drops back to NONE when it does
                                    // not.
                                    if (externalStorageMounted && activity.cacheFileExists(citem.filename))
                                    {
                                        activity.cacheService.setFlag(selectedUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(selectedUri, CacheItem.CacheState.NONE);
                                    }
                                    dataFound = true;
                                }

                                CacheItem.CacheState cstate = citem.state;
                                // Queued entries for downloadable, non-live tracks are started
                                // when downloads are allowed.
                                if (canDownload && cstate == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cstate == CacheItem.CacheState.PLAYING || cstate == CacheItem.CacheState.STREAMING)
                                         && (!isNowPlayingThisPlaylist || !nowPlayingThisItem))
                                {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // one playing is reset to STOPPED.
                                    activity.cacheService.setState(selectedUri, CacheItem.CacheState.STOPPED);
                                    dataFound = true;
                                }
                            }

                            // The playing track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. In any other state it is left
                            // unchanged.
                            if (isNowPlayingThisPlaylist && nowPlayingThisItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(selectedUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(selectedUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setState(selectedUri, CacheItem.CacheState.PAUSED);
                                }
                                dataFound = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service, only the cached flags are checked against the files.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isReady(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (externalStorageMounted && activity.cacheFileExists(cacheItem.filename))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (externalStorageMounted && activity.cacheFileExists(cacheItem.filename))
                                    {
                                        activity.cacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataFound = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return dataFound;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
