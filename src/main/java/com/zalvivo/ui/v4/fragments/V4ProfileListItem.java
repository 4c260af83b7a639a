/*
 * Draws one row of the profile list, either for a real profile or, when given null, for the row
 * that adds a new profile. setDataSource fills the row and moves its observer registration to the
 * profile's own notification key; a notification, or a tap that makes the profile active, calls
 * updateProfile, which reads the active profile ID and content experience again from
 * SmartToyProfiles. setSelectedProfile switches between the active and inactive look, and taps go
 * to the delegate as add, edit or set-active. As rows are reused, each setDataSource branch sets
 * back the views the other branch changes, so a row does not keep its old look.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyProfiles;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup(R.layout.v4_profile_list_item)
public class V4ProfileListItem extends LinearLayout implements SmartToyObservationCenter.SmartToyObserver{
	
	@ViewById
	TextView profileNameLabel;
	
	@ViewById
	ImageButton addEditButton;
	
	@ViewById
	TextView progressLabel;
	
	@ViewById
	ImageView currentProfileTick;

	@ViewById
	LinearLayout rootView;
	
	@ViewById
	ProgressBar progressBar;
	
	@ViewById
	V4InterestView interestView;
	
	@ViewById
	ImageView shadow;
	
	@ViewById
	LinearLayout containerRoot;
	
	/**
	 * Null until setDelegate; taps made without a delegate are dropped.
	 */
	private V4ProfileListItemDelegate delegate;
	/**
	 * The profile shown, and the one whose notification key this row is registered under.
	 */
	private Profile profile;
	/**
	 * Set by setDataSource and the only thing the click handlers check to tell the two row kinds
	 * apart.
	 */
	private boolean isAddProfileItem;

	
	public interface V4ProfileListItemDelegate {
		void setActiveProfile(Profile profile);
		void addNewProfileTapped();
		void editProfileTapped(Profile profile);
	}
	
	public V4ProfileListItem(Context context) {
        super(context);
    }

    public V4ProfileListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public V4ProfileListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @AfterViews
    public void viewsPopulated ()
    {
    	SmartToy.setupLayout(this);
    	
    	profileNameLabel.setTypeface(ZalvivoActivity.getInstance().antiqueOliveCompact);
    	progressLabel.setTypeface(ZalvivoActivity.getInstance().helveticaNeueMedium);
    }
    
    public void setDelegate (V4ProfileListItemDelegate delegate) {
    	this.delegate = delegate;
    }
    
    public void setDataSource (Profile pProfile) {
    	if (pProfile != null) {
    		// Unregisters under the old profile's key before replacing it; otherwise the row would
    		// go on getting updates for a profile it no longer shows.
    		registerForNotifications(false);
    		profile = pProfile;
    		registerForNotifications(true);
    		
    		
    		String id = SmartToyProfiles.activeProfileID();
    		setSelectedProfile(id.equals(pProfile.getProfileID()));
    		
    		isAddProfileItem = false;
    		addEditButton.setImageDrawable(getResources().getDrawable(R.drawable.v4_edit_profile_img));
    		
	    	interestView.setColorImageIcon(ZalvivoUtil.getDrawableForColorIndex(pProfile.getColor()));
	    	profileNameLabel.setText(pProfile.getName());
	    	profileNameLabel.setTextColor(getResources().getColor(id.equals(pProfile.getProfileID()) ? R.color.v4_light_blue_3 : R.color.v4_gray_1));
	    	containerRoot.setBackgroundColor(getResources().getColor(R.color.white));
	    	
	    	// setupProfileContentProgress scales this by 100, so it is taken as a fraction, 0.25
	    	// meaning 25%.
	    	float contentExperience = SmartToyProfiles.availableContentExperienceForProfile(pProfile);
	    	setupProfileContentProgress(contentExperience);
	    	
	    	shadow.setVisibility(View.GONE);
	    	progressBar.setVisibility(View.VISIBLE);
	    	progressLabel.setVisibility(View.VISIBLE);
    	} else {
    		// profile is left as it was, but its observer registration is dropped. isAddProfileItem alone
    		// decides click behaviour.
    		registerForNotifications(false);
    		isAddProfileItem = true;
    		shadow.setVisibility(View.VISIBLE);
    		
    		rootView.setBackgroundColor(getResources().getColor(R.color.v4_light_blue_3));
    		containerRoot.setBackgroundColor(getResources().getColor(R.color.v4_light_blue_3));
    		addEditButton.setImageDrawable(getResources().getDrawable(R.drawable.v4_add_profile_img));
    		interestView.setColorImageIcon(getResources().getDrawable(R.drawable.color_new));
    		currentProfileTick.setVisibility(View.INVISIBLE);
    		progressBar.setVisibility(View.INVISIBLE);
    		progressLabel.setVisibility(View.INVISIBLE);
    		profileNameLabel.setText(ZalvivoUtil.getLocalizedString(R.string.new_profile));
    		profileNameLabel.setTextColor(getResources().getColor(R.color.white));
    		interestView.setToggleChecked(false);
    	}
    }
    
    private void setupProfileContentProgress (float contentExperience) {
    	// Bar and label get the same truncated percent except below 1: 0.004 becomes 0.4, the bar
    	// gets 0 and, because the bar is set first, only the label is raised to 1%; 0.256 gives 25
    	// for both.
    	contentExperience = 100 * contentExperience;
	    progressBar.setProgress((int)contentExperience);
	    // Show at least 1% once any content has been experienced
	    if (contentExperience > 0 && contentExperience < 1) {
	    	contentExperience = 1;
	    }
	    progressLabel.setText(String.format(ZalvivoUtil.getLocalizedString(R.string.content_experience), (int)contentExperience));
    }
    
    public Profile getProfile () {
    	return profile;
    }
    
    public boolean isAddProfileItem () {
    	return isAddProfileItem;
    }
    
    @Click
    public void addEditButton (View view) {
    	if (delegate != null) {
    		if (isAddProfileItem) {
    			delegate.addNewProfileTapped();
    		} else {
    			delegate.editProfileTapped(profile);
    		}
    	}
    }
    
    public void setSelectedProfile (boolean selected) {
    	if (selected) {
    		// The old drawable's bounds are copied to the new one so it draws at the bar's size
    		// without waiting for another layout pass.
    		Rect bounds = progressBar.getProgressDrawable().getBounds();
    		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.profile_progress_bar_bg_unselected));
    		progressBar.getProgressDrawable().setBounds(bounds);
	    	progressLabel.setTextColor(getResources().getColor(R.color.v4_light_blue_3));
	    	currentProfileTick.setVisibility(View.VISIBLE);
	    	interestView.setToggleChecked(true);
	    	profileNameLabel.setTextColor(getResources().getColor(R.color.v4_light_blue_3));
	    	rootView.setBackgroundResource(R.drawable.v4_round_border_blue);
    	} else {
    		interestView.setToggleChecked(false);
    		Rect bounds = progressBar.getProgressDrawable().getBounds();
    		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.profile_progress_bar_bg_unselected));
    		progressBar.getProgressDrawable().setBounds(bounds);
	    	profileNameLabel.setTextColor(getResources().getColor(R.color.v4_gray_1));
	    	progressLabel.setTextColor(getResources().getColor(R.color.v4_gray_1));
	    	currentProfileTick.setVisibility(View.INVISIBLE);
	    	rootView.setBackgroundColor(getResources().getColor(R.color.white));
    	}
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	// Leaves the observation center so a row taken off the window no longer gets profile
    	// updates.
    	registerForNotifications(false);
    	super.onDetachedFromWindow();
    }
    
    /**
     * obj is not used; everything is read again through profile, so profile must be set, which
     * only a setDataSource call with a non-null profile does.
     */
    public void updateProfile (Object obj) {
    	String id = SmartToyProfiles.activeProfileID();
		setSelectedProfile(id.equals(profile.getProfileID()));
    	
        interestView.setColorImageIcon(ZalvivoUtil.getDrawableForColorIndex(profile.getColor()));
        float contentExperience = SmartToyProfiles.availableContentExperienceForProfile(profile);
        setupProfileContentProgress(contentExperience);
    }
    
    @Click
    public void rootView () {
    	if (delegate != null) {
    		if (isAddProfileItem) {
    			delegate.addNewProfileTapped();
    		} else {
    			String id = SmartToyProfiles.activeProfileID();
    			// Tapping the row of the profile that is already active does nothing.
    			if (!id.equals(profile.getProfileID())) {
    				delegate.setActiveProfile(profile);
    				// Only this row is redrawn here; this method does not touch the row of the
    				// profile that was active before.
    				updateProfile(null);
    			}
    		}
    	}
    }
    
    public void registerForNotifications(boolean register)
	{
	    if (profile != null) {
	    	if (register) {
	    		// The key holds the profile ID, so each row hears only about its own profile.
	    		SmartToyObservationCenter.getInstance().addObserver("UpdateViewProfile-" + profile.getProfileID(), this);
	    	} else {
	    		SmartToyObservationCenter.getInstance().removeObserver("UpdateViewProfile-" + profile.getProfileID(), this);
	    	}
	    }
	}

	@Override
	public void handleNotification(String observerKey, Object... data) {
		// The data is passed through, but updateProfile ignores its argument, so it has no effect.
		updateProfile(data);
	}
}
