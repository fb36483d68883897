/*
 * Loads a saved cache file into memory on a worker thread and reports the outcome by local
 * broadcast. A file already marked not found is skipped without touching storage. Otherwise
 * readFile builds a fresh map at the default size, and putCacheMap registers it under the file's
 * name, where getCacheMap can later find it. The result carries the file name and the merge flag,
 * so the receiver can decide what to do with the loaded map.
 */
package syvito.sudais;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file named by syvito.sudais.extra.FILENAME into a new map, registers it under
 * that name and broadcasts LOADED; FILE_NOT_FOUND when the file is missing or was merged away,
 * ERROR when reading fails. syvito.sudais.extra.MERGE_AND_DELETE is handed on to the broadcast.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	/**
	 * Throws FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		// There is no delete callback here, so entries pushed out while reading still have their
		// files deleted, but no result is reported.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = context.openFileInput(filename)) {
			map.read(in);
		}
		return map;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		
		String action = "syvito.sudais.AudioCacheLoader.broadcast.LOADED";
		if (AudioCacheService.isNotFound(this, filename)) {
			action = "syvito.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		else {
			try {
				AudioCacheService.putCacheMap(filename, readFile(this, filename));
			}
			catch (FileNotFoundException e) {
				// Also reached when the file disappears between the not-found check and opening
				// it.
				action = "syvito.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			}
			catch (IOException e) {
				action = "syvito.sudais.AudioCacheLoader.broadcast.ERROR";
			}
		}
		
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Missing on the request becomes false.
		result.putExtra("syvito.sudais.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("syvito.sudais.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
