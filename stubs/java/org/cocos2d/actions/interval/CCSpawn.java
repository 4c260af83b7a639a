// Stand-in for cocos2d-android: runs actions at the same time.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSpawn extends CCFiniteTimeAction {
	private final CCFiniteTimeAction[] actions;

	protected CCSpawn(CCFiniteTimeAction[] actions) {
		super(0);
		this.actions = actions;
		for (CCFiniteTimeAction a : actions)
			duration = Math.max(duration, a.getDuration());
	}

	public static CCSpawn actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		CCFiniteTimeAction[] all = new CCFiniteTimeAction[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return new CCSpawn(all);
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		for (CCFiniteTimeAction a : actions)
			a.start(aTarget);
	}

	@Override
	public void stop() {
		super.stop();
		for (CCFiniteTimeAction a : actions)
			a.stop();
	}

	@Override
	public void step(float dt) {
		stepped = true;
		elapsed += dt;
		for (CCFiniteTimeAction a : actions) {
			if (!a.isDone())
				a.step(dt);
			if (stopped)
				return;
		}
	}

	@Override
	public boolean isDone() {
		for (CCFiniteTimeAction a : actions)
			if (!a.isDone())
				return false;
		return true;
	}
}
