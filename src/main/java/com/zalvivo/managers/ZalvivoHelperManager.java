/*
 * Keeps one pending helper ID in static state, set by launchHelperOnWake and reset to null by
 * clearHelper.
 */
package com.zalvivo.managers;

public class ZalvivoHelperManager {
	private static String _helperToLaunch = null;

	public static String helperToLaunch() {
		return _helperToLaunch;
	}

	public static void launchHelperOnWake(String helperId){
		_helperToLaunch = helperId;
	}
	
	public static void clearHelper(){
		_helperToLaunch = null;
	}
}
