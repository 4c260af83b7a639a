// Stand-in for cocos2d-android: runs an action a given number of times.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeat extends CCFiniteTimeAction {
	private final CCFiniteTimeAction inner;
	private final int times;
	private int count;

	protected CCRepeat(CCFiniteTimeAction inner, int times) {
		super(inner.getDuration() * times);
		this.inner = inner;
		this.times = times;
	}

	public static CCRepeat action(CCFiniteTimeAction action, int times) {
		return new CCRepeat(action, times);
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		count = 0;
		inner.start(aTarget);
	}

	@Override
	public void stop() {
		super.stop();
		inner.stop();
	}

	@Override
	public void step(float dt) {
		stepped = true;
		elapsed += dt;
		if (count >= times)
			return;
		inner.step(dt);
		while (!stopped && inner.isDone()) {
			if (++count >= times)
				return;
			float left = inner.overshoot();
			inner.start(target);
			if (left <= 0 || inner.getDuration() <= 0)
				return;
			inner.step(left);
		}
	}

	@Override
	public boolean isDone() {
		return count >= times;
	}

	@Override
	public float overshoot() {
		return inner.overshoot();
	}
}
