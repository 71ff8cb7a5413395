package com.welvaren.lagucokelatbandoffline;

/**
 * What a track info lookup found: a stream server's status (non-zero is online), its listener
 * counts and bitrate in kbps, and the song it plays now. empty() is the one shared result of a
 * lookup that found nothing.
 */
public class LoadResult
{
	private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, null);

	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String currentSong;

	public LoadResult(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String currentSong)
	{
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.currentSong = (currentSong != null) ? currentSong : "";
	}

	/** The current song, "" when there is none. */
	public String getCurrentSong()
	{
		return currentSong;
	}

	public static LoadResult empty()
	{
		return EMPTY;
	}
}
