/*
 * Runs a sign-in screen with email and password fields, links that hand off to a delegate for
 * account creation or playing without an account, and a status area for a startup content
 * download. Sign-in calls SmartToyAccounts.loginWithEmail on a new thread. Back on the main thread
 * it records the login in user defaults, makes sure profiles are present, and finally calls
 * delegate.signinComplete. viewsPopulated registers four startup-download notification names and
 * onDestroy removes them. handleNotification updates the progress bar and status label, and
 * updateForStartupDownload switches between the status views and the play-without-account button.
 * Button presses and completion reach nothing until setDelegate has supplied a delegate.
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
import com.draletix.SmartToyObservationCenter;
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

/**
 * This class implements the Signin screen of Account Creation Wizard
 */
@SuppressLint("NewApi")
@EFragment(R.layout.v4_signup_signin)
public class V4SignupSignin extends BaseFragment implements SmartToyObservationCenter.SmartToyObserver
{
	@ViewById EditText emailAddressField;
	@ViewById EditText passwordField;
	@ViewById Button createAccountButton;
	@ViewById Button playWOAccountButton;
	@ViewById Button signinButton;
	@ViewById TextView loginLabel;
	@ViewById ProgressBar signinProgressIndicator;
	@ViewById TextView statusLabel;
	@ViewById ProgressBar statusIndicator;
	@ViewById ProgressBar downloadProgressBar;
	
	private V4SignupSigninDelegate delegate;
	/**
	 * Set through setAnimating. When true, viewsPopulated leaves the new-account fragment in place
	 * and onAnimationEnded pops it once the enter animation finishes.
	 */
	private boolean isAnimating = false;
    
