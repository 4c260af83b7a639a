/*
 * Keeps the activity in portrait or reverse portrait from orientation sensor readings, switching
 * only when the program allows rotation. Fix-to-face mode locks reverse portrait while a face is
 * present and records the latest reading, then on release restores the orientation that reading
 * implies. onResume saves the user's auto-rotate system setting and turns it on; onPause writes
 * the saved value back and stops the listener. setup must run before either.
 */
package com.zalvivo.managers;

import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.draletix.jsactivities.JavaScriptController;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.ZalvivoUtil;

public class ZalvivoOrientationManager {
	
	private static OrientationEventListener _orientationListener;
	private static boolean _isPortraitMode = true;
	private static boolean _isFixToFaceMode = false;
	private static int _userAutorotationSetting = 0;
	
	/**
	 * Last raw reading seen while in fix-to-face mode, used by fixToFaceMode to pick the
	 * orientation on release.
	 */
	private static int _savedOrientation = 0;
	
	public static void setup() {
		_orientationListener = new OrientationEventListener(ZalvivoActivity.getInstance(), SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				
				if (JavaScriptController.program().allowScreenRotation()) {
					
					if (_isFixToFaceMode) {
						_savedOrientation = orientation;
					} else {
						
						// Only a reading classed as the opposite posture changes the request; the
						// flag also prevents repeated setRequestedOrientation calls for the same
						// posture.
						if (!_isPortraitMode && ZalvivoUtil.isPortrait(orientation)) {
							_isPortraitMode = true;
							ZalvivoActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}else if (_isPortraitMode && ZalvivoUtil.isReversePortrait(orientation)) {
							_isPortraitMode = false;
							ZalvivoActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						}
					}
				}
			}
		};
	}
	
	public static void onPause() {
		//restore the user auto rotation setting
		Settings.System.putInt(ZalvivoActivity.getInstance().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, _userAutorotationSetting);
		_orientationListener.disable();
	}
	
	public static void onResume() {
		try {
			// If this read fails, the previous value is kept (initially 0), and onPause writes
			// that value back.
			_userAutorotationSetting = Settings.System.getInt(ZalvivoActivity.getInstance().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception e){
			e.printStackTrace();
		}
		//need to make sure that the phone can rotate to reverse portrait 
		Settings.System.putInt(ZalvivoActivity.getInstance().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		if (_orientationListener.canDetectOrientation())
			_orientationListener.enable();
	}
	
	public static boolean isPortrait() {
		return _isPortraitMode;
	}
	
	/**
	 * Acts only on transitions; entering while already fixed, or leaving while not fixed, does
	 * nothing. On leaving, a saved reading that is neither posture keeps reverse portrait but
	 * still clears the mode.
	 */
	public static void fixToFaceMode(boolean isFacePresent) {
		if (isFacePresent && !_isFixToFaceMode) {
			_isFixToFaceMode = true;
			_isPortraitMode = false;
			ZalvivoActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		} else if (!isFacePresent && _isFixToFaceMode) {
			
			if (ZalvivoUtil.isPortrait(_savedOrientation)) {
				_isPortraitMode = true;
				ZalvivoActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (ZalvivoUtil.isReversePortrait(_savedOrientation)) {
				_isPortraitMode = false;
				ZalvivoActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			_isFixToFaceMode = false;
		}
	}
	
}
