/*
 * Stand-in for the vendor's on-device speech recogniser (microphone capture and keyword engine,
 * native library fssdk, acoustic data in DEVICE_DATA_PATH/sensory/). It hears nothing by itself:
 * only hear(phrase), called by a test, delivers a phrase while listening, handed to
 * SmartToyAudio.handleResults as the recognised result. A final result ends the listening.
 */
package com.sensory;

import com.draletix.audio.SmartToyAudio;

import java.util.ArrayList;

public class SmartToySensory {

	private static SmartToySensory _current = null;
	private boolean _listening = false;

	public SmartToySensory() {
	}

	public void initRecognizer() {
		_current = this;
	}

	/**
	 * keywords null = any speech.
	 */
	public void startListening(ArrayList<String> keywords) {
		_current = this;
		_listening = true;
	}

	public void stopListening() {
		_listening = false;
	}

	/**
	 * Delivers a phrase as heard. Returns false when no recogniser is listening.
	 */
	public static boolean hear(String phrase) {
		SmartToySensory recognizer = _current;
		if (recognizer == null || !recognizer._listening) {
			return false;
		}
		recognizer._listening = false;
		ArrayList<String> matches = new ArrayList<String>();
		matches.add(phrase);
		SmartToyAudio.sharedAudioManager().handleResults(matches);
		return true;
	}
}
