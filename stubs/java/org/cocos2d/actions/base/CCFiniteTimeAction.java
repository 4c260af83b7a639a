// Stand-in for cocos2d-android: an action with a duration; update(t) gets the progress 0..1.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCFiniteTimeAction extends CCAction {
	protected float duration;
	protected float elapsed;
	protected boolean stepped;

	protected CCFiniteTimeAction(float duration) {
		this.duration = duration;
	}

	public float getDuration() {
		return duration;
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		elapsed = 0;
		stepped = false;
	}

	@Override
	public void step(float dt) {
		elapsed += dt;
		stepped = true;
		update(duration <= 0 ? 1 : Math.min(1, elapsed / duration));
	}

	@Override
	public boolean isDone() {
		return stepped && elapsed >= duration;
	}

	/** Time of the last step left over after the action finished. */
	public float overshoot() {
		return Math.max(0, elapsed - duration);
	}

	protected void update(float t) {
	}
}
