/*
 * Drives one MediaPlayer through Preparing, Playing, Paused and Stopped for the tracks of the
 * Playlist it holds. onStartCommand maps action intents to play, pause, stop, next and previous; a
 * PLAY for a playlist the service lacks waits in static fields until handOver brings that
 * playlist. startTrack replaces the player and starts asynchronous preparation; then onPrepared
 * starts playback, onCompletion advances the playlist, and onError or an unreadable source goes
 * through fail. setState copies every state into the playlist and broadcasts it, and stopPlayback
 * is the only path back to Stopped.
 */
package com.welvaren.lagucokelatbandoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as intents, clients bind to
 * read its state, and every change goes out as a local broadcast. While a track is playing the
 * service stays in the foreground with a notification.
 */
public class AudioService
	extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.welvaren.lagucokelatbandoffline.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The service that is running, and the track a PLAY asked for while its playlist was not
	 * here. Only the main thread touches them.
	 */
	private static AudioService running;
	private static String pendingPlaylistId;
	private static int pendingTrack = -1;

	/**
	 * Where the next prepared track starts, in milliseconds, when continuePlayback is set.
	 */
	public int startPosition;
	/**
	 * Set only by setContinuePlayback and not cleared here, so it applies to every later prepared
	 * track, not just the next one.
	 */
	private boolean continuePlayback;

	private State state = State.Stopped;
	private Playlist playlist;
	private MediaPlayer player;
	// the track the player holds, and its index in the playlist
	private AudioItem currentItem;
	/**
	 * -1 while no player holds a track; play compares it with the requested index to tell a resume
	 * from a new track.
	 */
	private int playerIndex = -1;
	/**
	 * Kept from the last intent that carried it and sent with each state broadcast.
	 */
	private int playerType;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Lets the static handOver reach this instance; onDestroy clears it only if it still
		// points here.
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Notification channels exist from Android O on; IMPORTANCE_LOW shows the playback
			// notification without sound.
			NotificationChannel channel = new NotificationChannel(
				CHANNEL_ID, getString(R.string.audio_player_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Releases the player and leaves the foreground before the static reference is dropped.
		stopPlayback();
		if(running == this)
		{
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent == null)
		{
			return START_NOT_STICKY;
		}

		String action = intent.getAction();
		// An intent without this extra keeps the previous playerType.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if(ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY without a playlist id, or with the id of the playlist already held, plays at
			// once.
			if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// The track belongs to a playlist that is not here: have the playlist manager
				// load it, and play when it is handed over.
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent, the request stays pending until a playlist with that id
				// is handed over.
				if(load != null)
				{
					try
					{
						load.send();
					}
					catch(PendingIntent.CanceledException e)
					{
						// Clearing the id is enough: pendingTrack is only read once a handed
						// playlist matches pendingPlaylistId.
						pendingPlaylistId = null;
					}
				}
			}
			else
			{
				play(index);
			}
		}
		else if(ACTION_PAUSE.equals(action))
		{
			// Pause acts only while Playing; a pause during Preparing is ignored, and onPrepared
			// still starts the track.
			if(state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
		}
		else if(ACTION_STOP.equals(action))
		{
			stopPlayback();
			// Playback is torn down before the service ends itself.
			stopSelf();
		}
		else if(ACTION_NEXT.equals(action))
		{
			if(playlist != null)
			{
				// startTrack does nothing when getItem gives no item for the returned index.
				startTrack(playlist.next(Playlist.AdvanceType.MANUAL));
			}
		}
		else if(ACTION_PREVIOUS.equals(action))
		{
			if(playlist != null)
			{
				startTrack(playlist.previous());
			}
		}
		// the START action that clients bind with has nothing to play

		return START_NOT_STICKY;
	}

	public static void onPlaylistLoaded(Playlist loaded)
	{
		handOver(loaded);
	}

	public static void onPlaylistExpanded(Playlist expanded)
	{
		handOver(expanded);
	}

	// The playlist manager calls from its worker thread, so the pending play runs on the main
	// thread. A playlist without tracks leaves the request pending.
	private static void handOver(final Playlist handed)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = running;
				// The service must be alive, the id must match the pending one and the playlist
				// must have tracks; otherwise nothing is cleared, so a later hand-over can still
				// complete the request.
				if(service != null && handed != null && handed.id != null
					&& handed.id.equals(pendingPlaylistId) && handed.size() > 0)
				{
					// The pending fields are cleared before playing, so a second hand-over of the
					// same playlist does not start the track again.
					int index = pendingTrack;
					pendingPlaylistId = null;
					pendingTrack = -1;
					service.setPlaylist(handed);
					service.play(index);
				}
			}
		});
	}

	// index -1, or one out of range, plays the current track, else the first
	private void play(int index)
	{
		if(playlist == null)
		{
			return;
		}
		// Example: with three tracks and current index 1, both play(5) and play(-1) fall back to
		// 1; if the current index is not valid either, track 0 plays.
		if(!playlist.isValidIndex(index))
		{
			index = playlist.getCurrentIndex();
		}
		if(!playlist.isValidIndex(index))
		{
			index = 0;
		}

		// Index and item must both match: after a playlist change the same index may hold another
		// track, which then starts fresh.
		if(player != null && index == playerIndex && AudioItem.same(playlist.getItem(index), currentItem))
		{
			// The player already holds this track: resume it when paused, else let it play on.
			if(state == State.Paused)
			{
				player.start();
				setState(State.Playing);
				// Calling startForeground again posts the notification again with the current
				// title.
				startForeground(NOTIFICATION_ID, buildNotification());
			}
			return;
		}

		startTrack(index);
	}

	private void startTrack(int index)
	{
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if(item == null)
		{
			return;
		}

		// The old player is released first, so only one MediaPlayer is held at a time; the
		// playlist's current index moves before the new player is built.
		releasePlayer();
		playlist.setCurrentIndex(index);
		playerIndex = index;
		currentItem = item;

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if(item.isAsset())
			{
				String folder = playlist.folder;
				// Example: folder music and uri a.mp3 open music/a.mp3, and an empty or null
				// folder opens the uri as it is.
				String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					// The offset and length select this asset inside the descriptor's file;
					// MediaPlayer does not need the descriptor after this call, so closing afd
					// right after is fine.
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				player.setDataSource(item.uri);
			}
		}
		catch(IOException e)
		{
			// fail stops playback and broadcasts the error, and returning here means no
			// track-changed broadcast goes out for a track that could not be opened.
			fail();
			return;
		}

		// The track and text broadcasts go out before the Preparing state, so listeners already
		// know the new track when they see Preparing.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(text);

		setState(State.Preparing);
		// The service is in the foreground before prepareAsync starts loading the track.
		startForeground(NOTIFICATION_ID, buildNotification());
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The seek happens only when continuePlayback is on and the position is positive; e.g. a
		// startPosition of 30000 resumes 30 seconds in.
		if(continuePlayback && startPosition > 0)
		{
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// -1 means the playlist gives no next track, so the service stops and ends itself.
		int index = playlist.next(Playlist.AdvanceType.END_OF_TRACK);
		if(index == -1)
		{
			stopPlayback();
			stopSelf();
		}
		else
		{
			startTrack(index);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	// stops first, so the screen's Stopped handling does not blank the message
	private void fail()
	{
		// The message is built before stopPlayback clears currentItem, so it still names the track
		// that failed.
		String message = getString(R.string.error_playing_track, getNowPlayingText());
		stopPlayback();
		Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(error);
	}

	private void stopPlayback()
	{
		releasePlayer();
		currentItem = null;
		playerIndex = -1;
		setState(State.Stopped);
		// Passing true also removes the playback notification.
		stopForeground(true);
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if(playlist != null)
		{
			// The playlist's copy is what AudioListAdapter reads to draw the current row's icon.
			playlist.playerState = newState;
		}
		Intent changed = new Intent(BROADCAST_STATE_CHANGED);
		changed.putExtra(EXTRA_STATE, newState.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(changed);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private Notification buildNotification()
	{
		Intent open = new Intent(this, Audio545289.class);
		// FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification and updates its
		// extras.
		open.putExtra("fromNotification", true);
		PendingIntent content = PendingIntent.getActivity(this, 0, open,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setContentIntent(content)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	public State getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Another playlist stops what is playing; the same playlist, or a first one, is just taken.
	 */
	public void setPlaylist(Playlist newPlaylist)
	{
		// isSameAs lets an equal playlist object replace the current one without stopping
		// playback.
		if(playlist != null && newPlaylist != playlist && !playlist.isSameAs(newPlaylist))
		{
			stopPlayback();
		}
		playlist = newPlaylist;
		if(playlist != null)
		{
			// The new playlist takes the service's current state, so its rows show the right icon
			// at once.
			playlist.playerState = state;
		}
	}

	public void setContinuePlayback(boolean continuePlayback)
	{
		this.continuePlayback = continuePlayback;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	// -1 while the player has no position
	public int getCurrentPosition()
	{
		// Only in Playing and Paused is the player known to be prepared; in Preparing or Stopped
		// the player is not asked.
		return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
	}

	// -1 while the player knows no duration
	public int getDuration()
	{
		return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	// true when the track comes over the network
	public boolean isStreaming()
	{
		// A live stream counts even without an http(s) uri, and any http(s) track counts whatever
		// its type.
		return currentItem != null && (currentItem.isLiveStream() || currentItem.isRemote());
	}

	public boolean hasPlayer()
	{
		return player != null;
	}

	public String getNowPlayingText()
	{
		return (currentItem != null && currentItem.title != null) ? currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void seekTo(int milliseconds)
	{
		if(state == State.Playing || state == State.Paused)
		{
			// Seeks are ignored while Preparing or Stopped; the broadcast carries the requested
			// position, not one read back from the player.
			player.seekTo(milliseconds);
			Intent moved = new Intent(BROADCAST_POSITION_CHANGED);
			moved.putExtra(EXTRA_SEEK_POSITION, milliseconds);
			broadcast(moved);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode has nothing to
		// store into.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
