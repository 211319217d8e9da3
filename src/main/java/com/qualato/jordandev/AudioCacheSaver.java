/*
 * Writes the registered AudioCacheMap to its private file on the worker thread and broadcasts the
 * outcome. It stays in the foreground while alive through startForeground, which AudioCacheUpdater
 * shares. write is the counterpart of AudioCacheLoader.read and is also used by AudioCacheUpdater.
 */
package com.qualato.jordandev;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.findCacheMap) to the app's
 * private file of that name, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	// Not the id of AudioCacheService's download notification, which stays when this service ends.
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, the saver and the updater go to the foreground. */
	static void startForeground(Service service) {
		// Posts an ongoing notification on the audio_cache channel under NOTIFICATION_ID. Both
		// services call this from onCreate, before any intent is handled.
		service.startForeground(NOTIFICATION_ID,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setOngoing(true).build());
	}

	/**
	 * openFileOutput without MODE_APPEND replaces any earlier content. flush pushes the
	 * ObjectOutputStream's buffered bytes to the file before finally closes the underlying stream.
	 */
	static void write(Context context, String name, AudioCacheMap map) throws IOException {
		OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			ObjectOutputStream out = new ObjectOutputStream(file);
			out.writeObject(map);
			out.flush();
		} finally {
			file.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.example.jordandev.extra.FILENAME");
		// Only a map that is already registered is saved. A name with no registered map ends in
		// ERROR without touching the file.
		AudioCacheMap map = AudioCacheService.findCacheMap(name);
		String action = "com.example.jordandev.AudioCacheSaver.broadcast.ERROR";

		if (map != null) {
			try {
				write(this, name, map);
				action = "com.example.jordandev.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.jordandev.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
