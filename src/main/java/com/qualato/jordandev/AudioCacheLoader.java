/*
 * Restores a serialized AudioCacheMap on the IntentService worker thread, one request at a time,
 * registers it with AudioCacheService and then reports by local broadcast. The static read
 * reverses what AudioCacheSaver.write produced. AudioCacheUpdater also calls read when no map is
 * registered under a name.
 */
package com.qualato.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads the cache map saved in the app's private file FILENAME, registers it under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it
 * cannot. Each broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * openFileInput throws FileNotFoundException before the try when the file is missing. Once the
	 * file is open, the stream is closed in finally whether or not the object reads.
	 */
	static AudioCacheMap read(Context context, String name) throws IOException {
		InputStream file = context.openFileInput(name);
		try {
			return (AudioCacheMap) new ObjectInputStream(file).readObject();
		} catch (ClassNotFoundException e) {
			// Rewrapped so that every read failure reaches callers as one IOException type, which
			// onHandleIntent reports as ERROR.
			throw new IOException(e.toString());
		} finally {
			file.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.example.jordandev.extra.FILENAME");
		String action;

		try {
			AudioCacheService.registerCacheMap(name, read(this, name));
			action = "com.example.jordandev.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.example.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.example.jordandev.AudioCacheLoader.broadcast.ERROR";
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.jordandev.extra.FILENAME", name);
		// Passed back unchanged, or as false when the request lacked it, so the receiver knows
		// what the requester asked for.
		result.putExtra("com.example.jordandev.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.jordandev.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
