/*
 * Plays the slide_05 narration for the current language one second after the views are filled, and
 * makes the continue button visible when the narration finishes. The button then reports
 * SCREEN_ONBOARDING_SEVEN to the delegate. A single MediaPlayer is created in viewsPopulated and
 * reused by playAudioForSlide. It is paused and resumed with the fragment through the
 * pausedInOnPause flag and released in onDestroy. All player work runs on the main thread, because
 * the delayed start is posted to the main looper.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletix.SmartToy;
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

@EFragment(R.layout.v4_onboarding_7)
@SuppressLint("NewApi")
public class V4OnBoardingSeven extends BaseFragment implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	public interface V4OnBoardingSevenDelegate {
		public void continueTapped(BaseFragment fragment, int step);
	}

	@ViewById
	TextView titleLabel;
	
	@ViewById
	Button continueButton;
	
	@ViewById
	ImageView img;
	
	private String currentAudioPath = null;
	
	private MediaPlayer audioPlayer = null;
	
	/**
	 * True only while audio that onPause interrupted is waiting for onResume to restart it.
	 */
	private boolean pausedInOnPause = false;
	
	private V4OnBoardingSevenDelegate delegate;
	
	// ---------------------------------------------------------------------------------------------

	@Override
	@AfterViews
	public void viewsPopulated() {
	    super.viewsPopulated();
	    
	    Typeface typeface = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		continueButton.setTypeface(typeface);
		continueButton.setText(ZalvivoUtil.getLocalizedString(R.string.continue_));
		
		titleLabel.setTypeface(typeface);
		titleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.always_leaning));
		
		if (Macros.isHD) {
			img.setImageResource(R.drawable.v4_kid_dancing);
		}
		
		//now let's set up the audio player
		if(audioPlayer == null) { audioPlayer = new MediaPlayer(); }
		//start audio a second after the view has rendered
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// The asset path depends on the toy's current language, so each language folder
				// needs its own slide_05.mp3.
				String relativePath = "introstructions/" + SmartToy.getLanguage() + "/slide_05.mp3";
				playAudioForSlide(relativePath);
		   }
		}, 1000);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private void playAudioForSlide(String relativePath) {
		currentAudioPath = relativePath;
		if(audioPlayer == null) { audioPlayer = new MediaPlayer(); }
		
		AssetFileDescriptor afd = null;
		try {
			// reset returns the player to its idle state, so a new data source can be set even
			// after earlier playback.
			audioPlayer.reset();
			// openFd needs an uncompressed asset. A missing or compressed file throws and is
			// caught below, so nothing plays and the continue button is not revealed by this call.
			afd = ZalvivoActivity.getInstance().getAssets().openFd(relativePath);
			audioPlayer.setOnErrorListener(this);
			audioPlayer.setOnCompletionListener(this);
			audioPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			audioPlayer.prepare();
			audioPlayer.start();
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
		finally {
			// The finally block closes the descriptor on every path, whether playback started or
			// an exception was thrown. The player keeps its own reference once setDataSource has
			// returned.
			if(afd != null) {
				try { afd.close(); } catch(Exception exc) { exc.printStackTrace(); }
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public boolean onError(MediaPlayer player, int errorCode, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion, and the continue button is not shown by this route.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		continueButton.setVisibility(View.VISIBLE);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
    public void onResume() {
	    try {
		    // Restarts only audio that onPause paused and that is not already playing. The flag is
		    // cleared either way.
		    if(audioPlayer != null && pausedInOnPause && !audioPlayer.isPlaying()) { audioPlayer.start(); }
		    pausedInOnPause = false;
	    }
	    catch(Exception exc) {
	    	exc.printStackTrace();
	    }
	    super.onResume();
    }
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public void onPause() {
		try {
			if(audioPlayer != null && audioPlayer.isPlaying()) { audioPlayer.pause(); pausedInOnPause = true; }
	    }
	    catch(Exception exc) {
	    	exc.printStackTrace();
	    }
	    super.onPause();
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		try {
			if(audioPlayer != null) {
				// stop is called only while playing. release then frees the player whatever its
				// state.
				if(audioPlayer.isPlaying()) { audioPlayer.stop(); }
				audioPlayer.release();
			}
	     }
	     catch(Exception exc) {
	    	 exc.printStackTrace();
	     }
	     super.onDestroy();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Click
	public void continueButton(View fromView) {
		if(delegate != null) { delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_ONBOARDING_SEVEN); }
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public void setDelegate(V4OnBoardingSevenDelegate delegate) { this.delegate = delegate; }
}
