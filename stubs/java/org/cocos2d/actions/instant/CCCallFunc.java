// Stand-in for cocos2d-android: calls a public no-argument method, by name, on its target.
package org.cocos2d.actions.instant;

import android.util.Log;

import java.lang.reflect.Method;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCDirector;

public class CCCallFunc extends CCFiniteTimeAction {
	private final Object callee;
	private final String selector;

	protected CCCallFunc(Object callee, String selector) {
		super(0);
		this.callee = callee;
		this.selector = selector;
	}

	public static CCCallFunc action(Object target, String selector) {
		return new CCCallFunc(target, selector);
	}

	@Override
	protected void update(float t) {
		Method m;
		try {
			// Resolved on each run; cocos2d-android instead resolves the method once, in the
			// constructor.
			m = callee.getClass().getMethod(selector);
		} catch (NoSuchMethodException e) {
			Log.e("CCCallFunc", "no method " + selector + "() on " + callee.getClass().getName());
			return;
		}
		CCDirector.invoke(m, callee);
	}
}
