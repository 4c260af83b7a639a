/*
 * Collects a child's first name, gender and birthday, checks them, and creates a new child profile
 * for the signed-in account. Gender and birthday come back from picker dialogs through
 * didSelectItem and onDateSet, which fill the text fields. The continue button then reads those
 * fields. Profile creation runs on a background thread, and its result is handled on the main
 * thread: the previous profile's scores are synced, the script program and face are reloaded, and
 * the delegate is told. From onStart to onStop the fragment listens for "kSwipToRight"
 * notifications so a swipe hands navigation back to the delegate. The first time the view is
 * built, a one-time audio and text tutorial is shown.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draletix.ActivityScoringManager;
import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.jsactivities.JavaScriptController;
import com.zalvivo.common.ZalvivoIntroAudioPlayer;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.DatePickerFragment;
import com.zalvivo.ui.fragments.ItemPickerFragment;
import com.zalvivo.utils.ZalvivoUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_create_child)
public class V4CreateChild extends BaseFragment implements ItemPickerFragment.onSelectItemListener, DatePickerDialog.OnDateSetListener, SmartToyObservationCenter.SmartToyObserver {

	/**
	 * Receives the completion callback and navigation calls; every use checks for null. Its
	 * runtime class name is compared with V4Tabs_ to switch behaviour.
	 */
	private V4CreateChildDelegate delegate;
	/**
	 * Holds the id reported by the gender picker. Only a value of -1 makes
	 * profileWithEnteredInformation fall back to the localized "boy" label.
	 */
	private int _selectedGenderIndex;

	private static final String TAG_DATE_PICKER = "datePicker";
	private static final String TAG_GENDER_PICKER = "genderPicker";

	@ViewById
	TextView addChildLabel;
	@ViewById
	EditText childNameTextField;
	@ViewById
	EditText childGenderTextField;
	@ViewById
	EditText childBirthdayTextField;
	@ViewById
	Button continueButton;
	@ViewById
	TextView moreChildLabel;
	@ViewById
	ProgressBar createChildProgressIndicator;

	/**
	 * User-defaults flag key; once stored as true, showTutorialIfNotShown does nothing.
	 */
	final private String tutorialKey = "V3CreateChildFragment-Tutorial";
	/**
	 * Created in viewsPopulated; the lifecycle methods skip forwarding while it is still null.
	 */
	private ZalvivoIntroAudioPlayer audioPlayer = null;

	public V4CreateChild() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		
		// Fonts come from the activity singleton, so ZalvivoActivity.getInstance() must already be
		// set when the views are populated.
		Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		addChildLabel.setTypeface(antiqCompact);
		childNameTextField.setTypeface(helveticaNeueLTStd);
		childGenderTextField.setTypeface(helveticaNeueLTStd);
		childBirthdayTextField.setTypeface(helveticaNeueLTStd);
		continueButton.setTypeface(helveticaNeueLTStd);
		moreChildLabel.setTypeface(helveticaNeueLTStd);

		addChildLabel.setText(ZalvivoUtil.getLocalizedString(R.string.create_child_profile));
		childNameTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.first_name_field_hint));
		childGenderTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.gender_field_hint));
		childBirthdayTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.birthday_field_hint));
		continueButton.setText(ZalvivoUtil.getLocalizedString(R.string.continue_));
		moreChildLabel.setText(ZalvivoUtil.getLocalizedString(R.string.additional_profiles_msg));

		// Inside the tabs host, each population bumps the delegate's stack count by one and hides
		// the additional-profiles message; with any other or no delegate the message stays
		// visible.
		if (delegate != null && delegate.getClass().getName().equals(V4Tabs_.class.getName())) {
			delegate.setActaulStackSize(delegate.getActaulStackSize() + 1);
			moreChildLabel.setVisibility(View.INVISIBLE);
		} else {
			moreChildLabel.setVisibility(View.VISIBLE);
		}
		audioPlayer = new ZalvivoIntroAudioPlayer();
		showTutorialIfNotShown();
	}

	public interface V4CreateChildDelegate extends BaseFragmentDelegate {
		public void doneAddingChildProfile(V4CreateChild viewController);
	}

	public void setDelegate(V4CreateChildDelegate delegate) {
		this.delegate = delegate;
	}

	@Click
	public void continueButton(View v) {
		// The name is normalized before profile creation because profileWithEnteredInformation
		// reads the field text, so swapping these calls would store the raw name.
		if (validateInput()) {
			verifyChildName();
			createChildProfile();
		}
	}

	@Override
	public void onResume() {
		if (audioPlayer != null) {
			audioPlayer.onResume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (audioPlayer != null) {
			audioPlayer.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (audioPlayer != null) {
			audioPlayer.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Keeps the first space-separated word and capitalizes its first letter, e.g. "anna marie"
	 * becomes "Anna". With a leading space, " anna" splits to an empty first word, charAt(0)
	 * throws, and the original text is restored.
	 */
	private void verifyChildName() {
		String nameOriginal = childNameTextField.getText().toString();
		if (!TextUtils.isEmpty(nameOriginal)) {
			try {

				String name = new String(nameOriginal).split(" ")[0];
				name = String.valueOf(name.charAt(0)).toUpperCase() + name.subSequence(1, name.length());

				if (name != null && name.length() > 0)
					childNameTextField.setText(name);
			} catch (Exception e) {
				e.printStackTrace();
				childNameTextField.setText(nameOriginal);
			}
		}

	}

	@Click({ R.id.childgendetlbl, R.id.childgenderlbl, R.id.childgendertextbox })
	public void childGenderLayout(View v) {
		// The fragment passes itself as listener, so the picker's choice arrives in didSelectItem.
		String[] genders = new String[] { ZalvivoUtil.getLocalizedString(R.string.boy), ZalvivoUtil.getLocalizedString(R.string.girl) };
		ItemPickerFragment newFragment = ItemPickerFragment.newInstance(genders, childGenderTextField.getText().toString(), ZalvivoUtil.getLocalizedString(R.string.select_gender),
				this);
		newFragment.show(getFragmentManager(), TAG_GENDER_PICKER);

	}

	@Click({ R.id.childbirthdaytxtBox, R.id.childbirthdaylbl, R.id.childbirthdaytxt })
	public void childBirthdayLayout(View v) {
		// The current field text and this fragment as the OnDateSetListener are handed to the
		// picker; the chosen date returns through onDateSet.
		DatePickerFragment newFragment = DatePickerFragment.newInstance(childBirthdayTextField.getText().toString(), this, true);
		newFragment.show(getFragmentManager(), TAG_DATE_PICKER);
	}

	@Override
	public void didSelectItem(String value, int id) {
		childGenderTextField.setText(value);
		_selectedGenderIndex = id;

	}

	private Profile profileWithEnteredInformation() {
		Profile profile = new Profile(childNameTextField.getText().toString());
		// The birthday is converted from the displayed form to the stored form, e.g. "03/7/2015"
		// becomes "2015-03-7"; if parsing fails the birthday is null.
		profile.setBirthday(convertDateString(childBirthdayTextField.getText().toString(), "yyyy-MM-d"));
		profile.setCustomerID(SmartToyAccounts.getUserID());
		if (_selectedGenderIndex != -1) {
			// The displayed localized label is stored as the gender, not the picker index.
			profile.setGender(childGenderTextField.getText().toString());
		} else {
			profile.setGender(ZalvivoUtil.getLocalizedString(R.string.boy));
		}
		return profile;
	}

	/**
	 * Always parses with the display pattern "MM/d/yyyy", whatever the output format. A parse
	 * failure only prints a trace and returns null.
	 */
	private String convertDateString(String dateString, String format) {
		SimpleDateFormat df = new SimpleDateFormat("MM/d/yyyy");
		Date date = null;
		try {
			date = df.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String s = null;
		if (date != null) {
			SimpleDateFormat df1 = new SimpleDateFormat(format);
			s = df1.format(date);
		}
		return s;
	}

	private void createChildProfile() {
		final V4CreateChild child = this;
		// Captured before creation so the previously active profile's scores can be synced after
		// success; null when no profile was active.
		final String lastAtiveProfileID = SmartToyProfiles.activeProfile() != null ? SmartToyProfiles.activeProfileID() : null;
		final Profile profile = profileWithEnteredInformation();

		// other thread
		showCreatChildProgressIndicator(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Blocking account call kept off the main thread; its boolean result decides every
				// follow-up step.
				final boolean profileCreated = SmartToyAccounts.createProfileWithProfileObject(profile);
				// Script reload, face refresh and delegate notification touch UI state, so they
				// are posted back to the main thread.
				SmartToyApplication.getInstance().runOnMainThread(new Runnable() {

					@Override
					public void run() {

						if (profileCreated) {
							if (lastAtiveProfileID != null) {
								ActivityScoringManager.sharedInstance().syncActivityScoresForProfileID(lastAtiveProfileID);
							}
							JavaScriptController.program().reload();
							if (Zalvivo.isSharedFacePresent()) {
								Zalvivo.sharedFace().reloadZalvivoAppearance();
								Zalvivo.sharedFace().sleep();
							}
							if (delegate != null) {
								delegate.doneAddingChildProfile(child);
							}
						}

						showCreatChildProgressIndicator(false);
					}
				});
			}
		}).start();

	}

	/**
	 * Checks the name, then the gender, then the birthday, stopping at the first failure; only
	 * that failure's message is toasted. A name of only spaces, such as "   ", is empty after
	 * removing spaces and fails.
	 */
	private boolean validateInput() {

		boolean validated = false;
		String msg = null;

		if (childNameTextField.getText().length() > 0 && childNameTextField.getText().toString().replace(" ", "").length() > 0) {
			validated = true;
		}

		if (!validated) {
			msg = ZalvivoUtil.getLocalizedString(R.string.enter_playmate_name);
		} else {
			if (childGenderTextField.getText().length() > 0) {
				validated = true;
			} else {
				validated = false;
			}

			if (!validated) {
				msg = ZalvivoUtil.getLocalizedString(R.string.select_a_gender);
			} else {

				if (childBirthdayTextField.getText().length() > 0) {
					validated = true;
				} else {
					validated = false;
				}

				if (!validated) {
					msg = "Please select your birthdate.";
				}
			}
		}

		if (!validated) {
			Toast.makeText(ZalvivoActivity.getInstance(), msg, Toast.LENGTH_SHORT).show();
		}

		return validated;

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// Calendar.getInstance() starts at the current moment, and set changes only year, month
		// and day. The chosen day keeps today's time of day, so picking today compares as not
		// after the later new Date() and is accepted.
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
		if (isNotInFuture(c.getTime())) {
			setBirthdateLabelForDate(c.getTime());
		}
	}

	/**
	 * The display pattern must match the parse pattern in convertDateString, or the birthday would
	 * become null on submit.
	 */
	private void setBirthdateLabelForDate(Date time) {
		SimpleDateFormat df = new SimpleDateFormat("MM/d/yyyy");
		String s = df.format(time);
		childBirthdayTextField.setText(s);
	}

	private boolean isNotInFuture(Date date) {
		Date currentDate = new Date();
		boolean notInFuture = true;
		// A date after now toasts a hint and returns false, so onDateSet leaves the field
		// unchanged.
		if (date.compareTo(currentDate) > 0) {
			notInFuture = false;
			Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.pick_date), Toast.LENGTH_SHORT).show();
		}
		return notInFuture;
	}

	@Override
	protected void onAnimationEnded(boolean enter) {
		// Only for a non-tabs delegate, and only after an enter animation, the fragment this one
		// replaced is popped from the stack.
		if (delegate != null && !delegate.getClass().getName().equals(V4Tabs_.class.getName()) && enter == true) {
			delegate.popReplacedFragment();
		}

	}

	private void showCreatChildProgressIndicator(boolean show) {

		// Interaction stays disabled for as long as the spinner is shown.
		ZalvivoActivity.setUserInteractioinEnabled(!show);
		if (show) {
			createChildProgressIndicator.setVisibility(View.VISIBLE);
		} else {
			createChildProgressIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		// Registration is paired with removal in onStop, so swipes are handled only while the
		// fragment is started.
		SmartToyObservationCenter.getInstance().addObserver("kSwipToRight", this);
		super.onStart();
	}

	@Override
	public void onStop() {
		SmartToyObservationCenter.getInstance().removeObserver("kSwipToRight", this);
		super.onStop();
	}

	/**
	 * SmartToyObserver protocol
	 * 
	 */

	public void swipToRight(Object obj) {

		if (delegate != null) {
			delegate.popCurrentFragmentOnSwip();
		}
	}

	/**
	 * Depends on audioPlayer already existing, which viewsPopulated ensures by creating it just
	 * before this call. The flag is stored and synchronized after the popup, so the tutorial
	 * appears once.
	 */
	public void showTutorialIfNotShown() {
		if (SmartToyUserDefaults.getBooleanValue(tutorialKey) == false) {
			String path = "introstructions/" + SmartToy.getLanguage() + "/slide_profile1.mp3";
			audioPlayer.playAudioForSlide(path);
			String title = "<b>" + ZalvivoUtil.getLocalizedString(R.string.first) + ",</b><br>";
			String description = ZalvivoUtil.getLocalizedString(R.string.create_child_tutorial);
			String additionalText = "<br><br><small><font color='#A9A9A9'>" + ZalvivoUtil.getLocalizedString(R.string.you_can_setup) + "</small></font>";

			String text = title + description + additionalText;
			V4TutorialPopupFragment.createView(null, text, 0, true);
			SmartToyUserDefaults.putBoolean(tutorialKey, true);
			SmartToyUserDefaults.synchronize();
		}
	}

	@Override
	public void handleNotification(String observerKey, Object... data) {
		// Every notification goes to the swipe handler whatever its key; the only key registered
		// is "kSwipToRight".
		swipToRight(data);
	}

}
