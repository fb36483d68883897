/*
 * Static check of external storage; unmounted and read-only storage both count as unavailable.
 */
package syvito.sudais;

import android.os.Environment;

final class StorageChecker
{
	/**
	 * True when external storage, where the cache folder lives, is mounted for writing.
	 */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
