/*
 * Holds a playlist's details, its tracks and its playback state, and moves the current track
 * through a playing order that is either list order or the shuffleOrder permutation. A playlist
 * comes from the constructor that reads a finished PlaylistLoader's parsed JSON, or from
 * PlaylistExpander.build(), which fills a fresh one from its arrays. writeTo() writes every key
 * the constructor reads except playerState, so a saved playlist reads back with its modes, current
 * track and shuffle order but Stopped. The loader and expander keep a volatile state that another
 * thread can set to CANCELLED to stop them between steps.
 */
package com.welvaren.lagucokelatbandoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the player state and the playback modes.
 * PlaylistLoader reads and writes it as JSON; PlaylistExpander builds it from the track arrays.
 */
public class Playlist {

	public enum PlaybackMode {
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum AdvanceType {
		MANUAL,
		END_OF_TRACK
	}

	/**
	 * One Random for every playlist, made lazily by prepare() under the class lock.
	 */
	private static Random random;

	public String id;
	public String title;
	public String author;
	public String subtitle;
	public String genre;
	// the asset folder that the uris of asset tracks are under
	public String folder;
	public String parentClassName;
	public String origin;
	public ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of item indexes giving the playing order in SHUFFLE mode; null until shuffled
	 * or loaded, and remade by positionOf() when its size no longer matches items.
	 */
	public ArrayList<Integer> shuffleOrder;
	/**
	 * -1 means no current track: getCurrentItem() gives null and next() starts at position 0 in
	 * either mode, since positionOf(-1) is -1.
	 */
	public int currentTrack = -1;
	public AudioService.State playerState = AudioService.State.Stopped;
	public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;

	private Playlist() {
	}

	// Playlist( loader, context ): the playlist that the loader has read
	public Playlist(final PlaylistLoader loader, final Context context) {
		// Precondition: loader.load() has returned without a cancel or an exception; otherwise
		// json is null.
		final JSONObject json = loader.json;
		id = string(json, "id");
		title = string(json, "title");
		author = string(json, "author");
		subtitle = string(json, "subtitle");
		genre = string(json, "genre");
		folder = string(json, "folder");
		parentClassName = string(json, "parentClassName");
		origin = string(json, "origin");
		// A missing key gives the default name; a stored name that no constant has makes valueOf
		// throw IllegalArgumentException.
		playbackMode = PlaybackMode.valueOf(json.optString("playbackMode", PlaybackMode.AUTOMATIC.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		// Taken as saved, with no check against items; getItem() treats an index out of range as
		// no track.
		currentTrack = json.optInt("currentTrack", -1);
		final JSONArray tracks = json.optJSONArray("items");
		for (int i = 0; tracks != null && i < tracks.length(); i++) {
			final JSONObject track = tracks.optJSONObject(i);
			final AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"), string(track, "description"),
					AudioItem.TrackType.valueOf(track.optString("trackType", AudioItem.TrackType.ASSET.name())));
			item.album = string(track, "album");
			item.artist = string(track, "artist");
			item.year = string(track, "year");
			items.add(item);
		}
		final JSONArray order = json.optJSONArray("shuffleOrder");
		// A saved order is kept only with one entry per track; otherwise shuffleOrder stays null
		// and positionOf() makes one when SHUFFLE needs it.
		if (order != null && order.length() == items.size()) {
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++) {
				shuffleOrder.add(order.optInt(i));
			}
		}
	}

	private static String string(final JSONObject json, final String name) {
		// isNull is true for a missing key and for JSON null alike, so both give null rather than
		// a string.
		return json.isNull(name) ? null : json.optString(name);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(final int index) {
		final AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	public int getCurrentIndex() {
		return currentTrack;
	}

	public void setCurrentIndex(final int index) {
		currentTrack = index;
	}

	public boolean isCurrent(final int index) {
		return index == currentTrack;
	}

	// isSameAs( other ): the same playlist, whatever its state
	public boolean isSameAs(final Playlist other) {
		// Compares ids only; a playlist without an id matches none, itself included.
		return other != null && id != null && id.equals(other.id);
	}

	// prepare( ): makes the random source that shuffle draws from
	public static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	public void shuffle() {
		prepare();
		// Always a fresh permutation of 0..size-1 that replaces the old one; three items might
		// give [2, 0, 1].
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder, random);
	}

	// the track at a position of the playing order, and the position of a track in it
	private int trackAt(final int position) {
		// In SHUFFLE mode shuffleOrder must exist; next() and previous() reach this only after
		// positionOf(), which makes it.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
	}

	private int positionOf(final int track) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder.indexOf(track);
		}
		return track;
	}

