/*
 * Performs one HTTP download per intent, in arrival order, on the IntentService worker thread. The
 * status and content-type checks come before the output file is opened, so a rejected answer
 * leaves no file behind. Progress is measured against Content-Length and reported only when the
 * whole percentage changes. Every outcome goes out as a local broadcast whose action ends in the
 * outcome's name.
 */
package syvito.sudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches syvito.sudais.extra.FROM_URI into the file syvito.sudais.extra.TO_PATH, off the main
 * thread. Broadcasts DOWNLOADING when the transfer starts, PROGRESS on each new whole percent,
 * DOWNLOADED when the file is complete, and ERROR with a message on an HTTP error status, a
 * refused MIME type or a failed transfer. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader() {
		super("FileDownloader");
	}
	
	private void broadcast(Intent request, String action, Intent result) {
		result.setAction("syvito.sudais.FileDownloader.broadcast." + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The request extras are added last, so on a name clash they override the result's own
		// extras.
		result.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
	
	private void broadcastError(Intent request, String message) {
		broadcast(request, "ERROR", new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("syvito.sudais.extra.FROM_URI"))
				.openConnection();
			String accept = intent.getStringExtra("syvito.sudais.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			
			int code = connection.getResponseCode();
			// Any 2xx code passes. A 404 gives 404 / 100 = 4 and the error "HTTP 404 Not Found".
			if (code / 100 != 2) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("syvito.sudais.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// Parameters are cut off and the case is folded, so "text/HTML; charset=utf-8"
				// becomes text/html. The refused list must hold lowercase types to match.
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mimeType)) {
					broadcastError(intent, "Unacceptable MIME type " + mimeType);
					return;
				}
			}
			
			// This is -1 when the server sends no length, which turns progress reporting off
			// below.
			long totalBytes = connection.getContentLengthLong();
			broadcast(intent, "DOWNLOADING", new Intent());
			
			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(intent.getStringExtra("syvito.sudais.extra.TO_PATH"))) {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// Starting at -1 makes the first chunk always report. With 20000 bytes read 8192
				// at a time, the reported percentages are 40, 81 and 100.
				long percent = -1;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (totalBytes > 0 && progressBytes * 100 / totalBytes != percent) {
						percent = progressBytes * 100 / totalBytes;
						broadcast(intent, "PROGRESS", new Intent()
							.putExtra("syvito.sudais.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("syvito.sudais.extra.TOTAL_BYTES", totalBytes));
					}
				}
			}
			broadcast(intent, "DOWNLOADED", new Intent());
		}
		catch (IOException e) {
			// Malformed URLs, connection failures and write failures all end here, and the message
			// is the exception's toString.
			broadcastError(intent, e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
