/*
 * Describes one playlist track and carries it between components as a Parcelable, with the parcel
 * constructor reading the seven fields in the order writeToParcel writes them. The kind queries
 * combine trackType with the uri's scheme: isRemote looks only at the uri, so isDownloadable needs
 * an http(s) uri on a track that is not a live stream. Equality compares uri, title and trackType.
 */
package com.welvaren.lagucokelatbandoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET's uri is a path under the playlist's asset folder; a REMOTE
 * file or a LIVE_STREAM is reached through its http(s) uri.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET,
		REMOTE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Returned by empty(); because it is one shared instance, a change to its public fields is
	 * seen by every caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public TrackType trackType;

	public AudioItem(final String uri, final String title, final String description, final TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	private AudioItem(final Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		// valueOf throws on null or on a name that no TrackType has.
		trackType = TrackType.valueOf(in.readString());
	}

	public boolean isLiveStream() {
		return trackType.isLiveStream();
	}

	public boolean isRemote() {
		if (uri == null) {
			return false;
		}
		final String lower = uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return isRemote() && !isLiveStream();
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	// same( a, b ): the same track, or both null
	public static boolean same(final AudioItem a, final AudioItem b) {
		return ObjectUtils.equal(a, b);
	}

	// normalizeUri( uri ): trimmed, without trailing slashes
	public static String normalizeUri(final String uri) {
		String normalized = (uri == null) ? "" : uri.trim();
		// Example: " a/b// " trims to "a/b//", then loses both trailing slashes to give "a/b"; a
		// lone "/" becomes "".
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Only uri is hashed; items that are equal always share a uri, so they share a hash as
		// well.
		return (uri == null) ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
