// Stand-in for cocos2d-android: logging and point/pixel helpers (one point is one pixel here).
package org.cocos2d.config;

import android.util.Log;

import org.cocos2d.types.CGRect;

public class ccMacros {
	public static void CCLOG(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static CGRect CC_RECT_POINTS_TO_PIXELS(CGRect r) {
		return CGRect.make(r);
	}
}
