/*
 * Tests the round trip between the in-memory map and app-private cache files: saving, loading,
 * switching the current file, merging an old file into the current one, queuing a load behind a
 * save, and the updater's handling of a file that was merged away. runStarted and runNextStarted
 * run the started services, so that their broadcasts and file writes can be checked.
 */
package syvito.sudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class CacheFileTest extends ServiceHost
{
	static final String MERGE_AND_DELETE = "syvito.sudais.extra.MERGE_AND_DELETE";
	
	/**
	 * Puts each key in the state a finished download leaves it in: file name from makeFilename,
	 * cached, DOWNLOADED.
	 */
	private void cacheItems(String... keys) {
		for (String key : keys) {
			service.cacheMap.setFilename(key, service.cacheMap.makeFilename(key));
			service.setItemFlag(key, true);
			service.setItemState(key, CacheItem.Status.DOWNLOADED);
		}
	}
	
	private void save(String filename) throws Exception {
		send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
		runStarted();
	}
	
	private List<String> lines(String filename) throws Exception {
		return Files.readAllLines(app.getFileStreamPath(filename).toPath());
	}
	
	@Test
	public void saveWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
		cacheItems("http://host/1.mp3", "http://host/2.mp3");
		save("save.cache");
		
		// Progress is 0 because cacheItems never sets it.
		assertEquals("http://host/1.mp3\thost_1.mp3\tDOWNLOADED\t0\ttrue", lines("save.cache").get(0));
		assertEquals(2, lines("save.cache").size());
		assertEquals("save.cache", received("SAVED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		
		send(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "save.cache")
			.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
		// The map was just saved and has not changed since, so ONLY_IF_CHANGED starts no saver.
		assertNull(shadowOf(app).getNextStartedService());
	}
	
	@Test
	public void loadBringsTheCurrentFileBackAndAMissingFileIsAnError() throws Exception {
		cacheItems("http://host/1.mp3", "http://host/2.mp3");
		save("load.cache");
		// as in a fresh process: the file is current, no map is registered for it
		AudioCacheService.putCacheMap("load.cache", null);
		service.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		service.currentFilename = "load.cache";
		
		send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "load.cache"));
		runStarted();
		
		assertTrue(service.isCached("http://host/2.mp3"));
		assertEquals("load.cache", received("LOADED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		
		send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "missing.cache"));
		runStarted();
		// Loading a file that does not exist ends in exactly one ERROR broadcast.
		assertEquals(1, received("ERROR").size());
	}
	
	@Test
	public void switchCacheAdoptsTheFileAndLaterSavesGoToIt() throws Exception {
		cacheItems("http://host/1.mp3", "http://host/2.mp3");
		save("switch.cache");
		AudioCacheService.putCacheMap("switch.cache", null);
		// blank.cache has neither a registered map nor a file, so after the switch 1.mp3 is
		// unknown.
		service.switchCache("blank.cache", false);
		runStarted();
		assertFalse(service.isDownloaded("http://host/1.mp3"));
		
		service.switchCache("switch.cache", false);
		runStarted();
		assertTrue(service.isCached("http://host/1.mp3"));
		
		// both maps are registered now: a switch adopts them at once
		service.switchCache("blank.cache", false);
		assertFalse(service.isDownloaded("http://host/1.mp3"));
		service.switchCache("switch.cache", false);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(service.isCached("http://host/2.mp3"));
		
		cacheItems("http://host/3.mp3");
		// Without a file name the save goes to the current file, which now holds 1, 2 and 3.
		send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
		runStarted();
		assertEquals(3, lines("switch.cache").size());
	}
	
	@Test
	public void mergeAndDeleteAbsorbsTheOldFile() throws Exception {
		cacheItems("http://host/old1.mp3", "http://host/old2.mp3");
		save("old.cache");
		service.switchCache("current.cache", false);
		runStarted();
		cacheItems("http://host/new.mp3");
		
		// Started directly with MERGE_AND_DELETE, which the loader hands on in its LOADED
		// broadcast.
		app.startService(new Intent(app, AudioCacheLoader.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache").putExtra(MERGE_AND_DELETE, true));
		runStarted();
		
		for (String key : new String[] {"http://host/old1.mp3", "http://host/old2.mp3", "http://host/new.mp3"}) {
			assertTrue(key, service.isCached(key));
		}
		// The merge changes the current map in place rather than replacing it. The old file is
		// deleted and marked not found, so later updates skip it.
		assertSame(service.cacheMap, AudioCacheService.getCacheMap("current.cache"));
		assertFalse(app.getFileStreamPath("old.cache").exists());
		assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
		assertEquals("old.cache", received("LOADED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}
	
	@Test
	public void loadAskedForDuringASaveStartsAfterIt() throws Exception {
		send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saving.cache"));
		send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "later.cache"));
		// While the save is pending the load is held back, so only one service has been started.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		
		runNextStarted();
		
		// Once the save has run, the held-back load is started next.
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		assertEquals("later.cache", load.getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}
	
	@Test
	public void updaterLeavesAFileMergedAwayAlone() throws Exception {
		// a missing old file asked to merge is marked not found
		app.startService(new Intent(app, AudioCacheLoader.class)
			.putExtra(AudioCacheService.EXTRA_FILENAME, "gone.cache").putExtra(MERGE_AND_DELETE, true));
		runStarted();
		assertTrue(AudioCacheService.isNotFound(app, "gone.cache"));
		
		app.startService(new Intent("syvito.sudais.AudioCacheUpdater.action.SET_DOWNLOADED")
			.setClass(app, AudioCacheUpdater.class)
			.putExtra("syvito.sudais.extra.AUDIO_CACHE_FILENAME", "gone.cache")
			.putExtra("syvito.sudais.extra.KEY", "http://host/1.mp3")
			.putExtra("syvito.sudais.extra.PATH", new File(service.getCurrentPath(), "host_1.mp3").getPath()));
		runStarted();
		// For a not-found file the updater takes the CANCELLED path, so it never writes that file
		// back into existence.
		assertFalse(app.getFileStreamPath("gone.cache").exists());
	}
}
