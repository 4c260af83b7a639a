// Stand-in for cocos2d-android: fades a sprite or colour layer to full opacity.
package org.cocos2d.actions.interval;

public class CCFadeIn extends CCFadeTo {
	protected CCFadeIn(float d) {
		super(d, 255);
	}

	public static CCFadeIn action(float d) {
		return new CCFadeIn(d);
	}
}
