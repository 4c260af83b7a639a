/*
 * Plays a fade-out on the flash layout 150 ms after the activity is created, then removes this
 * fragment when the animation ends. The static isPlayingAnimation flag is set when the fade is
 * scheduled and cleared when the fragment is removed. Removal and clearing happen only if the main
 * fragment exists; otherwise the flag stays true.
 */
package com.zalvivo.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;

public class FlashAnimationFragment extends BaseFragment implements Animation.AnimationListener {

	Animation 		_fadeOutAnimation = null;
	LinearLayout	_flashAnimLayout = null;
	
	public static boolean isPlayingAnimation = false;
	
	@Override
    public View uOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._rootView = (ViewGroup)inflater.inflate(R.layout.flash_animation_fragment,container,false);
        this._flashAnimLayout = (LinearLayout) this._rootView.findViewById(R.id.flash_anim_layout);

        // The listener must be set here so that onAnimationEnd runs and removes the fragment.
        this._fadeOutAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fadeout); 
        this._fadeOutAnimation.setAnimationListener(this);

        return this._rootView;
    }	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (this._fadeOutAnimation != null) {
			
			// Set before the delay, so the flag is already true during the 150 ms wait.
			FlashAnimationFragment.isPlayingAnimation = true;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					_flashAnimLayout.startAnimation(_fadeOutAnimation);					
				}
			}, 150);
						
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		
		ZalvivoMainScreenFragment mainFragment = (ZalvivoMainScreenFragment)ZalvivoActivity.getInstance().getMainFragment();
		if (mainFragment != null ) {
			
			FragmentManager fragmentmanager = ZalvivoActivity.getInstance().getSupportFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentmanager.beginTransaction();
	        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
	        // commitAllowingStateLoss lets the removal go ahead even after the activity's state
	        // has been saved.
	        fragmentTransaction.remove(this);	
	        fragmentTransaction.commitAllowingStateLoss();
	        
	        // Cleared only inside this branch, together with the removal.
	        FlashAnimationFragment.isPlayingAnimation = false;
		}
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
}
