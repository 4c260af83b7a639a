// Stand-in for cocos2d-android: a menu entry that calls target.selector(sender) when activated.
package org.cocos2d.menus;

import android.util.Log;

import java.lang.reflect.Method;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class CCMenuItem extends CCNode {
	private final Object target_;
	private final String selector_;

	protected CCMenuItem(Object target, String selector) {
		target_ = target;
		selector_ = selector;
		anchorPoint_.x = 0.5f;
		anchorPoint_.y = 0.5f;
	}

	public void selected() {
	}

	public void unselected() {
	}

	/** Calls the target's public method selector(Object) with this item. */
	public void activate() {
		if (target_ == null || selector_ == null)
			return;
		Method m;
		try {
			m = target_.getClass().getMethod(selector_, Object.class);
		} catch (NoSuchMethodException e) {
			Log.e("CCMenuItem", "no method " + selector_ + "(Object) on " + target_.getClass().getName());
			return;
		}
		CCDirector.invoke(m, target_, this);
	}
}
