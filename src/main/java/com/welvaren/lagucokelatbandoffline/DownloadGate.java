package com.welvaren.lagucokelatbandoffline;

import android.os.Environment;

/**
 * The cache directory is on external storage, so files can be downloaded into it or deleted from
 * it only while that storage is mounted for writing.
 */
final class DownloadGate
{
	private DownloadGate()
	{
	}

	static boolean isOpen()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
