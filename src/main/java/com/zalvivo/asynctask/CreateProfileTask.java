package com.zalvivo.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.draletix.Profile;
import com.draletix.SmartToyAccounts;

/**
 * CreateProfileTask class uses AsyncTask which creates the profile on the server in background,
 * by using {@link #doInBackground(Void...) doInBackground} and 
 * calls {@link onCompleteListener#didCreateProfileSuccess(boolean, Profile) didCreateProfileSuccess} on the mListener object.
 * 
 *
 */
public class CreateProfileTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * 
	 * The interface {@link onCompleteListener} is callback to the implemented
	 * objects such that it
	 * lets them know when the user has created a profile on the server.
	 * 
	 */
	public interface onCompleteListener {

		/**
		 * 
		 * The {@link #didCreateProfileSuccess(boolean, Profile) didCreateProfileSuccess} method is
		 * called whenever an user creates a profile over the server.
		 * 
		 * @param success a boolean value saying whether the profile was created successfully or not.
		 * @param createdProfile the profile that was created.
		 */

		public void didCreateProfileSuccess(boolean success, Profile createdProfile);
	}

	private onCompleteListener mListener;
	private Profile mProfile;

	/**
	 * Constructs a CreateProfileTask that performs an AsyncTask for creating profile on the server.
	 * 
	 * @param context the context of the caller (not used).
	 * @param profile the Profile object that contains all the data for the current user profile.
	 * @param listener the onCompleteListener instance which will be notified when the profile was created.
	 */
	public CreateProfileTask(final Context context, Profile profile, final onCompleteListener listener) {
		// The context is not stored.
		mListener = listener;
		mProfile = profile;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs off the UI thread.
		return SmartToyAccounts.createProfileWithProfileObject(mProfile);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The listener is called with the outcome, whether the creation succeeded or failed.
		if (result) {
			mListener.didCreateProfileSuccess(result, mProfile);
		} else {
			mListener.didCreateProfileSuccess(false, mProfile);
		}
	}
}
