/*
 * Plays one audio file at a time through a MediaPlayer and publishes a loudness value from 0 to 1
 * that callers poll with getPowerLevel. A Visualizer bound to the player's audio session delivers
 * FFT captures. Each capture recomputes the level, either from the capture bytes or, when the
 * shared microphone sampler is in use, from the sampler's latest buffer scaled by the stream
 * volume. createPlayer hands out a static shared instance, while playAudio reuses or rebuilds the
 * player of whatever instance it is called on. stop releases both the visualizer and the player,
 * so every later start path rebuilds them.
 */
package com.draletix.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import com.draletix.SmartToyObservationCenter;
import com.draletix.android.SmartToyApplication;

import java.io.IOException;

@TargetApi(9)
public class SmartToyAudioPlayer implements SmartToyObservationCenter.SmartToyObserver {

	/**
	 * Null while stopped; most methods check for null before touching it.
	 */
	private MediaPlayer mAudioPlayer = null;
	private onCompletionListener mOnComletionListener = null;
	private String url = null;
	private Visualizer mVisualizer = null;
	private float mPowerLevel;
	
	/**
	 * -1 means no volume fraction is known yet, and calculatePowerDbBySampling then reads one from
	 * AudioManager. Otherwise it is kept above zero because the sampled level is divided by it.
	 */
	private float mCurrentVolumePercent = -1;
	
	/**
	 * Shared instance returned and reused by createPlayer.
	 */
	static SmartToyAudioPlayer player;
	/**
	 * Static, so one microphone sampler serves every instance; the first constructor that needs it
	 * creates it.
	 */
	private static SmartToyAudioSampler audioSampler = null;

	public SmartToyAudioPlayer() {

		// Registers for volume updates, which feed the divisor of the sampled level; finalize
		// removes this registration.
		SmartToyObservationCenter.getInstance().addObserver("VolumeLevelChanged", this);
		// On Kindle devices the level is measured by sampling the microphone
		useAudioSampler = SmartToyApplication.getInstance().isKindle();
		// The null check keeps a later instance from creating a second sampler and recorder.
		if (useAudioSampler && audioSampler == null) {
			audioSampler = new SmartToyAudioSampler();
		}

		mPowerLevel = 0.0f;
	}

	public static SmartToyAudioPlayer createPlayer(String fileName,  float volume, boolean bLoop) {

		if (player == null) {
			player = new SmartToyAudioPlayer();
		}
		// Releases the previous player and visualizer before replacing them, so the shared
		// instance never holds two players.
		player.stop();
		player.mAudioPlayer = new MediaPlayer();

		if (useAudioSampler) {
			audioSampler.startRecording();
		}

		// The Visualizer attaches to the new player's audio session id, so it can only be made
		// after the MediaPlayer. It is left disabled here; play() enables it.
		player.mVisualizer = new Visualizer(
		    player.mAudioPlayer.getAudioSessionId());
		player.mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer,
			                                  byte[] bytes, int samplingRate) {

				player.updateVisualizer(bytes);

			}

