/*
 * Records from the microphone at 16 kHz, mono, 16-bit, on a background thread that keeps
 * overwriting one shared buffer, which getBuffer exposes for level measurement. startRecording
 * (re)starts the recorder and replaces the reading thread. stopRecording ends the thread first,
 * then stops and releases the recorder, so no read runs against a released recorder.
 */
package com.draletix.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class SmartToyAudioSampler {

	private Thread _recordingThread;
	private volatile boolean _recordingStopped = false;

	private short[] _buffer;
	private int _bufferSizeBytes;

	private AudioRecord _audioRecord;

	/**
	 * Restarts an existing recorder, and replaces the reading thread with a new one.
	 */
	public void startRecording() {
		// When init cannot get an initialized recorder, nothing starts, but the buffer is still
		// readable.
		if (_audioRecord == null) {
			init();
			if (_audioRecord == null) {
				return;
			}
		} else {
			// An existing recorder is stopped before startRecording below restarts it.
			_audioRecord.stop();
		}
		_audioRecord.startRecording();

		startSampling();
	}

	public void stopRecording() {
		stopSampling();

		if (_audioRecord != null) {
			_audioRecord.stop();
			_audioRecord.release();
			_audioRecord = null;
		}
	}

	private void init() {
		try {
			_bufferSizeBytes = AudioRecord.getMinBufferSize(16000,
			    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The array length is the byte count from getMinBufferSize, and each read asks for up
			// to that many shorts.
			_buffer = new short[_bufferSizeBytes];
			_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
			    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _bufferSizeBytes);
			if (_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				_audioRecord.release();
				_audioRecord = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Left non-null, since SmartToyAudioPlayer reads getBuffer().length.
		if (_buffer == null) {
			_buffer = new short[0];
		}
	
	}

	private void startSampling() {
		// Joins any earlier reader first, so at most one thread reads at a time.
		stopSampling();
		_recordingStopped = false;

		_recordingThread = new Thread() {
			@Override
			public void run() {
				// Each read blocks; stopSampling's join waits for the current read to return
				// before the flag ends the loop.
				while (!_recordingStopped && _audioRecord != null) {
					_audioRecord.read(_buffer, 0, _bufferSizeBytes);
				}
			}
		};
		_recordingThread.start();
	}

	private void stopSampling() {
		_recordingStopped = true;
		if (_recordingThread != null) {
			try {
				_recordingThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that join cleared.
				Thread.currentThread().interrupt();
			}
			_recordingThread = null;
		}
	}

	public short[] getBuffer() {
		return _buffer;
	}
}
