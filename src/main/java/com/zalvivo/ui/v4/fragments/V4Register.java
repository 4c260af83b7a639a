/*
 * Runs the account-creation screen: once the views are injected, it sets fonts and localized text,
 * then either shows a help note or lays out a tutorial popup with a privacy-policy button.
 * Pressing create validates the three fields. It then either signs up a new account or, if a guest
 * is logged in, turns the guest into a full account by updating its email and password. Network
 * calls run on the application executor, and results come back on the main thread to hide the
 * spinner and call the delegate. setShowingForHelp and setAnimating must be called before
 * viewsPopulated runs, because it reads both flags.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;
import com.zalvivo.common.ZalvivoIntroAudioPlayer;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.utils.AspectRatioButton;
import com.zalvivo.utils.AspectRatioImageView;
import com.zalvivo.utils.AspectRatioTextView;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_register)
public class V4Register extends BaseFragment {

	/**
	 * Hidden in help mode; a click on it opens the privacy page through buttonOne.
	 */
	@ViewById
	FrameLayout backgroundLayout;


	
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
	Button haveAccountButton;

	@ViewById
	ProgressBar registerProgressIndicator;
	
	/**
	 * The popup image sets the size and origin used to place labelOne and buttonOne by hand in
	 * adjustTutorial.
	 */
	@ViewById
	AspectRatioImageView popupImage;
	@ViewById
	AspectRatioTextView labelOne;
	@ViewById
	AspectRatioButton buttonOne;
	@ViewById
	TextView noteLabel;
	
	/**
	 * When true, viewsPopulated skips popReplacedFragment and leaves it to onAnimationEnded, so
	 * the replaced fragment is popped only after the enter animation finishes.
	 */
	private boolean isAnimating = false;
	
	private boolean isShowingForHelp = false;

	/**
	 * Stays null until viewsPopulated runs, which is why each lifecycle forward checks for null
	 * first.
	 */
	private ZalvivoIntroAudioPlayer	audioPlayer							= null;

	/**
	 * newAccountCreated fires after a successful signup or guest upgrade; haveAccountButtonPressed
	 * fires when the user wants to log in instead.
	 */
	public interface V4RegisterDelegate extends BaseFragmentDelegate {
		void newAccountCreated();
		void haveAccountButtonPressed();
	}

	private V4RegisterDelegate	delegate;

	@AfterViews
	@Override
	public void viewsPopulated(){
		super.viewsPopulated();
		
		Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		
		newAccountLabel.setTypeface(antiqCompact);
		emailAddressField.setTypeface(helveticaNeueLTStd);
		passwordField.setTypeface(helveticaNeueLTStd);
		confirmPasswordField.setTypeface(helveticaNeueLTStd);
		createAccountButton.setTypeface(helveticaNeueLTStd);
		haveAccountButton.setTypeface(helveticaNeueLTStd);
		haveAccountButton.setTypeface(helveticaNeueLTStd);
		
		newAccountLabel.setText(ZalvivoUtil.getLocalizedString(R.string.new_account));
		emailAddressField.setHint(ZalvivoUtil.getLocalizedString(R.string.email_address_hint));
		passwordField.setHint(ZalvivoUtil.getLocalizedString(R.string.password_hint));
		confirmPasswordField.setHint(ZalvivoUtil.getLocalizedString(R.string.confirm_password));
		createAccountButton.setText(ZalvivoUtil.getLocalizedString(R.string.create_account));
		
		String text = "<u>" + ZalvivoUtil.getLocalizedString(R.string.account_login) + "</u>"; 
		haveAccountButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		// With no animation running, the fragment this screen replaced is popped right away.
		if( delegate != null && !isAnimating ){
			delegate.popReplacedFragment();
		}
		
		audioPlayer = new ZalvivoIntroAudioPlayer();
		
		// Help mode hides the tutorial background and shows a note that an account is needed;
		// otherwise the tutorial popup is laid out.
		if(isShowingForHelp){
			backgroundLayout.setVisibility(View.INVISIBLE);
			noteLabel.setVisibility(View.VISIBLE);
			noteLabel.setTypeface(helveticaNeueLTStd);
			
			noteLabel.setText(ZalvivoUtil.getLocalizedString(R.string.must_have_account_msg));
		}
		else{
			adjustTutorial(); 
			noteLabel.setVisibility(View.INVISIBLE);
		}
	
	}
	
	public void setShowingForHelp(boolean isShowingForHelp){
		this.isShowingForHelp = isShowingForHelp;
	}
	
	@Override
	public void onResume() {
		if( audioPlayer != null ) audioPlayer.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		if( audioPlayer != null ) audioPlayer.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if( audioPlayer != null ) audioPlayer.onDestroy();
		super.onDestroy();
	}


	public void setAnimating(boolean isAnimating){
		this.isAnimating = isAnimating;
	}
	
	/**
	 * Turns off user interaction across the activity while the spinner is shown, so nothing else
	 * can be tapped during a request.
	 */
	private void showRegisterProgressIndicator(boolean show){
		ZalvivoActivity.setUserInteractioinEnabled(!show);
		if( show ){
			registerProgressIndicator.setVisibility(View.VISIBLE);
		}else{
			registerProgressIndicator.setVisibility(View.INVISIBLE);
		}
	}
	
	@Click
	public void createAccountButton( View v ){
		if( validateSignupInput() ){
			// Before registering, the main screen's customization fragment is refreshed, if that
			// fragment exists.
			ZalvivoMainScreenFragment fragment = (ZalvivoMainScreenFragment) ZalvivoActivity.getInstance().getMainFragment();
			if (fragment != null) {
				fragment.refreshCustomizationFragment();
			}
			
			String email = emailAddressField.getText().toString();
			String password = passwordField.getText().toString();
			registerWithEmail(email, password, false);
		}
	}
	
	@Click
	public void haveAccountButton( View v ){
		if(delegate != null){
			delegate.haveAccountButtonPressed();
		}
	}

	
	/**
	 * Checks run in order: email format, then a non-empty password, then a non-empty matching
	 * confirmation, and only the first failure is toasted. For example, a valid email with
	 * password "abc" and an empty confirmation gives the pass_not_matched message.
	 */
	private boolean validateSignupInput(){
		
		String msg = null;
		boolean bValid = ZalvivoUtil.validateEmail(emailAddressField.getText().toString());
		if (!bValid){
			msg = ZalvivoUtil.getLocalizedString(R.string.invalid_email_msg);
		}
		else {
			
			bValid = passwordField.getText().toString().length() > 0;
			if (!bValid){
				msg = ZalvivoUtil.getLocalizedString(R.string.enter_password_msg);
			}
			else {
				bValid = (confirmPasswordField.getText().length() > 0) && 
						confirmPasswordField.getText().toString().equals(passwordField.getText().toString());
				if (!bValid){
					msg = ZalvivoUtil.getLocalizedString(R.string.pass_not_matched);
				}
			}
		}
		
		if (!bValid){
			Toast.makeText(ZalvivoActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();	
		}
		return bValid;
	}

	/**
	 * With a guest logged in, the email and password passed in are not used;
	 * updateEmailAndPassword reads the fields again itself.
	 */
	private void registerWithEmail( final String email, final String password, boolean isGuestUser ){
		if (SmartToyAccounts.isGuestLoggedIn() ) {
			updateEmailAndPassword();
			
		} else {
			showRegisterProgressIndicator(true);
			// signupWithEmail blocks, so it runs on the executor; every view update is posted back
			// with runOnMainThread.
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				public void run() {
					final boolean signupSuccess = SmartToyAccounts.signupWithEmail(email, password);
	
					SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
						public void run() {
							showRegisterProgressIndicator(false);
							
							if (signupSuccess) {
								logStatusUserRegistered();
								
								// LoggedInOnce is saved and flushed at once so it persists even if
								// the app stops next.
								SmartToyUserDefaults.putBoolean("LoggedInOnce", true);
								SmartToyUserDefaults.synchronize();
								SmartToyAccounts.setPushTokenIfNeeded();
								
								if( delegate != null ) {
									delegate.newAccountCreated();
								}
							}
							
							showRegisterProgressIndicator(false);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Reports the registration play status to the server only if it has not been reported yet and
	 * a play-status-uuid is stored. The stored flag takes the server's result, so a false result
	 * is tried again on the next registration.
	 */
	private void logStatusUserRegistered(){
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			public void run() {
				try {
					
					boolean registerPlayed = SmartToyUserDefaults.getBooleanValue("play-status-registered");
					if (!registerPlayed) {
						String playID = SmartToyUserDefaults.getStringValue("play-status-uuid");
						if (playID != null) {
							// Runs after signup, so SmartToyAccounts._userID is expected to hold
							// the new account's id.
							registerPlayed = SmartToyServer.LogPlayStatus(playID, true, 0, false, true, SmartToyAccounts._userID);
							SmartToyUserDefaults.putBoolean("play-status-registered", registerPlayed);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The guest account is upgraded in place: first the email is updated, and the password is
	 * updated only if that succeeds. Success means both calls returned true.
	 */
	private void updateEmailAndPassword(){
		showRegisterProgressIndicator(true);
		final String email = emailAddressField.getText().toString();
		final String password = passwordField.getText().toString();
		
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			public void run() {
				boolean updated = false;
				boolean signupSuccess = SmartToyAccounts.updateEmail(email);
				if(signupSuccess){
					signupSuccess = SmartToyAccounts.updatePassword(password);
					if(signupSuccess){
						SmartToyUserDefaults.putBoolean("LoggedInOnce", true);
						SmartToyUserDefaults.synchronize();
						updated = true;
						
						//update the guest account
						if(SmartToyAccounts.isGuestLoggedIn()){
							SmartToyUserDefaults.remove("GuestEmail");
							SmartToyUserDefaults.remove("GuestPassword");
							SmartToyUserDefaults.putBoolean("GuestExists", false);
							SmartToyUserDefaults.putBoolean("GuestLoggedIn", false);
							SmartToyUserDefaults.synchronize();
						}
					}
				}
	
				if (updated) {
					SmartToyAccounts.setPushTokenIfNeeded();
				}
	
				// Copied into a final local so the main-thread Runnable can capture it.
				final boolean signupResult = updated;
				SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
					public void run() {
						showRegisterProgressIndicator(false);						
						if (signupResult) {
							logStatusUserRegistered();
							
							if( delegate != null ) {
								delegate.newAccountCreated();
							}
						}
					}
				});
			}
		});
	}
	
	public void setDelegate( V4RegisterDelegate delegate ){
		this.delegate = delegate;
	}

	/**
	 * Counterpart of the isAnimating check in viewsPopulated: the pop happens here only for an
	 * enter animation.
	 */
	@Override
	protected void onAnimationEnded( boolean enter ){
		if( delegate != null && enter ){
			delegate.popReplacedFragment();
		}
	}	

	/**
	 * English text is a bold heading, a line break, then the say_child_name string. Other
	 * languages use the single register_tutorial_2 string. The text is applied after layout,
	 * inside the listener below.
	 */
	public void adjustTutorial(){
		
		String text = "";
		if (SmartToy.getLanguage().equals("en")) {
			text = "<b>" + ZalvivoUtil.getLocalizedString(R.string.create_an_account) + "</b><br>";
			String childInCommon = ZalvivoUtil.getLocalizedString(R.string.say_child_name);
			text = text + childInCommon;
		}
		else {
			text = ZalvivoUtil.getLocalizedString(R.string.register_tutorial_2);
		}
		
		Typeface gotham_medium = ZalvivoActivity.getInstance().gotham_medium;
		labelOne.setTypeface(gotham_medium);
		buttonOne.setTypeface(gotham_medium);
		
		labelOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_screen_small));
		buttonOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_screen_small_plus));

		final String finalText = text;
		ViewTreeObserver vto = popupImage.getViewTreeObserver(); 
		// Before layout the popup's width, height and top are zero, so positioning waits for the
		// first global layout pass.
		vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
					int popupWidth = popupImage.getWidth();
					int popupHeight = popupImage.getHeight();
					int popupTop = popupImage.getTop();
					
					// For example, a popup 400 wide, 300 high and 100 from the top puts labelOne
					// at x 18, y 130, sized 200 by 150.
					float x = popupWidth * 0.045f;
					float y = popupTop + popupHeight * 0.1f;
					ViewHelper.setX(labelOne, x);
					ViewHelper.setY(labelOne, y);
					labelOne.setWidth((int)(popupWidth*0.5f));
					labelOne.setHeight((int)(popupHeight*0.5f));
					
					// The listener is removed after its first run so later layout passes do not
					// move the views again. The API chooses which remove method to call.
					ViewTreeObserver obs = popupImage.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					} else {
						obs.removeGlobalOnLayoutListener(this);
					}
					labelOne.setVisibility(View.VISIBLE);
					labelOne.setText(Html.fromHtml(finalText), TextView.BufferType.SPANNABLE);
					
					//btn			
					String ppString = "<font color='#A9A9A9'>[" + ZalvivoUtil.getLocalizedString(R.string.privacy_policy) + "]</font>";
					buttonOne.setVisibility(View.VISIBLE);
					buttonOne.setText(Html.fromHtml(ppString), TextView.BufferType.SPANNABLE);
					
					x = popupWidth * 0.045f;
					// The button's bottom edge lines up with the half-height point of the popup,
					// moved down by labelOne's measured height.
					y = popupTop + popupHeight * 0.5f + labelOne.getMeasuredHeight() - buttonOne.getMeasuredHeight();
					ViewHelper.setX(buttonOne, x);
					ViewHelper.setY(buttonOne, y);
					buttonOne.setWidth((int)(popupWidth*0.5f));
				}
		});
	}

	/**
	 * A tap on the background opens the same privacy page as buttonOne.
	 */
	@Click
	public void backgroundLayout(){
		buttonOne();
	}
	
	@Click
	public void buttonOne(){
		String url = "http://www.toymaker.example/privacy";
		Intent i = new Intent(Intent.ACTION_VIEW ,    Uri.parse(url));
		ZalvivoActivity.getInstance().startActivity(i);
	}
	
	/**
	 * Opens the terms page the same way as buttonOne opens the privacy page.
	 */
	public void termsConditionsButton(){
		String url = "http://www.toymaker.example/terms";
		Intent i = new Intent(Intent.ACTION_VIEW ,    Uri.parse(url));
		ZalvivoActivity.getInstance().startActivity(i);
	}

}
