// Stand-in for cocos2d-android: repeats an action until the node's actions are stopped.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
	private final CCFiniteTimeAction inner;

	protected CCRepeatForever(CCFiniteTimeAction inner) {
		this.inner = inner;
	}

	public static CCRepeatForever action(CCFiniteTimeAction action) {
		return new CCRepeatForever(action);
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		inner.start(aTarget);
	}

	@Override
	public void stop() {
		super.stop();
		inner.stop();
	}

	@Override
	public void step(float dt) {
		inner.step(dt);
		while (!stopped && inner.isDone()) {
			float left = inner.overshoot();
			inner.start(target);
			// A zero-length action runs once per tick, never in a tight loop.
			if (left <= 0 || inner.getDuration() <= 0)
				return;
			inner.step(left);
		}
	}

	@Override
	public boolean isDone() {
		return false;
	}
}