	// next( type ): moves to the next track in playing order and returns it; at a track's end the
	// repeat mode decides, and -1 means that playback ends
	public int next(final AdvanceType type) {
		if (items.isEmpty()) {
			return -1;
		}
		// Repeating one track applies only at a track's end; a MANUAL advance still moves on.
		if (type == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
			return currentTrack;
		}
		// With three tracks in list order and currentTrack 2, position becomes 3: at END_OF_TRACK
		// with repeat OFF this returns -1 and leaves currentTrack at 2; otherwise it wraps to
		// position 0, track 0.
		int position = positionOf(currentTrack) + 1;
		if (position >= items.size()) {
			if (type == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		currentTrack = trackAt(position);
		return currentTrack;
	}

	// previous( ): moves to the previous track in playing order, from the first to the last
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		// Ignores the repeat mode and always wraps: from position 0 of three it goes to position
		// 2.
		int position = positionOf(currentTrack) - 1;
		if (position < 0) {
			position = items.size() - 1;
		}
		currentTrack = trackAt(position);
		return currentTrack;
	}

	// isExpandable( context ): whether the app builds its playlist through the playlist manager
	public static boolean isExpandable(final Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Reads a saved playlist from the app's private files, or writes one there, as JSON.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			LOADING,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile so a CANCELLED set on another thread is seen by load()'s read loop.
		 */
		public volatile LoaderState state;
		// when the loaded file was saved
		public long loadedAt;
		private JSONObject json;
		private final Playlist playlist;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		// load( context, filename ): throws FileNotFoundException for a missing file
		public void load(final Context context, final String filename) throws IOException {
			// A successful load leaves the state LOADING; bad JSON sets FAILED, and a cancel
			// leaves CANCELLED with json unset.
			state = LoaderState.LOADING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream in = context.openFileInput(filename);
			try {
				final byte[] buffer = new byte[8192];
				int n;
				// A cancel is checked before each read, so it stops reading within one 8192-byte
				// buffer.
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
			}
			finally {
				in.close();
			}
			// A cancel returns quietly rather than throwing, so a caller must check isCancelled()
			// before using the loader.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws when savedAt is missing, so such a file fails like unparsable
				// text.
				loadedAt = json.getLong("savedAt");
			}
			catch (final JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("not a playlist: " + filename, e);
			}
		}

		public void writeTo(final DataOutputStream stream) throws IOException {
			try {
				final JSONObject out = new JSONObject();
				out.put("savedAt", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("author", playlist.author);
				out.put("subtitle", playlist.subtitle);
				out.put("genre", playlist.genre);
				out.put("folder", playlist.folder);
				out.put("parentClassName", playlist.parentClassName);
				out.put("origin", playlist.origin);
				out.put("playbackMode", playlist.playbackMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentTrack", playlist.currentTrack);
				final JSONArray tracks = new JSONArray();
				for (final AudioItem item : playlist.items) {
					tracks.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("album", item.album)
							.put("artist", item.artist)
							.put("year", item.year)
							.put("trackType", item.trackType.name()));
				}
				out.put("items", tracks);
				if (playlist.shuffleOrder != null) {
					out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				// One UTF-8 JSON text with no length prefix; load() reads the file to its end.
				stream.write(out.toString().getBytes("UTF-8"));
			}
			catch (final JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
	}

	/**
	 * Builds a playlist from the parallel track arrays: files (uris), titles, descriptions and
	 * track types (AudioItem.TrackType names).
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			PENDING,
			RUNNING,
			FIXED,
			DONE,
			CANCELLED
		}

		public String id;
		public volatile ExpanderState state = ExpanderState.PENDING;
		public String title;
		public String author;
		public String subtitle;
		public String genre;
		public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String parentClassName;
		private final String folder;
		/**
		 * Empty until setTrackData(), so build() without data gives a playlist with no items.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		// PlaylistExpander( context ): for the tracks in the app's audio asset folder
		public PlaylistExpander(final Context context) {
			this(null, context.getString(R.string.audio_asset_folder));
		}

		public PlaylistExpander(final String id, final String folder) {
			this.id = id;
			this.folder = folder;
		}

		/**
		 * The arrays are parallel: entry i of each describes track i, so the other three need at
		 * least files.length entries.
		 */
		public PlaylistExpander setTrackData(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		// build( ): the playlist, or null when cancelled
		public Playlist build() {
			// Only PENDING moves to RUNNING and only RUNNING to DONE; any other state is left as
			// it is.
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			final Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.author = author;
			playlist.subtitle = subtitle;
			playlist.genre = genre;
			playlist.folder = folder;
			playlist.parentClassName = parentClassName;
			playlist.playbackMode = playbackMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (int i = 0; i < files.length; i++) {
				// Checked before each track, so a cancel from another thread drops the part-built
				// playlist.
				if (isCancelled()) {
					return null;
				}
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// A SHUFFLE playlist gets its order here, so writeTo() saves it with the items.
				playlist.shuffle();
			}
			if (state == ExpanderState.RUNNING) {
				state = ExpanderState.DONE;
			}
			return playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
