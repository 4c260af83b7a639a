// Stand-in for cocos2d-android: moves a node to a position.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCFiniteTimeAction {
	private final float toX, toY;
	private CGPoint from;

	protected CCMoveTo(float d, CGPoint to) {
		super(d);
		toX = to.x;
		toY = to.y;
	}

	public static CCMoveTo action(float d, CGPoint to) {
		return new CCMoveTo(d, to);
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		from = aTarget.getPosition();
	}

	@Override
	protected void update(float t) {
		target.setPosition(from.x + (toX - from.x) * t, from.y + (toY - from.y) * t);
	}
}
