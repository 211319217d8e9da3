/*
 * Marks one cache entry as downloaded and writes the whole map back, combining
 * AudioCacheService.findCacheMap, AudioCacheLoader.read and AudioCacheSaver.write. It runs in the
 * foreground through AudioCacheSaver.startForeground. The result broadcast repeats the request's
 * KEY, PATH and autoplay extras unchanged, so the receiver can carry on with the same download.
 */
package com.qualato.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file that is no longer the current one (SET_DOWNLOADED): the map
 * of AUDIO_CACHE_FILENAME, the registered one or else the one in its file, gets KEY downloaded
 * under PATH's file name and is saved to its file. Broadcasts SAVED, or ERROR, with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.example.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String name = intent.getStringExtra("com.example.jordandev.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.jordandev.extra.KEY");
		String path = intent.getStringExtra("com.example.jordandev.extra.PATH");
		String action = "com.example.jordandev.AudioCacheUpdater.broadcast.ERROR";

		try {
			// A registered map is changed in place, so its current users see the update. Otherwise
			// a copy is read from the file and lives only for this save; a missing file lands in
			// the IOException catch and gives ERROR.
			AudioCacheMap map = AudioCacheService.findCacheMap(name);
			if (map == null) {
				map = AudioCacheLoader.read(this, name);
			}
			// File name and pin are set before the status, so a status listener told DOWNLOADED
			// already sees both. Pinning also keeps trim from evicting the entry.
			map.setFileName(key, new File(path).getName());
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, name, map);
			action = "com.example.jordandev.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.jordandev.extra.KEY", key);
		result.putExtra("com.example.jordandev.extra.PATH", path);
		result.putExtra("com.example.jordandev.extra.AUTOPLAY",
				intent.getBooleanExtra("com.example.jordandev.extra.AUTOPLAY", false));
		result.putExtra("com.example.jordandev.extra.AUTOPLAY_INTENT",
				(Parcelable) intent.getParcelableExtra("com.example.jordandev.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
