/*
 * Declares what a bound client may ask of the cache service: queue or start downloads, delete
 * items, read and set an item's state, progress and cached flag, and look up its URI, file path
 * and the cache folder.
 */
package syvito.sudais;

import android.app.PendingIntent;

/**
 * What a bound caller reaches through the service's {@link ServiceBinder}.
 */
public interface AudioCacheController
{
	boolean enqueueDownload(String key);
	
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent finishIntent);
	
	boolean deleteItem(String key);
	
	CacheItem getItem(String key);
	
	void setItemState(String key, CacheItem.Status state);
	
	void setItemProgressState(String key, int progress, CacheItem.Status state);
	
	void setItemProgress(String key, int progress);
	
	void setItemFlag(String key, boolean cached);
	
	boolean isDownloaded(String key);
	
	boolean isCached(String key);
	
	String getCurrentPath();
	
	String getItemUri(String key);
	
	String getItemPath(String key);
}
