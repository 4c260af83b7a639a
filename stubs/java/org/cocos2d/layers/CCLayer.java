// Stand-in for cocos2d-android: a window-sized node that may take touches from the director's view.
package org.cocos2d.layers;

import android.view.MotionEvent;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

public class CCLayer extends CCNode {
	private volatile boolean touchEnabled_;

	public CCLayer() {
		CGSize s = CCDirector.sharedDirector().winSize();
		contentSize_.width = s.width;
		contentSize_.height = s.height;
		anchorPoint_.x = 0.5f;
		anchorPoint_.y = 0.5f;
		ignoreAnchorPointForPosition_ = true;
	}

	public static CCLayer node() {
		return new CCLayer();
	}

	/** While on and in the running scene, the ccTouches* methods get the view's touches. */
	public void setIsTouchEnabled(boolean enabled) {
		touchEnabled_ = enabled;
	}

	public boolean isTouchEnabled() {
		return touchEnabled_;
	}

	public boolean ccTouchesBegan(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesMoved(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesEnded(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesCancelled(MotionEvent event) {
		return false;
	}
}
