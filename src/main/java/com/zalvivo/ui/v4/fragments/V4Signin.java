/*
 * A sign-in screen that styles and localizes its fields, checks the typed email and password, and
 * logs in off the main thread. Each worker result is posted back to the main thread before any
 * view is touched. On success it records login flags and makes sure profiles are loaded before
 * refreshing app state and calling signinComplete on the delegate. The replaced fragment is popped
 * either in viewsPopulated, when no transition is running, or in onAnimationEnded once the
 * slide-in finishes. The forgot-password flow confirms through an alert and sends the reset
 * request on the application executor.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyStartupManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.managers.UnlockItemAnimationController;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_signin)
public class V4Signin extends BaseFragment {
	
	/**
	 * Callbacks from this screen. signinComplete receives this fragment, and
	 * createAccountButtonPressed hands control to the account-creation flow.
	 */
	public interface V4SigninDelegate extends BaseFragmentDelegate {
		void signinComplete(BaseFragment v4Signin);
		void createAccountButtonPressed();
	}
	
	@ViewById
	TextView loginLabel;
	@ViewById
	EditText emailAddressField;
	@ViewById
	EditText passwordField;
	@ViewById
	Button signinButton;
	@ViewById
	Button forgotPasswordButton;
	@ViewById
	Button createAccountButton;
	@ViewById
	ProgressBar signinProgressIndicator;
	
	private V4SigninDelegate delegate;
	/**
	 * When true, viewsPopulated leaves popping the replaced fragment to onAnimationEnded, so the
	 * pop waits for the transition to end.
	 */
	private boolean	isAnimating	= false;
	
	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		Typeface antiqueOliveCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		loginLabel.setTypeface(antiqueOliveCompact);
		emailAddressField.setTypeface(helveticaNeueLTStd);
		passwordField.setTypeface(helveticaNeueLTStd);
		signinButton.setTypeface(helveticaNeueLTStd);
		forgotPasswordButton.setTypeface(helveticaNeueLTStd);
		createAccountButton.setTypeface(helveticaNeueLTStd);
		loginLabel.setText(ZalvivoUtil.getLocalizedString(R.string.login));
		emailAddressField.setHint(ZalvivoUtil.getLocalizedString(R.string.email_address_hint));
		passwordField.setHint(ZalvivoUtil.getLocalizedString(R.string.password_hint));
		signinButton.setText(ZalvivoUtil.getLocalizedString(R.string.login));
		String text = "<u>"+ ZalvivoUtil.getLocalizedString(R.string.create_account)+"</u>";
		createAccountButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		text = "<u>"+ZalvivoUtil.getLocalizedString(R.string.pass_forgot)+"</u>";
		forgotPasswordButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		// Without a delegate nothing is popped, since both pop paths check for null.
		if (delegate != null && !isAnimating) {
			delegate.popReplacedFragment();
		}
	}
	
	public void setAnimating(boolean animating) {
		isAnimating = animating;
	}
	
	@Click
	public void signinButton(View v) {
		if (validateLoginInput()) {
			// Refreshes the main screen's customization fragment before the login starts, and does
			// so only when a main fragment exists.
			ZalvivoMainScreenFragment fragment = (ZalvivoMainScreenFragment) ZalvivoActivity.getInstance().getMainFragment();
			if (fragment != null) {
				fragment.refreshCustomizationFragment();
			}
			String email = emailAddressField.getText().toString();
			String password = passwordField.getText().toString();
			loginWithEmail(email, password, false);
		}
	}
	
	@Click
	public void forgotPasswordButton(View v) {
		final String email = emailAddressField.getText().toString();
		// An address that fails validation shows a toast and returns before any confirmation alert
		// is opened.
		if (email == null || !ZalvivoUtil.validateEmail(email)) {
			Toast.makeText(ZalvivoActivity.getInstance(),
					R.string.email_error,
					Toast.LENGTH_LONG).show();
			return;
		}
		ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.confirm_reset), ZalvivoUtil.getLocalizedString(R.string.confirm_reset_msg), new SmartToy.DialogClickListener() {

			@Override
			public void onDialogYesClick() {
				// do nothing
			}

			// The reset request is made from onDialogNoClick, and onDialogYesClick is left empty.
			@Override
			public void onDialogNoClick() {
				showSigninProgressIndicator(true);
				SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
					
					@Override
					public void run() {
						// Runs on the executor because the account call blocks. Its result then
						// goes back to the main thread, where the toast and the indicator must be
						// updated.
						final boolean result = SmartToyAccounts.forgotPassword(email);
						SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
							
							@Override
							public void run() {
								if (result) {
									Toast.makeText(ZalvivoActivity.getInstance(),
											R.string.check_email,
											Toast.LENGTH_LONG).show();
								}
								// Hidden whether or not the reset succeeded; only success shows
								// the check-email toast.
								showSigninProgressIndicator(false);
							}
						});
					}
				});
			}
		}, ZalvivoUtil.getLocalizedString(R.string.cancel_button), ZalvivoUtil.getLocalizedString(R.string.ok_button));
	}

	@Click
	public void createAccountButton(View v) {
		if (delegate != null) {
			delegate.createAccountButtonPressed();
		}
	}
	
	/**
	 * Checks the email first and checks the password only if the email passed, so the toast names
	 * the first failure. For example, a valid email with an empty password sets msg to
	 * enter_password_msg, shows it, and returns false.
	 */
	private boolean validateLoginInput() {
		boolean rtn = true;
		String msg = null;
		if (rtn) {
			rtn = ZalvivoUtil.validateEmail(emailAddressField.getText().toString());
			if (!rtn) {
				msg = ZalvivoUtil.getLocalizedString(R.string.invalid_email_msg);
			}
		}
		if (rtn) {
			rtn = false;
			if (passwordField.getText().toString().length() > 0){
				rtn = true;
			}
			if (!rtn) {
				msg = ZalvivoUtil.getLocalizedString(R.string.enter_password_msg);
			}
		}
		if (!rtn) {
			Toast.makeText(ZalvivoActivity.getInstance(),
					msg,
					Toast.LENGTH_SHORT).show();
		}
		return rtn;
	}
	
	private void loginWithEmail(final String email, final String passWord, final boolean isGuestUser) {
		showSigninProgressIndicator(true);
		// Captured because inside the anonymous Runnables "this" would mean the Runnable, not the
		// fragment passed to signinComplete.
		final V4Signin signin = this;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Blocking login on a fresh thread; every view or delegate step that follows is
				// posted back to the main thread.
				final boolean signinSuccess = SmartToyAccounts.loginWithEmail(email, passWord);
				SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						if (signinSuccess) {
							// The face is put to sleep only while the first startup download is
							// not running; the same check guards the appearance reload below.
							if (!SmartToyStartupManager.isFirstDownloadRunInProgress()) {
								Zalvivo.sharedFace().sleep();
							}
							SmartToyUserDefaults.putBoolean("LoggedInOnce", true);
							SmartToyUserDefaults.synchronize();
							// A guest session that just signed in with an email has its
							// GuestLoggedIn flag cleared.
							if (SmartToyAccounts.isGuestLoggedIn()) {
								SmartToyUserDefaults.putBoolean("GuestLoggedIn", false);
								SmartToyUserDefaults.synchronize();
							}
							// May run on the main thread, when profiles are cached, or on the
							// download thread. That is why its last UI step is wrapped in
							// runOnMainThread.
							final Runnable postProfilesGetRunnable = new Runnable() {

								@Override
								public void run() {
									SmartToyApplication.getInstance().getSmartToyApplicationDelegate().updateForNewProfile();
									if (!SmartToyStartupManager.isFirstDownloadRunInProgress()) {
										Zalvivo.sharedFace().reloadZalvivoAppearance();
										UnlockItemAnimationController.sharedUnlockItemAnimationController()
															.addBadgeOnCustomizationIconIfNeeded();
									}
									SmartToyAccounts.setPushTokenIfNeeded();
									SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
										
										@Override
										public void run() {
											showSigninProgressIndicator(false);
											if (delegate != null) {
												delegate.signinComplete(signin);
											}
										}
									});
								}
							};
							// With cached profiles, a background refresh is started and the flow
							// goes on at once. With none, the profiles are downloaded first on a
							// new thread, and only then does the flow continue.
							if (SmartToyProfiles.getProfiles() != null && SmartToyProfiles.getProfiles().size() > 0) {
								SmartToyAccounts.getProfilesInBackground();
								postProfilesGetRunnable.run();
							}
							else {
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										SmartToyAccounts.downloadProfilesForLoggedInUser();
										postProfilesGetRunnable.run();
									}
								}).start();
							}
						}
						else {
							// A failed login only hides the indicator and gives no message.
							showSigninProgressIndicator(false);
						}
					}
				});
			}
		}).start();
	}
	
	public void setDelegate(V4SigninDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	protected void onAnimationEnded(boolean animateIn) {
		// Pops the replaced fragment once the slide-in finishes; viewsPopulated skipped it while
		// isAnimating was true.
		if (delegate != null && animateIn) {
			delegate.popReplacedFragment();
		}
	}
	
	private void showSigninProgressIndicator(boolean show) {
		// User interaction is disabled while the indicator shows, so buttons can't start a second
		// request. INVISIBLE keeps the indicator's layout space.
		ZalvivoActivity.setUserInteractioinEnabled(!show);
		if (show) {
			signinProgressIndicator.setVisibility(View.VISIBLE);
		}
		else {
			signinProgressIndicator.setVisibility(View.INVISIBLE);
		}
	}
}
