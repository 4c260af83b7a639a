/*
 * Lets the user edit one child profile: its colour, its toddler-mode flag and which interest packs
 * are marked as liked, plus deleting the whole profile. The caller must call setProfile (and
 * setNewProfile for a fresh profile) before the views are bound, because viewsPopulated reads
 * currentProfile right away to fill the labels, pick the colour and build the like sections.
 * Clicks only toggle packs in memory and record them in _clickedPacksDict.
 * saveProfileAfterEditing, run from the Done button and again from onStop, sends those changes and
 * any colour change to the account and server on the executor. The delegate is told when editing
 * ends or the profile is deleted.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draletix.Pack;
import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;
import com.draletix.jsactivities.JavaScriptController;
import com.zalvivo.common.ZalvivoIntroAudioPlayer;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.managers.ZalvivoStatsManager;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_edit_likes)
public class V4EditLikes extends BaseFragment implements V4ColorsSection.V4ColorsSectionDelegate,
V4InterestsSectionView.V4InterestsSectionViewDelegate,SmartToyObservationCenter.SmartToyObserver{

	public interface V4EditLikesFragmentDelegate extends BaseFragment.BaseFragmentDelegate{
		public void doneEditingLikes(V4EditLikes viewController);
	}
	/**
	 * Receives doneEditingLikes and the navigation calls; its runtime class also decides which
	 * controls are shown and how animations end.
	 */
	private V4EditLikesFragmentDelegate delegate;

	@ViewById LinearLayout sectionsContainer;
	@ViewById TextView childNameLabel;
	@ViewById ImageView toddlerToggleButton;
	@ViewById Button doneEditingButton;
	@ViewById Button deleteProfileButton;
	@ViewById V4ColorsSection colorSection;
	@ViewById TextView toddlerLabel;
	@ViewById ProgressBar deleteChildProgressIndicator;
	@ViewById RelativeLayout toddlerLayout;
	@ViewById RelativeLayout editDeleteView;

	private Profile currentProfile;
	/**
	 * Colour chosen in the colour section; it is only written back to the profile when
	 * saveProfileAfterEditing sees it differ from the stored index.
	 */
	private int selectedColorIndex = 0;
	/**
	 * Packs clicked since the last save, keyed by pack ID; a second click on the same pack removes
	 * the entry, so only net changes get saved.
	 */
	private HashMap<String,Pack> _clickedPacksDict = new HashMap<String, Pack>();
	/**
	 * Non-null only when the profile had no packs and the packs stored under profile ID "0" were
	 * borrowed; it holds the same Pack objects, so deactivating them also changes this list.
	 */
	private ArrayList<Pack> _currentLikesArray = null;
	private boolean isNewProfile = false;
	private ArrayList<Pack> _packsArray = null;
	/**
	 * Not tied to a profile, so the tutorial plays once for all profiles.
	 */
	private final String tutorialKey = "V3EditLikesFragment-Tutorial";
	private ZalvivoIntroAudioPlayer audioPlayer = null;

	@Override
	@AfterViews
	public void viewsPopulated(){
		super.viewsPopulated();
		colorSection.setDelegate(this);
		Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		childNameLabel.setTypeface(antiqCompact);
		toddlerLabel.setTypeface(helveticaNeueLTStd);
		deleteProfileButton.setTypeface(helveticaNeueLTStd);
		doneEditingButton.setTypeface(helveticaNeueLTStd);
		toddlerLabel.setText(ZalvivoUtil.getLocalizedString(R.string.enable_toddler_mode));
		selectedColorIndex = currentProfile.getColor();
		childNameLabel.setText(currentProfile.getName());
		doneEditingButton.setText(ZalvivoUtil.getLocalizedString(R.string.done));
		String text = "<u>" + ZalvivoUtil.getLocalizedString(R.string.delete_profile_btn) + "</u>";
		deleteProfileButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		colorSection.updateSectionWithColorIndex(selectedColorIndex);
		// The V4Tabs_ delegate gets the toddler switch and delete button and has its stack size
		// raised by one; any other delegate hides both.
		if (delegate != null && delegate.getClass().getName().equals(V4Tabs_.class.getName())) {
			delegate.setActaulStackSize(delegate.getActaulStackSize() + 1);
			toddlerLayout.setVisibility(View.VISIBLE);
			deleteProfileButton.setVisibility(View.VISIBLE);
		} else {
			toddlerLayout.setVisibility(View.GONE);
			deleteProfileButton.setVisibility(View.INVISIBLE);
		}
		
		// Must exist before showTutorialIfNotShown, which plays audio through it.
		audioPlayer = new ZalvivoIntroAudioPlayer();
		setupScrollView();
		showTutorialIfNotShown();
		// New profiles get toddler mode from their age, while existing ones restore the saved
		// per-profile flag stored as "ToddlerMode-<profileID>".
		if( isNewProfile) {
			Date dateNow = new Date();
			Date birthday = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d");
			try{
				// If parsing fails, birthday stays equal to now, so the age works out to 0 and the
				// toddler prompt is shown.
				birthday = sdf.parse(currentProfile.getBirthday());
			} catch (Exception e) {
				e.printStackTrace();
			}
			double diff = dateNow.getTime() - birthday.getTime();
			// Whole years using 365-day years: a birthday 2 years and 11 months ago gives 2.9,
			// floored to 2, so the prompt appears; 3 years and 1 day gives 3, so toddler mode is
			// turned off.
			double diffInYears = Math.floor((diff)/(1000L * 60 * 60 * 24 * 365));
			// see if the child is younger than three
			if (diffInYears < 3) {
				ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.toddler_mode), ZalvivoUtil.getLocalizedString(R.string.toddler_text), new SmartToy.DialogClickListener() {
	
					@Override
					public void onDialogYesClick() {
						// Yes saves the flag as on and shows the switch as checked; No saves it as
						// off.
						SmartToyUserDefaults.putBoolean(String.format("ToddlerMode-%s", currentProfile.getProfileID()), true);
						SmartToyUserDefaults.synchronize();
						setChecked(toddlerToggleButton, toddlerLabel, R.drawable.settingsicon_toddlermodeoff,
								R.drawable.settingsicon_toddlermodeoff, true);
					}
	
					@Override
					public void onDialogNoClick() {
						SmartToyUserDefaults.putBoolean(String.format("ToddlerMode-%s", currentProfile.getProfileID()), false);
						SmartToyUserDefaults.synchronize();
						setChecked(toddlerToggleButton, toddlerLabel, R.drawable.settingsicon_toddlermodeoff,
								R.drawable.settingsicon_toddlermodeoff, false);
					}
				}, ZalvivoUtil.getLocalizedString(R.string.enable), ZalvivoUtil.getLocalizedString(R.string.disable));
			} else {
				SmartToyUserDefaults.putBoolean(String.format("ToddlerMode-%s", currentProfile.getProfileID()), false);
				SmartToyUserDefaults.synchronize();
				setChecked(toddlerToggleButton, toddlerLabel, R.drawable.settingsicon_toddlermodeoff,
						R.drawable.settingsicon_toddlermodeoff, false);
			}
		} else {
			boolean toddlerModeIsOn = SmartToyUserDefaults.getBooleanValue(String.format("ToddlerMode-%s", currentProfile.getProfileID()));
			setChecked(toddlerToggleButton, toddlerLabel, R.drawable.settingsicon_toddlermodeoff,
					R.drawable.settingsicon_toddlermodeoff, toddlerModeIsOn);
		}
	}

	/**
	 * Audio player calls are forwarded before the superclass handles the same lifecycle step.
	 */
	@Override
	public void onResume() {
		if(audioPlayer != null) audioPlayer.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if(audioPlayer != null) audioPlayer.onPause();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(audioPlayer != null) audioPlayer.onDestroy();
		super.onDestroy();
	}
	
	public void setProfile(final Profile profile){
		currentProfile = profile;
	}

	public void setDelegate(V4EditLikesFragmentDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The annotation makes this run on the UI thread, and the retry below calls the same
	 * overridden method, so the rebuilt sections are still added on the UI thread.
	 */
	@UiThread
	public void setupScrollView(){

		_currentLikesArray = null;

		ArrayList<Pack> packsArray = SmartToyFileManager.packsForProfile(currentProfile.getProfileID());
		_packsArray = new ArrayList<Pack>(packsArray);

		if (_packsArray.size() == 0) {
			// Profiles with no packs of their own borrow the packs stored under profile ID "0" so
			// the like sections can still be built.
			_packsArray = SmartToyFileManager.packsForProfile("0");
			if (_packsArray.size() == 0 ) {
				
				// no packs available yet, retry later
				double delay = (SmartToy.isNetworkAvailable()) ?  1.0 : 30.0;
				SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
					
					@Override
					public void run() {
						setupScrollView();
					}
				}, delay);
				return;
			}
			// copy the array of likes
			_currentLikesArray = new ArrayList<Pack>( _packsArray );
		} else {
			_currentLikesArray = null;
		}

		if (_packsArray != null && _packsArray.size() > 0) {
			HashMap<String, ArrayList<Pack>> likesDictionary = new HashMap<String, ArrayList<Pack>>();
			for (Pack pack : _packsArray) {
				String tags = pack.getTags();
				// find the packs that have like in them
				if (tags.indexOf("like") != -1) {
					// The last segment after "filter:" names the group, so "like filter:animals"
					// gives "animals"; tags without "filter:" use the whole tag string as the key.
					String[] splitted = tags.split("filter:");
					String filter = splitted[splitted.length -1];

					if ( filter != null && filter.length()>0) {

						// deactivate all likes so later we can activate only the liked filters
						if (_currentLikesArray != null) {
							pack.setActivated(false);
						}

						// capitalize the filter so "animals" and "Animals" should be grouped together
						filter = filter.toUpperCase();

						ArrayList<Pack> array = likesDictionary.get(filter);
						if (array == null) {
							array = new ArrayList<Pack>();
						}
						array.add(pack);

						likesDictionary.put(filter, array);
					}
				}
			}

			// add the sections in alphabetical order
			if (likesDictionary != null && likesDictionary.size() > 0) {
				// TreeMap orders the upper-cased keys alphabetically, so sections appear as
				// ANIMALS, FOOD, HOBBIES and so on.
				Map<String, ArrayList<Pack>> likesSortedMap = new TreeMap<String, ArrayList<Pack>>(likesDictionary);
				for (String currentInterest : likesSortedMap.keySet()) {
					ArrayList<Pack> interests = likesSortedMap.get(currentInterest);
					if (interests.size() > 0) {
						V4InterestsSectionView section = V4InterestsSectionView_.build(ZalvivoActivity.getInstance());
						section.setDelegate(this);
						// Inserting at childCount-2 places each new section ahead of the
						// container's last two children; adding them in sorted order keeps them
						// sorted.
						sectionsContainer.addView(section, (sectionsContainer.getChildCount() - 2));
						section.setDataSource(interests, localizedStringForSection(currentInterest));
					}
				}
			}
		}
		
		// Overrides the visibility set in viewsPopulated, so a new profile never shows the delete
		// button whatever the delegate is.
		if (isNewProfile) {
			deleteProfileButton.setVisibility(View.INVISIBLE);
		} else {
			deleteProfileButton.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Keys arrive upper-cased, so equalsIgnoreCase lets "ANIMALS" match "Animals". Unknown keys
	 * pass through unchanged, so "SPORTS" gives the localized "Favorite" word followed by "
	 * SPORTS".
	 */
	public String localizedStringForSection(final String sectionName) {
		String localizedString = sectionName;
		if(sectionName.equalsIgnoreCase("Hobbies")){
			localizedString = ZalvivoUtil.getLocalizedString(R.string.hobbies);
		}
		else
			if(sectionName.equalsIgnoreCase("Animals")){
				localizedString = ZalvivoUtil.getLocalizedString(R.string.animals);
			}
			else
				if(sectionName.equalsIgnoreCase("Food")){
					localizedString = ZalvivoUtil.getLocalizedString(R.string.food);
				}
				else
					if(sectionName.equalsIgnoreCase("Colors")){
						localizedString = ZalvivoUtil.getLocalizedString(R.string.colors);
					}
					else
						if(sectionName.equalsIgnoreCase("Topics")){
							localizedString = ZalvivoUtil.getLocalizedString(R.string.topics);
						}
		
		return ZalvivoUtil.getLocalizedString(R.string.Favorite) + " " + localizedString;
	}

	// InterestsSectionViewDelegate
	@Override
	public void likeSelected(final View v, final V4InterestView interestView, final Pack pack) {
		// Flips the pack's activation at once so the view reflects it; the account is only updated
		// when the fragment saves.
		if (pack != null){
			// add the packs into the dictionary
			String packID = pack.getPackID();
			if (_clickedPacksDict.get(packID) != null) {
				_clickedPacksDict.remove(packID);
			} else {
				_clickedPacksDict.put(packID, pack);
			}
			pack.setActivated( !pack.isActivated());
		}
	}

	// ColorsSectionDelegate
	@Override
	public void colorSelected(final View v, final V4InterestView interestView, final int colorIndex) {
		// Only recorded here; saveProfileAfterEditing applies it.
		if( colorIndex != selectedColorIndex) {
			selectedColorIndex = colorIndex;
		}
	}

	// the pack are activated when the fragment gets dismissed
	private void activateDeactivateClickedPacks(){
		// Called on the executor; clearing the dictionary at the end keeps the second save from
		// onStop from sending the same changes again once the first run has finished.
		if (_clickedPacksDict != null && _clickedPacksDict.size() > 0) {
			ArrayList<String> activePacks = new ArrayList<String>();
			ArrayList<String> inactivePacks = new ArrayList<String>();


			// update the packs we downloaded so clicked to favorite event performed before the download was finished, 
			// still have an effect
			ArrayList<Pack> packsArray = SmartToyFileManager.packsForProfile(currentProfile.getProfileID());
			// If the profile still has no stored packs, the borrowed copy is saved under this
			// profile, so likes clicked before its own packs downloaded still take effect.
			if (packsArray.size() == 0 && _currentLikesArray != null) {
				packsArray = _currentLikesArray;
				SmartToyFileManager.updatePacks(packsArray,currentProfile.getProfileID());
			}

			for (Pack currentPack : packsArray) {
				String packID = currentPack.getPackID();
				Pack clickedPack = _clickedPacksDict.get(packID);
				// The clicked pack's current activation state decides the result, matched by ID
				// against the freshly loaded packs, so packs that were never clicked keep their
				// stored state.
				if (clickedPack != null) {
					if (clickedPack.isActivated()) {
						currentPack.setActivated(true);
						activePacks.add(packID);
					} else {
						currentPack.setActivated(false);
						inactivePacks.add(packID);
					}
				}
			}

			// activate the packs
			if (activePacks.size() > 0) {
				SmartToyAccounts.activatePacks(activePacks,currentProfile.getProfileID());
			}

			//deactivate the packs
			if (inactivePacks.size() > 0) {
				SmartToyAccounts.deactivatePacks(inactivePacks,currentProfile.getProfileID());
			}

			SmartToyFileManager.savePacksToDefaults();
			_clickedPacksDict.clear();

		}
	}
	

	
	/**
	 * Asks for confirmation first; only Yes goes on to delete.
	 */
	@Click
	public void deleteProfileButton() {
		ZalvivoUtil.showAlert(
			ZalvivoUtil.getLocalizedString(R.string.warning),ZalvivoUtil.getLocalizedString( R.string.delete_profile_msg), new SmartToy.DialogClickListener() {
				@Override
				public void onDialogYesClick() {
					deleteCurrentProfile();
				}
				
				@Override
				public void onDialogNoClick() {					
				}
			},ZalvivoUtil.getLocalizedString(R.string.YES),ZalvivoUtil.getLocalizedString( R.string.NO));
	}

	private void deleteCurrentProfile() {

		if ( currentProfile != null)
		{
			// Deletion needs the server, so without a network only an alert is shown.
			if (!SmartToy.isNetworkAvailable()) {
				ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.connection_problem),
						ZalvivoUtil.getLocalizedString(R.string.connection_problem_msg), null,
							ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
			} else if (currentProfile != null) {
				// The indicator also turns off user interaction until the result comes back on the
				// main thread.
				showDeleteChildProgressIndicator(true);
				final V4EditLikes likes = this;
				final Profile profile = currentProfile;
				SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
					@Override
					public void run() {
						// The server call runs on the executor and its result is passed back to
						// the main thread for the UI updates.
						final boolean deleted = SmartToyAccounts.deleteProfile(profile.getProfileID());
						SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
							@Override
							public void run() {
								showDeleteChildProgressIndicator(false);
								// On failure the indicator is only hidden and the profile stays;
								// on success the local profile list, the script program and the
								// face are refreshed before the delegate closes the screen.
								if( deleted) {
									SmartToyProfiles.removeProfileWithProfileID(profile);
									JavaScriptController.program().reload();
									Zalvivo.sharedFace().reloadZalvivoAppearance();
									Zalvivo.sharedFace().sleep();
									if( delegate != null) delegate.doneEditingLikes(likes);
								}
							}
						});
					}
				});
			}
		}
	}

	@Click
	public void doneEditingButton(){

		// Saving starts before the delegate is told, though the pack updates and server call
		// finish later on the executor.
		saveProfileAfterEditing();
		if (delegate != null) {
			delegate.doneEditingLikes(V4EditLikes.this);
		}
	}


	public void saveProfileAfterEditing(){
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				activateDeactivateClickedPacks();
			}
		});
		
		// The stored colour index is the reference, so when saving runs again from onStop with
		// nothing changed, no second server update is made.
		if( ZalvivoStatsManager.getZalvivoColorIndexForProfileID(currentProfile.getProfileID()) != selectedColorIndex) {
			currentProfile.setColorInJSON(selectedColorIndex);
			ZalvivoStatsManager.setZalvivoColorIndexForProfileID(currentProfile.getProfileID(), selectedColorIndex);
			if( Zalvivo.isSharedFacePresent()) Zalvivo.sharedFace().reloadZalvivoAppearance();
			
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {

				@Override
				public void run() {
					// update the server about the changes
					boolean done = SmartToyServer.updateEditProfileJsonOnServer(currentProfile);
					if (done) {
						SmartToyProfiles.saveProfiles();
					}
				}
			});
			
		}
	}

	
	@Override
	protected void onAnimationEnded(boolean enter) {
		// When the entering animation ends under a V4UIContainer_ delegate, the fragment it
		// replaced is popped.
		if ((delegate != null) && enter) {
			if (delegate.getClass().getName().equals(V4UIContainer_.class.getName()))
				delegate.popReplacedFragment();
		}
	}

	private void showDeleteChildProgressIndicator(boolean show) { 
		// Blocks input while the delete request is in progress and lets it through again when
		// hidden.
		ZalvivoActivity.setUserInteractioinEnabled( !show);
		if (show)
		{
			deleteChildProgressIndicator.setVisibility(View.VISIBLE);
		}
		else
		{
			deleteChildProgressIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		// Registered here and removed in onStop, so swipe notifications only reach this fragment
		// while it is started.
		SmartToyObservationCenter.getInstance().addObserver("kSwipToRight", this);
		super.onStart();
	}

	@Override
	public void onStop() {
		SmartToyObservationCenter.getInstance().removeObserver("kSwipToRight", this);
		// Leaving by any route, not just Done, still saves the edits.
		saveProfileAfterEditing();
		super.onStop();
	}

	public void swipToRight(Object data) {
		if (delegate != null)
		{
			delegate.popCurrentFragmentOnSwip();
		}
    }
	
	public void showTutorialIfNotShown() {
		
		if( !SmartToyUserDefaults.getBooleanValue(tutorialKey)){
			
			// The intro audio path depends on the current language, e.g.
			// "introstructions/<language>/slide_profile2.mp3".
			String introSlidePath = "introstructions/" + SmartToy.getLanguage() + "/slide_profile2.mp3";
			audioPlayer.playAudioForSlide(introSlidePath);
			
			// build the tutorial popup text
			String title = "<b>" + ZalvivoUtil.getLocalizedString(R.string.child_name_tutorial) + "</b>";
			String message = "<br><b>" + currentProfile.getName() + "!</b><br>" 
					+ ZalvivoUtil.getLocalizedString(R.string.child_name_in_common) 
					+ "<br><br><small><font color='#A9A9A9'>" + ZalvivoUtil.getLocalizedString(R.string.tap_to_dismiss) + "</small></font>";
			String htmlMessage = title + message;
			V4TutorialPopupFragment.createView(null,htmlMessage,0.0f,true);
			// Stored after showing, so the tutorial appears only once.
			SmartToyUserDefaults.putBoolean(tutorialKey, true);
			SmartToyUserDefaults.synchronize();
		}
	}
	
	/**
	 * Stores "on" or "off" in the view's tag; toddlerToggleButton reads that tag back as the
	 * switch state, so this must have run before the first click.
	 */
	private void setChecked(ImageView iv, TextView textView, int resIdOff, int resIdOn, boolean checked) {
		if (!checked) {
			iv.setTag("off");
			iv.setImageResource(resIdOff);
			textView.setTextColor(getResources().getColor(R.color.v4_gray_1));
		} else {
			iv.setTag("on");
			iv.setImageResource( resIdOn);
			textView.setTextColor(getResources().getColor(R.color.v4_light_blue_3));
		}
	}
	
	@Click ({R.id.v4_toddler_layout, R.id.v4_toddler_label, R.id.v4_toddler_toggle_button})
	public void toddlerToggleButton() {
		// The tag set by setChecked is the only record of the current state; the new state is its
		// opposite.
		boolean isOn	= getBoolean((String)toddlerToggleButton.getTag());
		if (!isOn) {
			toddlerToggleButton.setTag("on");
			toddlerToggleButton.setImageResource( R.drawable.settingsicon_toddlermodeoff);
			toddlerLabel.setTextColor(getResources().getColor(R.color.v4_light_blue_3));
		} else {
			toddlerToggleButton.setTag("off");
			toddlerToggleButton.setImageResource(R.drawable.settingsicon_toddlermodeoff);
			toddlerLabel.setTextColor(getResources().getColor(R.color.v4_gray_1));
		}
		
		// Saved per profile right away instead of waiting for Done, and the face is put to sleep
		// after the change.
		SmartToyUserDefaults.putBoolean(String.format("ToddlerMode-%s", currentProfile.getProfileID()), !isOn);
		SmartToyUserDefaults.synchronize();
		Zalvivo.sharedFace().sleep();
	}

	private boolean getBoolean(String value) {
		return value.equals("on") ? true : false;
	}

	public boolean isNewProfile() {
		return isNewProfile;
	}

	public void setNewProfile(boolean isNewProfile) {
		this.isNewProfile = isNewProfile;
	}

	@Override
	public void handleNotification(String key, Object... args) {
		// Only "kSwipToRight" is registered, so every notification here is treated as a swipe and
		// the args are not used.
		swipToRight(args);
	}

	@Override
	public boolean handleBackPressed() {
		// Back behaves like Done: it saves, notifies the delegate and returns true.
		doneEditingButton();
		return true;
	}
}