    @AfterViews public void viewsPopulated()
    {
        super.viewsPopulated();
        // Runs before the texts are set so the visibility of the status views matches the current
        // download state from the start.
        updateForStartupDownload();
        
        	
    	Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
    	Typeface tf = ZalvivoActivity.getInstance().helveticaNeueLTStd;
        
        loginLabel.setTypeface(antiqCompact);
        emailAddressField.setTypeface(tf);
        passwordField.setTypeface(tf);
        signinButton.setTypeface(tf);
        createAccountButton.setTypeface(tf);
        playWOAccountButton.setTypeface(tf);
        statusLabel.setTypeface(tf);
        
        loginLabel.setText(ZalvivoUtil.getLocalizedString(R.string.login));
        emailAddressField.setHint(ZalvivoUtil.getLocalizedString(R.string.grownups_email_address));
        passwordField.setHint(ZalvivoUtil.getLocalizedString(R.string.password_hint));
        signinButton.setText(ZalvivoUtil.getLocalizedString(R.string.login));
        
        //create account label should have underlined text
        String linkString = "<u>" + ZalvivoUtil.getLocalizedString(R.string.create_account) + "</u>";
        createAccountButton.setText(Html.fromHtml(linkString), TextView.BufferType.SPANNABLE);
        linkString = "<u>" + ZalvivoUtil.getLocalizedString(R.string.play_without_account) + "</u>";
        playWOAccountButton.setText(Html.fromHtml(linkString), TextView.BufferType.SPANNABLE);
        
        statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.looking_for_wifi));
        
        //Remove the new account screen when not animating
        if(delegate != null && !isAnimating)
        {
        	// This is the immediate path. The deferred path in onAnimationEnded passes the same
        	// tag.
        	delegate.popReplacedFragment(this, "V4SignupNewAccount");
        }
        
        //Adding observers for startup download events
        SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadProgress", this);
        // onDestroy removes these four names, and handleNotification compares against the same
        // strings, so all three places must change together.
        SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadComplete", this);
        SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadNoWifi", this);
        SmartToyObservationCenter.getInstance().addObserver("kStartupDownLoadFoundWifi", this);
    }
    
    
    public void updateForStartupDownload()
    {
    	// During the first download run, the play-without-account link is hidden and the status
    	// label, spinner and progress bar are shown; otherwise it is the reverse. INVISIBLE keeps
    	// the hidden views' layout space, so the screen does not shift when the download
    	// completes.
    	if(SmartToyStartupManager.isFirstDownloadRunInProgress())
        {
        	playWOAccountButton.setVisibility(View.INVISIBLE);
        	statusLabel.setVisibility(View.VISIBLE);
        	statusIndicator.setVisibility(View.VISIBLE);
        	downloadProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
        	playWOAccountButton.setVisibility(View.VISIBLE);
        	statusLabel.setVisibility(View.INVISIBLE);
        	statusIndicator.setVisibility(View.INVISIBLE);
        	downloadProgressBar.setVisibility(View.INVISIBLE);
        }
    }
    
    
    /**
     * Must be called before viewsPopulated runs for it to decide whether the new-account fragment
     * is popped now or after the animation.
     */
    public void setAnimating(boolean animating)
    {
    	isAnimating = animating;
    }
    
    
    @Click public void playWOAccountButton(View view)
    {
    	if (delegate != null)
    	{
    		delegate.playWithOutAccount(this);
    	}
    }
    
    
    @Click public void signinButton(View view)
    {
    	if (validateLoginInput())
    	{
    		// The cast requires the activity's main fragment to be a ZalvivoMainScreenFragment.
    		// The refresh happens before login starts, whatever the login result.
    		ZalvivoMainScreenFragment mainScreenFragment = (ZalvivoMainScreenFragment) ZalvivoActivity.getInstance().getMainFragment();
			if (mainScreenFragment != null)
			{
				mainScreenFragment.refreshCustomizationFragment();
			}
			
			String emailAddress = emailAddressField.getText().toString();
            String password = passwordField.getText().toString();
            
            // Returns at once; the result arrives later through the threads started in
            // loginWithEmail.
            loginWithEmail(emailAddress, password, false);
    	}
    }
    
    
    @Click public void forgotPasswordButton(View view)
    {
    	final String email = emailAddressField.getText().toString();
    	
    	// The reset needs a valid email already typed into the login field; otherwise only the
    	// email_error toast appears.
    	if (email != null && ZalvivoUtil.validateEmail(email))
		{
    		ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.confirm_reset), 
        			ZalvivoUtil.getLocalizedString(R.string.confirm_reset_msg), new SmartToy.DialogClickListener()
					{
						@Override
						public void onDialogYesClick() 
						{
							
						}

						@Override
						public void onDialogNoClick() 
						{
							// The reset is wired to onDialogNoClick, and onDialogYesClick does
							// nothing.
							showSigninProgressIndicator(true);
							
							// The account call runs on the executor, and its result is posted back
							// to the main thread because the toast and the progress indicator
							// touch views.
							SmartToyApplication.getInstance().runOnExecutor(new Runnable()
							{
								@Override
								public void run() 
								{
									final boolean result = SmartToyAccounts.forgotPassword(email);
									
									SmartToyApplication.getInstance().runOnMainThread(new Runnable()
									{
										@Override
										public void run() 
										{
											// On failure no message is shown; the indicator is
											// hidden and input is re-enabled either way.
											if (result)
								    		{
								    			Toast.makeText(ZalvivoActivity.getInstance(), R.string.check_email, Toast.LENGTH_LONG).show();
								    		}
											
											showSigninProgressIndicator(false);
										}
									});
									
								}
							});
						}
					}, ZalvivoUtil.getLocalizedString(R.string.cancel_button), ZalvivoUtil.getLocalizedString(R.string.ok_button));
		}
    	else
    	{
    		Toast.makeText(ZalvivoActivity.getInstance(), R.string.email_error, Toast.LENGTH_LONG).show();
    	}
    }
    
    
    /* Stop observing startup download events */
	@Override
	public void onDestroy() 
	{
		// Removing the observers keeps download notifications from reaching the views of a
		// destroyed fragment.
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadProgress", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadComplete", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadNoWifi", this);
		SmartToyObservationCenter.getInstance().removeObserver("kStartupDownLoadFoundWifi", this);
		
		super.onDestroy();
	}
    
    
    @Click public void createAccountButton(View view)
    {
    	if (delegate != null)
    	{
    		delegate.createAccountButtonPressed(this);
    	}
    }
    
    
    /**
     * Checks the email first and the password only if the email passes, so at most one message is
     * shown. For example, a valid email with an empty password gives enter_password_msg in a short
     * toast and returns false.
     */
    private boolean validateLoginInput()
    {
    	String msg;
    	boolean isDataValid = false;
    	msg = null;
        isDataValid = ZalvivoUtil.validateEmail(emailAddressField.getText().toString());
        
        if (!isDataValid)
        {
        	msg = ZalvivoUtil.getLocalizedString(R.string.invalid_email_msg);
        }
        else
        {
        	isDataValid = (passwordField.getText().toString().length() > 0);
        	
        	if (!isDataValid)
            {
        		msg = ZalvivoUtil.getLocalizedString(R.string.enter_password_msg);
            }
        }
        
        if (!isDataValid)
        {
        	Toast.makeText(ZalvivoActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }
        
        return isDataValid;
    }
    
    
    /**
     * Logs in with the given credentials and then loads the profiles.
     * @param emailAddress The user should login with.
     * @param password The user should login with.
     * @param isGuestUser Whether the login is for a guest user.
     */
    private void loginWithEmail(final String emailAddress, final String password, final boolean isGuestUser)
    {
        // Also disables user interaction. The failure branch and the final main-thread step of the
        // success branch both call this with false to re-enable it.
        showSigninProgressIndicator(true);
        final V4SignupSignin context = this;
        
    	new Thread(new Runnable()
		{
            @Override
            public void run()
            {
            	// Blocking call, which is why it runs on this separate thread rather than the main
            	// thread.
            	boolean result = SmartToyAccounts.loginWithEmail(emailAddress, password);
            	
                final boolean signinSuccess = result;
                
              //Update UI based on the signin result
                SmartToyApplication.getInstance().runOnMainThread(new Runnable()
                {
					@Override
					public void run()
					{
						if (signinSuccess)
	                	{
                        	//go to sleep before updating the view.
                        	if (!SmartToyStartupManager.isFirstDownloadRunInProgress())
                        	{
                        		// Skipped while the first download run is in progress, as is the
                        		// appearance reload later.
                        		Zalvivo.sharedFace().sleep();
                        	}
                        	
                    		//Remember the login and leave guest mode
                    		SmartToyUserDefaults.putBoolean("LoggedInOnce", true);
                    		SmartToyUserDefaults.synchronize();
                    		
                    		// The guest flag is cleared only if a guest session was active.
                    		if (SmartToyAccounts.isGuestLoggedIn())
                    		{
                    			SmartToyUserDefaults.putBoolean("GuestLoggedIn", false);
                    			SmartToyUserDefaults.synchronize();
                    		}
	                        
                    		//Once signin success is complete, get profile infos if they are not already. 
                    		final Runnable postProfilesGetRunnable = new Runnable()
	                		{
								// This runnable may run on a background thread (after downloading
								// profiles) or on the main thread. Its view updates are therefore
								// posted to the main thread at the end.
								@SuppressLint("NewApi")
								@Override
								public void run()
								{
									//Let the application delegate know that the profile has changed
		                        	SmartToyApplication.getInstance().getSmartToyApplicationDelegate().updateForNewProfile();
		                        	
		                        	//Update body color based on current profile
		                        	if (!SmartToyStartupManager.isFirstDownloadRunInProgress())
		                        	{
		                        		Zalvivo.sharedFace().reloadZalvivoAppearance();
		                        		UnlockItemAnimationController.sharedUnlockItemAnimationController().addBadgeOnCustomizationIconIfNeeded();
		                        	}
		                        	
		                        	//Register the push token if needed
		                        	SmartToyAccounts.setPushTokenIfNeeded();
		                        	
		                        	SmartToyApplication.getInstance().runOnMainThread(new Runnable()
		                        	{
										@Override
										public void run()
										{
											showSigninProgressIndicator(false);
				                        	
                                            if (delegate != null)
                                            {
                                                delegate.signinComplete(context);
                                            }
										}
		                        	});
								}
	                		};
	                		
	                		// A null or empty profile list means profiles must be downloaded
	                		// first, on another thread, before the runnable runs. Otherwise
	                		// getProfilesInBackground is started and the runnable runs right away
	                		// on the main thread.
	                		if (SmartToyProfiles.getProfiles() == null || SmartToyProfiles.getProfiles().size() <= 0)
                    		{
	                			//No profiles yet, download them first
	                    		new Thread(new Runnable()
	                    		{
	    							@Override
	    							public void run() 
	    							{
	    								SmartToyAccounts.downloadProfilesForLoggedInUser();
	    		                		postProfilesGetRunnable.run();
	    							}
	                    		}).start();
                    		}
	                		else
                    		{
	                			SmartToyAccounts.getProfilesInBackground();
	                			postProfilesGetRunnable.run();
                    		}
                    	}
                    	else
                    	{
                    		// A failed login only hides the spinner and re-enables input; the
                    		// typed fields are kept.
                    		showSigninProgressIndicator(false);
                    	}
					}
                });
            }
        }).start();
    }
    
    
    @Override
    protected void onAnimationEnded(boolean isEntering)
    {
    	// This is the deferred counterpart of the pop in viewsPopulated and runs only for an
    	// entering animation.
    	if (delegate != null && isEntering)
    	{
    		 delegate.popReplacedFragment(this, "V4SignupNewAccount");
    	}
    }
    
    private void showSigninProgressIndicator(boolean show)
    {
    	// The indicator and the interaction lock always change together: showing the indicator
    	// blocks input, and hiding it restores input.
    	ZalvivoActivity.setUserInteractioinEnabled(!show);
    	
    	if (show)
    	{
    		signinProgressIndicator.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		signinProgressIndicator.setVisibility(View.INVISIBLE);
    	}
    }
    
    
    public void setDelegate(V4SignupSigninDelegate delegate)
    {
    	this.delegate = delegate;
    }

	@Override
	public void handleNotification(String notificationName, Object... object) 
	{
		if (notificationName.equals("kStartupDownLoadProgress"))
		{			
			if (object != null && object.length > 0)
			{
				// The percent is expected as a String in the first argument. For example, "42"
				// sets the bar to 42; a non-numeric string throws NumberFormatException.
				int percent = Integer.parseInt(((String)object[0]));
				downloadProgressBar.setProgress(percent);
			}
			
		}
		else if (notificationName.equals("kStartupDownLoadFoundWifi"))
		{
			statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.downloading_content));
		}
		else if (notificationName.equals("kStartupDownLoadNoWifi"))
		{
			statusLabel.setText(ZalvivoUtil.getLocalizedString(R.string.looking_for_wifi));
		}
		else if (notificationName.equals("kStartupDownLoadComplete"))
		{
			//Hide status information and show "Play w/out Zalvivo" button
			updateForStartupDownload();
		}
	}
    
    
    /**
     *	This interface is used to implement the delegate functionality of V4SignupSignin screen.
     */
	public interface V4SignupSigninDelegate
	{
		public void createAccountButtonPressed(BaseFragment baseFragment);
		public void playWithOutAccount(BaseFragment baseFragment);
		/**
		 * fragmentToClose is a fragment tag; this screen passes "V4SignupNewAccount".
		 */
		public void popReplacedFragment(BaseFragment baseFragment, String fragmentToClose);
        public void signinComplete(BaseFragment baseFragment);
	}
}
