package com.draletix.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Keeps reading 16 kHz mono 16-bit microphone samples on a background thread into one buffer.
 * getBuffer() exposes that buffer while it is being overwritten.
 */
public class SmartToyAudioSampler {

	private Thread _recordingThread;
	private boolean _recordingStopped = false;

	private short[] _buffer;
	private int _bufferSizeBytes;

	private AudioRecord _audioRecord;

	/**
	 * Restarts an existing recorder, and each call starts another reading thread.
	 */
	public void startRecording() {
		if (_audioRecord == null) {
			init();
		} else {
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
			// The array holds as many shorts as the minimum size in bytes, so it is twice that
			// size in bytes.
			_buffer = new short[_bufferSizeBytes];
			_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
			    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _bufferSizeBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	private void startSampling() {
		_recordingStopped = false;

		_recordingThread = new Thread() {
			@Override
			public void run() {
				while (!_recordingStopped && _audioRecord != null) {
					_audioRecord.read(_buffer, 0, _bufferSizeBytes);
				}
			}
		};
		_recordingThread.start();
	}

	private void stopSampling() {
		_recordingStopped = true;
	}

	public short[] getBuffer() {
		return _buffer;
	}
}
