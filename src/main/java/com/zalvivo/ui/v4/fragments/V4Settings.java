/*
 * Settings screen that localizes and restyles its labels once views are bound, then handles the
 * notification and music toggles, language selection, account updates, logout and unlock codes.
 * Each toggle keeps its state as an "on"/"off" tag on its own view, and a tap writes the new state
 * to SmartToyUserDefaults. Account updates run asynchronous tasks that report back to the two
 * completion callbacks here. An email change then chains a password update through
 * passwordToUpdate. Logout and unlock-code submission run on the application's executor and hop
 * back to the main thread to hide their progress bars and notify the delegate.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.asynctask.UpdateEmailTask;
import com.zalvivo.asynctask.UpdatePasswordTask;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.managers.UnlockItemAnimationController;
import com.zalvivo.notifications.ZalvivoNotificationManager;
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
@EFragment(R.layout.v4_settings)
public class V4Settings extends BaseFragment implements UpdateEmailTask.onCompleteListener, UpdatePasswordTask.onCompleteListener {
	
	/*
	 Constants declaration
	 */
	public static final String LANGUAGE_SELECTED = "LANGUAGE_SELECTED";
	public static final String SOFTBANK_URL = "http://www.softbankselection.jp/cart/ProductDetail.aspx?sku=0852758004010&cd=&wkcd=";
	
	private int currentMode;
	/**
	 * Password to send once the email update succeeds. It is set on the combined
	 * email-and-password path and cleared on the password-only path, and both completion callbacks
	 * use it to tell those paths apart.
	 */
	private String passwordToUpdate = null;
	private String currentLanguage = null;
	
	private UpdateEmailTask updateEmailTask = null;
	private UpdatePasswordTask updatePasswordTask = null;
	
	/**
	 * May be null. Every call through it is guarded, so without a delegate the connect, language
	 * and logout-complete notifications are simply dropped.
	 */
	private V4SettingsDelegate delegate;
	
	@ViewById
	TextView musicLabel;
	@ViewById
	ImageView musicToggleButton;
	
	@ViewById
	TextView languageLabel;
	
	@ViewById
	LinearLayout connectWithPlushLayout;
	@ViewById
	ProgressBar logoutProgressIndicator;
	@ViewById
	Button updateInfoButton;
	@ViewById
	TextView languageName;
	
	@ViewById
	EditText editEmailTextField;
	@ViewById
	Button connectWithPlush;
	@ViewById
	TextView specialUnlockLabel;
	@ViewById
	TextView editAccountLabel;
	@ViewById
	TextView notificationLabel;
	@ViewById
	EditText unlockCodeInput;
	@ViewById
	ImageButton unlockFeatureButton;
	@ViewById
	ImageView notificationToggleButton;
	@ViewById
	EditText editPasswordTextField;
	@ViewById
	Button logoutButton;
	@ViewById
	LinearLayout updateAccountLayout;
	@ViewById
	RelativeLayout unlockFeatureLayout;
	@ViewById
	ProgressBar unlockCodeProgressIndicator;
	
	/*
	 Public methods declaration
	 */
	public void setDelegate(V4SettingsDelegate delegate) {
		this.delegate = delegate;
	}
	
	/*
	 Overridden methods implementation
	 */
	@AfterViews
	@Override
	public void viewsPopulated() {
		// Fonts and texts below assume every @ViewById field is already bound, so this must run
		// only after the views exist.
		super.viewsPopulated();
		
		// change font of text and buttons
		Typeface antiqueOliveCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		editAccountLabel.setTypeface(antiqueOliveCompact);
		notificationLabel.setTypeface(helveticaNeueLTStd);
		musicLabel.setTypeface(helveticaNeueLTStd);
		languageLabel.setTypeface(helveticaNeueLTStd);
		specialUnlockLabel.setTypeface(antiqueOliveCompact);
		editEmailTextField.setTypeface(helveticaNeueLTStd);
		editPasswordTextField.setTypeface(helveticaNeueLTStd);
		unlockCodeInput.setTypeface(helveticaNeueLTStd);
		updateInfoButton.setTypeface(helveticaNeueLTStd);
		logoutButton.setTypeface(helveticaNeueLTStd);
		languageName.setTypeface(helveticaNeueLTStd);
		connectWithPlush.setTypeface(helveticaNeueLTStd);
				
		editAccountLabel.setText(ZalvivoUtil.getLocalizedString(R.string.account));
		notificationLabel.setText(ZalvivoUtil.getLocalizedString(R.string.enable_notification));
		musicLabel.setText(ZalvivoUtil.getLocalizedString(R.string.enable_lib_music));
		languageLabel.setText(ZalvivoUtil.getLocalizedString(R.string.language_label));
		editEmailTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.new_email_address));
		editPasswordTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.new_password));
		specialUnlockLabel.setText(ZalvivoUtil.getLocalizedString(R.string.unlock_code));
		if (SmartToy.isPlushAvailable())
			connectWithPlush.setText(ZalvivoUtil.getLocalizedString(R.string.connect_with_plush));
		else
			connectWithPlush.setText(ZalvivoUtil.getLocalizedString(R.string.zalvivo_coming_soon));
		
		// Wrapping the localized text in <u> and passing it through Html.fromHtml underlines the
		// label; SPANNABLE keeps that span on the button.
		String updateInfo = "<u>" + ZalvivoUtil.getLocalizedString(R.string.update_info) + "</u>";
		updateInfoButton.setText(Html.fromHtml(updateInfo), TextView.BufferType.SPANNABLE);
		
		String logout = "<u>" + ZalvivoUtil.getLocalizedString(R.string.logout) + "</u>";
		logoutButton.setText(Html.fromHtml(logout), TextView.BufferType.SPANNABLE);
		
		setLanguageButtonText(ZalvivoUtil.getLanguageNameFromCode(SmartToy.getLanguage()));
		
		// The same drawable is passed for both states, so only the tag, label colour and border
		// change. Notifications use the stored value as is, while music passes the negated
		// EnableMusic, so a stored true shows the music toggle as "off".
		setChecked(notificationToggleButton, notificationLabel, R.drawable.notifications_on, R.drawable.notifications_on, SmartToyUserDefaults.getBooleanValue("NotificationsOn"));
		setChecked(musicToggleButton, musicLabel, R.drawable.music_on, R.drawable.music_on, !SmartToyUserDefaults.getBooleanValue("EnableMusic"));
		if (SmartToyAccounts.isActiveSubscription())
			connectWithPlushLayout.setVisibility(View.GONE);
		
		// Only a logged-in, non-guest account counts as real. A guest or logged-out user gets the
		// unlock, update and logout controls hidden.
		boolean realUser = false;
		if (SmartToyAccounts.isLoggedIn() && !SmartToyAccounts.isGuestLoggedIn())
			realUser = true;
		
		if (!realUser)
			setupForGuestUser();
		else
			setupForRealUser();
		
		// Compares class names exactly, so only a delegate whose class is exactly V4Tabs_ has its
		// stack size set to 1; a subclass would not match.
		if (delegate != null && delegate.getClass().getName().equals(V4Tabs_.class.getName())) {
			delegate.setActaulStackSize(1);
		}
	}
	
	@Override
	protected void onAnimationEnded(boolean isMainFragment) {}
	
	/*
	 Private methods declaration
	 */
	private void showLogoutActivityIndicator(boolean toShow) {
		// Blocks user interaction while the bar is visible, so every path that shows it must later
		// call this with false or the app stays unresponsive. The account-update flow reuses this
		// same bar.
		ZalvivoActivity.setUserInteractioinEnabled(!toShow);
		if (toShow)
			logoutProgressIndicator.setVisibility(View.VISIBLE);
		else
			logoutProgressIndicator.setVisibility(View.INVISIBLE);
	}
	
	private void showUnlockCodeProgressIndicator(boolean toShow) {
		// Same interaction lock as the logout bar; the unlock flow releases it on the main thread
		// after submission.
		ZalvivoActivity.setUserInteractioinEnabled(!toShow);
		if (toShow)
			unlockCodeProgressIndicator.setVisibility(View.VISIBLE);
		else
			unlockCodeProgressIndicator.setVisibility(View.INVISIBLE);
	}
	
	/*
	 Actions handling
	 */
	@Click
	public void connectWithPlush(View view) {
		if (delegate != null)
			delegate.connectWithPlush(this);
	}
	
	@Click
	public void updateInfoButton(View view) {
		ZalvivoActivity.hideKeyboard();
		if (validateUpdateFields()) {
			String email = editEmailTextField.getText().toString();
			
			// An email change is attempted only when the field is non-empty and differs, ignoring
			// case, from the account's current email. A password of at least three characters is
			// still required, because a password update is chained after the email update.
			if (!TextUtils.isEmpty(email) && !email.equalsIgnoreCase(SmartToyAccounts.getUserEmail())) {
				if (ZalvivoUtil.validateEmail(email)) {
					String password = editPasswordTextField.getText().toString();
					// validate entered password
					if (!TextUtils.isEmpty(password) && password.length() > 2) {
						showLogoutActivityIndicator(true);
						passwordToUpdate = password;
						updateEmailTask = new UpdateEmailTask(ZalvivoActivity.getInstance(), email, this);
						updateEmailTask.execute();
					} else
						Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.min_password_length_msg), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.invalid_email_msg), Toast.LENGTH_LONG).show();
			} else {
				// Email blank or unchanged: a guest login gets the invalid-email message, while
				// any other account goes on to a password-only update.
				if (SmartToyUserDefaults.getBooleanValue("GuestLoggedIn"))
					Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.invalid_email_msg), Toast.LENGTH_LONG).show();
				else {
					String password = editPasswordTextField.getText().toString();
					// validate entered password
					if (!TextUtils.isEmpty(password) && password.length() > 2) {
						showLogoutActivityIndicator(true);
						// A null passwordToUpdate marks the password-only path, so
						// didUpdatePasswordSuccess shows the plain password message and leaves the
						// guest flags alone.
						passwordToUpdate = null;
						updatePasswordTask = new UpdatePasswordTask(ZalvivoActivity.getInstance(), password, this);
						updatePasswordTask.execute();
					} else
						Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.min_password_length_msg), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	private boolean validateUpdateFields() {
		boolean result = true;
			
		String password = editPasswordTextField.getText().toString();
		String email = editEmailTextField.getText().toString();
		
		// Only the both-empty case is rejected here; a single blank field passes and is handled by
		// the branches in updateInfoButton.
		if (email.isEmpty() && password.isEmpty()) {
			Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.enter_email_password_msg), Toast.LENGTH_LONG).show();
			result = false;
		}
		
		return result;
	}
	
	@Click
	public void logoutButton(View view) {
		
		// The customization screen is refreshed on the main thread before the logout work moves to
		// the executor.
		ZalvivoMainScreenFragment mainScreen = (ZalvivoMainScreenFragment) ZalvivoActivity.getInstance().getMainFragment();
		if (mainScreen != null)
			mainScreen.refreshCustomizationFragment();
		
		showLogoutActivityIndicator(true);
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			public void run() {
				SmartToyAccounts.logout();
				Zalvivo.setCustomizeZalvivoPreviewMode(false);
				Zalvivo.sharedFace().setIsTouchEnabled(false);
				
				Zalvivo.sharedFace().reload();
				UnlockItemAnimationController.sharedUnlockItemAnimationController().addBadgeOnCustomizationIconIfNeeded();
				
				// Without a network, no guest account is logged in or created, but the bar is
				// still hidden and logoutComplete still fires.
				if (SmartToy.isNetworkAvailable())
				{
					if (SmartToyUserDefaults.getBooleanValue("GuestExists"))
						SmartToyAccounts.loginGuestUserAccount();
					else
						SmartToyAccounts.createGuestUserAccount();
				}
				
				// Views and the delegate are touched only after returning to the main thread.
				SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
					public void run() {
						showLogoutActivityIndicator(false);
						if (delegate != null)
							delegate.logoutComplete();
					}
				});
			}
		});
	}
	
	@Click
	public void unlockFeatureButton(View view) {
		if (ZalvivoUtil.validateCodeEntered(unlockCodeInput.getText().toString())) {
			showUnlockCodeProgressIndicator(true);
			// The final copy is captured by the background runnable, so later edits to the field
			// do not change what is submitted.
			final String code = unlockCodeInput.getText().toString();
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				public void run() {
					SmartToyAccounts.submitUnlockCode(code);
					SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
						public void run() {
							// The input is cleared whatever the submission did, since its outcome
							// is not inspected here.
							unlockCodeInput.setText("");
							showUnlockCodeProgressIndicator(false);
						}
					});
				}
			});
		}
	}
	
	@Click({ R.id.musicLabel, R.id.musicToggleButton })
	public void musicToggleClicked() {
		
		// getBoolean maps "on" to false. Example: tag "on" gives false, so the tag becomes "off",
		// the label turns gray and EnableMusic is stored as true. Tag "off" becomes "on", blue,
		// with EnableMusic stored as false.
		boolean currentLibMusicState = getBoolean((String) musicToggleButton.getTag());
		
		if (!currentLibMusicState) {
			musicToggleButton.setTag("off");
			musicLabel.setTextColor(getResources().getColor(R.color.v4_gray_1));
			musicToggleButton.setBackgroundResource(R.drawable.v4_light_blue_round_border);
			
		} else {
			musicToggleButton.setTag("on");
			musicLabel.setTextColor(getResources().getColor(R.color.v4_light_blue_3));
			musicToggleButton.setBackgroundResource(R.drawable.v4_blue_round_border);
		}
		
		SmartToyUserDefaults.putBoolean("EnableMusic", !currentLibMusicState);
		SmartToyUserDefaults.synchronize();
	}
	
	/**
	 * Returns whether the toggle will be on after this tap: "on" gives false, and any other tag
	 * gives true.
	 */
	private boolean getBoolean(String tag) {
		return tag.equals("on") ? false : true;
	}
	
	@Click({ R.id.notificationLabel, R.id.notificationToggleButton })
	public void notificationToggleClicked() {
		// Stores the post-tap state. Tag "on" stores false and cancels the previous play reminder;
		// tag "off" stores true and updates the reminders.
		boolean userPrefersNotifications = getBoolean((String) notificationToggleButton.getTag());
		SmartToyUserDefaults.putBoolean("NotificationsOn", userPrefersNotifications);
		SmartToyUserDefaults.synchronize();
		
		if (!userPrefersNotifications) {
			ZalvivoNotificationManager.cancelPreviousPlayReminder();
			notificationToggleButton.setTag("off");
			notificationLabel.setTextColor(getResources().getColor(R.color.v4_gray_1));
			notificationToggleButton.setBackgroundResource(R.drawable.v4_light_blue_round_border);
			
		} else {
			ZalvivoNotificationManager.updatePlayReminders();
			notificationToggleButton.setTag("on");
			notificationLabel.setTextColor(getResources().getColor(R.color.v4_light_blue_3));
			notificationToggleButton.setBackgroundResource(R.drawable.v4_blue_round_border);
		}
	}
	
	@Click({ R.id.languageLayout })
	public void languageLayout() {
		if (delegate != null)
			delegate.showLanguagesListTapped();
	}
	
	// Implementation of UpdatePasswordTask's onCompleteListener
	@Override
	public void didUpdatePasswordSuccess(boolean success) {
		// The else binds to the inner if, so a failure shows no toast. The fields are cleared and
		// the bar hidden in both cases. Success on the combined path also clears both guest flags.
		if (success)
			if (passwordToUpdate != null) {
				SmartToyUserDefaults.putBoolean("GuestExists", false);
				SmartToyUserDefaults.putBoolean("GuestLoggedIn", false);
				Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.email_password_updated), Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.password_updated), Toast.LENGTH_LONG).show();
		editEmailTextField.getText().clear();
		editPasswordTextField.getText().clear();
		
		showLogoutActivityIndicator(false);
	}
	
	// Implementation of UpdateEmailTask's onCompleteListener
	@Override
	public void didUpdateEmailSuccess(boolean success) {
		// On combined-path success, this starts the password task and returns with the bar still
		// shown; didUpdatePasswordSuccess hides it later. On failure, the password update is
		// skipped and the bar is hidden here.
		if (success)
			if (passwordToUpdate != null) {
				updatePasswordTask = new UpdatePasswordTask(ZalvivoActivity.getInstance(), passwordToUpdate, this);
				updatePasswordTask.execute();
				return;
			} else
				Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.email_updated), Toast.LENGTH_LONG).show();
		
		showLogoutActivityIndicator(false);
	}
	
	public void setLanguageButtonText(String text) {
		languageName.setText(text);
	}
	
	public String getLanguageButtonText() {
		String text = languageName.getText().toString();
		return text;
	}
	
	// Helper methods
	private void setChecked(ImageView button, TextView label, int uncheckedImageId, int checkedImageId, boolean checked) {
		// The tag set here is what getBoolean reads on the next tap, so it must stay "on" or "off"
		// and match the colours shown.
		if (!checked) {
			button.setTag("off");
			button.setImageResource(uncheckedImageId);
			label.setTextColor(getResources().getColor(R.color.v4_gray_1));
			button.setBackgroundResource(R.drawable.v4_light_blue_round_border);
			
		} else {
			button.setTag("on");
			button.setImageResource(checkedImageId);
			label.setTextColor(getResources().getColor(R.color.v4_light_blue_3));
			button.setBackgroundResource(R.drawable.v4_blue_round_border);
		}
	}
	
	private void setupForGuestUser() {
		unlockFeatureLayout.setVisibility(View.GONE);
		updateAccountLayout.setVisibility(View.GONE);
		logoutButton.setVisibility(View.GONE);
	}
	
	private void setupForRealUser() {
		unlockFeatureLayout.setVisibility(View.VISIBLE);
		updateAccountLayout.setVisibility(View.VISIBLE);
		logoutButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Host callbacks. connectWithPlush receives this fragment, and logoutComplete fires on the
	 * main thread after the logout work finishes.
	 */
	public interface V4SettingsDelegate extends BaseFragmentDelegate {
		public void connectWithPlush(Fragment fragment);
		
		public void showLanguagesListTapped();
		
		public void logoutComplete();
	}
}
