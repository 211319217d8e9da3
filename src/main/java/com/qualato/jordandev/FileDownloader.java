/*
 * Handles one download at a time on the IntentService worker thread. The body goes into TO_PATH
 * plus ".part" and is renamed only after it has been read in full, so TO_PATH never holds a
 * partial file. Every broadcast is built by broadcast(), which copies the request's identifying
 * and autoplay extras, so a receiver can match it to its cache entry.
 */
package com.qualato.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH. Broadcasts DOWNLOADING, PROGRESS as it reads,
 * DOWNLOADED when the file is whole, ERROR with ERROR_MESSAGE (nothing is kept then), or
 * CANCELLED when TO_PATH exists and OVERWRITE is false.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.example.jordandev.extra.";
	private static final String BROADCAST = "com.example.jordandev.FileDownloader.broadcast.";

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(toPath);

		// With OVERWRITE false, an existing file ends the request before any network access.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			broadcastManager.sendBroadcast(broadcast(intent, "CANCELLED"));
			return;
		}
		broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));

		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Codes outside 200–299 become an ERROR whose message holds the code and the server's
			// reason phrase, for example HTTP 404 followed by that phrase.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg". List entries must therefore be lowercase.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}

			// getContentLength gives -1 when the length is unknown; the clamp turns that into a
			// TOTAL_BYTES of 0.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at end of stream. One PROGRESS broadcast goes out per read of up
				// to 8192 bytes, so a 1,048,576-byte body read in full buffers sends 128.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					Intent progress = broadcast(intent, "PROGRESS");
					progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					broadcastManager.sendBroadcast(progress);
				}
			} finally {
				in.close();
				out.close();
			}
			if (!part.renameTo(file)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
		} catch (IOException e) {
			// Removes the partial file on any failure, a failed rename included. A file already at
			// TO_PATH is left as it was.
			part.delete();
			Intent error = broadcast(intent, "ERROR");
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
			broadcastManager.sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Missing string extras are copied as null and a missing AUTOPLAY as false.
	 */
	private static Intent broadcast(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
			intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
		}
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		return intent;
	}
}
