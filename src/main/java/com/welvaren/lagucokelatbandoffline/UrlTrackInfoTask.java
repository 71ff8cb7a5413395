/*
 * Reads a uri's embedded metadata off the main thread through readMetadata, and releases the
 * retriever on every path, the failing ones included.
 */
package com.welvaren.lagucokelatbandoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded metadata of the file at a uri.
 */
public class UrlTrackInfoTask
	extends TrackInfoTask<String>
{
	public UrlTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// Catches a failing setDataSource and a bitrate that readMetadata cannot parse as a
			// number.
			return LoadResult.empty();
		}
		finally
		{
			release(retriever);
		}
	}
}
