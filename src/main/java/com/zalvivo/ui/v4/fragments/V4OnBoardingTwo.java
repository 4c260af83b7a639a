/*
 * Plays the slide_00 narration for the current language one second after the views are filled,
 * then makes the "let's start" button visible when playback completes. Tapping that button reports
 * SCREEN_ONBOARDING_TWO to the delegate. viewsPopulated creates a single MediaPlayer, which
 * playAudioForSlide resets and reuses. onPause and onResume coordinate through pausedInOnPause so
 * that only audio the fragment interrupted is restarted, and onDestroy releases the player. The
 * delayed start is posted to the main looper, so all player calls happen on the main thread.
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

@EFragment(R.layout.v4_onboarding_2)
@SuppressLint("NewApi")
public class V4OnBoardingTwo extends BaseFragment implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	public interface V4OnBoardingTwoDelegate {
		public void continueTapped(BaseFragment fragment, int step);
	}

	@ViewById
	Button continueButton;
	
	@ViewById
	ImageView img;
	
	private String currentAudioPath = null;
	
	private MediaPlayer audioPlayer = null;
	
	/**
	 * True only after onPause has paused playing audio, until the next onResume restarts it.
	 */
	private boolean pausedInOnPause = false;
	
	private V4OnBoardingTwoDelegate delegate;
	
	// ---------------------------------------------------------------------------------------------

	@Override
	@AfterViews
	public void viewsPopulated() {
	    super.viewsPopulated();
	    
	    Typeface typeface = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		continueButton.setTypeface(typeface);
		continueButton.setText(ZalvivoUtil.getLocalizedString(R.string.lets_start));
		
		//now let's set up the audio player
		if(audioPlayer == null) { audioPlayer = new MediaPlayer(); }
		
		if (Macros.isHD) {
			img.setImageResource(R.drawable.v4_zalvivo_intro);
		}
		
		//start audio a second after the view has rendered
		Handler handler = new Handler(Looper.getMainLooper());
		// Using the main looper keeps playback on the same thread as the lifecycle callbacks that
		// pause, resume and release the player.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The asset path is built from SmartToy.getLanguage(), so each language folder
				// needs its own slide_00.mp3.
				String relativePath = "introstructions/" + SmartToy.getLanguage() + "/slide_00.mp3";
				playAudioForSlide(relativePath);
		   }
		}, 1000);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private void playAudioForSlide(String relativePath) {
		currentAudioPath = relativePath;
		if(audioPlayer == null) { audioPlayer = new MediaPlayer(); }
		
		try {
			// reset returns the player to the idle state that setDataSource needs, even after
			// earlier playback.
			audioPlayer.reset();
			// openFd fails for missing or compressed assets. The catch below swallows that,
			// leaving the slide silent and the button not revealed by completion.
			AssetFileDescriptor afd = ZalvivoActivity.getInstance().getAssets().openFd(relativePath);
			audioPlayer.setOnErrorListener(this);
			audioPlayer.setOnCompletionListener(this);
			try {
				audioPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally {
				// Closed in a finally, so the descriptor is released even when setDataSource
				// throws. The player keeps its own reference, so prepare still works afterwards.
				afd.close();
			}
			audioPlayer.prepare();
			audioPlayer.start();
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public boolean onError(MediaPlayer player, int errorCode, int extra) {
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called and
		// the button stays as it was.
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
		    // The flag is cleared before start, so each pause made by onPause leads to at most one
		    // restart here.
		    if(audioPlayer != null && pausedInOnPause) { pausedInOnPause = false; audioPlayer.start(); }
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
				// stop only while playing. release then frees the player's resources whatever its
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
		// Reports SCREEN_ONBOARDING_TWO so the delegate knows which screen the tap came from.
		if(delegate != null) { delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_ONBOARDING_TWO); }
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public void setDelegate(V4OnBoardingTwoDelegate delegate) { this.delegate = delegate; }
}
