// Stand-in for cocos2d-android: runs actions one after another.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSequence extends CCFiniteTimeAction {
	private final CCFiniteTimeAction[] actions;
	private int current;

	protected CCSequence(CCFiniteTimeAction[] actions) {
		super(0);
		this.actions = actions;
		for (CCFiniteTimeAction a : actions)
			duration += a.getDuration();
	}

	public static CCSequence actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		CCFiniteTimeAction[] all = new CCFiniteTimeAction[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return new CCSequence(all);
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		current = 0;
		actions[0].start(aTarget);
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
		while (current < actions.length) {
			CCFiniteTimeAction a = actions[current];
			a.step(dt);
			// A callback may have stopped this node's actions.
			if (stopped || !a.isDone())
				return;
			dt = a.overshoot();
			if (++current < actions.length)
				actions[current].start(target);
		}
	}

	@Override
	public boolean isDone() {
		return current >= actions.length;
	}

	@Override
	public float overshoot() {
		return actions[actions.length - 1].overshoot();
	}
}
