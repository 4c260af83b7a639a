/*
 * Lists six languages, ticks the one the toy currently uses, and when another row is tapped asks
 * the user to confirm before saving that language's code and restarting the app. viewsPopulated
 * sets up the labels and the checkmark once the views are bound. Each row's click handler compares
 * the row's displayed name with the current language and opens the shared confirmation dialog.
 * setDelegate stores the delegate and subscribes to the "kSwipToRight" notification, which
 * onDestroy removes; a received notification asks the delegate to pop this fragment.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletix.SmartToy;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyUserPreferences;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_languages_list)
public class V4LanguagesList extends BaseFragment implements SmartToyObservationCenter.SmartToyObserver{

	public interface V4LanguagesListDelegate extends BaseFragmentDelegate{
	}
	@ViewById
	LinearLayout enLanguageLayout, jaLanguageLayout, spLanguageLayout, frLanguageLayout, itLanguageLayout, deLanguageLayout;

	@ViewById
	TextView enLanguageLabel, spLanguageLabel, jaLanguageLabel, frLanguageLabel, itLanguageLabel, deLanguageLabel, spLanguageName, enLanguageName, frLanguageName, itLanguageName,
	deLanguageName, jaLanguageName;

	@ViewById
	ImageView enLanguageImage, jaLanguageImage, spLanguageImage, frLanguageImage, itLanguageImage, deLanguageImage;

	private V4LanguagesListDelegate delegate = null;

	public void setDelegate(V4LanguagesListDelegate delegate) {
		this.delegate = delegate;
		// The stack size is raised only when the delegate's runtime class is exactly V4Tabs_; a
		// subclass or any other delegate leaves it unchanged.
		if(delegate!=null&&delegate.getClass().getName().equals(V4Tabs_.class.getName()))
			delegate.setActaulStackSize(delegate.getActaulStackSize() + 1);
		SmartToyObservationCenter.getInstance().addObserver("kSwipToRight", this);
	}

	@AfterViews
	@Override
	public void viewsPopulated(){
		super.viewsPopulated();
		Typeface font = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		enLanguageLabel.setTypeface(font);
		deLanguageLabel.setTypeface(font);
		frLanguageLabel.setTypeface(font);
		itLanguageLabel.setTypeface(font);
		spLanguageLabel.setTypeface(font);
		jaLanguageLabel.setTypeface(font);
		// Every row shares one prefix, the localized language label followed by ": ", for example
		// "Language: ".
		String labelStr = ZalvivoUtil.getLocalizedString(R.string.language_label)+": ";
		enLanguageLabel.setText(labelStr);
		deLanguageLabel.setText(labelStr);
		frLanguageLabel.setText(labelStr);
		itLanguageLabel.setText(labelStr);
		spLanguageLabel.setText(labelStr);
		jaLanguageLabel.setText(labelStr);
		// Codes are matched to rows ignoring case, and "es" ticks the sp row. A code outside these
		// six leaves every row without a checkmark.
		String currLang = SmartToy.getLanguage();
		if(currLang.equalsIgnoreCase("ja"))
			jaLanguageImage.setImageResource(R.drawable.profile_selectedcheckmark);
		else if(currLang.equalsIgnoreCase("en"))
			enLanguageImage.setImageResource(R.drawable.profile_selectedcheckmark);
		else if(currLang.equalsIgnoreCase("es"))
			spLanguageImage.setImageResource(R.drawable.profile_selectedcheckmark);
		else if(currLang.equalsIgnoreCase("de"))
			deLanguageImage.setImageResource(R.drawable.profile_selectedcheckmark);
		else if(currLang.equalsIgnoreCase("it"))
			itLanguageImage.setImageResource(R.drawable.profile_selectedcheckmark);
		else if(currLang.equalsIgnoreCase("fr"))
			frLanguageImage.setImageResource(R.drawable.profile_selectedcheckmark);

	}

	@Override
	protected void onAnimationEnded(boolean isLeftToRight) {
	}

	@Click
	public void enLanguageLayout() {
		final String lang = enLanguageName.getText().toString();
		// Tapping the row of the language already in use does nothing; only a different name opens
		// the dialog. The row's visible text is compared with the name derived from the current
		// code, so the layout text has to match that name exactly, apart from case.
		if(!lang.equalsIgnoreCase(ZalvivoUtil.getLanguageNameFromCode(SmartToy.getLanguage())))
		{
			showRestartAppConfirmationDialog(lang);
		}
	}
	
	public void showRestartAppConfirmationDialog(final String lang) {
		// The chosen name fills the placeholder in the restart message, and No closes the dialog
		// without changing anything.
		ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.ZALVIVO), String.format(getString(R.string.restart_zalvivo_msg), lang), new SmartToy.DialogClickListener() {
			@Override
			public void onDialogNoClick() {
			}
			@Override
			public void onDialogYesClick() {
				// The stored value is the code converted back from the displayed name, not the
				// name itself.
				SmartToyUserPreferences.putString("SELCTED_LANGUAGE",
						ZalvivoUtil.getLanguageCodeForLanguageName(lang));
				// Preferences are synchronized before the restart so the new code is already saved
				// when restartApplication runs with 3000.
				SmartToyUserPreferences.synchronize();
				ZalvivoActivity.getInstance().restartApplication(3000);
			}
		}, ZalvivoUtil.getLocalizedString(R.string.YES), ZalvivoUtil.getLocalizedString(R.string.NO));
	}

	@Override
	public void onDestroy() {
		// This pairs with the subscription in setDelegate, so a destroyed fragment stops receiving
		// swipe notifications.
		SmartToyObservationCenter.getInstance().removeObserver("kSwipToRight", this);
		super.onDestroy();
	}

	@Click
	public void deLanguageLayout() {
		final String lang = deLanguageName.getText().toString();
		if(!lang.equalsIgnoreCase(ZalvivoUtil.getLanguageNameFromCode(SmartToy.getLanguage())))
		{
			showRestartAppConfirmationDialog(lang);
		}
	}

	@Click
	public void frLanguageLayout() {
		final String lang = frLanguageName.getText().toString();
		if(!lang.equalsIgnoreCase(ZalvivoUtil.getLanguageNameFromCode(SmartToy.getLanguage())))
		{
			showRestartAppConfirmationDialog(lang);
		}
	}

	@Click
	public void itLanguageLayout() {
		final String lang = itLanguageName.getText().toString();
		if(!lang.equalsIgnoreCase(ZalvivoUtil.getLanguageNameFromCode(SmartToy.getLanguage())))
		{
			showRestartAppConfirmationDialog(lang);
		}
	}

	@Click
	public void spLanguageLayout() {
		final String lang = spLanguageName.getText().toString();
		if(!lang.equalsIgnoreCase(ZalvivoUtil.getLanguageNameFromCode(SmartToy.getLanguage())))
		{
			showRestartAppConfirmationDialog(lang);
		}
	}

	@Click
	public void jaLanguageLayout() {
		final String lang = jaLanguageName.getText().toString();
		if(!lang.equalsIgnoreCase(ZalvivoUtil.getLanguageNameFromCode(SmartToy.getLanguage())))
		{
			showRestartAppConfirmationDialog(lang);
		}
	}

	@Override
	public void handleNotification(String key, Object... params) {
		// Only "kSwipToRight" is subscribed, so the key is not checked; the params array is passed
		// on, but swipToRight ignores it.
		swipToRight(params);
	}
	
	public void swipToRight(Object data)
	{
		// Without a delegate the swipe is ignored.
		if(delegate!=null)
		{
			delegate.popCurrentFragmentOnSwip();
		}
	}
}
