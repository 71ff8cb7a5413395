package com.welvaren.lagucokelatbandoffline;

import android.os.Environment;

/**
 * Decides whether queued tracks may start downloading: the storage must be writable and have room.
 */
final class CachePolicy
{
	private CachePolicy()
	{
	}

	static boolean canDownload()
	{
		return DownloadGate.isOpen() && Environment.getExternalStorageDirectory().getUsableSpace() > 0;
	}
}
