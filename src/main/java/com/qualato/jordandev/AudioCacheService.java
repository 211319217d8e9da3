/*
 * Keeps the active AudioCacheMap of audio downloads keyed by source URI, and drives the worker
 * services that download items, load and save the map under a cache file name, and record
 * downloads that belong to another cache file. Requests arrive through the AudioCacheManager
 * methods or through onStartCommand actions. Work goes to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater by intent, and their local broadcasts come back to the
 * four inner receivers, which update item status and rebroadcast AudioCache events. The shared
 * state is cacheMap with currentFilename, the savingFilename and loadingFilename in-flight guards,
 * the pendingDownloads set, and the activeDownloads count that keeps the foreground notification
 * alive. onCreate must run before any request, since it sets the broadcast manager and attaches
 * the status listener.
 */
package com.qualato.jordandev;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The item accessors below delegate to cacheMap. When cacheMap is null, which is the state after
 * onDestroy, they return false, an empty string or CacheItem.empty(), or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Assigned only in onCreate. Every broadcast helper and every receiver registration
	 * dereferences it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager			broadcastManager;

	/**
	 * Static, so the registry is shared by every instance of this service in the process and
	 * outlives onDestroy. It stays null until the first registerCacheMap with a non-empty name,
	 * and findCacheMap treats null as empty.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Name of the cache file that cacheMap belongs to. Downloads are tagged with it, and receivers
	 * compare the tag against it to decide whether a broadcast concerns the current map.
	 */
	String currentFilename = "";
	/**
	 * When non-empty, this is a load deferred until the running save ends. Each terminal saver
	 * result for savingFilename starts it and clears it, and startLoader clears it when it starts
	 * that same name.
	 */
	private String queuedLoadFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Names of the save and the load currently running, or empty. startSaver and startLoader
	 * refuse a name equal to them, and the receivers ignore results whose FILENAME does not match,
	 * resetting the guard to empty on a terminal result.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * Wall-clock stamps compared by hasUnsavedChanges. lastChangeTime moves on each item status
	 * change and each adopted load; lastSaveTime moves on each accepted SAVED result.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * URIs whose download was requested or reported as running and has not reached a terminal
	 * broadcast. Created lazily and reset to null when emptied, so readers must treat null as no
	 * pending downloads.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of started downloads not yet finished; the foreground notification is removed when it
	 * drops to zero.
	 */
	private int activeDownloads;
	/**
	 * Built once and reused, so progress updates change the same builder that was used for
	 * startForeground.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;
	/**
	 * Turns the map's deletion result into a DELETED broadcast, or into an ERROR broadcast whose
	 * message is unable_to_delete_file formatted with the target path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String fromUri, String toPath,
				boolean deleted) {
			if (deleted) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri,
						getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Field initializers run in textual order during construction, so deleteListener must stay
	 * declared above this line or the map would receive null. onCreate attaches the status
	 * listener to this map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(),
			deleteListener);
	/**
	 * Optional second observer, called after the STATUS_CHANGE broadcast when non-null.
	 */
	private AudioCacheManager.StatusListener listener;
	/**
	 * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true until the next
	 * accepted save. It then broadcasts STATUS_CHANGE carrying the status enum name and the URI.
	 */
	private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.jordandev.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.jordandev.extra.STATUS", status.name());
			intent.putExtra("com.example.jordandev.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * The size argument given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Every download request that starts the downloader adds one here. The count only falls
	 * in the receivers' terminal branches (done, cancelled, error). When it reaches zero, the
	 * cache is saved if changed and the foreground notification is removed.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		// Progress updates notify with this same id, so they replace this notification rather than
		// posting a second one.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Ignores a null or empty name. A non-null map is stored under the name, replacing any earlier
	 * one, and a null map removes the entry. For example, registerCacheMap("a", null) after
	 * registerCacheMap("a", m) leaves findCacheMap("a") returning null.
	 */
	public static void registerCacheMap(String fileName,
			AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Stores a true flag in the private preferences file named AudioCacheService, under
	 * "notfound_" followed by the name; for example, name x gives key notfound_x. A null or empty
	 * name writes nothing. apply() updates memory at once and writes to disk in the background.
	 */
	private static void markNotFound(Context context, String uri) {
		if (uri != null && uri.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + uri, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the name before starting the saver, so the map is reachable through
	 * findCacheMap by that name. A request for the name already being saved is dropped, not
	 * queued. A different name replaces savingFilename, so only results for the latest save are
	 * accepted. On Android O and later ContextCompat starts this as a foreground service, which
	 * obliges that service to call startForeground.
	 */
	private void startSaver(String name, AudioCacheMap audioCacheMap) {
		if (name != null && name.length() > 0 && audioCacheMap != null
				&& !name.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			saverIntent.putExtra("com.example.jordandev.extra.FILENAME", name);
			registerCacheMap(name, audioCacheMap);
			savingFilename = name;

			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Saves the current map under the given name, which need not be currentFilename; startSaver
	 * ignores null or empty names.
	 */
	final void saveCache(String name) {
		startSaver(name, cacheMap);
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap findCacheMap(String name) {
		AudioCacheMap retVal = null;
		if (name != null && name.length() > 0 && cacheMaps != null) {
			retVal = cacheMaps.get(name);
		}
		return retVal;
	}

	/**
	 * If no map is registered under the name, a fresh empty map becomes current, is registered,
	 * and a load is requested. Otherwise the registered map gets this service's listeners and
	 * becomes current; first, when loadIfMissing is set and the two maps differ, its mergeFrom is
	 * called with the old current map. In both cases currentFilename becomes the new name, so
	 * later downloads are tagged with it.
	 */
	final void switchCache(String fileName, boolean loadIfMissing) {
		AudioCacheMap newCache = findCacheMap(fileName);
		if (newCache == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (loadIfMissing && cacheMap != null && newCache != cacheMap) {
				newCache.mergeFrom(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFilename = fileName;

	}

	/**
	 * Saves under currentFilename only when a change is newer than the last save; with an empty
	 * currentFilename startSaver does nothing.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Uses startService rather than a foreground start, unlike the saver. A second request for the
	 * name already loading is ignored. loadingFilename is set before the start so the loader's
	 * results for that name are accepted.
	 */
	final void startLoader(String name) {
		if (name != null && name.length() > 0 && !name.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.jordandev.extra.FILENAME", name);
			loadingFilename = name;

			startService(loaderIntent);
			if (name.equals(queuedLoadFilename)) {
				queuedLoadFilename = "";
			}
		}
	}

	/**
	 * Shared by saver and loader cancellations; only the FILENAME extra tells them apart.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.jordandev.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.jordandev.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a load has been adopted or merged, carrying the cache file name.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.jordandev.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.jordandev.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when a request finds the file already on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.jordandev.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.jordandev.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.jordandev.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.jordandev.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.jordandev.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.jordandev.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE, so
	 * ERROR listeners must accept a missing message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.jordandev.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.jordandev.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.jordandev.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.jordandev.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.jordandev.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.jordandev.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.jordandev.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.jordandev.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/* LOGIC */
	private boolean hasUnsavedChanges() {
		// Strictly greater: a change and a save stamped in the same millisecond count as saved,
		// and with both still at their initial 0 nothing is unsaved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The channel id must match the channel onCreate creates on Android O and later.
	 * setOnlyAlertOnce stops the frequent progress rebuilds from alerting again, and setOngoing
	 * stops the user from swiping the notification away while downloads run.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)

							.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public final boolean downloadFile(String uri) {
		// Plain download: no overwrite, no autoplay, no completion intent.
		return downloadWithOptions(uri, false, false, null);
	}

	/**
	 * Set semantics make repeated adds for the same URI harmless.
	 */
	private void markPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}

		pendingDownloads.add(fromUri);

	}

	final boolean isPending(String fromUri) {
		boolean retVal = false;
		if (pendingDownloads != null && fromUri != null) {
			retVal = pendingDownloads.contains(fromUri);
		}
		return retVal;
	}

	/**
	 * Returns true in three cases. If the URI is already pending, no second download starts. If it
	 * is already downloaded and its file exists, the status becomes READY and ALREADY_IN_CACHE is
	 * sent. Otherwise true means a download was started. It returns false for a null or empty URI,
	 * a null map, or no connection.
	 */
	@Override
	public final boolean downloadWithOptions(String fromUri, boolean overwrite,
			boolean autoPlay, PendingIntent onComplete) {
		if (isPending(fromUri)) {
			return true;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// With overwrite false, a downloaded entry short-circuits only if its file still
			// exists; a recorded file that is gone falls through and is downloaded again.
			if (!overwrite && cacheMap.isDownloaded(fromUri)) {
				String existingFile = cacheMap.getFilePath(fromUri);

				if (new File(existingFile).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, existingFile);
					return true;
				}
			}

			// Without a connection the status is left unchanged, nothing is started and false is
			// returned.
			if (NetworkChecker.isConnected()) {
				// Setting QUEUED fires statusListener, which stamps lastChangeTime and broadcasts
				// STATUS_CHANGE.
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				// Creates the cache directory and any parents. The result is ignored, since mkdirs
				// also returns false when the directory already exists.
				new File(cacheMap.getDirectory()).mkdirs();

				// Show and reset notification
				final Notification notification = getNotificationBuilder()
						.setContentText("").build();
				// Counted before the downloader is started, so the count is already raised when
				// this download's terminal broadcast arrives.
				startForegroundNotification(notification);

				// The generated name is stored first so that getFilePath below returns the new
				// file's path for TO_PATH.
				String fileName = cacheMap.generateFileName(fromUri);
				cacheMap.setFileName(fromUri, fileName);

				Intent downloadIntent = new Intent(this,
						FileDownloader.class);

				downloadIntent.putExtra("com.example.jordandev.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.example.jordandev.extra.TO_PATH",
						cacheMap.getFilePath(fromUri));
				downloadIntent.putExtra(
						"com.example.jordandev.extra.ACCEPT_HEADER",
						"audio/*");

				downloadIntent.putExtra("com.example.jordandev.extra.AUTOPLAY",
						autoPlay);
				// Tags the download with the cache file current at request time.
				// FileDownloaderReceiver compares this tag with currentFilename when results
				// arrive, and the two differ if the cache was switched in the meantime.
				downloadIntent.putExtra("com.example.jordandev.extra.AUDIO_CACHE_FILENAME",
						currentFilename);
				downloadIntent.putExtra("com.example.jordandev.extra.TIMESTAMP",
						System.currentTimeMillis());
				if (onComplete != null) {
					downloadIntent.putExtra("com.example.jordandev.extra.AUTOPLAY_INTENT",
							onComplete);
				}
				downloadIntent.putExtra("com.example.jordandev.extra.OVERWRITE",
						false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");

				downloadIntent
						.putStringArrayListExtra(
								"com.example.jordandev.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptable);
				startService(downloadIntent);

				// Marked only once the downloader has been started, so later requests for the URI
				// return early until a terminal broadcast removes it.
				markPending(fromUri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true once the request passes the checks, not once the file is gone. It requires a
	 * map, a non-empty URI, a connection and a downloaded item; the deletion itself runs
	 * asynchronously through FileDeleter. Any other case returns false.
	 */
	@Override
	public final boolean deleteFile(final String uri) {

		if (cacheMap != null) {
			if (uri != null && uri.length() > 0 && NetworkChecker
					.isConnected() &&
					cacheMap.isDownloaded(uri)) {
				if (cacheMap != null) {
					final String path = cacheMap.getFilePath(uri);
					if (path != null && path.length() > 0) {
						// If the file is already missing, the entry is unpinned and set to READY
						// at once, without a DELETED broadcast.
						if (new File(path).exists()) {

							FileDeleter fileDeleter = new FileDeleter(
									new FileDeleter.DeleteCallback() {
										@Override
										public final void onResult(
												boolean deleted) {
											// On success the item is unpinned and set back to
											// READY before DELETED is sent, so the STATUS_CHANGE
											// broadcast goes out first.
											if (deleted) {
												cacheMap.setPinned(uri, false);
												cacheMap.setStatus(uri,
														CacheItem.Status.READY);

												broadcastDeleted(uri, path);
											} else {
												broadcastErrorMessage(uri, getString(
														R.string.unable_to_delete_file,
														path));
											}
										}
									});
							fileDeleter.execute(path);

						} else {
							cacheMap.setPinned(uri, false);
							cacheMap.setStatus(uri, CacheItem.Status.READY);
						}
					}

				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		CacheItem retVal;
		if (cacheMap != null) {
			retVal = cacheMap.getItem(fromUri);
		} else {
			retVal = CacheItem.empty();
		}
		return retVal;
	}

	@Override
	public final boolean isInCache(String fromUri) {
		boolean retVal = false;
		if (cacheMap != null) {
			retVal = cacheMap.contains(fromUri);
		}
		return retVal;
	}

	@Override
	public final boolean isDownloaded(String fromUri) {
		boolean retVal = false;
		if (cacheMap != null) {
			retVal = cacheMap.isDownloaded(fromUri);
		}
		return retVal;
	}

	/**
	 * With no map, this setter and the three that follow do nothing.
	 */
	@Override
	public final void setItemStatus(String fromUri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemSize(String fromUri, int size) {
		if (cacheMap != null) {
			cacheMap.setSize(fromUri, size);
		}
	}

	@Override
	public final void setItemPinned(String fromUri, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(fromUri, pinned);
		}
	}

	@Override
	public final void setItemSizeAndStatus(String fromUri, int size,
			CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setSizeAndStatus(fromUri, size, status);
		}
	}

	/**
	 * Returns an empty string rather than null when there is no map; the two getters below do the
	 * same.
	 */
	@Override
	public final String getCacheDirectory() {
		String retVal = "";
		if (cacheMap != null) {
			retVal = cacheMap.getDirectory();
		}
		return retVal;
	}

	@Override
	public final String getItemFilePath(String fromUri) {
		String retVal = "";
		if (cacheMap != null) {
			retVal = cacheMap.getFilePath(fromUri);
		}
		return retVal;
	}

	@Override
	public final String getItemFileName(String fromUri) {
		String retVal = "";
		if (cacheMap != null) {
			retVal = cacheMap.getFileName(fromUri);
		}
		return retVal;
	}

	// LIFECYCLE
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Order matters here. broadcastManager is set first because the receiver registrations
		// below use it, and the channel is created before any notification is built with its id.
		// The channel is low importance and hidden on the lock screen, with no badge, lights or
		// vibration.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(
							R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer normally leaves a map here; this replaces a null map or the EMPTY
		// sentinel.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

		}
		// Status changes are broadcast and stamped only from this point on.
		cacheMap.statusListener = statusListener;

		// The null checks register each receiver at most once; onDestroy unregisters them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.example.jordandev.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.jordandev.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.jordandev.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.jordandev.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.jordandev.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.jordandev.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.jordandev.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.jordandev.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears the guard so that the first save of any name is accepted.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.example.jordandev.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.jordandev.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.jordandev.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Clears the guard so that the first load of any name is accepted.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.example.jordandev.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.jordandev.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.jordandev.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no worker result can reach the map while it is
		// being torn down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// The guard is cleared before saveIfChanged below, so the final save is not refused
			// when the same name was still being saved. Its SAVED result is no longer received
			// here.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cacheMap and currentFilename are still set.
		saveIfChanged();

		if (cacheMap != null) {
			// Detaching the listeners stops a map that stays in the static registry from calling
			// back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the platform to call onRebind for later clients instead of onBind.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM only ensure the service is running, and
		// unknown actions do nothing. START_NOT_STICKY means the system does not restart the
		// service after killing it.
		final String action = intent.getAction();

		if (action.equals("com.example.jordandev.AudioCache.action.START")) {
		} else if (action.equals("com.example.jordandev.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFilename; if both are empty,
			// startSaver ignores the request.
			String name = intent.getStringExtra("com.example.jordandev.extra.FILENAME");
			if ((name == null || name.length() == 0) &&
					currentFilename != null &&
					currentFilename.length() > 0) {
				name = currentFilename;
			}

			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// save; by default it always runs.
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.example.jordandev.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(name);
			}
		} else if (action.equals("com.example.jordandev.AudioCache.action.LOAD_CACHE")) {
			String name = intent.getStringExtra("com.example.jordandev.extra.FILENAME");
			if ((name == null || name.length() == 0) &&
					currentFilename != null &&
					currentFilename.length() > 0) {
				name = currentFilename;
			}
			// The loader's LOADED is adopted only for the current file.
			currentFilename = name;
			startLoader(name);
		} else if (action.equals("com.example.jordandev.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.example.jordandev.AudioCache.action.DOWNLOAD")) {
			// The extras mirror the parameters of downloadWithOptions; a missing FROM_URI makes it
			// return false.
			String fromUri = intent
					.getStringExtra("com.example.jordandev.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.example.jordandev.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra(
					"com.example.jordandev.extra.AUTOPLAY", false);
			PendingIntent onComplete = intent
					.getParcelableExtra("com.example.jordandev.extra.AUTOPLAY_INTENT");
			downloadWithOptions(fromUri, overwrite, autoPlay, onComplete);
		} else if (action.equals("com.example.jordandev.AudioCache.action.DELETE")) {
			String fromUri = intent
					.getStringExtra("com.example.jordandev.extra.FROM_URI");
			// Deletes only if the checks in deleteFile pass; the result is not reported back to
			// the sender.
			deleteFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/* RECEIVERS */

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR
		 * broadcasts. Each is acted on only if its download was tagged with currentFilename or its
		 * URI is in the current map. DOWNLOADED is also forwarded to the updater when it belongs
		 * to another cache file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent
					.getStringExtra("com.example.jordandev.extra.AUDIO_CACHE_FILENAME");
			// A missing AUDIO_CACHE_FILENAME makes current false, leaving membership in the map as
			// the only way in.
			boolean current = fileName != null
					&& fileName.equals(AudioCacheService.this.currentFilename);

			if ("com.example.jordandev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.example.jordandev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!current && !(AudioCacheService.this.cacheMap
							.contains(fromUri))) {
					} else {
						// A download reported as running is marked pending too, so a request for
						// the same URI made now returns early instead of starting a second
						// download.
						String path = intent
								.getStringExtra("com.example.jordandev.extra.TO_PATH");
						AudioCacheService.this.cacheMap
								.setStatus(fromUri,
										CacheItem.Status.DOWNLOADING);
						markPending(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.example.jordandev.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.example.jordandev.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.example.jordandev.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.example.jordandev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.example.jordandev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (current || AudioCacheService.this.cacheMap
							.contains(fromUri)) {
						String path = intent
								.getStringExtra("com.example.jordandev.extra.TO_PATH");
						// Completed downloads are pinned and marked DOWNLOADED before autoplay or
						// any broadcast.
						AudioCacheService.this.cacheMap.setPinned(fromUri,
								true);
						AudioCacheService.this.cacheMap
								.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						boolean isAutoPlay = intent
								.getBooleanExtra("com.example.jordandev.extra.AUTOPLAY",
										false);

						if (isAutoPlay) {
							PendingIntent onComplete = intent.getParcelableExtra(
									"com.example.jordandev.extra.AUTOPLAY_INTENT");
							// A cancelled PendingIntent is ignored, so the pending and count
							// bookkeeping below still runs.
							if (onComplete != null) {
								try {
									onComplete.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Only downloads that are current or pending lower the count. Example: two
						// downloads start and activeDownloads is 2. The first DOWNLOADED leaves 1
						// and the notification stays. The second brings it to 0, so the map is
						// saved if changed and stopForeground(true) removes the notification. The
						// clamp at 0 keeps extra terminal broadcasts from making the count
						// negative.
						boolean active = current;
						if (current || isPending(fromUri)) {
							active = true;

						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						if (active) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded by the updater service
					if (!current) {
						// This runs after the block above, so a URI from another cache file that
						// is also in the current map updates the map there and is still forwarded
						// here. The updater intent carries all the original extras, then KEY, PATH
						// and the cache file name are set explicitly. The updater's results come
						// back to AudioCacheUpdaterReceiver.
						String toPath = intent
								.getStringExtra("com.example.jordandev.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent(
									"com.example.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									AudioCacheService.this
											.getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra(
									"com.example.jordandev.extra.AUDIO_CACHE_FILENAME",
									fileName);
							updaterIntent.putExtra("com.example.jordandev.extra.KEY",
									fromUri);
							updaterIntent.putExtra("com.example.jordandev.extra.PATH",
									toPath);

							ContextCompat.startForegroundService(AudioCacheService.this,
									updaterIntent);
						}
					}

				}
				return;
			}

			if ("com.example.jordandev.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.example.jordandev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!current && !(AudioCacheService.this.cacheMap
							.contains(fromUri))) {
					} else {
						// Missing byte counts default to 0, which gives a progress bar with max 0.
						// The long counts are narrowed to int for setProgress, so they are
						// meaningful only up to Integer.MAX_VALUE bytes.
						long currentProgress = intent
								.getLongExtra(
										"com.example.jordandev.extra.PROGRESS_BYTES",
										0);
						long progressSize = intent.getLongExtra(
								"com.example.jordandev.extra.TOTAL_BYTES", 0);
						String path = intent
								.getStringExtra("com.example.jordandev.extra.TO_PATH");
						// Shows only the last path segment, splitting on '/' or else on '\\'. For
						// example, /data/cache/song.mp3 gives song.mp3, and a path with no
						// separator is shown whole.
						String fileDisplay = "";
						if (path != null) {
							int slash = path.lastIndexOf('/');
							if (slash < 0) {
								slash = path.lastIndexOf('\\');
							}
							if (slash < 0) {
								fileDisplay = path;
							} else {
								fileDisplay = path.substring(slash + 1);
							}
						}
						final Notification notification = getNotificationBuilder()
								.setContentText(fileDisplay).setProgress(
										(int) progressSize,
										(int) currentProgress, false)
								.build();

						// Uses the same id as startForeground, so this updates the foreground
						// notification in place.
						notificationManager.notify(
								R.id.audio_download_notification,
								notification);
					}
				}
				return;
			}

			if ("com.example.jordandev.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.example.jordandev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!current && !(AudioCacheService.this.cacheMap
							.contains(fromUri))) {
					} else {
						// Cancellation sets CANCELLED and follows the same pending and count
						// bookkeeping as DOWNLOADED, without autoplay or a DOWNLOADED broadcast.
						AudioCacheService.this.cacheMap
								.setStatus(fromUri,
										CacheItem.Status.CANCELLED);
						boolean active = current;
						if (current || isPending(fromUri)) {
							active = true;

						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if (active) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.example.jordandev.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.example.jordandev.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!current && !(AudioCacheService.this.cacheMap
							.contains(fromUri))) {
					} else {
						AudioCacheService.this.cacheMap
								.setStatus(fromUri, CacheItem.Status.ERROR);

						// A non-empty downloader message is forwarded on ERROR without a FILE
						// extra; otherwise broadcastError sends ERROR with an empty FILE.
						String errorMessage = intent.getStringExtra(
								"com.example.jordandev.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.example.jordandev.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.example.jordandev.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						// Same pending and count bookkeeping as the other terminal branches, so a
						// failed download still releases the foreground notification.
						boolean active = current;
						if (current || AudioCacheService.this.isPending(
								fromUri)) {
							active = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if (active) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}

	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Accepts only results for the name in savingFilename. Every terminal result clears the
		 * guard and starts any queued load. Only SAVED moves lastSaveTime, so after CANCELLED or
		 * ERROR the changes still count as unsaved and the next saveIfChanged tries again.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.jordandev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String name = intent
						.getStringExtra("com.example.jordandev.extra.FILENAME");
				if (name != null && name.equals(savingFilename)) {

					// From here hasUnsavedChanges is false until the next status change or adopted
					// load.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.jordandev.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.jordandev.extra.FILENAME",
							name);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (queuedLoadFilename != null &&
							queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			} else if ("com.example.jordandev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String name = intent
						.getStringExtra("com.example.jordandev.extra.FILENAME");
				if (name != null && name.equals(savingFilename)) {
					broadcastCancelled(name);
					savingFilename = "";
					if (queuedLoadFilename != null &&
							queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}

			} else if ("com.example.jordandev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String name = intent
						.getStringExtra("com.example.jordandev.extra.FILENAME");
				if (name != null && name.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedLoadFilename != null &&
							queuedLoadFilename.length() > 0) {
						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}

	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * LOADED has two modes, chosen by MERGE_AND_DELETE. In both, lastChangeTime is stamped
		 * when the result is used, so the resulting map counts as unsaved. In merge mode,
		 * CANCELLED and ERROR are ignored, and FILE_NOT_FOUND only records the name as not found.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.jordandev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String name = intent
						.getStringExtra("com.example.jordandev.extra.FILENAME");
				if (name != null && name.length() > 0) {
					boolean shouldBroadcast = false;
					boolean mergeAndDelete = intent
							.getBooleanExtra(
									"com.example.jordandev.extra.MERGE_AND_DELETE",
									false);
					if (mergeAndDelete) {
						// Merge the loaded cache into the current one, then delete its file
						if (name != null && name.length() > 0) {
							if (!name.equals(currentFilename)) {
								// In merge mode the map registered for the other file gets this
								// service's listeners and has its mergeFrom called with the
								// current map. It then becomes cacheMap and is registered under
								// currentFilename. Nothing happens when no map is registered under
								// the name.
								AudioCacheMap cache = findCacheMap(name);
								if (cache != null) {
									if (cache != null) {

										cache.deleteListener = deleteListener;
										cache.statusListener = statusListener;
										if (cache != cacheMap &&
												cacheMap != null) {
											cache.mergeFrom(cacheMap);
										}
										cacheMap = cache;
										registerCacheMap(currentFilename,
												cacheMap);
									}

									// getFileStreamPath resolves the name inside the app's private
									// files directory. The file is deleted in the background and
									// the outcome is ignored.
									File cacheFile = getFileStreamPath(
											name);
									final String path = cacheFile
											.getAbsolutePath();

									if (cacheFile.exists()) {
										FileDeleter fileDeleter = new FileDeleter(
												new FileDeleter.DeleteCallback() {
													@Override
													public void onResult(
															boolean deleted) {
													}
												});
										fileDeleter.execute(path);
									}

									// The merged file's name is flagged not found in preferences
									// and dropped from the registry, since its map now serves as
									// the current one under currentFilename.
									markNotFound(AudioCacheService.this, name);

									if (name != null &&
											name.length() > 0 &&
											cacheMaps != null) {
										cacheMaps.remove(name);
									}

									shouldBroadcast = true;
								}
							}
						}

						if (shouldBroadcast) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(name);
						}
					} else {
						// Ordinary loads are adopted only for the current file. switchCache picks
						// up the map registered under the name and calls its mergeFrom with the
						// previous map.
						if (name.equals(currentFilename)) {

							switchCache(name, true);
							if (name.equals(queuedLoadFilename)) {
								queuedLoadFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(name);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.example.jordandev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String name = intent
						.getStringExtra("com.example.jordandev.extra.FILENAME");
				// Cancellation is reported only for the load in flight.
				if (name != null && name.equals(loadingFilename)) {
					broadcastCancelled(name);
					loadingFilename = "";
				}

			} else if ("com.example.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String name = intent
						.getStringExtra("com.example.jordandev.extra.FILENAME");
				boolean mergeAndDelete = intent
						.getBooleanExtra(
								"com.example.jordandev.extra.MERGE_AND_DELETE",
								false);
				// For a merge-mode load the missing file is only recorded in preferences; for the
				// load in flight it is reported as a generic ERROR.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, name);
				} else if (name != null && name.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.example.jordandev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String name = intent
						.getStringExtra("com.example.jordandev.extra.FILENAME");
				boolean mergeAndDelete = intent
						.getBooleanExtra(
								"com.example.jordandev.extra.MERGE_AND_DELETE",
								false);
				// Merge-mode errors are dropped silently.
				if (!mergeAndDelete && name != null &&
						name.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}

	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles results from AudioCacheUpdater, which is started for downloads tagged with
		 * another cache file. It does not touch cacheMap. It finishes the pending and count
		 * bookkeeping, and on SAVED it also runs autoplay and sends DOWNLOADED.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.jordandev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.jordandev.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.jordandev.extra.PATH");

					boolean isAutoPlay = intent
							.getBooleanExtra("com.example.jordandev.extra.AUTOPLAY",
									false);

					if (isAutoPlay) {
						PendingIntent onComplete = intent.getParcelableExtra(
								"com.example.jordandev.extra.AUTOPLAY_INTENT");
						if (onComplete != null) {
							try {
								onComplete.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only a still-pending key lowers the count, so each download lowers it once.
					// Take a URI from another file that is also in the current map:
					// FileDownloaderReceiver has already removed it from pending and decremented,
					// so SAVED here leaves the count alone. For a URI not in the map, the
					// downloader receiver skipped it, so the decrement happens here.
					boolean active = false;
					if (isPending(key)) {
						active = true;
					}
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(key, path);

					if (active) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

				}
			} else if ("com.example.jordandev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// CANCELLED and ERROR from the updater send no broadcast; they only release a
				// pending key and lower the count.
				String key = intent.getStringExtra("com.example.jordandev.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

			} else if ("com.example.jordandev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.jordandev.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
