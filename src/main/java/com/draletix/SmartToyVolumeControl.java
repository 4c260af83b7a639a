package com.draletix;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.draletix.android.SmartToyApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media (STREAM_MUSIC) volume as a fraction from 0 to 1. Once the monitor is started it checks
 * the volume every SmartToy.kCheckVolumeDelay seconds on an executor thread and tells the
 * listeners, on that thread, each time it changed.
 */
public class SmartToyVolumeControl {

	public interface VolumeChangeListener {
		void volumeChanged(float volume);
	}

	/**
	 * What is shown when the volume changes; NONE shows nothing.
	 */
	public enum VolumeChangeIndicator {
		NONE
	}

	private static SmartToyVolumeControl _sharedVolumeControl = null;

	private final CopyOnWriteArrayList<VolumeChangeListener> _listeners = new CopyOnWriteArrayList<VolumeChangeListener>();
	private VolumeChangeIndicator _indicator = VolumeChangeIndicator.NONE;
	private boolean _monitoring = false;
	private float _lastVolume = -1.0f;

	public static synchronized SmartToyVolumeControl sharedVolumeControl() {
		if (_sharedVolumeControl == null) {
			_sharedVolumeControl = new SmartToyVolumeControl();
		}
		return _sharedVolumeControl;
	}

	/**
	 * The player plays on the stream whose volume is watched.
	 */
	public void configure(MediaPlayer player) {
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVolumeChangeIndicator(VolumeChangeIndicator indicator) {
		_indicator = indicator;
	}

	public void addVolumeChangeListener(VolumeChangeListener listener) {
		if (listener != null && !_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	public void removeVolumeChangeListener(VolumeChangeListener listener) {
		_listeners.remove(listener);
	}

	public float getVolume() {
		AudioManager audioManager = (AudioManager) SmartToyApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return (max > 0) ? (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0.0f;
	}

	/**
	 * Starts the monitor once; later calls do nothing.
	 */
	public synchronized void startVolumeMonitor() {
		if (_monitoring) {
			return;
		}
		_monitoring = true;
		_lastVolume = getVolume();
		scheduleVolumeCheck();
	}

	private void scheduleVolumeCheck() {
		SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
			@Override
			public void run() {
				try {
					float volume = getVolume();
					if (volume != _lastVolume) {
						_lastVolume = volume;
						for (VolumeChangeListener listener : _listeners) {
							listener.volumeChanged(volume);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				scheduleVolumeCheck();
			}
		}, SmartToy.kCheckVolumeDelay);
	}
}
