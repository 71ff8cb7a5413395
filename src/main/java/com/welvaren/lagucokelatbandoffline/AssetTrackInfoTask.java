/*
 * Reads an asset's embedded tags off the main thread: the retriever reads the descriptor's byte
 * range, and whether that succeeds or throws, the retriever is released and the descriptor closed.
 */
package com.welvaren.lagucokelatbandoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata of an asset, given its open AssetFileDescriptor, which it closes
 * when done.
 */
public class AssetTrackInfoTask
	extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick out this asset's bytes inside the file the descriptor
			// points to.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// A source the retriever cannot read gives an empty result instead of an exception.
			return LoadResult.empty();
		}
		finally
		{
			release(retriever);
			try
			{
				file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
