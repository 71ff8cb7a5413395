/*
 * Keeps per-track cache entries in a HashMap guarded by the map's own lock, and persists them
 * through save and load, which must keep the same field order. The setters create an entry on
 * first use through put, so any setter makes isReady true for that key, while reads of an absent
 * key get a blank CacheItem instead of null. Only setState notifies statusListener, and only when
 * the state really changes. merge copies just the keys this map lacks.
 */
package com.welvaren.lagucokelatbandoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of the tracks, keyed by track uri. The cached files are in getDirectory().
 * Saved in the app's private files as a DataOutputStream: the entry count, then for each entry
 * its key, cached flag, file name, state name and playback position.
 */
public class AudioCacheMap
{
	/**
	 * One shared instance with no delete listener; its setters write into that one shared map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface CacheDeleteListener
	{
		void onDeleteResult(String file, String path, boolean success);
	}

	CacheDeleteListener deleteListener;
	CacheStatusObserver.CacheStatusListener statusListener;
	private final Map<String,CacheItem> items = new HashMap<>();

	public AudioCacheMap(CacheDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	public final synchronized boolean isReady(String key)
	{
		return items.containsKey(key);
	}

	public final synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return null != item && item.cached;
	}

	public final synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// An absent key gets CacheItem.empty() rather than null, so getState and getFilePath read
		// fields without a null check.
		return (null != item) ? item : CacheItem.empty();
	}

	public final CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public final void setState(String key, CacheItem.CacheState state)
	{
		synchronized(this)
		{
			CacheItem item = put(key);
			if(item.state == state) { return; }
			item.state = state;
		}
		// The listener is read once into a local and called after the lock is released, so other
		// threads are not held up while it runs.
		CacheStatusObserver.CacheStatusListener listener = statusListener;
		if(null != listener) { listener.onStatusChanged(key,state); }
	}

	public final synchronized void setFlag(String key, boolean cached)
	{
		put(key).cached = cached;
	}

	public final synchronized void setProgress(String key, int position)
	{
		put(key).position = position;
	}

	public final synchronized void setFileName(String key, String filename)
	{
		put(key).filename = filename;
	}

	// The uri's hash names the file, and the extension of the uri's last path segment is kept.
	public final String makeFileName(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		int dot = (null != name) ? name.lastIndexOf('.') : -1;
		return Integer.toHexString(uri.hashCode()) + ((dot >= 0) ? name.substring(dot) : "");
	}

	// The app's own folder on external storage, where getExternalFilesDir("audio_cache") is.
	public final String getDirectory()
	{
		return new File(
			Environment.getExternalStorageDirectory(),
			"Android/data/com.welvaren.lagucokelatbandoffline/files/audio_cache"
		).getPath();
	}

	// "" while the uri has no file name in the map.
	public final String getFilePath(String uri)
	{
		String name = getItem(uri).filename;
		// The stored name is joined to getDirectory(), e.g. a name 1a2b.mp3 gives
		// .../files/audio_cache/1a2b.mp3.
		return (null == name || name.length() <= 0) ? "" : new File(getDirectory(),name).getPath();
	}

	public final synchronized void merge(AudioCacheMap other)
	{
		synchronized(other)
		{
			for(Map.Entry<String,CacheItem> e : other.items.entrySet())
			{
				// Keys this map already holds keep their own values; new entries are copied field
				// by field, so the two maps share no CacheItem objects.
				if(items.containsKey(e.getKey())) { continue; }
				CacheItem from = e.getValue();
				CacheItem item = put(e.getKey());
				item.cached = from.cached;
				item.filename = from.filename;
				item.state = from.state;
				item.position = from.position;
			}
		}
	}

	final synchronized void save(Context context, String file) throws IOException
	{
		DataOutputStream out = new DataOutputStream(
			new BufferedOutputStream(context.openFileOutput(file,Context.MODE_PRIVATE)));
		try
		{
			// The count comes first so that load knows how many entries follow; a null filename is
			// written as "" because writeUTF does not accept null.
			out.writeInt(items.size());
			for(Map.Entry<String,CacheItem> e : items.entrySet())
			{
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeBoolean(item.cached);
				out.writeUTF(null != item.filename ? item.filename : "");
				out.writeUTF(item.state.name());
				out.writeInt(item.position);
			}
		}
		finally
		{
			out.close();
		}
	}

	// Throws FileNotFoundException when the file is missing.
	static AudioCacheMap load(Context context, String file) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
		try
		{
			// Fields are read in the order save wrote them. An unknown state name makes valueOf
			// throw IllegalArgumentException, a short file ends in EOFException, and a count of
			// zero or less gives an empty map.
			for(int n = in.readInt(); n > 0; n--)
			{
				CacheItem item = map.put(in.readUTF());
				item.cached = in.readBoolean();
				item.filename = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.position = in.readInt();
			}
		}
		finally
		{
			in.close();
		}
		return map;
	}

	/**
	 * Returns the entry for key, storing a blank one first if needed; every caller holds the lock,
	 * except load, which fills a map no other code can reach yet.
	 */
	private CacheItem put(String key)
	{
		CacheItem item = items.get(key);
		if(null == item)
		{
			item = new CacheItem();
			items.put(key,item);
		}
		return item;
	}
}
