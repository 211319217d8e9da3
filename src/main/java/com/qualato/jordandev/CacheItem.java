/*
 * Serializable value stored in AudioCacheMap, whose setters write these package-private fields
 * directly.
 */
package com.qualato.jordandev;

import java.io.Serializable;

/**
 * One entry of the audio cache: the name of its file in the cache directory, its size, whether
 * it is pinned (kept, as a downloaded file is) and its status.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String fileName = "";
	int size;
	boolean pinned;
	Status status = Status.READY;

	/**
	 * Returns a new object on each call, so the one AudioCacheMap.getItem returns for an unknown
	 * URI is tied to no map.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
