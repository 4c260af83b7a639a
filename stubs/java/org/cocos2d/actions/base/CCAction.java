// Stand-in for cocos2d-android: an action a node runs; the director steps it once per tick.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCAction {
	protected CCNode target;
	protected volatile boolean stopped;

	/** Called by runAction (and by composite actions): binds and resets the action, runs nothing yet. */
	public void start(CCNode aTarget) {
		target = aTarget;
		stopped = false;
	}

	public void stop() {
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public CCNode getTarget() {
		return target;
	}

	public abstract void step(float dt);

	public abstract boolean isDone();
}
