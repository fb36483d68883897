/*
 * Exercises the running cache service through its controller methods, its delete intent and its
 * cache map, and checks the resulting map state and local broadcasts. Each test uses the service,
 * app and controller inherited from ServiceHost, and reads broadcasts by action suffix through
 * received.
 */
package syvito.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class AudioCacheServiceTest extends ServiceHost
{
	/**
	 * Creates a real empty file in the cache folder and marks its key cached, so a deletion has
	 * something to remove.
	 */
	private File cachedFile(String key, String name) throws Exception {
		File file = new File(service.getCurrentPath(), name);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		service.cacheMap.setFilename(key, name);
		service.setItemFlag(key, true);
		return file;
	}
	
	@Test
	public void startsAndBindsAsController() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notifications built by AudioCacheSaver.goForeground need this channel to exist.
		assertNotNull(notifications.getNotificationChannel("audio_cache"));
		
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		assertSame(service, (AudioCacheController) binder.getService());
	}
	
	@Test
	public void deleteIntentRemovesCachedFile() throws Exception {
		File file = cachedFile("http://host/a/001.mp3", "001.mp3");
		
		send(new Intent(AudioCacheService.ACTION_DELETE).putExtra("syvito.sudais.extra.FROM_URI", "http://host/a/001.mp3"));
		
		// Deleting removes the file, clears the cached flag and resets the status to READY, and
		// the DELETED broadcast carries the path in TO_PATH. A key that was never cached is
		// refused.
		assertFalse(file.exists());
		assertFalse(service.isCached("http://host/a/001.mp3"));
		assertEquals(CacheItem.Status.READY, service.getItem("http://host/a/001.mp3").status);
		assertEquals(file.getAbsolutePath(), received("DELETED").get(0).getStringExtra("syvito.sudais.extra.TO_PATH"));
		
		assertFalse(service.deleteItem("http://host/not/cached.mp3"));
	}
	
	@Test
	public void controllerAnswersFromMapAndBroadcastsStatusChanges() {
		String key = "http://host/a/002.mp3";
		assertFalse(service.isDownloaded(key));
		
		service.setItemProgressState(key, 40, CacheItem.Status.DOWNLOADING);
		service.setItemProgress(key, 50);
		service.cacheMap.setFilename(key, service.cacheMap.makeFilename(key));
		idle();
		
		CacheItem item = service.getItem(key);
		assertEquals(50, item.progress);
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		// isDownloaded only needs an entry for the key: it is true here while the item is still
		// DOWNLOADING and not cached.
		assertTrue(service.isDownloaded(key));
		assertFalse(service.isCached(key));
		assertEquals(key, service.getItemUri(key));
		assertEquals(service.getCurrentPath() + File.separator + "host_a_002.mp3", service.getItemPath(key));
		Intent change = received("STATUS_CHANGE").get(0);
		assertEquals("DOWNLOADING", change.getStringExtra("syvito.sudais.extra.STATUS"));
		assertEquals(key, change.getStringExtra("syvito.sudais.extra.FILE"));
		
		assertEquals("", service.getItemPath("http://host/unknown.mp3"));
	}
	
	@Test
	public void mapPastItsSizeDropsOldestAndDeletesItsFile() throws Exception {
		File oldest = cachedFile("http://host/oldest.mp3", "oldest.mp3");
		// cached, but its file is gone: the drop reports an error
		service.cacheMap.setFilename("http://host/second.mp3", "second.mp3");
		service.setItemFlag("http://host/second.mp3", true);
		
		// With N as the default size, N new keys on top of the two existing ones make N + 2
		// entries. So exactly oldest and second are evicted, in that order, and 0.mp3 survives.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			service.setItemState("http://host/" + i + ".mp3", CacheItem.Status.READY);
		}
		idle();
		
		assertFalse(oldest.exists());
		assertFalse(service.isDownloaded("http://host/oldest.mp3"));
		assertEquals("http://host/oldest.mp3", received("DELETED").get(0).getStringExtra("syvito.sudais.extra.FROM_URI"));
		assertFalse(service.isDownloaded("http://host/second.mp3"));
		// second.mp3 was never created, so File.delete fails and the error message ends with that
		// file's path.
		String message = received("ERROR").get(0).getStringExtra(AudioCacheService.RETURN_ERROR_MESSAGE);
		assertTrue(message, message.endsWith("second.mp3"));
		assertTrue(service.isDownloaded("http://host/0.mp3"));
	}
}
