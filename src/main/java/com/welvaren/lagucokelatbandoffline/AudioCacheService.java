/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates four helper
 * services: a file downloader, a cache saver, a cache loader and a cache updater. Requests arrive
 * through onStartCommand or through direct calls over the binder, and are turned into intents for
 * those helpers. The helpers report back by local broadcast to four inner receivers, which update
 * cacheMap, the pending set and the active download count, then rebroadcast the outcome under this
 * service's own ACTION_ names. The service stays in the foreground while activeCount is above
 * zero, and when it drops to zero it saves the map if lastChangeTime is later than lastSaveTime. A
 * static registry maps cache file names to their maps, and savingFile and loadingFile stop a
 * second save or load of the same file while one is running.
 */
package com.welvaren.lagucokelatbandoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService 
	extends Service
	implements CacheStatusObserver
{
	/**
	 * Prefix of the SharedPreferences boolean keys that markNotFound writes and isMarkedNotFound
	 * reads, one key per cache file name.
	 */
	private static final String KEYPREFIX_NOTFOUND = "notfound_";
	private static final String CHANNEL_ID = "audio_cache";
	/**
	 * Name of the cache file that cacheMap belongs to. It stays empty until selectCache sets it,
	 * and receivers compare each report's file name against it to decide whether the report is
	 * about the current map.
	 */
	String currentFile = "";
	/**
	 * Cache file whose load is in flight, or empty when none is; startLoader refuses to start a
	 * second load of the same name.
	 */
	private String loadingFile;
	/**
	 * Cache file whose save is in flight, or empty; the saver receiver ignores reports for any
	 * other name.
	 */
	private String savingFile;
	/**
	 * A load to start once the running save reports saved, cancelled or error; it is cleared as
	 * soon as that load is started.
	 */
	private String pendingLoad = "";
	/**
	 * URIs of downloads this service is tracking. The set is created lazily and set back to null
	 * whenever it empties, so isPending must also treat null as not pending.
	 */
	private Set<String> pendingFiles;
	/**
	 * hasChanged compares these two times: a save sets lastSaveTime, and any status change or load
	 * sets lastChangeTime.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	/**
	 * Downloads counted as active. downloadRequest increments it before startForeground, and each
	 * terminal report for a tracked URI decrements it. It is clamped at zero, and reaching zero
	 * triggers saveIfChanged and stopForeground.
	 */
	private int activeCount;
	/**
	 * Built once and reused, so every progress update rebuilds the same notification; callers set
	 * the content text each time.
	 */
	private NotificationCompat.Builder notificationBuilder;

	AudioCacheMap cacheMap;
	/**
	 * Shared by all service instances and static callers, keyed by cache file name; created lazily
	 * as a ConcurrentHashMap by registerMap.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Attached to whichever map becomes cacheMap, and detached in onDestroy.
	 */
	private AudioCacheMap.CacheDeleteListener mapDeleteListener;
	private CacheStatusObserver.CacheStatusListener mapStatusListener;
	private CacheStatusObserver.CacheStatusListener statusCallback;
	
	/**
	 * Handles reports from the file downloader. Each report carries the cache file name that was
	 * current when the download was requested. Most branches ignore a URI unless that file is
	 * still current or cacheMap reports the URI as ready.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(
			@NonNull
			Context context, 
			@NonNull 
			Intent intent
		)
		{
			String action = intent.getAction();

			String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			// Example: a download requested while currentFile was "a.cache" and reported after a
			// switch to "b.cache" gives current false.
			boolean current = (null != file && file.equals(currentFile));

			if(DOWNLOADER_DOWNLOADING.equals(action))
			{
				String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM);
				if(null == uri || uri.length() <= 0) { return; }
				if(!(current || cacheMap.isReady(uri)))
				{ return; }
				String path = intent.getStringExtra(AudioCacheService.EXTRA_TO);
				// Marking the URI pending here makes the later DOWNLOADED, CANCELLED or ERROR
				// report release the active count; adding a URI that downloadRequest already
				// marked has no effect on the set.
				cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
				markPending(uri);

				Intent msg = new Intent();
				msg.setAction(ACTION_DOWNLOADING);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_FROM,uri);
				msg.putExtra(EXTRA_TO,path);
				broadcastManager.sendBroadcast(msg);
			}

			if(DOWNLOADER_DOWNLOADED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM);

				if(null != uri && uri.length() > 0)
				{
					boolean done = false;
					if(current || cacheMap.isReady(uri))
					{
						String path = intent.getStringExtra(EXTRA_TO);

						// Sets the same flag that deleteCache clears after removing the file.
						cacheMap.setFlag(uri, true);
						cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

						// See if fire-and-forget autoplay was requested
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							// The PendingIntent is sent before the DOWNLOADED broadcast goes out.
							// A cancelled PendingIntent is ignored, and the rest of the handling
							// goes on.
							PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (null != autoplay_intent)
							{
								try
								{
									autoplay_intent.send();
								} catch (PendingIntent.CanceledException ignored)
								{ }
							}
						}

						// Computed before the URI is removed from pendingFiles, because isPending
						// returns false afterwards.
						done = current || isPending(uri);

						if (null != pendingFiles)
						{
							pendingFiles.remove(uri);
							if (pendingFiles.isEmpty())
							{
								pendingFiles = null;
							}
						}

						// Broadcast the uri/path result
						AudioCacheService.this.broadcastDownloaded(uri, path);

						// Only tracked downloads give back a count, so a report for an untracked
						// URI cannot push activeCount below the number of real downloads.
						if (done)
						{
							--activeCount;
							if (activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					if(! current)
					{
						// The download went into a non-current map:
						// start the AudioCacheUpdater to write the saved file URI into the non-current map
						String path = intent.getStringExtra(EXTRA_TO);

						// The updater is started only when the cache file name, URI and path are
						// all non-empty; otherwise the result is not written into the other map.
						// When the URI was also ready in cacheMap, both this branch and the one
						// above run.
						if(null != file && ! file.isEmpty()
							&& null != uri && ! uri.isEmpty()
							&& null != path && ! path.isEmpty()
						){
							Intent updater = new Intent(
								UPDATER_SET_DOWNLOADED,
								null,
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class
							);

							// Copies every downloader extra, including the autoplay flag and
							// PendingIntent, so that UPDATER_SAVED can fire autoplay. The three
							// puts below then set the keys the updater reads.
							if(intent != null) updater.putExtras(intent.getExtras());
							updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME,file);
							updater.putExtra(EXTRA_KEY,uri);
							updater.putExtra(EXTRA_PATH,path);
							// Started as a foreground service, so on API 26 and later the updater
							// has to call startForeground soon after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this,updater);
						}
					}
				}
				return;
			}

			if(DOWNLOADER_PROGRESS.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM);
				if(null == uri || uri.length() <= 0) { return; }
				if(! (current || cacheMap.isReady(uri))) { return; }
				long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
				long total = intent.getLongExtra(EXTRA_TOTAL_BYTES,0);

				String path = intent.getStringExtra(EXTRA_TO);
				// Example: "/sdcard/cache/song.mp3" gives "song.mp3". A path with only backslashes
				// is split on the last one, and a path with no separator is shown whole.
				String text = "";
				if(null != path)
				{
					// Show only the file name part of the path
					int i = path.lastIndexOf('/');
					if(i < 0) { i = path.lastIndexOf('\\'); }
					text = (i >= 0) ? path.substring(i + 1) : path;
				}

				// Missing byte counts default to 0, and both values are cast to int for the
				// notification.
				Notification n = getNotificationBuilder()
					.setContentText(text)
					.setProgress((int)total,(int)progress,false)
					.build();
				// Uses the same id as startForeground in downloadRequest, so it replaces the
				// foreground notification instead of adding a second one.
				notificationManager.notify(R.id.audio_download_notification,n);
				return;
			}

			if(DOWNLOADER_CANCELLED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM);
				if(null == uri || uri.length() <= 0) { return; }
				if(! (current || cacheMap.isReady(uri))) { return; }

				// The state is set for any accepted URI, but pending cleanup and the count release
				// happen only for tracked ones, as in DOWNLOADED.
				cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
				if(current || isPending(uri))
				{
					if (null != pendingFiles)
					{
						pendingFiles.remove(uri);
						if (pendingFiles.isEmpty())
						{
							pendingFiles = null;
						}
					}

					--activeCount;
					if (activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			if(DOWNLOADER_ERROR.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM);
				if(null == uri || uri.length() <= 0) { return; }
				if(! (current || cacheMap.isReady(uri))) { return; }
				cacheMap.setState(uri, CacheItem.CacheState.ERROR);
				// A non-empty message from the downloader is passed on with the URI; otherwise a
				// generic error with an empty file is broadcast.
				String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(null != text && text.length() > 0)
				{
					broadcastErrorMessage(uri, text);
				}
				else
				{
					broadcastError();
				}
				if(current || isPending(uri))
				{
					if (null != pendingFiles)
					{
						pendingFiles.remove(uri);
						if (pendingFiles.isEmpty())
						{
							pendingFiles = null;
						}
					}

					--activeCount;
					if (activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles saver reports for savingFile only. Each terminal report clears savingFile and then
	 * starts any load that was deferred until the save finished.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(
			@NonNull
			Context context,
			@NonNull
			Intent intent
		)
		{
			String action = intent.getAction();
			if(SAVER_SAVED.equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if(null != file && file.equals(savingFile))
				{
					// Makes hasChanged false until the next status change or load moves
					// lastChangeTime past this time.
					lastSaveTime = System.currentTimeMillis();
					Intent msg = new Intent();
					msg.setAction(ACTION_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME,file);
					broadcastManager.sendBroadcast(msg);
					savingFile = "";
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			}

			if(SAVER_CANCELLED.equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if(null != file && file.equals(savingFile))
				{
					broadcastCancelled(file);
					savingFile = "";
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			}

			if(SAVER_ERROR.equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if(null != file && file.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if(pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles loader reports in two modes. In merge-and-delete mode, a different cache file's map
	 * is merged with the current map and the source file is then removed. In normal mode, a
	 * finished load of currentFile is selected.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(
			@NonNull
			Context context,
			@NonNull
			Intent intent
		)
		{
			String action = intent.getAction();
			if(LOADER_LOADED.equals(action))
			{
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(null == file || file.length() <= 0) { return; }
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false))
				{
					// Merging a file into itself is skipped.
					if(! file.equals(currentFile))
					{
						// The loaded map is looked up in the static registry; when no map was
						// registered under the file name, the report does nothing.
						AudioCacheMap map = findMap(file);
						if(null != map)
						{
							if(null != map)
							{
								map.deleteListener = mapDeleteListener;
								map.statusListener = mapStatusListener;
								// map.merge is called with the current map unless they are the
								// same object or there is no current map. The loaded map then
								// becomes cacheMap under the current file's name.
								if(! (map == cacheMap || null == cacheMap)) { map.merge(cacheMap); }
								cacheMap = map;
								registerMap(currentFile,cacheMap);
							}

							// The merged source file is deleted in the background and its result
							// is not checked. The name is then marked and dropped from the
							// registry.
							File path = getFileStreamPath(file);
							final String path0 = path.getAbsolutePath();
							if(path.exists())
							{
								(new FileDeleteTask(
									new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onComplete(boolean success)
										{

										}
									}
								)).execute(path0);
							}

							markNotFound(AudioCacheService.this,file);
							if(null != file && file.length() > 0 && null != cacheMaps) { cacheMaps.remove(file); }

							// Bumping the change time makes the next saveIfChanged write the
							// merged map under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					}
				}
				else
				{
					if(file.equals(currentFile))
					{
						// selectCache takes the loaded map from the registry and merges in the map
						// that was current before.
						selectCache(file,true);
						if(file.equals(pendingLoad)) { pendingLoad = ""; }
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
						// Cleared only after selectCache. If the registry had no map, selectCache
						// calls startLoader(file), which returns early while loadingFile still
						// equals file; clearing it first would start the same load again.
						loadingFile = "";
					}
				}
				return;
			}

			if(LOADER_CANCELLED.equals(action))
			{
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if(null != file && file.equals(loadingFile))
				{
					broadcastCancelled(file);
					loadingFile = "";
				}
				return;
			}

			if(LOADER_FILE_NOT_FOUND.equals(action))
			{
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				// In merge-and-delete mode a missing file is only recorded: no error is broadcast
				// and loadingFile is left alone.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false))
				{
					markNotFound(AudioCacheService.this,file);
					return;
				}

				if(null != file && file.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
				return;
			}

			if(LOADER_ERROR.equals(action))
			{
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Errors during a merge-and-delete load are silent; other errors count only when
				// they concern the file being loaded.
				if(! intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false)
					&& null != file && file.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
				return;
			}
		}

	}

	/**
	 * Handles reports from the updater, which writes a finished download into a map that was no
	 * longer current. A key can still be pending here when, for example, the downloader receiver's
	 * first branch skipped the URI because it was neither current nor ready in cacheMap.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(
			@NonNull
			Context context,
			@NonNull
			Intent intent
		)
		{
			String action = intent.getAction();
			if(UPDATER_SAVED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if(null == key || key.length() <= 0) { return; }

				String path = intent.getStringExtra(EXTRA_PATH);

				// See if fire-and-forget autoplay was requested
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				// The autoplay extras reach this intent because the downloader receiver copied all
				// of its extras into the updater request.
				if (autoplay)
				{
					PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (null != autoplay_intent)
					{
						try
						{
							autoplay_intent.send();
						} catch (PendingIntent.CanceledException ignored)
						{ }
					}
				}

				// Only a tracked key gives back an active count; an untracked key still gets its
				// DOWNLOADED broadcast.
				if(isPending(key))
				{
					if(null != pendingFiles)
					{
						pendingFiles.remove(key);
						if(pendingFiles.isEmpty())
						{
							pendingFiles = null;
						}
					}

					// Broadcast the key/path result
					AudioCacheService.this.broadcastDownloaded(key, path);
					--activeCount;
					if(activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					AudioCacheService.this.broadcastDownloaded(key, path);
				}
				return;
			}

			if(UPDATER_CANCELLED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if(null != key && key.length() > 0 && isPending(key))
				{
					if(null != pendingFiles)
					{
						pendingFiles.remove(key);
						if(pendingFiles.isEmpty()) { pendingFiles = null; }
					}
					--activeCount;
					if(activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}

			if(UPDATER_ERROR.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if(null != key && key.length() > 0 && isPending(key))
				{
					if(null != pendingFiles)
					{
						pendingFiles.remove(key);
						if(pendingFiles.isEmpty()) { pendingFiles = null; }
					}
					--activeCount;
					if(activeCount <= 0)
					{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Sets up the notification channel, the map listeners, the first empty map and the four
	 * receivers. Each receiver is registered only once per instance, and the in-flight save and
	 * load names are reset when their receivers are registered.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26. The channel has low importance, is hidden
		// on the lock screen, and has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(
				CHANNEL_ID,getString(R.string.audio_manager_notification_channel),
				importance
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		mapDeleteListener = new AudioCacheMap.CacheDeleteListener()
		{
			@Override
			public void onDeleteResult(String file, String path, boolean success)
			{
				// Turns a map's delete outcome into a DELETED broadcast, or into an ERROR
				// broadcast whose message includes the path.
				if(success)
				{
					broadcastDeleted(file, path);
				}
				else
				{
					broadcastErrorMessage(file,getString(R.string.unable_to_delete_file,path));
				}
			}
		};

		mapStatusListener = new CacheStatusObserver.CacheStatusListener()
		{
			@Override
			public void onStatusChanged(String key, CacheItem.CacheState state)
			{
				// This listener is what moves lastChangeTime forward, so every item status change
				// makes hasChanged true until the next save. It then broadcasts the key and the
				// state name, and calls statusCallback when one is set.
				lastChangeTime = System.currentTimeMillis();
				Intent msg = new Intent();
				msg.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(AudioCacheService.EXTRA_STATUS,state.name());
				msg.putExtra(AudioCacheService.EXTRA_FILE,key);
				broadcastManager.sendBroadcast(msg);
				if(null != statusCallback) { statusCallback.onStatusChanged(key,state); }
			}
		};

		// A fresh map is made when there is none or when the field holds the shared EMPTY map.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.statusListener = mapStatusListener;

		if(null == downloaderReceiver) // We only need one instance
		{
			IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
			filter.addAction(DOWNLOADER_DOWNLOADING);
			filter.addAction(DOWNLOADER_PROGRESS);
			filter.addAction(DOWNLOADER_CANCELLED);
			filter.addAction(DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(null != downloaderReceiver) { broadcastManager.registerReceiver(downloaderReceiver,filter); }
		}
		if(null == saverReceiver) // We only need one instance
		{
			IntentFilter filter = new IntentFilter(SAVER_SAVED);
			filter.addAction(SAVER_CANCELLED);
			filter.addAction(SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(null != saverReceiver)
			{
				broadcastManager.registerReceiver(saverReceiver,filter);
				savingFile = "";
			}
		}
		if(null == loaderReceiver) // We only need one instance
		{
			IntentFilter filter = new IntentFilter(LOADER_LOADED);
			filter.addAction(LOADER_FILE_NOT_FOUND);
			filter.addAction(LOADER_CANCELLED);
			filter.addAction(LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(null != loaderReceiver)
			{
				broadcastManager.registerReceiver(loaderReceiver,filter);
				loadingFile = "";
			}
		}
		if(null == updaterReceiver) // We only need one instance
		{
			IntentFilter filter = new IntentFilter(UPDATER_SAVED);
			filter.addAction(UPDATER_CANCELLED);
			filter.addAction(UPDATER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(null != updaterReceiver) { broadcastManager.registerReceiver(updaterReceiver,filter);	}
		}
	}

	/**
	 * Dispatches start commands. Every branch returns START_NOT_STICKY, so the system does not
	 * restart the service with a null intent after killing it. START and SET_ITEM do nothing
	 * beyond keeping the service started.
	 */
	@Override
	public int onStartCommand(
		@NonNull
		Intent intent,
		int flags,
		int startId
	)
	{
		String action = intent.getAction();
		if(ACTION_START.equals(action))
		{
			return START_NOT_STICKY;
		}

		if(ACTION_SAVE_CACHE.equals(action))
		{
			String f = intent.getStringExtra(EXTRA_FILENAME);
			// Example: SAVE_CACHE with no file name while currentFile is "main.cache" saves
			// "main.cache". If both are empty, startSaver returns without doing anything.
			if((null == f || f.length() == 0) && null != currentFile && currentFile.length() > 0)
			{
				f = currentFile;
			}

			boolean schedule = true;
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
			// happened after the last successful save.
			if(intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) { schedule = hasChanged(); }
			if(schedule) { saveCache(f); }
			return START_NOT_STICKY;
		}

		if(ACTION_LOAD_CACHE.equals(action))
		{
			String f = intent.getStringExtra(EXTRA_FILENAME);
			if((null == f || f.length() == 0) && null != currentFile && currentFile.length() > 0)
			{
				f = currentFile;
			}
			startLoader(f);
			return START_NOT_STICKY;
		}

		if(ACTION_SET_ITEM.equals(action))
		{
			return START_NOT_STICKY;
		}

		if(ACTION_DOWNLOAD.equals(action))
		{
			String uri = intent.getStringExtra(EXTRA_FROM);

			// The overwrite flag only decides whether downloadRequest skips its cached-file
			// shortcut.
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);

			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);

			PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			downloadRequest(uri,overwrite,autoplay,autoplay_intent);
			return START_NOT_STICKY;
		}

		if(ACTION_DELETE.equals(action))
		{
			String uri = intent.getStringExtra(EXTRA_FROM);
			deleteCache(uri);
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	private void saveIfChanged()
	{
		if(hasChanged())
		{
			// Always saves the current map under currentFile, whichever file a caller last saved.
			startSaver(currentFile,cacheMap);
		}
	}

	final void saveCache(String file)
	{
		startSaver(file,cacheMap);
	}

	/**
	 * Does nothing for an empty name, a null map, or a name whose save is already running. The map
	 * is registered under the file name before the saver starts, because the saver intent carries
	 * only that name.
	 */
	private void startSaver(final String file, AudioCacheMap map)
	{
		if(null == file || file.length() <= 0 || null == map || file.equals(savingFile)) { return; }
		Intent save = new Intent(this,AudioCacheSaver.class);
		registerMap(file,map);
		save.putExtra(EXTRA_FILENAME,file);
		savingFile = file;
		ContextCompat.startForegroundService(this,save);
	}

	/**
	 * Empty names and a name already loading are ignored. Clearing a matching pendingLoad stops
	 * the saver receiver from starting the same load a second time.
	 */
	final void startLoader(String file)
	{
		if(null == file || file.length() <= 0 || file.equals(loadingFile)) { return; }
		Intent load = new Intent(this,AudioCacheLoader.class);
		load.putExtra(EXTRA_FILENAME,file);
		loadingFile = file;
		startService(load);
		if(file.equals(pendingLoad)) { pendingLoad = ""; }
	}

	/**
	 * A null map removes the entry, so registerMap(file, null) unregisters a file. Empty names are
	 * ignored.
	 */
	public static void registerMap(String file, AudioCacheMap map)
	{
		if(null == file || file.length() <= 0) { return; }
		if(null == cacheMaps) { cacheMaps = new ConcurrentHashMap<>(); }
		if(null == cacheMaps) { return; }
		if(null != map) { cacheMaps.put(file,map); }
		else { cacheMaps.remove(file); }
	}

	/**
	 * Returns null for an empty name, for an unknown name, or before any map has been registered.
	 */
	public static AudioCacheMap findMap(String file)
	{
		if(null == file || file.length() <= 0 || null == cacheMaps) { return null; }
		return cacheMaps.get(file);
	}

	/**
	 * Makes the map registered for file the current one. When none is registered, a new empty map
	 * is registered and a load is started, and the loaded data arrives later through
	 * LOADER_LOADED. When one exists, the listeners are moved onto it, and if selected is true the
	 * previous current map is merged into it. currentFile is updated last in both cases.
	 */
	final void selectCache(String file, boolean selected)
	{
		AudioCacheMap map = findMap(file);

		if(null == map)
		{
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerMap(file,cacheMap);
			startLoader(file);
		}
		else
		{
			map.deleteListener = mapDeleteListener;
			map.statusListener = mapStatusListener;
			if(selected && null != cacheMap) { if(map != cacheMap) { map.merge(cacheMap); } }
			cacheMap = map;
		}

		currentFile = file;
	}

	private boolean hasChanged()
	{
		// Example: a change at 5000 ms and a save at 4000 ms gives true; a save at 6000 ms gives
		// false. Equal times count as unchanged.
		return lastChangeTime > lastSaveTime;
	}

	private void markPending(String uri)
	{
		if(null == pendingFiles)
		{
			pendingFiles = new ArraySet<>();
		}

		pendingFiles.add(uri);
	}

	final boolean isPending(String uri)
	{
		// A null URI or a set that was never created gives false.
		return null != pendingFiles && uri != null && pendingFiles.contains(uri);
	}

	public final boolean download(String uri)
	{
		// Convenience form with no overwrite and no autoplay.
		return downloadRequest(uri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (null != notificationBuilder) { return notificationBuilder; }
		Context context = getApplicationContext();

		notificationBuilder = new NotificationCompat.Builder(
			context,
			CHANNEL_ID)
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);

		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending (without counting it again), when a cached file
	 * still exists, or when a download was started. It returns false for an empty URI, no map, or
	 * a closed gate. The count is incremented before startForeground and released on every path
	 * that starts nothing.
	 */
	public final boolean downloadRequest(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent)
	{
		if(isPending(uri)) { return true; }

		Notification n = getNotificationBuilder()
			.setContentText("")
			.build();
		++activeCount;
		startForeground(R.id.audio_download_notification,n);

		if(null != cacheMap && null != uri && uri.length() > 0)
		{
			if(! overwrite)
			{
				// A cached entry whose file is missing from disk falls through and is downloaded
				// again.
				if(cacheMap.isCached(uri))
				{
					String localPath = cacheMap.getFilePath(uri);
					File f = new File(localPath);
					if (f.exists())
					{
						cacheMap.setState(uri, CacheItem.CacheState.READY);
						Intent msg = new Intent();
						msg.setAction(ACTION_ALREADY_IN_CACHE);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_FROM, uri);
						msg.putExtra(EXTRA_TO, localPath);
						broadcastManager.sendBroadcast(msg);
						// No download was started, so the count taken above is released.
						--activeCount;
						if(activeCount <= 0)
						{
							activeCount = 0;
							// Unlike the final failure path below, this release also saves when
							// the count reaches zero.
							saveIfChanged();
							stopForeground(true);
						}
						return true;
					}
				}
			}
			// While the gate is closed no download is queued and the request falls through to
			// return false.
			if(DownloadGate.isOpen())
			{
				cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
				File d = new File(cacheMap.getDirectory());
				d.mkdirs();
				// The map picks and stores the file name first, so the getFilePath call below
				// gives the full target path inside the map's directory.
				String base = cacheMap.makeFileName(uri);
				cacheMap.setFileName(uri,base);
				Intent download = new Intent(this,FileDownloader.class);
				download.putExtra(EXTRA_FROM,uri);
				download.putExtra(EXTRA_TO,cacheMap.getFilePath(uri));
				download.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
				download.putExtra(EXTRA_AUTOPLAY,autoplay);
				// Records which cache file was current, so that FileDownloaderReceiver can tell
				// later whether the report belongs to the current map.
				download.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFile);
				download.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());

				if(null != autoplay_intent)
				{
					download.putExtra(EXTRA_AUTOPLAY_INTENT,autoplay_intent);
				}
				// The downloader always receives false here, whatever the caller passed.
				download.putExtra(EXTRA_OVERWRITE,false);

				// Don't allow Web pages for our audio cache.
				ArrayList<String> bad = new ArrayList<>();
				bad.add("text/html");
				download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,bad);

				startService(download);
				// Marked after the service is started, so a repeat request for the same URI
				// returns true early without starting another download.
				markPending(uri);
				return true;
			}
		}

		// Nothing was started: release the count taken above.
		--activeCount;
		if(activeCount <= 0)
		{
			activeCount = 0;
			stopForeground(true);
		}
		return false;
	}

	/**
	 * Clears a cached entry and deletes its file. It returns true whenever the entry is cached,
	 * even when the path is empty or the delete is still running in the background. The flag and
	 * state change only after a successful delete; when the file is already gone they change at
	 * once.
	 */
	public final boolean deleteCache(final String file)
	{
		if(null == cacheMap || null == file || file.length() <= 0) { return false; }

		if(! DownloadGate.isOpen()) { return false; }

		if(cacheMap.isCached(file))
		{
			final String path = cacheMap.getFilePath(file);

			if(null != path && path.length() > 0)
			{
				File f = new File(path);
				if(f.exists())
				{
					FileDeleteTask task = new FileDeleteTask(
						new FileDeleteTask.FileDeleteCallback()
						{
							@Override
							public void onComplete(boolean ok)
							{
								if(ok)
								{
									cacheMap.setFlag(file, false);
									cacheMap.setState(file, CacheItem.CacheState.READY);
									broadcastDeleted(file, path);
								}
								else
								{
									broadcastErrorMessage(
										file, getString(R.string.unable_to_delete_file, path));
								}
							}
						}
					);
					task.execute(path);
				}
				else
				{
					cacheMap.setFlag(file, false);
					cacheMap.setState(file, CacheItem.CacheState.READY);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * The accessors below fall back to defaults (empty item, false or "") when there is no map,
	 * such as after onDestroy.
	 */
	public final CacheItem getItem(String uri)
	{
		return (null != cacheMap) ? cacheMap.getItem(uri) : CacheItem.empty();
	}

	public final boolean isReady(String uri)
	{
		return (null != cacheMap) ? cacheMap.isReady(uri) :false;
	}

	public final boolean isCached(String uri)
	{
		return (null != cacheMap) ? cacheMap.isCached(uri) : false;
	}

	public final void setFlag(String key, boolean flag)
	{
		if(null != cacheMap) { cacheMap.setFlag(key,flag); }
	}

	public final void setProgress(String key, int progress)
	{
		if(null != cacheMap) { cacheMap.setProgress(key,progress); }
	}

	public final void setState(String key, CacheItem.CacheState state)
	{
		if(null != cacheMap) { cacheMap.setState(key,state); }
	}

	public final String getFilePath(String uri)
	{
		return (null != cacheMap) ? cacheMap.getFilePath(uri) : "";
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so that no late helper report changes state during
		// shutdown.
		if(null != downloaderReceiver)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(null != saverReceiver)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Resetting savingFile before saveIfChanged keeps an in-flight save of currentFile
			// from blocking the final save.
			savingFile = "";
		}

		if(null != loaderReceiver)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if(null != updaterReceiver)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if(null != cacheMap)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		// The static registry keeps its entries, so a later instance can pick the same map up
		// again through findMap.
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	final void broadcastDownloaded(String uri, String file)
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_DOWNLOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM,uri);
		msg.putExtra(EXTRA_TO,file);
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastLoaded(String file)
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_LOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME,file);
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastCancelled(String file)
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_CANCELLED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME,file);
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastDeleted(String uri, String file)
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_DELETED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FROM,uri);
		msg.putExtra(EXTRA_TO,file);
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastError()
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent with an empty file extra, so receivers cannot tie it to a URI.
		msg.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(msg);
	}

	final void broadcastErrorMessage(String uri, String message)
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_ERROR_MESSAGE, message);
		msg.putExtra(EXTRA_FILE, uri);
		broadcastManager.sendBroadcast(msg);
	}

	private static void markNotFound(Context c, String file)
	{
		if(null == file || file.length() <= 0) { return; }
		SharedPreferences prefs = c.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		if(null == prefs) { return; }
		SharedPreferences.Editor ed = prefs.edit();
		if(null == ed) { return; }
		ed.putBoolean(KEYPREFIX_NOTFOUND + file, true);
		// apply writes the preference asynchronously.
		ed.apply();
	}

	static boolean isMarkedNotFound(Context c, String file)
	{
		boolean retVal = false;
		// file must not be null; an empty name returns false without reading preferences.
		if(file.length() > 0)
		{
			SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(null != prefs) { retVal = prefs.getBoolean(KEYPREFIX_NOTFOUND + file, false); }
		}

		return retVal;
	}

	/**
	 * Command actions handled by onStartCommand.
	 */
	public static final String 
		ACTION_START = "com.welvaren.lagucokelatbandoffline.AudioCache.action.START",
		ACTION_SAVE_CACHE = "com.welvaren.lagucokelatbandoffline.AudioCache.action.SAVE_CACHE",
		ACTION_LOAD_CACHE = "com.welvaren.lagucokelatbandoffline.AudioCache.action.LOAD_CACHE",
		ACTION_DOWNLOAD = "com.welvaren.lagucokelatbandoffline.AudioCache.action.DOWNLOAD",
		ACTION_DELETE = "com.welvaren.lagucokelatbandoffline.AudioCache.action.DELETE",
		ACTION_SET_ITEM = "com.welvaren.lagucokelatbandoffline.AudioCache.action.SET_ITEM";

	/**
	 * Local broadcasts this service sends to report outcomes and status changes.
	 */
	public static final String 
		ACTION_SAVED = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.SAVED",
		ACTION_LOADED = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.LOADED",
		ACTION_CANCELLED = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.CANCELLED",
		ACTION_DOWNLOADING = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.DOWNLOADING",
		ACTION_DOWNLOADED = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.DOWNLOADED",
		ACTION_DELETED = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.DELETED",
		ACTION_ERROR = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.ERROR",
		ACTION_ALREADY_IN_CACHE = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.ALREADY_IN_CACHE",
		ACTION_STATUS_CHANGE = "com.welvaren.lagucokelatbandoffline.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Extra keys shared by this service's commands and broadcasts and by the helper services'
	 * intents.
	 */
	public static final String 
		EXTRA_FROM = "com.welvaren.lagucokelatbandoffline.extra.FROM_URI",
		EXTRA_TO = "com.welvaren.lagucokelatbandoffline.extra.TO_PATH",
		EXTRA_OVERWRITE = "com.welvaren.lagucokelatbandoffline.extra.OVERWRITE",
		EXTRA_AUTOPLAY = "com.welvaren.lagucokelatbandoffline.extra.AUTOPLAY",
		EXTRA_AUTOPLAY_INTENT = "com.welvaren.lagucokelatbandoffline.extra.AUTOPLAY_INTENT",
		EXTRA_FILENAME = "com.welvaren.lagucokelatbandoffline.extra.FILENAME",
		EXTRA_FILE = "com.welvaren.lagucokelatbandoffline.extra.FILE",
		EXTRA_ERROR_MESSAGE = "com.welvaren.lagucokelatbandoffline.extra.ERROR_MESSAGE",
		EXTRA_ONLY_IF_CHANGED = "com.welvaren.lagucokelatbandoffline.extra.ONLY_IF_CHANGED",
		EXTRA_STATUS = "com.welvaren.lagucokelatbandoffline.extra.STATUS",
		EXTRA_MERGE_AND_DELETE = "com.welvaren.lagucokelatbandoffline.extra.MERGE_AND_DELETE",
		EXTRA_KEY = "com.welvaren.lagucokelatbandoffline.extra.KEY",
		EXTRA_PATH = "com.welvaren.lagucokelatbandoffline.extra.PATH",
		EXTRA_ACCEPT_HEADER = "com.welvaren.lagucokelatbandoffline.extra.ACCEPT_HEADER",
		EXTRA_AUDIO_CACHE_FILENAME = "com.welvaren.lagucokelatbandoffline.extra.AUDIO_CACHE_FILENAME",
		EXTRA_TIMESTAMP = "com.welvaren.lagucokelatbandoffline.extra.TIMESTAMP",
		EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welvaren.lagucokelatbandoffline.extra.UNACCEPTABLE_MIME_TYPES",
		EXTRA_PROGRESS_BYTES = "com.welvaren.lagucokelatbandoffline.extra.PROGRESS_BYTES",
		EXTRA_TOTAL_BYTES = "com.welvaren.lagucokelatbandoffline.extra.TOTAL_BYTES";

	// Broadcasts and actions of the helper services
	private static final String
		DOWNLOADER_DOWNLOADED = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.DOWNLOADED",
		DOWNLOADER_DOWNLOADING = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.DOWNLOADING",
		DOWNLOADER_PROGRESS = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.PROGRESS",
		DOWNLOADER_CANCELLED = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.CANCELLED",
		DOWNLOADER_ERROR = "com.welvaren.lagucokelatbandoffline.FileDownloader.broadcast.ERROR",
		SAVER_SAVED = "com.welvaren.lagucokelatbandoffline.AudioCacheSaver.broadcast.SAVED",
		SAVER_CANCELLED = "com.welvaren.lagucokelatbandoffline.AudioCacheSaver.broadcast.CANCELLED",
		SAVER_ERROR = "com.welvaren.lagucokelatbandoffline.AudioCacheSaver.broadcast.ERROR",
		LOADER_LOADED = "com.welvaren.lagucokelatbandoffline.AudioCacheLoader.broadcast.LOADED",
		LOADER_FILE_NOT_FOUND = "com.welvaren.lagucokelatbandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
		LOADER_CANCELLED = "com.welvaren.lagucokelatbandoffline.AudioCacheLoader.broadcast.CANCELLED",
		LOADER_ERROR = "com.welvaren.lagucokelatbandoffline.AudioCacheLoader.broadcast.ERROR",
		UPDATER_SAVED = "com.welvaren.lagucokelatbandoffline.AudioCacheUpdater.broadcast.SAVED",
		UPDATER_CANCELLED = "com.welvaren.lagucokelatbandoffline.AudioCacheUpdater.broadcast.CANCELLED",
		UPDATER_ERROR = "com.welvaren.lagucokelatbandoffline.AudioCacheUpdater.broadcast.ERROR",
		UPDATER_SET_DOWNLOADED = "com.welvaren.lagucokelatbandoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
}
