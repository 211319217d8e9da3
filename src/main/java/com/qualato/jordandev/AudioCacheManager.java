/*
 * Declares the cache operations a client uses, all keyed by source URI: starting and deleting
 * downloads, reading an entry, changing its size, pin and status, and finding where its file
 * lives.
 */
package com.qualato.jordandev;

import android.app.PendingIntent;

/**
 * What a client of the audio cache calls, for example through the binder of AudioCacheService.
 */
public interface AudioCacheManager {
	boolean downloadFile(String uri);

	boolean downloadWithOptions(String fromUri, boolean overwrite,
			boolean autoPlay, PendingIntent onComplete);

	boolean deleteFile(String uri);

	CacheItem getItem(String fromUri);

	boolean isInCache(String fromUri);

	boolean isDownloaded(String fromUri);

	void setItemStatus(String fromUri, CacheItem.Status status);

	void setItemSize(String fromUri, int size);

	void setItemPinned(String fromUri, boolean pinned);

	void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);

	String getCacheDirectory();

	String getItemFilePath(String fromUri);

	String getItemFileName(String fromUri);

	/**
	 * AudioCacheMap.setStatus calls this on every status change while it holds that map's lock.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
