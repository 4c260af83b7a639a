// Stand-in for cocos2d-android: moves a node by an offset.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveBy extends CCFiniteTimeAction {
	private final float dx, dy;
	private CGPoint from;

	protected CCMoveBy(float d, CGPoint delta) {
		super(d);
		dx = delta.x;
		dy = delta.y;
	}

	public static CCMoveBy action(float d, CGPoint delta) {
		return new CCMoveBy(d, delta);
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		from = aTarget.getPosition();
	}

	@Override
	protected void update(float t) {
		target.setPosition(from.x + dx * t, from.y + dy * t);
	}
}
