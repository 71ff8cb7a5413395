package com.welvaren.lagucokelatbandoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands the result to its listener on the main
 * thread. A cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<Params>
	extends AsyncTask<Params, Void, LoadResult>
{
	public interface Listener
	{
		void onTrackInfoLoaded(LoadResult result);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(LoadResult result)
	{
		listener.onTrackInfoLoaded(result);
	}

	/**
	 * Maps a file's embedded metadata: the song is "artist - title" (or whichever of the two is
	 * there), the bitrate is in kbps and the status is 1. With none of the three it gives
	 * LoadResult.empty().
	 */
	static LoadResult readMetadata(MediaMetadataRetriever retriever)
	{
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (artist == null && title == null && bitrate == null)
		{
			return LoadResult.empty();
		}

		String song = (artist != null && title != null) ? artist + " - " + title : (artist != null ? artist : title);
		int kbps = (bitrate != null) ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
		return new LoadResult(1, 0, 0, 0, 0, kbps, song);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
