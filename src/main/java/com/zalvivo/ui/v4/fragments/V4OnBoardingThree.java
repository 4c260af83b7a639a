/*
 * Plays the slide_01 narration for the current language one second after the views are filled,
 * then makes the continue button visible once playback completes. A tap on the button reports
 * SCREEN_ONBOARDING_THREE to the delegate. The single MediaPlayer created in viewsPopulated is
 * reset and reused by playAudioForSlide. It is paused and resumed with the fragment through
 * pausedInOnPause and released in onDestroy. Because the delayed start is posted to the main
 * looper, every player call runs on the main thread.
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

@EFragment(R.layout.v4_onboarding_3)
@SuppressLint("NewApi")
public class V4OnBoardingThree extends BaseFragment implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	public interface V4OnBoardingThreeDelegate {
		public void continueTapped(BaseFragment fragment, int step);
	}

	@ViewById
	Button continueButton;
	
	@ViewById
	ImageView img;
	
	private String currentAudioPath = null;
	
	private MediaPlayer audioPlayer = null;
	
	/**
	 * True only between an onPause that paused playing audio and the next onResume that restarts
	 * it.
	 */
	private boolean pausedInOnPause = false;
	
	private V4OnBoardingThreeDelegate delegate;
	
	// ---------------------------------------------------------------------------------------------

	@Override
	@AfterViews
	public void viewsPopulated() {
	    super.viewsPopulated();
	    
	    Typeface typeface = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		continueButton.setTypeface(typeface);
		continueButton.setText(ZalvivoUtil.getLocalizedString(R.string.continue_));
		
		//now let's set up the audio player
		if(audioPlayer == null) { audioPlayer = new MediaPlayer(); }
		
		if (Macros.isHD) {
			img.setImageResource(R.drawable.v4_kid_sitting);
		}
		
		//start audio a second after the view has rendered
		Handler handler = new Handler(Looper.getMainLooper());
		// Posted to the main looper, so the playback start runs on the same thread as onPause,
		// onResume and onDestroy.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The asset folder is chosen by SmartToy.getLanguage(), so slide_01.mp3 must exist
				// under each language's folder.
				String relativePath = "introstructions/" + SmartToy.getLanguage() + "/slide_01.mp3";
				playAudioForSlide(relativePath);
		   }
		}, 1000);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private void playAudioForSlide(String relativePath) {
		currentAudioPath = relativePath;
		if(audioPlayer == null) { audioPlayer = new MediaPlayer(); }
		
		try {
			// reset puts the player back into its idle state, which setDataSource requires.
			audioPlayer.reset();
			// openFd throws for missing or compressed assets. The outer catch then swallows the
			// error, so the slide is silent and the button is not revealed by completion.
			AssetFileDescriptor afd = ZalvivoActivity.getInstance().getAssets().openFd(relativePath);
			audioPlayer.setOnErrorListener(this);
			audioPlayer.setOnCompletionListener(this);
			try {
				audioPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally {
				// The inner finally closes the descriptor whether or not setDataSource throws, and
				// closes it before prepare, since the player keeps its own reference to the file.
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
		// Returning true marks the error as handled, so MediaPlayer skips onCompletion and the
		// continue button is not shown by this path.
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
		    // The flag is cleared before start, so only one resume follows each pause made by
		    // onPause.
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
				// stop is called only while playing. release then frees the player's resources in
				// any state.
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
		// Reports SCREEN_ONBOARDING_THREE so the delegate can tell which screen the tap came from.
		if(delegate != null) { delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_ONBOARDING_THREE); }
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public void setDelegate(V4OnBoardingThreeDelegate delegate) { this.delegate = delegate; }
}
