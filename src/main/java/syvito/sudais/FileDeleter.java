/*
 * A one-shot AsyncTask, executed with a single path; any further paths are ignored.
 */
package syvito.sudais;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onResult(boolean success);
	}
	
	private final DeleteResultListener listener;
	
	public FileDeleter(DeleteResultListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		// File.delete returns false rather than throwing when the file is missing or cannot be
		// removed.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onResult(success);
		}
	}
}
