/*
 * A waiting screen for the startup content download. It subscribes to four observation keys when
 * its views are ready and uses them to move a 0–100 progress bar and switch the status text
 * between looking for Wi-Fi and downloading. On the complete key it unsubscribes and tells the
 * delegate; onDestroy also unsubscribes. A sign-up button is offered only when no non-guest
 * account is logged in.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyObservationCenter;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_signup_download)
public class V4SignupDownload extends BaseFragment implements SmartToyObservationCenter.SmartToyObserver {
	
	@ViewById
	TextView	statusLabel;
	@ViewById
	ProgressBar statusIndicator;
	@ViewById
	TextView helpLabel;
	@ViewById
	Button signupButton;
	@ViewById
	ProgressBar	downloadProgressBar;
	
	private V4SignupDownloadDelegate delegate;
	
	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		Typeface antiqueOliveCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		statusLabel.setTypeface(antiqueOliveCompact);
		helpLabel.setTypeface(helveticaNeueLTStd);
		signupButton.setTypeface(helveticaNeueLTStd);
		statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.looking_wifi));
		helpLabel.setText(ZalvivoUtil.getLocalizedString(R.string.connect_to_wifi_msg));
		signupButton.setText(ZalvivoUtil.getLocalizedString(R.string.singup_while_wait));
		// Registration happens after the views are bound, because handleNotification writes
		// straight into statusLabel and downloadProgressBar.
		SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadProgress", this);
		SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadComplete", this);
		SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadNoWifi", this);
		SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadFoundWifi", this);
		// Matches the percent values sent with the progress key, so a payload of "42" fills 42 of
		// 100.
		downloadProgressBar.setMax(100);
		// A logged-in, non-guest user already has an account, so the sign-up button is hidden.
		if (SmartToyAccounts.isLoggedIn() && !SmartToyAccounts.isGuestLoggedIn()) {
			signupButton.setVisibility(View.INVISIBLE);
		}
		else {
			signupButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Click
	public void signupButton(View v) {
		if (delegate != null) {
			delegate.signUpUser(this);
		}
	}
	
	public void setDelegate(V4SignupDownloadDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void onDestroy() {
		// Unsubscribes here as well, because the fragment may be destroyed before the complete
		// notification arrives.
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadProgress", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadComplete", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadNoWifi", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadFoundWifi", this);
		super.onDestroy();
	}
	
	@Override
	public void handleNotification(String observerKey, Object... objectArray) {
		if (observerKey.equals("kStartupDownLoadProgress")) {
			if (objectArray != null && objectArray.length > 0) {
				// The first payload element is taken to be a String holding the percent.
				int percent = Integer.parseInt((String) objectArray[0]);
				downloadProgressBar.setProgress(percent);
			}
		}
		else if (observerKey.equals("kStartupDownLoadFoundWifi")) {
			statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.downloading_content));
		}
		else if (observerKey.equals("kStartupDownLoadNoWifi")) {
			statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.looking_wifi));
		}
		else if (observerKey.equals("kStartupDownLoadComplete")) {
			// Unsubscribes before notifying the delegate, so later download notifications no
			// longer reach this screen.
			SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadProgress", this);
			SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadComplete", this);
			SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadNoWifi", this);
			SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadFoundWifi", this);
			if (delegate != null) {
				delegate.downloadComplete(this);
			}
		}
	}
	
	/**
	 * signUpUser lets the user start sign-up while the download runs, and downloadComplete is sent
	 * once when the complete key arrives.
	 */
	public interface V4SignupDownloadDelegate {
		void signUpUser(BaseFragment v4SignupDownload);
		void downloadComplete(BaseFragment v4SignupDownload);
	}
	
}
