/*
 * Callback for an item's new status, called after the map's lock is released.
 */
package syvito.sudais;

public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}
