/*
 * Shows the onboarding screen that asks the user to turn up the volume, and moves on either when
 * its button is tapped or when the toy reports a volume above its low threshold. viewsPopulated
 * styles and fills the views, clears the one-shot flag and registers with the observation center.
 * handleNotification then calls the delegate. onDestroy unregisters, so the center stops calling a
 * destroyed fragment.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletix.SmartToy;
import com.draletix.SmartToyObservationCenter;
import com.zalvivo.common.Macros;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.v4_onboarding_1)
@SuppressLint("NewApi")
public class V4OnBoardingOne extends BaseFragment implements SmartToyObservationCenter.SmartToyObserver {
	public interface V4OnBoardingOneDelegate {
		public void continueTapped(BaseFragment fragment, int step);
	}

	@ViewById
	ImageView img;
	
	@ViewById
	Button volumeUpButton;
	
	@ViewById
	TextView titleLabel;
	
	private V4OnBoardingOneDelegate delegate;
	/**
	 * Starts true and is cleared in viewsPopulated. Once a loud enough volume has advanced the
	 * screen it is set again, so later volume changes within the same population of the views do
	 * not call the delegate a second time.
	 */
	private boolean _playingIntroContent = true;
	
	// ---------------------------------------------------------------------------------------------

	@Override
	@AfterViews
	public void viewsPopulated() {
	    super.viewsPopulated();
	    
	    Typeface typeface = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		
		titleLabel.setTypeface(typeface);
		volumeUpButton.setTypeface(typeface);
		
		titleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.voice_interactive_app) + "\n" + ZalvivoUtil.getLocalizedString(R.string.turn_up_volume));
		
		volumeUpButton.setText(ZalvivoUtil.getLocalizedString(R.string.volumes_up));
		
		_playingIntroContent = false;
		// Only HD builds swap the image in code; otherwise img keeps whatever the layout gives it.
		if (Macros.isHD) {
			img.setImageResource(R.drawable.v4_zalvivo_intro);
		}
		
		// This key must match the one checked in handleNotification and the one removed in
		// onDestroy, or notifications are missed or outlive the fragment.
		SmartToyObservationCenter.getInstance().addObserver("VolumeLevelChanged", this);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Click
	public void volumeUpButton(View fromView) {
		if(delegate != null) {
			delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_ONBOARDING_ONE);
		}
	}
	
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public void handleNotification(String observerKey, Object... data) {
		if(observerKey.equals("VolumeLevelChanged")
		   && data != null
		   && data.length > 0) {  
			// The first data element must be a Float. Another type throws ClassCastException, and
			// a null element fails when unboxed.
			float volume = (Float)data[0];
			// The comparison is strict, so a volume equal to the threshold does not advance the
			// screen.
			if(volume > SmartToy.LOW_VOLUME_THRESHHOLD) {
				if(!_playingIntroContent) {
					_playingIntroContent = true;
					if(delegate != null) {
						// Both the tap and the volume path report SCREEN_ONBOARDING_ONE, so the
						// delegate sees the same step either way.
						delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_ONBOARDING_ONE);
					}
				}
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, so the observation center holds no reference to
		// this fragment once it is torn down.
		SmartToyObservationCenter.getInstance().removeObserver("VolumeLevelChanged", this);
		super.onDestroy();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public void setDelegate(V4OnBoardingOneDelegate delegate) { this.delegate = delegate; }
}
