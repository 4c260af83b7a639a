/*
 * List row that shows one Profile: a color image, the profile name, and a content-experience
 * progress bar with a percentage label. Taps on the root view are forwarded to a delegate together
 * with the stored profile. The subclass V4ChooseProfileListItem_ injects the @ViewById fields and
 * then calls viewsPopulated. setDataSource writes into those views, so it only works on a row
 * created through that subclass's build methods. The profiles adapter calls setDelegate and
 * setDataSource again whenever it reuses a row.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyProfiles;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.RoundCornerImageView;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup(R.layout.v4_choose_profile_list_item)
public class V4ChooseProfileListItem extends LinearLayout
{
	/**
	 * Receives the profile last stored by setDataSource when the row is tapped, which is null if
	 * no profile was ever set.
	 */
	public interface V4ChooseProfileListItemDelegate
	{
		void profileTapped( Profile profile );
	}

	// Private ivars.
	@ViewById LinearLayout rootView;
	@ViewById ProgressBar progressBar;
	@ViewById TextView progressLabel;
	@ViewById RoundCornerImageView interestView;
	@ViewById TextView profileNameLabel;
	/**
	 * Set only by a non-null setDataSource call, so it keeps the previous profile when null is
	 * passed.
	 */
	private Profile profile;
	private V4ChooseProfileListItemDelegate delegate;


	public V4ChooseProfileListItem( Context ctx )
	{
		super( ctx );
	}


	public V4ChooseProfileListItem( Context ctx, AttributeSet attrs )
	{
		super( ctx, attrs );
	}


	public V4ChooseProfileListItem( Context ctx, AttributeSet attrs, int defStyle )
	{
		super( ctx, attrs, defStyle );
	}


	@AfterViews
	public void viewsPopulated()
	{
		SmartToy.setupLayout( this );

		profileNameLabel.setTypeface( ZalvivoActivity.getInstance().antiqueOliveCompact );
		progressLabel.setTypeface( ZalvivoActivity.getInstance().helveticaNeueLTStd );
	}


	public void setDelegate( V4ChooseProfileListItemDelegate del )
	{
		delegate = del;
	}


	/**
	 * A null profile leaves the stored profile and every view unchanged, so a recycled row would
	 * keep showing its old content.
	 */
	public void setDataSource( Profile pProfile )
	{
		if( pProfile != null )
		{
			profile = pProfile;

			SmartToyProfiles.activeProfileID();

			// Setup the image view.
			interestView.setImageDrawable( ZalvivoUtil.getDrawableForColorIndex( pProfile.getColor() ));

			// Setup the profile name label.
			profileNameLabel.setText( pProfile.getName() );
			profileNameLabel.setTextColor( getResources().getColor( R.color.white ));

			// Setup the progress indicator.
			float contentExperience = SmartToyProfiles.availableContentExperienceForProfile( pProfile );
			setupProfileContentProgress( contentExperience );

			// Show the progress indicator.
			progressBar.setVisibility( View.VISIBLE );
			progressLabel.setVisibility( View.VISIBLE );

		}
	}


	private void setupProfileContentProgress(float contentExperience)
	{
		// Cast to int truncates, so 0.429 gives 42.9 and then 42.
		float percentage = contentExperience * 100.0f;
        progressBar.setProgress( (int) percentage );
        
        // Show at least 1% in the label when there is any progress.
        if (percentage > 0.0f && percentage < 1.0f) {
			percentage = 1.0f;
		}
        
        // The localized format is given an int, so the label shows a whole number.
        progressLabel.setText( String.format( ZalvivoUtil.getLocalizedString( R.string.content_experience ), (int) percentage ) );

	}


	public Profile getProfile()
	{
		return profile;
	}


	@Click
	public void rootView()
	{
		// Taps are ignored until a delegate is set.
		if(delegate != null) delegate.profileTapped( profile );
	}
}
