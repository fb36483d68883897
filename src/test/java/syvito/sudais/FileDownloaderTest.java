/*
 * Runs real downloads against a local HTTP server and checks what the service makes of them: files
 * in the cache folder, item states, notifications, autoplay intents and broadcasts. Each test
 * sends its requests first and then runs the started services with runNextStarted or runStarted.
 * The last test covers a download that finishes after the current cache file has changed.
 */
package syvito.sudais;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileDownloaderTest extends ServiceHost
{
	static final byte[] AUDIO = new byte[20000];
	
	private HttpServer server;
	String base;
	
	/**
	 * Serves AUDIO as audio/mpeg under /audio/, a page as text/html under /page, and 404 elsewhere.
	 */
	@Before
	public void startServer() throws Exception {
		// Each byte is its index cut to a byte, so a shifted or truncated copy fails
		// assertArrayEquals.
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/audio/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.createContext("/page", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// For this server a length of 0 means a body of no fixed size. The body is closed
			// empty, and the type check rejects the page anyway.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@After
	public void stopServer() {
		server.stop(0);
	}
	
	Intent downloadIntent(String key) {
		// Each autoplay PendingIntent is a broadcast with action test.AUTOPLAY, so the tests can
		// count how many of them fired.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
			new Intent("test.AUTOPLAY").putExtra("key", key), PendingIntent.FLAG_IMMUTABLE);
		return new Intent(AudioCacheService.ACTION_DOWNLOAD)
			.putExtra("syvito.sudais.extra.FROM_URI", key)
			.putExtra("syvito.sudais.extra.AUTOPLAY", true)
			.putExtra("syvito.sudais.extra.AUTOPLAY_INTENT", autoplay);
	}
	
	@Test
	public void downloadsTwoItemsIntoTheCache() throws Exception {
		String first = base + "/audio/001.mp3";
		String second = base + "/audio/002.mp3";
		send(downloadIntent(first));
		send(downloadIntent(second));
		// Both requests are accepted at once, and the first stays QUEUED until the downloader
		// runs.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(first).status);
		
		runNextStarted();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		// While the first download runs, the notification shows its file name.
		assertEquals(new File(service.getItemPath(first)).getName(), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		runStarted();
		
		for (String key : new String[] {first, second}) {
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(key)).toPath()));
			assertTrue(service.isCached(key));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
		}
		assertEquals(2, received("DOWNLOADING").size());
		// The second DOWNLOADED broadcast carries the second request's URI, because the downloader
		// copies each request's extras.
		assertEquals(second, received("DOWNLOADED").get(1).getStringExtra("syvito.sudais.extra.FROM_URI"));
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
			.filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());
		// After the last download the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void cachedItemEmptyKeyAndMissingStorageStartNoFetch() throws Exception {
		String key = base + "/audio/003.mp3";
		send(downloadIntent(key));
		runStarted();
		
		// An already cached key counts as success, but nothing is fetched and ALREADY_IN_CACHE is
		// broadcast instead.
		assertTrue(service.download(key, false, false, null));
		idle();
		assertEquals(key, received("ALREADY_IN_CACHE").get(0).getStringExtra("syvito.sudais.extra.FROM_URI"));
		
		// An empty key and unmounted storage are both refused without starting any service.
		assertFalse(service.enqueueDownload(""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(service.enqueueDownload(base + "/audio/004.mp3"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void htmlAnswerAndHttpErrorSetStatusError() throws Exception {
		String page = base + "/page";
		String missing = base + "/missing.mp3";
		service.enqueueDownload(page);
		service.enqueueDownload(missing);
		runStarted();
		
		assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
		// No file was ever created for the refused page.
		assertFalse(new File(service.getItemPath(page)).exists());
		assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
		assertEquals("Unacceptable MIME type text/html", received("ERROR").get(0).getStringExtra("syvito.sudais.extra.ERROR_MESSAGE"));
		// Errors arrive in queue order: the page first, then the 404.
		assertEquals("HTTP 404 Not Found", received("ERROR").get(1).getStringExtra("syvito.sudais.extra.ERROR_MESSAGE"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		String key = base + "/audio/005.mp3";
		service.switchCache("a.cache", false);
		send(downloadIntent(key));
		// The path is read while a.cache is still current, before the switch.
		String path = service.getItemPath(key);
		service.switchCache("b.cache", false);
		
		runStarted();
		
		// The finished download was written into a.cache, the file that was current when it was
		// queued, with the same path.
		AudioCacheMap recorded = AudioCacheLoader.readFile(app, "a.cache");
		assertTrue(recorded.isCached(key));
		assertEquals(path, recorded.getPath(key));
		assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(key).status);
		// The map that is now current, the one for b.cache, never learns of the key.
		assertFalse(service.isDownloaded(key));
		assertEquals(key, received("DOWNLOADED").get(0).getStringExtra("syvito.sudais.extra.FROM_URI"));
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
			.filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
