/*
 * Keeps the download state of every item in insertion order and caps it at a fixed size. Every
 * mutator goes through item(), which creates a missing entry at the newest end, so setting
 * anything on an unknown key adds it and may push the oldest entry out. The file of an evicted
 * cached item is deleted by a FileDeleter, whose result reaches deleteCallback on the main thread.
 * Status changes reach statusListener after the lock is released, and write and merge work on
 * snapshots taken by copyItems.
 */
package syvito.sudais;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items by key (the URI they are downloaded from), oldest first. Past its size the
 * oldest entry is dropped and its cached file deleted. The service, the saver, the loader and the
 * updater use a map from different threads, so every access holds the map's lock; the listeners
 * are called outside it.
 */
public class AudioCacheMap
{
	/**
	 * Receives the key and full path of an evicted item's file and whether File.delete succeeded;
	 * the result is false when the file was already gone.
	 */
	public interface DeleteCallback
	{
		void onDeleteResult(String key, String path, boolean success);
	}
	
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	/**
	 * Each use reads it once into a local, so clearing it from another thread between the null
	 * check and the call cannot throw.
	 */
	volatile StatusListener statusListener;
	volatile DeleteCallback deleteCallback;
	
	private final int size;
	/**
	 * Insertion-ordered, and get does not reorder, so eldest means first added, not least used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Runs after each put: with size 3, the fourth put makes size() 4 and drops the first
			// entry. Entries that were never cached have no file, so nothing is deleted for them.
			if (size() <= AudioCacheMap.this.size) {
				return false;
			}
			if (eldest.getValue().cached) {
				deleteFile(eldest.getKey(), pathOf(eldest.getValue()));
			}
			return true;
		}
	};
	
	public AudioCacheMap(int size, DeleteCallback deleteCallback) {
		this.size = size;
		this.deleteCallback = deleteCallback;
	}
	
	private void deleteFile(final String key, final String path) {
		new FileDeleter(new FileDeleter.DeleteResultListener() {
			@Override
			public void onResult(boolean success) {
				DeleteCallback callback = deleteCallback;
				if (callback != null) {
					callback.onDeleteResult(key, path, success);
				}
			}
		}).execute(path);
	}
	
	/**
	 * The folder on external storage that holds the cached files.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}
	
	/**
	 * The URI without its scheme, each character that a file name should not hold made '_':
	 * "http://host/a/001.mp3" gives "host_a_001.mp3".
	 */
	String makeFilename(String key) {
		return key.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceAll("[^A-Za-z0-9._-]", "_");
	}
	
	private String pathOf(CacheItem item) {
		// An unknown key or an item with no file name yet gives "", never the bare folder path.
		if (item == null || item.filename.length() == 0) {
			return "";
		}
		return getDirectory() + File.separator + item.filename;
	}
	
	/**
	 * The item under key, made when missing. The caller holds the lock.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.uri = key;
			items.put(key, item);
		}
		return item;
	}
	
	private void notifyStatus(String key, CacheItem.Status status) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}
	
	synchronized boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}
	
	synchronized CacheItem getItem(String key) {
		CacheItem item = (key != null ? items.get(key) : null);
		// Null and unknown keys get a fresh default item (READY, empty uri), so callers never need
		// a null check.
		return (item != null ? item : CacheItem.empty());
	}
	
	synchronized boolean isCached(String key) {
		return hasItem(key) && items.get(key).cached;
	}
	
	synchronized String getUri(String key) {
		return getItem(key).uri;
	}
	
	synchronized String getPath(String key) {
		return pathOf(items.get(key));
	}
	
	synchronized void setFilename(String key, String filename) {
		item(key).filename = filename;
	}
	
	synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}
	
	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}
	
	void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		// Called after the synchronized block, so the listener runs without holding the map's
		// lock.
		notifyStatus(key, status);
	}
	
	void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = item(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}
	
	/**
	 * Field-by-field copies made under the lock, so callers can iterate and write them with no
	 * lock held and without seeing later changes.
	 */
	private synchronized List<CacheItem> copyItems() {
		List<CacheItem> copies = new ArrayList<CacheItem>();
		for (CacheItem item : items.values()) {
			CacheItem copy = new CacheItem();
			copy.uri = item.uri;
			copy.filename = item.filename;
			copy.status = item.status;
			copy.progress = item.progress;
			copy.cached = item.cached;
			copies.add(copy);
		}
		return copies;
	}
	
	/**
	 * Adds copies of other's entries; they are the newer, so they win for the same key.
	 */
	void merge(AudioCacheMap other) {
		// The snapshot is taken before this map is locked, so a merge never holds both maps' locks
		// at once.
		List<CacheItem> copies = other.copyItems();
		synchronized (this) {
			for (CacheItem copy : copies) {
				// Removing first moves a key that is already present to the newest end; put alone
				// would keep its old position.
				items.remove(copy.uri);
				items.put(copy.uri, copy);
			}
		}
	}
	
	/**
	 * One line an item, oldest first: uri, file name, status, progress and cached, tab-separated.
	 */
	void write(OutputStream out) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		for (CacheItem item : copyItems()) {
			writer.write(item.uri + "\t" + item.filename + "\t" + item.status.name() + "\t"
				+ item.progress + "\t" + item.cached + "\n");
		}
		// The stream is only flushed, never closed; the caller owns it.
		writer.flush();
	}
	
	/**
	 * Adds the items that {@link #write} wrote.
	 */
	void read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			// A limit of -1 keeps trailing empty fields, so a line ending in a tab still splits
			// into five fields. Any other count fails the whole read, and lines read before it
			// stay applied.
			String[] fields = line.split("\t", -1);
			if (fields.length != 5) {
				throw new IOException("Malformed cache line: " + line);
			}
			synchronized (this) {
				CacheItem item = item(fields[0]);
				item.filename = fields[1];
				// NumberFormatException is an IllegalArgumentException, so a bad status name and a
				// bad progress number both end up in the catch.
				try {
					item.status = CacheItem.Status.valueOf(fields[2]);
					item.progress = Integer.parseInt(fields[3]);
				}
				catch (IllegalArgumentException e) {
					throw new IOException("Malformed cache line: " + line, e);
				}
				// parseBoolean gives false for anything other than "true" (in any case), so this
				// field cannot fail.
				item.cached = Boolean.parseBoolean(fields[4]);
			}
		}
	}
}
