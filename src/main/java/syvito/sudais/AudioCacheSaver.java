/*
 * Writes a registered in-memory map to app-private storage on a worker thread. The map is looked
 * up by file name through getCacheMap and written in AudioCacheMap's tab-separated format by
 * writeFile. The outcome is broadcast locally with the file name. AudioCacheUpdater also uses
 * goForeground and writeFile.
 */
package syvito.sudais;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under syvito.sudais.extra.FILENAME into the app's file of that name,
 * and broadcasts SAVED, or CANCELLED when no map is registered, or ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Differs from AudioCacheUpdater's 3, so each service posts its own foreground notification.
	 */
	static final int NOTIFICATION_ID = 2;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	/**
	 * A service started with startForegroundService must go foreground at once from Android O on.
	 * It uses the "audio_cache" channel that AudioCacheService makes.
	 */
	static void goForeground(Service service, int id) {
		// Below O nothing is done, and the service stays a plain background service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		}
	}
	
	static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier contents, so the file holds exactly the map's current
		// entries.
		try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
			map.write(out);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This is done in onCreate, before any intent is handled, to meet the foreground deadline.
		goForeground(this, NOTIFICATION_ID);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		
		String action = "syvito.sudais.AudioCacheSaver.broadcast.SAVED";
		// A map that was never loaded, or was unregistered, is not written, and the file on disk
		// is left as it is.
		if (map == null) {
			action = "syvito.sudais.AudioCacheSaver.broadcast.CANCELLED";
		}
		else {
			try {
				writeFile(this, filename, map);
			}
			catch (IOException e) {
				action = "syvito.sudais.AudioCacheSaver.broadcast.ERROR";
			}
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
