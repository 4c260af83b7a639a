/*
 * One onboarding step that shows a localized title and a continue button, uses a different image
 * when Macros.isHD is set, and plays a per-language intro clip from the app's assets one second
 * after its views are ready. When the clip finishes, onCompletion shows the continue button, and
 * pressing it reports this step's number to the delegate. onPause and onResume pause and restart
 * the clip, and onDestroy stops and releases the player.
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

@SuppressLint("NewApi")
@EFragment(R.layout.v4_onboarding_5)
public class V4OnBoardingFive extends BaseFragment implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{

	@ViewById
	ImageView img;
	@ViewById
	Button continueButton;
	@ViewById
	TextView titleLabel;
	private V4OnBoardingFiveDelegate delegate = null;

	private String currentAudioPath = null;
	private MediaPlayer audioPlayer = null; // for playing messages
	private boolean pausedInOnPause = false;

	public interface V4OnBoardingFiveDelegate {
		public void continueTapped(BaseFragment fragment, int stepNumber);
	}

	@AfterViews
	@Override
	public void viewsPopulated(){
		super.viewsPopulated();
		Typeface font = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		continueButton.setTypeface(font);
		continueButton.setText(ZalvivoUtil.getLocalizedString(R.string.continue_));
		titleLabel.setTypeface(font);
		titleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.access_to_microphone));
		if(Macros.isHD)
			img.setImageResource(R.drawable.v4_kid_staring);

		if(audioPlayer == null)
			audioPlayer = new MediaPlayer();
		Handler handler = new Handler(Looper.getMainLooper());
		// The clip starts 1000 ms later on the main thread; with language "en" the path is
		// "introstructions/en/slide_03.mp3".
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final String audioPath = "introstructions/" + SmartToy.getLanguage() + "/slide_03.mp3";
				playAudioForSlide(audioPath);
			}
		}, 1000);
	}
	
	private void playAudioForSlide(String path){
		currentAudioPath = path;
		if(audioPlayer == null)
			audioPlayer = new MediaPlayer();
		try {
			// reset returns the player to its idle state, the only state in which setDataSource is
			// accepted, so the same player can be reused for another path.
			audioPlayer.reset();
			AssetFileDescriptor descriptor;
				descriptor = ZalvivoActivity.getInstance().getAssets().openFd(currentAudioPath);
			audioPlayer.setOnErrorListener(this);
			audioPlayer.setOnCompletionListener(this);
			audioPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			// The descriptor can be closed once setDataSource has returned. prepare is synchronous
			// and blocks until the clip is ready.
			descriptor.close();
			audioPlayer.prepare();
			audioPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion, and the continue button stays as it was.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		continueButton.setVisibility(View.VISIBLE);
	}

	// handle pause/resume audio
	@Override
	public void onResume() {
		try {
			// Playback restarts only if onPause itself paused it, so returning to the screen does
			// not replay a finished clip or one that never started.
			if ((audioPlayer != null) && pausedInOnPause && (!audioPlayer.isPlaying())) {
				pausedInOnPause = false;
				audioPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			if ((audioPlayer != null) && (audioPlayer.isPlaying())) {
				audioPlayer.pause();
				pausedInOnPause = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	// stops audio
	@Override
	public void onDestroy() {
		try {
			if (audioPlayer != null) {
				if (audioPlayer.isPlaying()) {
					audioPlayer.stop();
				}
				audioPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Click
	public void continueButton(View v){
		if(delegate!=null)
		{
			delegate.continueTapped(this, V4ZalvivoScreensManger.SCREEN_ONBOARDING_FIVE);
		}
	}


	public void setDelegate(V4OnBoardingFiveDelegate delegate) {
		this.delegate = delegate;
	}
}
