/*
 * Keeps the in-memory table of downloaded audio for the cache file named by currentFilename and
 * coordinates the background services that download, save, load and update it. Requests arrive
 * through onStartCommand or the AudioCacheController methods; download starts FileDownloader, and
 * the four inner receivers turn the local broadcasts of the downloader, saver, loader and updater
 * back into map updates and outgoing AudioCache broadcasts. foregroundCount and pendingDownloads
 * track started downloads, which are released by downloaded, cancelled or error broadcasts; when
 * the count reaches zero the map is saved if it changed and the foreground notification is
 * removed. A static registry maps cache filenames to maps so maps can be exchanged by name, and a
 * load requested during a save waits in pendingFilename until the save ends.
 */
package syvito.sudais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Name of the cache file whose map is in cacheMap; empty until switchCache sets it. Download
	 * intents carry it, so their later broadcasts can tell whether they belong to this file (the
	 * same flag in FileDownloaderReceiver).
	 */
	String currentFilename = "";
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	LocalBroadcastManager broadcastManager;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Wall-clock stamps compared by hasChangedSinceSave: lastChangeTime moves on every item status
	 * change and merge, lastSaveTime only when the saver reports SAVED.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	
	/**
	 * savingFilename and loadingFilename hold the file a saver or loader is running for, or empty
	 * when idle; the receivers ignore result broadcasts for any other name.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * Single slot for a load deferred by startLoad during a save; a newer deferred load replaces
	 * an older one.
	 */
	private String pendingFilename = "";
	
	/**
	 * Number of started downloads not yet finished; incremented in startForegroundNotification,
	 * decremented by the finishing broadcasts and clamped at zero. The foreground notification
	 * stays up while it is above zero.
	 */
	private int foregroundCount;
	
	/**
	 * Keys of downloads in flight, kept null instead of empty: every removal that empties it sets
	 * it back to null, and isPending checks for null.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Size argument passed to each new AudioCacheMap created by this service.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Turns the map's delete results into outgoing broadcasts: DELETED with key and path on
	 * success, ERROR with a message naming the path otherwise.
	 */
	private AudioCacheMap.DeleteCallback mapListener  = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Map for currentFilename. It gets the delete callback here, but its status listener is
	 * attached only in onCreate or when a map is adopted in switchCache or the merge path.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
	
	private StatusListener statusListener;
	
	/**
	 * Each item status change is stamped so saveIfChanged sees unsaved work, broadcast as
	 * STATUS_CHANGE, and passed on to statusListener when one is set.
	 */
	private StatusListener itemListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	
			
	/**
	 * Progress updates are posted under the same notification id, so they replace this foreground
	 * notification in place.
	 */
	private void startForegroundNotification(Notification note) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, note);
	}
	
	/**
	 * Handles the FileDownloader broadcasts. A broadcast is acted on only when its tagged cache
	 * file is the current one (same) or the current map already has the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String audioCacheFilename = intent.getStringExtra("syvito.sudais.extra.AUDIO_CACHE_FILENAME");
			boolean same = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
			
			// DOWNLOADING marks the item and records it as pending so the finishing broadcast will
			// release a foreground unit.
			if ("syvito.sudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
								
				if (fromUri != null && fromUri.length() > 0 && (same || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					
					addPending(fromUri);
					
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("syvito.sudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (fromUri != null && fromUri.length() > 0) {
					// Marks the item cached, fires the autoplay intent if one was requested, drops
					// the key from pendingDownloads and, when it was pending or the file is
					// current, releases one foreground unit.
					if (same || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						
						// If the item was set to be auto-played, send
						// the autoplay intent.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								// A cancelled PendingIntent is skipped without error; the download
								// still counts as finished.
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {}
							}
						}
						
						// updateNeeded must be computed before the key is removed from
						// pendingDownloads below, since isPending would then return false and the
						// foreground unit would never be released.
						boolean updateNeeded = (same || isPending(fromUri));
						
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(fromUri, toPath);
						
						if (updateNeeded) {
							foregroundCount--;
							// Example: two started downloads give a count of 2; the first finish
							// leaves 1 and the notification stays, the second reaches 0, saves the
							// map if changed and removes the notification.
							if (foregroundCount <= 0) {
								foregroundCount = 0; // just to make sure it's 0
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// Downloads that belong to another cache file are
					// recorded in that file by the updater service.
					if (! same) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						startCacheUpdate(audioCacheFilename, fromUri, toPath, intent);
					}
				}
			}
			else if ("syvito.sudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && (same || cacheMap.hasItem(fromUri))) {
					long progressBytes = intent.getLongExtra("syvito.sudais.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("syvito.sudais.extra.TOTAL_BYTES", 0);
					
					String message = "";
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					if (toPath != null) {
						
						message = toPath;
						
						// Figure out filename
						int slashIndex = message.lastIndexOf('/');
						// Only the last path segment is shown: "/music/a/track.mp3" gives
						// "track.mp3"; with no forward slash the last backslash is used, and a
						// path with neither separator is shown whole.
						if (slashIndex < 0) {
							slashIndex = message.lastIndexOf('\\');
						}
						if (slashIndex >= 0) {
							message = message.substring(slashIndex + 1);
						}
					}
					
					// The builder is shared, so each progress update overwrites the text and bar
					// of the one notification posted under the foreground id; byte counts are cast
					// to int for setProgress.
					Notification note = getNotificationBuilder()
						.setContentText(message)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
					
					notificationManager.notify(R.id.audio_download_notification, note);
				}
			}
			else if ("syvito.sudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (fromUri != null && fromUri.length() > 0 && (same || cacheMap.hasItem(fromUri))) {
					
					// CANCELLED keeps the item in the map with status CANCELLED and, when it was
					// pending or the file is current, releases the foreground unit like a finished
					// download.
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					
					if (same || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0; // just to make sure it's 0
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("syvito.sudais.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				
				if (fromUri != null && fromUri.length() > 0 && (same || cacheMap.hasItem(fromUri))) {
					
					// ERROR reports the failure first and then releases the foreground unit under
					// the same condition as CANCELLED.
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					
					// A non-empty downloader message is forwarded with the failing key.
					// Otherwise the generic error with an empty file is sent.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else {
						broadcastError();
					}
					
					if (same || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0; // just to make sure it's 0
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Starts AudioCacheSaver for filename unless that same file is already being saved; a save of
	 * a different file is not blocked. An empty name or a null map does nothing.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (filename.equals(savingFilename)) {
				// already being saved
				return;
			}

			Intent intent = new Intent(this, AudioCacheSaver.class);
			

			// It's necessary to make sure the map is
			// in the static map for the service
			AudioCacheService.putCacheMap(filename, map);

			intent.putExtra(EXTRA_FILENAME, filename);
			// savingFilename is set before the service starts, so a second call for the same file
			// returns early and startLoad defers loads until a saver result broadcast clears it.
			savingFilename = filename;

			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Starts AudioCacheLoader for filename. A request for the file already loading is dropped, and
	 * while any save runs the request is parked in pendingFilename and replayed by
	 * AudioCacheSaverReceiver. Example: with a save of A running, startLoad(B) then startLoad(C)
	 * leaves C pending and B is not loaded.
	 */
	final void startLoad(String filename) {
		
		if (filename == null || filename.length() <= 0) {
			// file names are never blank or null
			return;
		}
		if (filename.equals(loadingFilename)) {
			// already being loaded
			return;
		}
		if (savingFilename != null && savingFilename.length() > 0) {
			// deferred until the save ends (see AudioCacheSaverReceiver)
			pendingFilename = filename;
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFilename = filename;
		startService(intent);
		
		// A deferred load that now runs clears its slot, so it is not replayed again when the next
		// save ends.
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * Asks AudioCacheUpdater to record a finished download in another cache file; all three
	 * strings must be non-empty. The download's extras, which may include the autoplay flag and
	 * intent, are copied first, and the file, key and path extras are put afterwards so they
	 * override any copied values of the same name.
	 */
	private void startCacheUpdate(String audioCacheFilename, String key, String toPath, Intent downloadIntent) {
		if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
			&& key != null && !key.isEmpty()
			&& toPath != null && !toPath.isEmpty()) {
			
			Intent intent = new Intent("syvito.sudais.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				getApplicationContext(), AudioCacheUpdater.class);

			if (downloadIntent != null) {
				intent.putExtras(downloadIntent.getExtras());
			}

			intent.putExtra("syvito.sudais.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
			intent.putExtra("syvito.sudais.extra.KEY", key);
			intent.putExtra("syvito.sudais.extra.PATH", toPath);

			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Handles results from AudioCacheSaver. SAVED, CANCELLED and ERROR each apply only to the file
	 * in savingFilename, clear it, and then start any load that startLoad parked in
	 * pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("syvito.sudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(RETURN_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save hasChangedSinceSave stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();

					broadcastSaved(filename);

					// savingFilename must be cleared before startLoad runs, or startLoad would
					// still see a save in progress and park the file again.
					savingFilename = "";


					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("syvito.sudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(RETURN_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {

					broadcastCancelled(filename);

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("syvito.sudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(RETURN_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {

					broadcastError();

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheLoader. A plain LOADED for the current file adopts the loaded
	 * map; a LOADED flagged MERGE_AND_DELETE folds another file's map into the current one and
	 * retires that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("syvito.sudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(RETURN_FILENAME);
				
				if (filename != null && filename.length() > 0) {
					
					// Custom "merge and delete" handling
					if (intent.getBooleanExtra("syvito.sudais.extra.MERGE_AND_DELETE", false)) {
						// Merge path: the map loaded for filename absorbs the current map's items,
						// becomes the current map under currentFilename, and filename's file is
						// deleted in the background, flagged not found and dropped from the
						// registry. Nothing happens when filename is the current file or no map
						// was registered for it.
						boolean success = false;
						
						if (filename != null && filename.length() > 0 && ! filename.equals(currentFilename)) {
							AudioCacheMap loadedMap = getCacheMap(filename);
							if (loadedMap != null) {
								loadedMap.deleteCallback = mapListener;
								loadedMap.statusListener = itemListener;
								
								if (loadedMap != cacheMap && cacheMap != null) {
									loadedMap.merge(cacheMap);
								}
								cacheMap = loadedMap;
								
								// Re-registering under currentFilename makes
								// getCacheMap(currentFilename) and later switchCache calls return
								// the merged map rather than the one it replaced.
								putCacheMap(currentFilename, cacheMap);
								
								File removedFile = getFileStreamPath(filename);
								String removeLocation = removedFile.getAbsolutePath();
								if (removedFile.exists()) {
									new FileDeleter(new FileDeleter.DeleteResultListener() {
										@Override
										public void onResult(boolean success) {
											// the result is ignored
										}
									}).execute(removeLocation);
								}
								
								markNotFound(AudioCacheService.this, filename);
								
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								
								success = true;
							}
						}
						
						if (success) {
							// The stamp marks the merge as unsaved so the next saveIfChanged
							// writes it to the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {

						// With merge set, the registered map absorbs whatever the in-memory map
						// gathered meanwhile, such as items added while the file was loading.
						switchCache(filename, true);

						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFilename = "";
					}
				}
			}
			else if ("syvito.sudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(RETURN_FILENAME);
				
				// Cancellation and errors matter only for the file currently loading; results for
				// other names are ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					
					broadcastCancelled(filename);
					
					loadingFilename = "";
				}
			}
			else if ("syvito.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(RETURN_FILENAME);
				
				// Custom "merge and delete" handling
				if (intent.getBooleanExtra("syvito.sudais.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					
					broadcastError();
					
					loadingFilename = "";
				}
			}
			else if ("syvito.sudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(RETURN_FILENAME);
				
				// Custom "merge and delete" handling
				if (intent.getBooleanExtra("syvito.sudais.extra.MERGE_AND_DELETE", false)) {
					// do nothing
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					
					broadcastError();
					
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads recorded in another cache file. For a
	 * non-empty key, SAVED fires any autoplay intent carried on the broadcast and broadcasts
	 * DOWNLOADED in both branches; SAVED, CANCELLED and ERROR release a foreground unit only when
	 * the key is still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("syvito.sudais.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("syvito.sudais.extra.KEY");

				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("syvito.sudais.extra.PATH");

					// If the item was set to be auto-played, send
					// the autoplay intent.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {}
						}
					}

					boolean updateNeeded = isPending(key);

					if (updateNeeded) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);

						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0; // just to make sure it's 0
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, toPath);
					}
				}
			}
			else if ("syvito.sudais.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("syvito.sudais.extra.KEY");

				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0; // just to make sure it's 0
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("syvito.sudais.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("syvito.sudais.extra.KEY");

				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0; // just to make sure it's 0
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


	/**
	 * Process-wide registry mapping cache filenames to maps; startSaver publishes the map here
	 * before starting the saver, and the loader paths read loaded maps from it. Created on first
	 * put; as a ConcurrentHashMap it accepts no null keys or values, which is why putCacheMap
	 * checks both.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * A null map removes the filename's entry instead of storing null; a blank name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) {
			// file names are never blank or null
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			}
			else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Makes filename the current cache file. If the registry has no map for it, a new empty map is
	 * registered and a load is started; otherwise the registered map is adopted, given this
	 * service's listeners and, with merge set, made to absorb the items of the map it replaces.
	 */
	final void switchCache(String filename, boolean merge) {
		AudioCacheMap loadedMap = getCacheMap(filename);
		if (loadedMap == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			cacheMap.statusListener = itemListener;

			putCacheMap(filename, cacheMap);

			startLoad(filename);
		}
		else {
			loadedMap.deleteCallback = mapListener;
			loadedMap.statusListener = itemListener;

			if (merge && cacheMap != null && loadedMap != cacheMap) {
				loadedMap.merge(cacheMap);
			}
			cacheMap = loadedMap;
		}
		// currentFilename changes only after the map swap, so both branches leave cacheMap and
		// currentFilename paired.
		currentFilename = filename;
	}
	
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}
	
	/**
	 * Records in the private AudioCacheService preferences that filename's file is gone, under
	 * "notfound_" plus the name, e.g. "notfound_a" for "a"; apply writes the change
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			// file names are never blank or null
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}
	
	/**
	 * Reads the flag markNotFound sets; a name never marked, or an empty name, gives false.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() <= 0) {
			// file names are never blank
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			return prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}
	
	/**
	 * Saves the current map under currentFilename only when a status change or merge is newer than
	 * the last successful save. Example: a change stamped at 5000 ms with the last save at 4000 ms
	 * starts a save; after SAVED is stamped at 6000 ms, further calls do nothing until another
	 * change. Both stamps start at 0, so nothing is saved before the first change.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}
	
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Built once and shared by the foreground notification and the progress updates; the
	 * "audio_cache" channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), 
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Creates the set on first use; adding a key already present leaves it unchanged.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	
	/**
	 * Each bind returns a new ServiceBinder constructed with this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Creates the notification channel, gives the map its status listener and registers the four
	 * receivers with LocalBroadcastManager, so they receive only broadcasts sent within this app's
	 * process. Each receiver is created only if absent, and registering the saver and loader
	 * receivers resets the matching in-progress filename.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later a notification must name an existing channel; this one is low
			// importance, hidden on the lock screen, with no badge, lights or vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache", 
				getString(R.string.audio_manager_notification_channel), 
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			
			notificationManager.createNotificationChannel(channel);
		}
		
		// The field initializer normally supplies the map; a null or the shared EMPTY map is
		// replaced by a fresh one so the status listener is not attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		cacheMap.statusListener = itemListener;
		
		if (downloaderReceiver == null) {
			// These actions must match the strings FileDownloaderReceiver compares against; an
			// action left out here would never be delivered to it.
			IntentFilter filter = new IntentFilter("syvito.sudais.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("syvito.sudais.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("syvito.sudais.FileDownloader.broadcast.PROGRESS");
			filter.addAction("syvito.sudais.FileDownloader.broadcast.CANCELLED");
			filter.addAction("syvito.sudais.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.sudais.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("syvito.sudais.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("syvito.sudais.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.sudais.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("syvito.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("syvito.sudais.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("syvito.sudais.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.sudais.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("syvito.sudais.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("syvito.sudais.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	/**
	 * Dispatches start commands by action. Filename extras are optional: a missing or empty one
	 * falls back to currentFilename, and when both are empty the save or load does nothing.
	 * START_NOT_STICKY means the system does not recreate the service after killing it until a new
	 * start request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals(ACTION_START)) {
			// nothing to do
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			// optional extras
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			if ((filename == null || filename.length() == 0) // empty or null filename
				&& currentFilename != null && currentFilename.length() > 0) { // backup filename
				
				filename = currentFilename;
			}
			
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			
			// Without ONLY_IF_CHANGED the save always runs; either way the current in-memory map
			// is written under the chosen filename, even when that is not currentFilename.
			if (! onlyIfChanged || hasChangedSinceSave()) {
				startSave(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			// optional extra
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			if ((filename == null || filename.length() == 0) // empty or null filename
				&& currentFilename != null && currentFilename.length() > 0) { // backup filename
				
				filename = currentFilename;
			}
			
			startLoad(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// not currently implemented
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// optional extra
			PendingIntent onFinishIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			
			// The return value of download is dropped here; callers learn the outcome from the
			// broadcasts.
			download(key, overwrite, autoplay, onFinishIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			String key =intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(key);
		}
		
		return START_NOT_STICKY;
	}
	
	final void startSave(String filename) {
		startSaver(filename, cacheMap);
	}
	
	/**
	 * The broadcast helpers send through LocalBroadcastManager with CATEGORY_DEFAULT, the category
	 * this service's own filters also add.
	 */
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status travels as the enum constant's name string under RETURN_STATUS, with the key
	 * under RETURN_FILE.
	 */
	void broadcastStatusChange(String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_STATUS, status.name());
		intent.putExtra(RETURN_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_FROM_URI, key);
		intent.putExtra(RETURN_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDownloading(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_FROM_URI, key);
		intent.putExtra(RETURN_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_FROM_URI, key);
		intent.putExtra(RETURN_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_FROM_URI, key);
		intent.putExtra(RETURN_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries an empty RETURN_FILE, so listeners cannot tell which item or file failed;
	 * broadcastErrorMessage below names the key instead.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_FILE, VALUE_EMPTY);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RETURN_ERROR_MESSAGE, errorMessage);
		intent.putExtra(RETURN_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * False whenever no download is pending, since pendingDownloads is null then, and for a null
	 * key.
	 */
	final boolean isPending(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	
	/**
	 * Queues a plain download: no overwrite, no autoplay and no finish intent.
	 */
	@Override
	public final boolean enqueueDownload(String key) {
		return download(key, false, false, null);
	}
	
	/**
	 * Returns true when the key is already pending, when it is cached and its file still exists
	 * (status READY plus an ALREADY_IN_CACHE broadcast, no download), or when a download is
	 * started; false for a null or empty key, a null map or unavailable storage. overwrite only
	 * skips the cached check.
	 */
	@Override
	public final boolean download(String key, boolean overwrite, 
		boolean autoplay, PendingIntent finishIntent) {
		
		if (isPending(key)) {
			// already queued in the service
			return true;
		}
		
		if (cacheMap != null && key != null && key.length() > 0) {
			
			if (! overwrite && cacheMap.isCached(key)) {
				String filepath = cacheMap.getPath(key);
				if (new File(filepath).exists()) {
					
					cacheMap.setStatus(key, CacheItem.Status.READY);
					
					broadcastAlreadyInCache(key, filepath);
					
					return true;
				}
			}
			
			if (StorageChecker.isAvailable()) {

				// Only a download that is started takes a unit of foregroundCount; its downloaded,
				// cancelled or error broadcast releases it.
				startForegroundNotification(
					getNotificationBuilder()
						.setContentText("")
						.build());

				// The item is QUEUED and its filename assigned before the downloader starts, so
				// the TO_PATH sent is the path getPath returns for the key afterwards.
				cacheMap.setStatus(key, CacheItem.Status.QUEUED);
				
				new File(cacheMap.getDirectory()).mkdirs();
				
				String filename = cacheMap.makeFilename(key);

				cacheMap.setFilename(key, filename);

				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
				intent.putExtra("syvito.sudais.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Tagging the download with the cache file current at this moment lets the
				// receivers notice a cache switch before it finishes and route the result through
				// AudioCacheUpdater.
				intent.putExtra("syvito.sudais.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("syvito.sudais.extra.TIMESTAMP", System.currentTimeMillis());

				if (finishIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT,
						finishIntent);
				}

				intent.putExtra(EXTRA_OVERWRITE, false);

				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra(
					"syvito.sudais.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableTypes);
				
				startService(intent);
				
				// The key becomes pending once the downloader is started, so a second download
				// call for it returns at the isPending check instead of starting another.
				addPending(key);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true once a delete is started for a cached key with storage available, before the
	 * file is actually removed; the outcome arrives later as a DELETED or ERROR broadcast. When
	 * the file is already gone the flag is cleared directly with no DELETED broadcast. Null, empty
	 * or uncached keys, or no storage, give false.
	 */
	@Override
	public final boolean deleteItem(String key) {
		if (cacheMap != null) {
			if (key != null && key.length() > 0 && StorageChecker.isAvailable()
				&& cacheMap.isCached(key)) {
				
				final String path = cacheMap.getPath(key);

				if (path != null && path.length() > 0) {

					if (new File(path).exists()) {

						FileDeleter task = new FileDeleter(new FileDeleter.DeleteResultListener() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									// Runs when the FileDeleter reports; cacheMap is read at that
									// time, so after a cache switch the flag is cleared in the map
									// current then.
									cacheMap.setCached(key, false);

									cacheMap.setStatus(key, CacheItem.Status.READY);

									broadcastDeleted(key, path);
								}
								else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					}
					else {
						cacheMap.setCached(key, false);

						cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}

				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * These accessors fall back to empty values (CacheItem.empty(), VALUE_EMPTY or false) when
	 * cacheMap is null, as it is after onDestroy.
	 */
	@Override
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final void setItemState(String key, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	@Override
	public final void setItemProgressState(String key, int progress, CacheItem.Status state) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(key, progress, state);
		}
	}

	@Override
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setItemFlag(String key, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(key, cached);
		}
	}
	
	/**
	 * Tests whether the current map has an entry for the key (hasItem), which is not the cached
	 * flag that isCached reads.
	 */
	@Override
	public final boolean isDownloaded(String key) {
		if (cacheMap != null) {
			return cacheMap.hasItem(key);
		}
		return false;
	}
	
	@Override
	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}
	
	@Override
	public final String getCurrentPath() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return VALUE_EMPTY;
	}
	
	@Override
	public final String getItemUri(String key) {
		if (cacheMap != null) {
			return cacheMap.getUri(key);
		}
		return VALUE_EMPTY;
	}

	@Override
	public final String getItemPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return VALUE_EMPTY;
	}
	
	/**
	 * Unregisters the receivers first so no more results reach this instance, then saves if
	 * changed. saveIfChanged must run before cacheMap is cleared, because startSaver needs the map
	 * and publishes it in the static registry, where it outlives this instance. Detaching the
	 * listeners stops later map events from calling into the destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}

	
	/**
	 * Extra names for intents this service receives or sends. EXTRA_FILENAME and RETURN_FILENAME,
	 * EXTRA_FROM_URI and RETURN_FROM_URI, EXTRA_TO_PATH and RETURN_TO_PATH, and
	 * EXTRA_ERROR_MESSAGE and RETURN_ERROR_MESSAGE are identical strings, so an extra written
	 * under one name is read under the other.
	 */
	static final String EXTRA_ERROR_MESSAGE 	=
		"syvito.sudais.extra." +
		"ERROR_MESSAGE";
	
	static final String EXTRA_FILENAME 		=
		"syvito.sudais.extra." +
		"FILENAME";
	
	private static final String EXTRA_FROM_URI =
		"syvito.sudais.extra." +
		"FROM_URI";
	
	private static final String EXTRA_TO_PATH 	=
		"syvito.sudais.extra." +
		"TO_PATH";
	
	private static final String EXTRA_AUTOPLAY =
		"syvito.sudais.extra." +
		"AUTOPLAY";
	
	private static final String EXTRA_AUTOPLAY_INTENT =
		"syvito.sudais.extra." +
		"AUTOPLAY_INTENT";

	private static final String EXTRA_OVERWRITE =
		"syvito.sudais.extra." +
		"OVERWRITE";
	
	static final String EXTRA_ONLY_IF_CHANGED =
		"syvito.sudais.extra." +
		"ONLY_IF_CHANGED";

	
	private static final String RETURN_FILE 		=
		"syvito.sudais.extra." +
		"FILE";
	
	private static final String RETURN_STATUS 		=
		"syvito.sudais.extra." +
		"STATUS";
	
	private static final String RETURN_FILENAME 	=
		"syvito.sudais.extra." +
		"FILENAME";

	private static final String RETURN_FROM_URI =
		"syvito.sudais.extra." +
		"FROM_URI";
	private static final String RETURN_TO_PATH 	=
		"syvito.sudais.extra." +
		"TO_PATH";
	
	static final String RETURN_ERROR_MESSAGE =
		"syvito.sudais.extra." +
		"ERROR_MESSAGE";
	
	
	/**
	 * Actions with the action prefix are start commands dispatched by onStartCommand; those with
	 * the broadcast prefix, from ACTION_STATUS_CHANGE on, are the results this service sends.
	 */
	public static final String ACTION_SAVE_CACHE =
		"syvito.sudais.AudioCache.action." +
		"SAVE_CACHE";
	
	public static final String ACTION_LOAD_CACHE =
		"syvito.sudais.AudioCache.action." +
		"LOAD_CACHE";
	
	public static final String ACTION_START =
		"syvito.sudais.AudioCache.action." +
		"START";
	
	public static final String ACTION_SET_ITEM =
		"syvito.sudais.AudioCache.action." +
		"SET_ITEM";
	
	public static final String ACTION_DOWNLOAD =
		"syvito.sudais.AudioCache.action." +
		"DOWNLOAD";
	
	public static final String ACTION_DELETE =
		"syvito.sudais.AudioCache.action." +
		"DELETE";
	
	private static final String ACTION_STATUS_CHANGE =
		"syvito.sudais.AudioCache.broadcast." +
		"STATUS_CHANGE";

	private static final String ACTION_DOWNLOADED =
		"syvito.sudais.AudioCache.broadcast." +
		"DOWNLOADED";
	
	private static final String ACTION_DOWNLOADING =
		"syvito.sudais.AudioCache.broadcast." +
		"DOWNLOADING";
	
	private static final String ACTION_ALREADY_IN_CACHE =
		"syvito.sudais.AudioCache.broadcast." +
		"ALREADY_IN_CACHE";
	
	private static final String ACTION_DELETED =
		"syvito.sudais.AudioCache.broadcast." +
		"DELETED";

	private static final String ACTION_SAVED =
		"syvito.sudais.AudioCache.broadcast." +
		"SAVED";
	
	private static final String ACTION_LOADED =
		"syvito.sudais.AudioCache.broadcast." +
		"LOADED";
	
	public static final String ACTION_CANCELLED =
		"syvito.sudais.AudioCache.broadcast." +
		"CANCELLED";
	
	public static final String ACTION_ERROR =
		"syvito.sudais.AudioCache.broadcast." +
		"ERROR";
	
	/**
	 * Fallback string the accessors return when there is no map, and the RETURN_FILE value sent by
	 * broadcastError.
	 */
	private static final String VALUE_EMPTY = "";
}
