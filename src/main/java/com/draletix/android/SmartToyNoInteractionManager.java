/*
 * Puts the device to sleep after inactivity. updateSleepHandler arms a single 600-second timer on
 * the main looper, and tap, shake or speech events cancel it and reset the counter. sleepNow is
 * reached by the timer or by the third updateSleepCounter call; it cancels pending work and asks
 * the application delegate to sleep on the main thread.
 */
package com.draletix.android;

import android.os.Handler;
import android.os.Looper;

import com.draletix.util.Log;

public class SmartToyNoInteractionManager {
	private static SmartToyNoInteractionManager _instance = null;
	public static final int kSleepTimeSec = 600;
	private float _timerStartTime = 0.0f;
	private float _sleepCounter = 0.0f;
	private Handler _sleepHandler = null;

	/**
	 * The sleep timer runs on the main looper, whichever thread (often a script thread) calls
	 * getInstance first.
	 */
	SmartToyNoInteractionManager() {
		_sleepHandler = new Handler(Looper.getMainLooper());
	}

	public static SmartToyNoInteractionManager getInstance() {
		if (_instance == null) {
			_instance = new SmartToyNoInteractionManager();
		}
		return _instance;
	}
	
	/**
	 * Each call adds one, and the third call since the last reset triggers sleepNow, which sets
	 * the count back to zero.
	 */
	public void updateSleepCounter() {
		_sleepCounter++;
		
		Log.e("updateSleepCounter count = " + _sleepCounter);
		if (_sleepCounter >= 3) {
			sleepNow();
		}
	}
	
	public void updateSleepHandler() {
      Log.e("updateSleepHandler for sec = "  + kSleepTimeSec);      
      _timerStartTime = System.nanoTime();
      
      // Drops any earlier pending timer so only one is ever queued; 600 × 1000 = 600000 ms, or ten
      // minutes.
      _sleepHandler.removeCallbacksAndMessages(null);
      _sleepHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sleepNow();
			}
		}, kSleepTimeSec * 1000);
	}

	public void stopSleepHandler() {
	      _sleepHandler.removeCallbacksAndMessages(null);
	      _timerStartTime = 0.0f;
	      _sleepCounter = 0.0f;
	}
	
	public void sleepNow() {
		stopSleepHandler();
		SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Log.e("Sleeping beauty!");
				SmartToyApplication.getInstance().getSmartToyApplicationDelegate().putDeviceToSleep();
			}
		});
	}

	public void tapDetected() {
		Log.e("tap detected");
		stopSleepHandler();
	}	
	public void shakeDetected() {
		Log.e("shake detected");
		stopSleepHandler();
	}
	public void speechDetected() {
		Log.e("speech detected");
		stopSleepHandler();
	}
}