			@Override
			public void onFftDataCapture(Visualizer visualizer,
			                             byte[] bytes, int samplingRate) {
				player.updateVisualizerFFT(bytes);
			}
		};
		// Capture rate is half the platform maximum, with waveform capture off and FFT capture on,
		// so level updates arrive through onFftDataCapture.
		player.mVisualizer.setDataCaptureListener(captureListener,
		    Visualizer.getMaxCaptureRate() / 2, false, true);

		// A failure while setting the source or preparing is only printed. The instance is still
		// returned with mAudioPlayer set.
		try {
			player.mAudioPlayer.setDataSource(fileName);
			player.mAudioPlayer.setVolume(volume, volume);
			player.mAudioPlayer.setLooping(bLoop);
			player.mAudioPlayer
			    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				    @Override
				    public void onCompletion(MediaPlayer mp) {
					    // stop() runs before the listener, so resources are already released when
					    // the listener reacts, for example by starting new audio.
					    try {
						    player.stop();
						    if (player.mOnComletionListener != null) {
							    player.mOnComletionListener.onCompletion();
						    }
					    } catch (IllegalStateException e) {
						    e.printStackTrace();
					    }

				    }
			    });
			// Synchronous prepare, so the player is ready to start when createPlayer returns
			// without an exception.
			player.mAudioPlayer.prepare();

		} catch (Exception ie) {
			ie.printStackTrace();
		}

		return player;
	}

	/**
	 * Starts the player. If stop has released the visualizer, a new one is built on the same
	 * session before it is enabled.
	 */
	public void play() {
		if (mAudioPlayer != null) {
			mAudioPlayer.start();
			if (mVisualizer == null) {
				Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
					@Override
					public void onWaveFormDataCapture(Visualizer visualizer,
					                                  byte[] bytes, int samplingRate) {

						SmartToyAudioPlayer.this.updateVisualizer(bytes);

					}

					@Override
					public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
						SmartToyAudioPlayer.this.updateVisualizerFFT(bytes);
					}
				};
				mVisualizer = new Visualizer(mAudioPlayer.getAudioSessionId());
				mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				mVisualizer.setDataCaptureListener(captureListener,
				    Visualizer.getMaxCaptureRate() / 2, false, true);
			}
			mVisualizer.setEnabled(true);
			if (useAudioSampler) {
				audioSampler.startRecording();
			}
		}
	}

	/**
	 * When both the player and the visualizer are alive, the player is reused: reset returns it to
	 * idle so a new source can be set, then it is prepared synchronously and started. A positive
	 * seekPosition is applied after start; for example, 5000 jumps to 5000 ms. Otherwise
	 * playAudioPrivate builds everything fresh.
	 */
	public synchronized void playAudio(String fileName, float volume,
	    boolean bLoop, boolean enableVisualizer, int seekPosition) {

		url = fileName;
		if (mAudioPlayer != null && mVisualizer != null) {
			mAudioPlayer.reset();

			try {
				mAudioPlayer.setDataSource(fileName);
				mAudioPlayer.setVolume(volume, volume);
				mAudioPlayer.setLooping(bLoop);
				mAudioPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mVisualizer.setEnabled(enableVisualizer);
			if (useAudioSampler) {
				audioSampler.startRecording();
			}
			mAudioPlayer.start();
			if (seekPosition > 0) {
				mAudioPlayer.seekTo(seekPosition);
			}
		} else {
			playAudioPrivate(fileName, volume, bLoop, enableVisualizer,
			    seekPosition);
		}
	}

	/**
	 * Builds a new player and visualizer and prepares asynchronously, so this returns before
	 * playback begins. Start, visualizer enabling and seeking all wait for onPrepared.
	 */
	private synchronized void playAudioPrivate(String fileName, float volume,
	    boolean bLoop, final boolean enableVisualizer, final int seekPosition) {

		mAudioPlayer = new MediaPlayer();
		mVisualizer = new Visualizer(mAudioPlayer.getAudioSessionId());
		if (useAudioSampler) {
			audioSampler.startRecording();
		}

		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer,
			                                  byte[] bytes, int samplingRate) {
				SmartToyAudioPlayer.this.updateVisualizer(bytes);
			}

			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
				SmartToyAudioPlayer.this.updateVisualizerFFT(bytes);
			}
		};
		mVisualizer.setDataCaptureListener(captureListener,
		    Visualizer.getMaxCaptureRate() / 2, false, true);

		try {
			mAudioPlayer.setDataSource(fileName);
			mAudioPlayer.setVolume(volume, volume);
			mAudioPlayer.setLooping(bLoop);
			mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						SmartToyAudioPlayer.this.stop();
						if (SmartToyAudioPlayer.this.mOnComletionListener != null) {
							SmartToyAudioPlayer.this.mOnComletionListener.onCompletion();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}

				}
			});
			// Seeking follows start, the same order playAudio uses.
			mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mAudioPlayer.start();
					mVisualizer.setEnabled(enableVisualizer);
					if(seekPosition > 0) {
						mAudioPlayer.seekTo(seekPosition);
					}
				}
			});
			mAudioPlayer.prepareAsync();

		} catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	// properties
	public String url() {
		return url;
	}

	/**
	 * Position in milliseconds from MediaPlayer; 0 when there is no player.
	 */
	public int currentTime() {
		return mAudioPlayer != null ? mAudioPlayer.getCurrentPosition() : 0;
	}

	// methods
	public void stop() {
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
			mVisualizer.release();
			mVisualizer = null;
		}
		// Any exception from stopping or releasing is printed and swallowed, so stop does not
		// throw into the completion callbacks that call it.
		try {
			if (mAudioPlayer != null) {
				if (mAudioPlayer.isPlaying()) {
					mAudioPlayer.stop();
				}
				mAudioPlayer.reset();
				mAudioPlayer.release();
				mAudioPlayer = null;
				if (useAudioSampler) {
					audioSampler.stopRecording();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Acts only while playing. The visualizer is disabled but kept, so resume can enable it again.
	 */
	public void pause() {
		if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
			mAudioPlayer.pause();
			mVisualizer.setEnabled(false);
			if (useAudioSampler) {
				audioSampler.stopRecording();
			}
		}
	}

	/**
	 * Mirrors play: it rebuilds the visualizer if stop released it and restarts microphone
	 * sampling.
	 */
	public void resume() {
		if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
			mAudioPlayer.start();
			if (mVisualizer == null) {
				Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
					@Override
					public void onWaveFormDataCapture(Visualizer visualizer,
					                                  byte[] bytes, int samplingRate) {

						SmartToyAudioPlayer.this.updateVisualizer(bytes);

					}

					@Override
					public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
						SmartToyAudioPlayer.this.updateVisualizerFFT(bytes);
					}
				};
				mVisualizer = new Visualizer(mAudioPlayer.getAudioSessionId());
				mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				mVisualizer.setDataCaptureListener(captureListener,
				    Visualizer.getMaxCaptureRate() / 2, false, true);
			}
			mVisualizer.setEnabled(true);
			if (useAudioSampler) {
				audioSampler.startRecording();
			}
		}
	}

	/**
	 * Seeks only while playing; a paused or unstarted player ignores the request.
	 */
	public void seekTo(int position) {
		try {
			if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
				mAudioPlayer.seekTo(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An IllegalStateException from MediaPlayer.isPlaying, thrown in an invalid player state, is
	 * treated as not playing.
	 */
	public boolean isPlaying() {
		boolean isPlaying = false;
		try {
			if (mAudioPlayer != null && mAudioPlayer.isPlaying())
				isPlaying = true;
		} catch (IllegalStateException e) {
			isPlaying = false;
		}
		return isPlaying;
	}

	/**
	 * Last value written by a capture callback, between 0 and 1; it is 0 until the first capture.
	 */
	public float getPowerLevel() {
		return mPowerLevel;
	}

	public interface onCompletionListener {
		
		void	onCompletion();
	}

	// Sets the comletion listener
	public void setOnComletionListener(onCompletionListener onComletion) {

		mOnComletionListener = onComletion;
	}

	/**
	 * When the sampler is active, the capture bytes are ignored and the microphone buffer is
	 * measured instead.
	 */
	private void updateVisualizer(byte[] bytes) {
		
		if (useAudioSampler) {
			mPowerLevel = calculatePowerDbBySampling(audioSampler.getBuffer(),
			    audioSampler.getBuffer().length);
		} else {
			mPowerLevel = calculatePowerDb(bytes, bytes.length);
		}
	}

	private void updateVisualizerFFT(byte[] bytes) {
		if (useAudioSampler) {
			mPowerLevel = calculatePowerDbBySampling(audioSampler.getBuffer(),
			    audioSampler.getBuffer().length);
		} else {
			mPowerLevel = calculatePowerDb(bytes, bytes.length);
		}
	}

	/**
	 * Set by each constructor from the device check and shared by all instances.
	 */
	private static boolean useAudioSampler = false;
	/**
	 * Scratch result written by both calculators; callers use the returned value.
	 */
	private float m_fLevel;
	private static float HALFOVERLN2 = 9.688374f;

	/**
	 * Takes the largest squared sample and its natural log, divides by HALFOVERLN2, subtracts 1.5,
	 * divides by the volume fraction and clamps to 0..1. Example: a peak of 32768 gives
	 * ln(1073741824) ≈ 20.79, then / 9.688374 ≈ 2.146, minus 1.5 ≈ 0.646. At half volume, 0.646 /
	 * 0.5 ≈ 1.29, which clamps to 1.
	 */
	private float calculatePowerDbBySampling(short[] buffer, int bufferSize) {
		// Reads the music stream volume lazily as a fraction of its maximum; for example, 7 of 15
		// gives about 0.467. Zero becomes 0.01 so the division below stays finite.
		if (mCurrentVolumePercent == -1) {
			AudioManager audioManager = (AudioManager) SmartToyApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float currentVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mCurrentVolumePercent = (currentVolume/maxVolume);
			mCurrentVolumePercent = (mCurrentVolumePercent <= 0) ? 0.01f : mCurrentVolumePercent;
		}
			
		int max = 0;
		if (buffer != null) {
			int val, valsqu;
			for (int i = 0; i < buffer.length; i++) {
				val = buffer[i];
				// A squared short is at most 32768 * 32768 = 1073741824, which fits in an int.
				valsqu = val * val;
				if (valsqu > max)
					max = valsqu;
			}
		}

		// A silent or empty buffer leaves max at 0, whose log is negative infinity, so the clamp
		// below yields 0.
		m_fLevel = (float) Math.log((float) max) / HALFOVERLN2 - 1.5f;
		m_fLevel = m_fLevel / mCurrentVolumePercent;
		if (m_fLevel < 0.0f) {
			m_fLevel = 0.0f;
		} else if (m_fLevel > 1.0f) {
			m_fLevel = 1.0f;
		}

		return m_fLevel;
	}

	/**
	 * Same peak-squared log scale as the sampling version, but with an offset of 0.3 and no volume
	 * scaling. Example: a byte peak of -128 squares to 16384, ln ≈ 9.704, / 9.688374 ≈ 1.0016,
	 * minus 0.3 ≈ 0.70.
	 */
	private float calculatePowerDb(byte[] buffer, int samples) {
		int max = 0;
		if (buffer != null) {
			int val, valsqu;
			for (int i = 0; i < buffer.length; i++) {
				val = buffer[i];
				valsqu = val * val;
				if (valsqu > max)
					max = valsqu;
			}
		}

		m_fLevel = (float) Math.log((float) max) / HALFOVERLN2 - 0.3f;
		if (m_fLevel < 0.0f) {
			m_fLevel = 0.0f;
		} else if (m_fLevel > 1.0f) {
			m_fLevel = 1.0f;
		}

		return m_fLevel;
	}

	@Override
	public void handleNotification(String observerKey, Object... data) {
		if (data != null && data.length > 0 ) {
			mCurrentVolumePercent = ((Float) data[0]).floatValue();
			mCurrentVolumePercent = (mCurrentVolumePercent <= 0) ? 0.01f : mCurrentVolumePercent;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		SmartToyObservationCenter.getInstance().removeObserver("VolumeLevelChanged", this);
	}
}
