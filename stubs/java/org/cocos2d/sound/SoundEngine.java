// Stand-in for cocos2d-android: plays raw resources through Android's MediaPlayer (one music track, any number of effects).
package org.cocos2d.sound;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundEngine {
	private static final SoundEngine shared_ = new SoundEngine();

	private MediaPlayer music_;
	private float soundVolume_ = 1, effectsVolume_ = 1;
	private boolean mute_;

	public static SoundEngine sharedEngine() {
		return shared_;
	}

	/** Starts a music track, replacing the one playing. */
	public synchronized void playSound(Context context, int resId, boolean loop) {
		stopSound();
		music_ = create(context, resId, soundVolume_);
		if (music_ != null) {
			music_.setLooping(loop);
			music_.start();
		}
	}

	/**
	 * Each effect gets its own MediaPlayer, released when it completes, so nothing is preloaded;
	 * cocos2d-android plays effects through a SoundPool instead.
	 */
	public synchronized void playEffect(Context context, int resId) {
		MediaPlayer p = create(context, resId, effectsVolume_);
		if (p == null)
			return;
		p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		p.start();
	}

	private MediaPlayer create(Context context, int resId, float volume) {
		MediaPlayer p;
		try {
			p = MediaPlayer.create(context, resId);
		} catch (RuntimeException e) {
			return null;
		}
		if (p != null) {
			float v = mute_ ? 0 : volume;
			p.setVolume(v, v);
		}
		return p;
	}

	public synchronized void setSoundVolume(float v) {
		soundVolume_ = v;
		applyVolume();
	}

	public synchronized void setEffectsVolume(float v) {
		effectsVolume_ = v;
	}

	public synchronized void stopSound() {
		if (music_ != null) {
			try {
				music_.stop();
			} catch (IllegalStateException e) {
			}
			music_.release();
			music_ = null;
		}
	}

	public synchronized void pauseSound() {
		if (music_ != null && music_.isPlaying())
			music_.pause();
	}

	public synchronized void resumeSound() {
		if (music_ != null && !music_.isPlaying())
			music_.start();
	}

	/** Releases the music player (the effects release themselves when they finish). */
	public synchronized void realesAllSounds() {
		stopSound();
	}

	public synchronized void mute() {
		mute_ = true;
		applyVolume();
	}

	public synchronized void unmute() {
		mute_ = false;
		applyVolume();
	}

	public synchronized boolean isMute() {
		return mute_;
	}

	private void applyVolume() {
		if (music_ != null) {
			float v = mute_ ? 0 : soundVolume_;
			music_.setVolume(v, v);
		}
	}
}
