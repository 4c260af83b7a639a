package com.zalvivo.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.draletix.SmartToyAccounts;

/**
 * UpdatePasswordTask class uses AsyncTask class which updates password in background,
 * by using {@link #doInBackground(Void...) doInBackground} and 
 * calls {@link onCompleteListener#didUpdatePasswordSuccess(boolean) didUpdatePasswordSuccess} on the mListener object.
 * 
 *
 */
public class UpdatePasswordTask extends AsyncTask<Void, Void, Boolean>{
	
	/**
	 * 
	 * The interface {@link onCompleteListener} is callback to the implemented
	 * objects such that it
	 * lets them know whenever an user finished updating the password.
	 * 
	 */

	public interface onCompleteListener {
		
		/**
		 * 
		 * The {@link #didUpdatePasswordSuccess(boolean) didUpdatePasswordSuccess} method is
		 * called when the password update has finished.
		 * 
		 * @param success a boolean value saying whether the update of the password was successful or not.
		 */

		public void didUpdatePasswordSuccess(boolean success);
	}

	private onCompleteListener mListener;
	private String mPassword;

	/**
	 * Constructs a UpdatePasswordTask that performs an AsyncTask for updating Password in background.
	 * 
	 * @param context the context of the caller (not used).
	 * @param password is the password entered by the user to be updated.
	 * @param listener the onCompleteListener instance which will call didUpdatePasswordSuccess method on mListener object.
	 */
	public UpdatePasswordTask(final Context context, String password, final onCompleteListener listener) {
		// The context is not stored. The password is held in memory until the background step
		// runs.
		mListener = listener;
		mPassword = password;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs off the UI thread. The returned value is passed unchanged to the listener.
		return SmartToyAccounts.updatePassword(mPassword);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The listener is called for both success and failure, on the UI thread, so callers must
		// check the flag.
		mListener.didUpdatePasswordSuccess(result);
	}
}
