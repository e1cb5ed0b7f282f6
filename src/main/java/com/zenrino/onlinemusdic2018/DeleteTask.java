/*
 * Deletes each given path on a background thread and hands one combined result to the optional
 * callback on the main thread.
 */
package com.zenrino.onlinemusdic2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them went.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteTaskCallback
	{
		void onComplete(boolean deleted);
	}

	private final DeleteTaskCallback callback;

	public DeleteTask(DeleteTaskCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			// &= folds in every result without stopping, so one failed delete still lets the rest
			// be tried; with no paths the result stays true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null)
		{
			callback.onComplete(deleted);
		}
	}
}
