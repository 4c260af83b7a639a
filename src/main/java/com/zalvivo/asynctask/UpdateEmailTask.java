package com.zalvivo.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.draletix.SmartToyAccounts;

/**
 * UpdateEmailTask class uses AsyncTask which updates the Email id in background,
 * by using {@link #doInBackground(Void...) doInBackground} and 
 * calls {@link onCompleteListener#didUpdateEmailSuccess(boolean) didUpdateEmailSuccess} on the mListener object.
 * 
 *
 */
public class UpdateEmailTask extends AsyncTask<Void, Void, Boolean>{

	/**
	 * 
	 * The interface {@link onCompleteListener} is callback to the implemented
	 * objects such that it
	 * lets them know whenever an user finished updating the email id.
	 * 
	 */
	public interface onCompleteListener {

		/**
		 * 
		 * The {@link #didUpdateEmailSuccess(boolean) didUpdateEmailSuccess} method is
		 * called when the email id update has finished.
		 * 
		 * @param success a boolean value saying whether the update of the email was successful or not.
		 */
		public void didUpdateEmailSuccess(boolean success);
	}

	private onCompleteListener mListener;
	private String mEmail;

	/**
	 * Constructs a UpdateEmailTask that performs an AsyncTask for updating Email in background.
	 * 
	 * @param context the context of the caller (not used).
	 * @param email is the email id entered by the user to be updated.
	 * @param listener the onCompleteListener instance which will call didUpdateEmailSuccess method on mListener object.
	 */
	public UpdateEmailTask(final Context context, String email, final onCompleteListener listener) {
		// The context is not stored. The email is held until the background step runs.
		mListener = listener;
		mEmail = email;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs off the UI thread. The returned value is passed unchanged to the listener.
		return SmartToyAccounts.updateEmail(mEmail);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// As in CreateProfileTask, the listener is called for both success and failure, on the UI
		// thread.
		mListener.didUpdateEmailSuccess(result);
	}
}
