/*
 * A mutable, package-visible record. A new item is READY, with empty uri and file name, progress
 * 0, and not cached.
 */
package syvito.sudais;

/**
 * One entry of an {@link AudioCacheMap}: the URI it is downloaded from, the name of its file in
 * the cache folder, its status and progress, and whether the file is cached.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	String uri = "";
	String filename = "";
	Status status = Status.READY;
	int progress;
	boolean cached;
	
	/**
	 * Returns a new object on each call, so changing it affects nothing shared.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
