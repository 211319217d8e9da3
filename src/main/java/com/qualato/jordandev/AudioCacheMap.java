/*
 * Every setter goes through item(), which creates a missing entry and then trims. Touching a new
 * URI can therefore drop older entries and delete their files. All item access is synchronized on
 * the map, and mergeFrom is the one method that also takes another map's lock. The owner hears of
 * status changes and file deletions through the transient listeners.
 */
package com.qualato.jordandev;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The items of one audio cache, by URI, least recently used first. It keeps at most the size it
 * was made with: past that the least recently used unpinned item is dropped and its file deleted.
 * Saved and loaded by Java serialization, without its listeners.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * With size 0, an item created by a setter is evicted by trim before the setter's change
	 * lands, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * Not serialized, so a loaded map has both listeners null until its owner sets them again.
	 */
	public transient AudioCacheManager.StatusListener statusListener;
	public transient DeleteListener deleteListener;
	private final int size;
	/**
	 * Access order: get and put move an entry to the end, containsKey does not. So contains leaves
	 * the order alone, while getItem, isDownloaded, getFileName and every setter make the item the
	 * most recent.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Tests pinned rather than the status, so an item counts as downloaded only once something
	 * pinned it, as AudioCacheUpdater does.
	 */
	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.pinned;
	}

	public synchronized void setStatus(String uri, CacheItem.Status status) {
		item(uri).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setSize(String uri, int size) {
		item(uri).size = size;
	}

	public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
		setSize(uri, size);
		setStatus(uri, status);
	}

	public synchronized void setPinned(String uri, boolean pinned) {
		item(uri).pinned = pinned;
	}

	public synchronized void setFileName(String uri, String fileName) {
		item(uri).fileName = fileName;
	}

	public synchronized String getFileName(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.fileName : "";
	}

	/** The item's file in the cache directory, or "" when it has none. */
	public synchronized String getFilePath(String uri) {
		String fileName = getFileName(uri);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/** A folder in the temporary directory, which Android sets to the app's cache folder. */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/** A file name that no item of this map has, with the extension of the URI's file. */
	public synchronized String generateFileName(String uri) {
		// The extension is kept only when the dot is past the first character, so a segment like
		// ".mp3" gets none. Example: 3 items named audio0.mp3, audio3.mp3 and audio4.mp3 start the
		// count at 3 and yield audio5.mp3. The name is not reserved, so two calls before a
		// setFileName can return the same one.
		String segment = Uri.parse(uri).getLastPathSegment();
		String extension = "";
		if (segment != null && segment.lastIndexOf('.') > 0) {
			extension = segment.substring(segment.lastIndexOf('.'));
		}
		Set<String> taken = new HashSet<String>();
		for (CacheItem item : items.values()) {
			taken.add(item.fileName);
		}
		int number = items.size();
		String name;
		do {
			name = "audio" + number++ + extension;
		} while (taken.contains(name));
		return name;
	}

	/** Adds the items of the other map that this one lacks. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
			trim();
		}
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
		// Walks from the least recently used entry and skips pinned ones, so a map whose surplus
		// items are all pinned stays above size. Example: with size 2 and A pinned, B, C, D, only
		// B is removed.
		while (items.size() > size && entries.hasNext()) {
			Map.Entry<String, CacheItem> entry = entries.next();
			CacheItem item = entry.getValue();
			if (!item.pinned) {
				entries.remove();
				if (item.fileName.length() > 0) {
					File file = new File(getDirectory(), item.fileName);
					// A file that is already gone counts as deleted, so the listener gets false
					// only when the file still exists.
					boolean deleted = file.delete() || !file.exists();
					if (deleteListener != null) {
						deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
					}
				}
			}
		}
	}

	/**
	 * Serializes under the map's lock so no setter changes items mid-write; defaultWriteObject
	 * skips the transient listeners.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
