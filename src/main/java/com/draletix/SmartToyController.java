/*
 * Base controller whose methods are all empty or return fixed defaults (false for isWaitingForTap,
 * skipForward and rewind, true for isPhysicalToy), so a subclass overrides only the activity,
 * motion, timing and audio callbacks it needs. It receives speech and audio events as a
 * SmartToyAudio.AudioFeedback and reaches its view through the delegate set with setDelegate.
 */
package com.draletix;

import com.draletix.audio.SmartToyAudio;

/**
 * The controllers for various activities or states use
 * this class as base.
 */
public class SmartToyController implements SmartToyAudio.AudioFeedback {

	protected String _startingActivity;

	protected SmartToyView _toyViewDelegate;

	protected int m_curretnState = 0;

	public SmartToyController() {
		// Because setup runs inside this constructor, a subclass's override of setup runs before
		// that subclass's own field initializers and constructor body.
		setup();
	}

	public void setDelegate(SmartToyView delegate) {
		_toyViewDelegate = delegate;
	}

	public SmartToyView getDelegate() {
		return _toyViewDelegate;
	}

	public void setup() {
	}

	public void vibrate() {
	}

	public boolean isWaitingForTap() {
		return false;
	}

	public void animationComplete() {
	}

	public void movementDetected(SmartToyAccelerometer.EventType eventType) {
	}

	public void tick(float dt) {
	}

	public void cleanUp() {
		// After cleanUp, getDelegate returns null until setDelegate is called again.
		_toyViewDelegate = null;
	}

	@Override
	public void audioComplete() {
	}

	@Override
	public void speechDetected() {
	}

	@Override
	public void recognitionStarted() {
	}

	@Override
	public void recognitionStopped() {
	}

	@Override
	public void processLiveHypothesis(String speech, int resultCode) {
	}

	@Override
	public void processFinalHypothesis(String speech, int resultCode) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public boolean skipForward() {
		return false;
	}

	public boolean rewind() {
		return false;
	}

	public boolean isPhysicalToy() {
		return true;
	}
}
