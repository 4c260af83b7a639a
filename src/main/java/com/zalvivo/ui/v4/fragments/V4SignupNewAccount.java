/*
 * Runs the sign-up screen: it checks the email, password and confirmation fields and then creates
 * an account on a background executor. If a guest is already logged in, it instead swaps that
 * guest's email and password for the new ones. The result goes back to the main thread, where
 * success is reported through the delegate. While the first startup download runs, the screen also
 * shows its status from notifications it subscribes to in viewsPopulated and drops in onDestroy.
 * The first visit plays one tutorial clip and popup, which are then marked as shown in user
 * defaults.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyStartupManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;
import com.zalvivo.common.ZalvivoIntroAudioPlayer;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.v4_signup_new_account)
@SuppressLint("NewApi")
public class V4SignupNewAccount extends BaseFragment implements SmartToyObservationCenter.SmartToyObserver{

	/**
	 * Callbacks to the host screen; popReplacedFragment is given the name of the fragment this
	 * screen replaced, so the host can remove it.
	 */
	public interface V4SignupNewAccountDelegate {
		void newAccountCreated(BaseFragment fragment);
		void haveAccountButtonPressed(BaseFragment fragment);
		void popReplacedFragment(BaseFragment fragment, String fragment_name);
		void playWithOutAccount(BaseFragment fragment);
	}
	
	@ViewById
	TextView newAccountLabel;

	@ViewById
	EditText emailAddressField;

	@ViewById
	EditText passwordField;

	@ViewById
	EditText confirmPasswordField;

	@ViewById
	Button createAccountButton;
	
	@ViewById
	Button playWOAccountButton;
	
	@ViewById
	Button haveAccountButton;
	
	@ViewById
	TextView statusLabel;
	
	@ViewById
	ProgressBar statusIndicator;
	
	@ViewById
	ProgressBar downloadProgressBar;

	@ViewById
	ProgressBar registerProgressIndicator;

	/**
	 * Can be null; every call through it is guarded, so nothing happens when no host is set.
	 */
	private V4SignupNewAccountDelegate delegate;
	/**
	 * When true, viewsPopulated skips popping the replaced fragment, and onAnimationEnded does it
	 * once the enter animation has finished.
	 */
	private boolean isAnimating = false;
	
	//Tutorial
	final private String tutorialKey = "NEW_Account_Tutorial";
	/**
	 * Stays null until viewsPopulated runs, which is why the lifecycle hooks check it before
	 * forwarding.
	 */
	private ZalvivoIntroAudioPlayer audioPlayer = null;
	
	@Override
	@AfterViews
	public void viewsPopulated() {
		// The order matters: showTutorialIfNotShown uses audioPlayer without a null check, so the
		// player must be created before that call.
		super.viewsPopulated();

        // Sets the visibility of the status views and the play-without-account button to match the
        // current download state before anything is registered.
        updateForStartupDownload();

	    
		final Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		final Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		
		newAccountLabel.setTypeface(antiqCompact);
		emailAddressField.setTypeface(helveticaNeueLTStd);
		passwordField.setTypeface(helveticaNeueLTStd);
		confirmPasswordField.setTypeface(helveticaNeueLTStd);
		createAccountButton.setTypeface(helveticaNeueLTStd);
		haveAccountButton.setTypeface(helveticaNeueLTStd);
		statusLabel.setTypeface(helveticaNeueLTStd);
		playWOAccountButton.setTypeface(helveticaNeueLTStd);

		
		newAccountLabel.setText(ZalvivoUtil.getLocalizedString(R.string.new_account));
		emailAddressField.setHint(ZalvivoUtil.getLocalizedString(R.string.grownups_email_address));
		passwordField.setHint(ZalvivoUtil.getLocalizedString(R.string.password_hint));
		confirmPasswordField.setHint(ZalvivoUtil.getLocalizedString(R.string.confirm_password));
		createAccountButton.setText(ZalvivoUtil.getLocalizedString(R.string.create_account));
		String text = "<u>" + ZalvivoUtil.getLocalizedString(R.string.account_login) + "</u>";
		// Html.fromHtml turns the underline tag into a span, and the SPANNABLE buffer type keeps
		// that span on the button text.
		haveAccountButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		text = "<u>" + ZalvivoUtil.getLocalizedString(R.string.play_without_account) + "</u>";
		playWOAccountButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		// The starting status text; the Wi-Fi notifications in handleNotification change it later.
		statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.looking_for_wifi));

		audioPlayer = new ZalvivoIntroAudioPlayer();

		if(delegate != null && !isAnimating) {
			delegate.popReplacedFragment(this, "V4SignupSignin");
		}

        // These four keys must stay in step with the removals in onDestroy, or the center will
        // keep calling a destroyed fragment.
        SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadProgress", this);
        SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadComplete", this);
        SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadNoWifi", this);
        SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadFoundWifi", this);

        showTutorialIfNotShown();
	}

    /**
     * While the first download run is in progress, the status label, spinner and progress bar are
     * shown and play-without-account is hidden; otherwise the reverse. handleNotification calls
     * this again when the download completes.
     */
    public void updateForStartupDownload() {
        if(SmartToyStartupManager.isFirstDownloadRunInProgress()) {
            playWOAccountButton.setVisibility(View.INVISIBLE);
            statusLabel.setVisibility(View.VISIBLE);
            statusIndicator.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.VISIBLE);
        } else {
            playWOAccountButton.setVisibility(View.VISIBLE);
            statusLabel.setVisibility(View.INVISIBLE);
            statusIndicator.setVisibility(View.INVISIBLE);
            downloadProgressBar.setVisibility(View.INVISIBLE);
        }
    }

	@Override
	public void onResume() {
		if(audioPlayer != null) {
			audioPlayer.onResume();
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if(audioPlayer != null) {
			audioPlayer.onPause();
		}
		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if(audioPlayer != null) {
			audioPlayer.onDestroy();
		}
		
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadProgress", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadComplete", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadNoWifi", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadFoundWifi", this);
		
		super.onDestroy();
	}
	
	public void setAnimating(boolean isAnimating) {
		this.isAnimating = isAnimating;
	}

	private void showRegisterProgressIndicator(boolean show) {
		// Input is blocked across the whole app while the indicator is visible, so every
		// show(true) needs a matching show(false) or the app stays locked.
		ZalvivoActivity.setUserInteractioinEnabled(!show);
		if(show) {
			registerProgressIndicator.setVisibility(View.VISIBLE);
		} else {
			registerProgressIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@Click
    public void createAccountButton(View v) {
        if(validateSignupInput()) {
			
			// The main fragment may be missing, which is why the cast result is checked before its
			// customization view is refreshed.
			ZalvivoMainScreenFragment fragment = (ZalvivoMainScreenFragment) ZalvivoActivity.getInstance().getMainFragment();
			if (fragment != null)
			{
				fragment.refreshCustomizationFragment();
			}
			
            String email = emailAddressField.getText().toString();
            String password = passwordField.getText().toString();
            registerWithEmail(email, password, false);
        }
	}
	
	@Click
	public void playWOAccountButton(View v) {
		if(delegate != null) {
			delegate.playWithOutAccount(this);
		}
	}
	
	@Click
	public void haveAccountButton(View v) {
		if(delegate != null) {
			delegate.haveAccountButtonPressed(this);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, with one toast for that failure. For
	 * example, a valid email with password "abc" and confirmation "abd" passes the first two
	 * checks and shows pass_not_matched.
	 */
	private boolean validateSignupInput() {
		String msg = null;
        boolean validated = ZalvivoUtil.validateEmail(emailAddressField.getText().toString());
        if(!validated) {
			msg = ZalvivoUtil.getLocalizedString(R.string.invalid_email_msg);
        } else {
            validated = passwordField.getText().toString().length() > 0;
            if(!validated) {
            	msg = ZalvivoUtil.getLocalizedString(R.string.enter_password_msg);
            } else {
                // An empty confirmation is rejected on its own, so an empty password can never
                // match an empty confirmation here.
                validated = confirmPasswordField.getText().length() > 0 && confirmPasswordField.getText().toString().equals(passwordField.getText().toString());
                if(!validated) {
                	msg = ZalvivoUtil.getLocalizedString(R.string.pass_not_matched);
                }
            }
        }
        
		if(!validated) {
            Toast.makeText(ZalvivoActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }

        return validated;
    }

	private void registerWithEmail(final String email, final String password, boolean isGuestUser) {
        // The guest branch reads the email and password from the fields again rather than using
        // the email and password passed in.
        if(SmartToyAccounts.isGuestLoggedIn()) {
            // A logged-in guest keeps its account and only gets new credentials
            updateEmailAndPassword();
        } else {
			showRegisterProgressIndicator(true);
			final V4SignupNewAccount account = this;
            // The signup request runs on the executor, and all view changes go back through
            // runOnMainThread, because views may only be touched on the main thread.
            SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    final boolean signupSuccess = SmartToyAccounts.signupWithEmail(email, password);
                    SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
							showRegisterProgressIndicator(false);
                            if (signupSuccess) {
								logStatusUserRegistered();

								// This flag is saved and synchronized before the delegate is told,
								// so a host that reads it in newAccountCreated sees true.
								SmartToyUserDefaults.putBoolean("LoggedInOnce", true);
                                SmartToyUserDefaults.synchronize();

                                SmartToyAccounts.setPushTokenIfNeeded();

                                if (delegate != null) {
                                    delegate.newAccountCreated(account);
                                }

							}
							showRegisterProgressIndicator(false);
						}
					});
				}
			});
        }
    }

	private void logStatusUserRegistered() {
		// Logs the registered play status to the server at most once: the stored flag takes the
		// request's result, so a failed attempt is retried on a later registration. If no
		// play-status-uuid is stored, nothing is sent and the flag is left unchanged.
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				try {
					boolean userRegistered = SmartToyUserDefaults.getBooleanValue("play-status-registered");
					if(!userRegistered) {
						final String playID = SmartToyUserDefaults.getStringValue("play-status-uuid");
						if(playID != null) {
							boolean success = SmartToyServer.LogPlayStatus(playID, true, 0, false, true, SmartToyAccounts._userID);

							SmartToyUserDefaults.putBoolean("play-status-registered", success);
						}
					}
				} catch (Exception ex) {
					// Any exception is printed and swallowed, so a logging failure never affects
					// the sign-up flow.
					ex.printStackTrace();
				}
			}
		});
	}

	private void updateEmailAndPassword() {
		showRegisterProgressIndicator(true);

		// The field values are read here on the main thread, before the work moves to the
		// executor.
		final String email = emailAddressField.getText().toString();
		final String password = passwordField.getText().toString();
		final V4SignupNewAccount account = this;

		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				boolean accountUpdated = false;

				// The password is updated only after the email update succeeds; if the email
				// update fails, no password change is tried and accountUpdated stays false.
				boolean emailUpdated = SmartToyAccounts.updateEmail(email);
				if(emailUpdated) {
					boolean passwordUpdated = SmartToyAccounts.updatePassword(password);
					if (passwordUpdated) {
						SmartToyUserDefaults.putBoolean("LoggedInOnce", true);
						SmartToyUserDefaults.synchronize();

						accountUpdated = true;

						// The stored guest credentials and flags are cleared only when the session
						// is still a guest one, so the account no longer counts as a guest
						// afterwards.
						if (SmartToyAccounts.isGuestLoggedIn()) {
							SmartToyUserDefaults.remove("GuestEmail");
							SmartToyUserDefaults.remove("GuestPassword");

							SmartToyUserDefaults.putBoolean("GuestExists", false);
							SmartToyUserDefaults.putBoolean("GuestLoggedIn", false);
							SmartToyUserDefaults.synchronize();
						}
					}
				}

				if(accountUpdated) {
					SmartToyAccounts.setPushTokenIfNeeded();
				}

				// A final copy is needed so the inner Runnable can capture the result.
				final boolean updated = accountUpdated;

				SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// The indicator is hidden whatever the result, which gives input back; the
						// delegate is called only on success.
						showRegisterProgressIndicator(false);
						if (updated) {
							logStatusUserRegistered();

							if(delegate != null) {
								delegate.newAccountCreated(account);
							}
						}
					}
				});
			}
		});
	}

	public void setDelegate(V4SignupNewAccountDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	protected void onAnimationEnded(boolean enter) {
		if (delegate!=null && enter) {
			delegate.popReplacedFragment(this, "V4SignupSignin");
		}
	}

	/**
	 * Opens the policy page in whatever app handles ACTION_VIEW for the URL, started from the main
	 * activity.
	 */
	public void privacyPolicyButton() {		
		String url = "http://www.toyapp.example/privacy";
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		ZalvivoActivity.getInstance().startActivity(browserIntent);
	}
	
	/**
	 * Works the same way as privacyPolicyButton, but for the terms page.
	 */
	public void termsConditionsButton() {		
		String url = "http://www.toyapp.example/terms";
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		ZalvivoActivity.getInstance().startActivity(browserIntent);
	}
	
	public void showTutorialIfNotShown() {
		// Missing or false means the tutorial has not been shown yet; once it is shown, the key is
		// set to true, so it appears only once per install of the stored defaults.
		boolean tutorial_shown = SmartToyUserDefaults.getBooleanValue(tutorialKey);
		if(!tutorial_shown) {
			// The audio path is built from the current SmartToy language; for language "en" it
			// becomes introstructions/en/slide_06.mp3.
			String path = "introstructions/" + SmartToy.getLanguage() + "/slide_06.mp3";
			audioPlayer.playAudioForSlide(path);
			String childTutorial = "<b>" + ZalvivoUtil.getLocalizedString(R.string.create_an_account) + "</b><br>";
			String childInCommon = ZalvivoUtil.getLocalizedString(R.string.say_child_name);
			
			// Smaller grey text under a blank gap, marked up in HTML for the popup to render.
			String tapToDismiss = "<br><br><small><font color='#A9A9A9'>" + ZalvivoUtil.getLocalizedString(R.string.tap_to_dismiss) + "</small></font>";
			
			String text = childTutorial + childInCommon + tapToDismiss;
	        V4TutorialPopupFragment.createView(null, text, 0.0F, true);

	        SmartToyUserDefaults.putBoolean(tutorialKey, true);
	        SmartToyUserDefaults.synchronize();
		}
	}

    @Override
    public void handleNotification(String observerKey, Object... data) {
        if(observerKey.equals("kStartupDownLoadProgress")) {
            if(data != null && data.length > 0) {
                int progress = Integer.parseInt((String) data[0]);
                downloadProgressBar.setProgress(progress);
            }
        } else if(observerKey.equals("kStartupDownLoadFoundWifi")) {
            statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.init_toy_msg));
        } else if(observerKey.equals("kStartupDownLoadNoWifi")) {
            statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.looking_for_wifi));
        } else if(observerKey.equals("kStartupDownLoadComplete")) {
            updateForStartupDownload();
        }
    }


}
