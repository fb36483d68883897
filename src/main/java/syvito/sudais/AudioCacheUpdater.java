/*
 * Makes a finished download permanent in the cache file named by the request, even when the
 * service has since switched to another file. The live registered map is preferred, so memory and
 * file agree. Otherwise a copy is read from disk. The result is written back with
 * AudioCacheSaver.writeFile.
 */
package syvito.sudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (SET_DOWNLOADED): the key is
 * cached at its path with status DOWNLOADED, in the map registered under that name or else in
 * the file as the loader reads it, and the file is written as the saver does. Broadcasts SAVED
 * with the extras it was given; CANCELLED, recording nothing, for a file that was merged away;
 * ERROR when reading or writing fails.
 */
public class AudioCacheUpdater extends IntentService
{
	static final int NOTIFICATION_ID = 3;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("syvito.sudais.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("syvito.sudais.extra.KEY");
		String path = intent.getStringExtra("syvito.sudais.extra.PATH");
		
		String action = "syvito.sudais.AudioCacheUpdater.broadcast.SAVED";
		if (AudioCacheService.isNotFound(this, filename)) {
			action = "syvito.sudais.AudioCacheUpdater.broadcast.CANCELLED";
		}
		else {
			try {
				// Changing the registered map also informs its status listener. A map read from
				// disk has no listener and is not registered.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheLoader.readFile(this, filename);
					}
					catch (FileNotFoundException e) {
						// A file that does not exist yet starts as an empty map, so the first
						// download into a new cache creates the file.
						map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					}
				}
				// Only the last path segment is stored, because pathOf rebuilds the full path from
				// the cache folder: ".../AudioCache/host_1.mp3" is recorded as host_1.mp3.
				map.setFilename(key, new File(path).getName());
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				
				AudioCacheSaver.writeFile(this, filename, map);
			}
			catch (IOException e) {
				action = "syvito.sudais.AudioCacheUpdater.broadcast.ERROR";
			}
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra hands KEY, PATH and the file name back to the receiver.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
