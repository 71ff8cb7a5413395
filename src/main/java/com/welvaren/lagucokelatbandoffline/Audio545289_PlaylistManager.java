package com.welvaren.lagucokelatbandoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL acts at
 * once in onStartCommand. Results go out as local broadcasts, and every status change is also
 * written to shared preferences.
 */
public class Audio545289_PlaylistManager extends IntentService {

	/**
	 * Must stay above the constants built from it, because static fields initialise in textual
	 * order.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// being able to cancel
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// extras used to pass data in an Intent (for input and output)
	private static final String EXTRA_PREFIX = "com.welvaren.lagucokelatbandoffline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// actions used to broadcast within the app
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager";

	// being able to cancel
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// broadcasting results;
	private LocalBroadcastManager broadcaster;

	// keep track of the current Playlist; when the playlist is loaded, it also becomes the current one
	//     otherwise, when the playlist is expanded, only the expanded version is kept
	private static Playlist currentPlaylist;

	// status state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// constructor
	public Audio545289_PlaylistManager() {
		super("Audio545289_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio545289_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// onCreate
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// onDestroy
	@Override
	public void onDestroy() {

		// While status is SAVING, the loader is not marked CANCELLED, so destroying the service
		// does not flag a save in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING ||
						loader.state == Playlist.PlaylistLoader.LoaderState.SAVING) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
					expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Runs before the intent is queued, so the cancel reaches work that is already
			// running. The queued CANCEL intent then does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// onHandleIntent
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio545289_PlaylistManager.EXTRA_FILENAME);
				// Missing extra means one day. createLoadIntent passes 0, which turns off the
				// staleness check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(Audio545289_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default to 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loading is broken out into a separate method
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading, so a cancel during the load discards even a successful
				// result. CANCELLED_LOADING overwrites the FRESH or STALE status set by
				// loadPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					// NOTE: cancelling at this point is "too late" that is, what has been loaded is what the user gets

					// (send out a broadcast result)
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// broadcast that the playlist was not loaded
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING if the loader failed without throwing.
					broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}

			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// work on the playlist that is current at this moment
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist playlist = null;
					final String playlistId = sourcePlaylist.id;
					// get the data from the Intent
					int filesResId = intent.getIntExtra(Audio545289_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio545289_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio545289_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio545289_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio545289_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(Audio545289_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					// cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						// get our resources directly from the context (app resources)
						final Resources resources = getResources();
						if (resources != null) {
							// get an expander and check for null
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								// pass our data into arrays
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// build the playlist
								expander.title = sourcePlaylist.title;
								expander.author = sourcePlaylist.author;
								expander.subtitle = sourcePlaylist.subtitle;
								expander.genre = sourcePlaylist.genre;
								playlist = expander.setTrackData(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// did something cancel the expanding?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist, which holds the tracks.
						AudioService.onPlaylistExpanded(playlist);

						// (send out a broadcast result)
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current only after EXPANDED has been
							// stored.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so listeners see the expansion before
						// any save result.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}

			// SAVE
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its argument checks.
				setStatus(PlaylistStatus.SAVING);
				// save the playlist; saving is broken out into a separate method
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio545289_PlaylistManager.EXTRA_FILENAME));
			}

			// CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	// loadPlaylist( filename, maxAgeMillisecs )
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// get current date/time
			final long loadDateTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
				// get age of the loaded data
				final long freshnessDateTime = loadDateTime - loader.loadedAt;
				// determine staleness
				if (maxAgeMillisecs > 0 && (freshnessDateTime < 0 || freshnessDateTime > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// savePlaylist( playlist, filename )
	private void savePlaylist(final Playlist playlist, final String filename) {

		// make sure we have what we need to save the playlist
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// get a loader out of the playlist
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// save the playlist
		try {
			// tell the loader we're saving
			loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
			DataOutputStream stream = null;
			try {
				stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))); // overwrites an existing file
				loader.writeTo(stream);
				loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
			}
			catch (final IOException e) {
				loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
				// Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error.
				throw e;
			}
			finally {
				// An IOException from flush or close also reaches the outer catch, even after the
				// loader state is SAVED, so status ends as ERROR_SAVING.
				if (stream != null) {
					try {
						stream.flush();
					}
					finally {
						stream.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}

	// setStatus( status )
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		// persist the status in shared preferences so it can be read from elsewhere
		final SharedPreferences s = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (s != null) {
			final SharedPreferences.Editor e = s.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				e.commit();
			}
		}
	}

	// getStatus( contextWrapper )
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read the persisted status
		final SharedPreferences s = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (s != null && s.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(s.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// static function to quickly check for EXPANDING status
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// static function to quickly check status of loading or expanding
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// static function to quickly check status of saving or expanding
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// createLoadIntent( context, filename )
	static Intent createLoadIntent(final Context context, final String filename) {
		// build the Intent we need in order to load the playlist
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio545289_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the staleness check, so a load through this intent accepts the file
		// regardless of its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	// broadcastError( filename, playlistId )
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status already stored, so every caller sets the status before calling this.
		broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio545289_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// getActionPrefix( )
	public static String getActionPrefix() {
		return "com.welvaren.lagucokelatbandoffline.Audio545289.PlaylistManager.";
	}
}
