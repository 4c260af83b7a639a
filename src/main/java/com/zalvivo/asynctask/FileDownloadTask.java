package com.zalvivo.asynctask;

import android.content.Context;
import android.os.AsyncTask;

/**
 * FileDownloadTask class uses AsyncTask and
 * calls {@link onCompleteListener#didDownloadFile(boolean) didDownloadFile} on the mListener object.
 * The background step does not download anything and always reports success.
 */

public class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * The interface onCompleteListener is callback to the implemented objects such that it lets them know whenever the task is completed.
	 */

	public interface onCompleteListener {

		/**
		 * The didDownloadFile method is called when the task has finished successfully.
		 * 
		 * @param success a boolean value saying whether the task was successful or not.
		 */

		public void didDownloadFile(boolean success);
	}

	private onCompleteListener mListener;

	/**
	 * Constructs a FileDownloadTask.
	 * 
	 * @param context the context of the caller (not used).
	 * @param url the file's URL (not used).
	 * @param saveDirectory the path where the file would be stored (not used).
	 * @param listener the onCompleteListener instance which will be notified when the task completes.
	 */
	public FileDownloadTask(final Context context, final String url, final String saveDirectory, final onCompleteListener listener) {
		// The context, url and save directory are not stored.
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Nothing is downloaded, and the result is always true, so the listener is always called.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			mListener.didDownloadFile(result);
		}
	}

}
