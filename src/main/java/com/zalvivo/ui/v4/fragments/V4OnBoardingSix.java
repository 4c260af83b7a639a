/*
 * Plays the slide_04 narration for the current language one second after the views are filled, and
 * makes the continue button visible when the narration completes. Tapping the button reports
 * SCREEN_ONBOARDING_SIX to the delegate. viewsPopulated creates one MediaPlayer, and
 * playAudioForSlide resets and reuses it. onPause and onResume share the pausedInOnPause flag so
 * that only audio interrupted by the fragment is restarted, and onDestroy releases the player. The
 * delayed start is posted to the main looper, so all player calls run on the main thread.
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

@EFragment(R.layout.v4_onboarding_6)
@SuppressLint("NewApi")
public class V4OnBoardingSix extends BaseFragment implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	public interface V4OnBoardingSixDelegate {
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
	 * Set by onPause only when it actually paused playing audio, and cleared by onResume before
	 * restarting.
	 */
	private boolean pausedInOnPause = false;
	
	private V4OnBoardingSixDelegate delegate;
	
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
			img.setImageResource(R.drawable.v4_kid_exploring);
		}
		
		//now let's set up the audio player
		if(audioPlayer == null) { audioPlayer = new MediaPlayer(); }
		//start audio a second after the view has rendered
		Handler handler = new Handler(Looper.getMainLooper());
		// The one-second delay runs on the main looper, the same thread as the lifecycle callbacks
		// that touch audioPlayer.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The folder comes from SmartToy.getLanguage(), so every supported language needs
				// a slide_04.mp3 under its own asset folder.
				String relativePath = "introstructions/" + SmartToy.getLanguage() + "/slide_04.mp3";
				playAudioForSlide(relativePath);
		   }
		}, 1000);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private void playAudioForSlide(String relativePath) {
		currentAudioPath = relativePath;
		if(audioPlayer == null) { audioPlayer = new MediaPlayer(); }
		
		try {
			audioPlayer.reset();
			// openFd works only on uncompressed assets. A failure here jumps to the catch, so the
			// slide stays silent and the continue button is not revealed by completion.
			AssetFileDescriptor afd = ZalvivoActivity.getInstance().getAssets().openFd(relativePath);
			audioPlayer.setOnErrorListener(this);
			audioPlayer.setOnCompletionListener(this);
			audioPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Closing here is allowed because the player holds its own reference to the file after
			// setDataSource. prepare and start still work afterwards.
			afd.close();
			// prepare is synchronous, so start runs only once the file is ready to play.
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
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// after an error and the button stays as it was.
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
		    // The flag is cleared before start, so a second onResume without a matching onPause
		    // does not restart the audio again.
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
				// stop is attempted only while audio is playing. release then frees the player
				// regardless of its state.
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
		// Reports step SCREEN_ONBOARDING_SIX so the delegate knows which screen the tap came from.
		if(delegate != null) { delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_ONBOARDING_SIX); }
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public void setDelegate(V4OnBoardingSixDelegate delegate) { this.delegate = delegate; }
}
