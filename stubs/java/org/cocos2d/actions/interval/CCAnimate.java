// Stand-in for cocos2d-android: shows an animation's frames on a sprite, one per delay.
package org.cocos2d.actions.interval;

import java.util.List;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;

public class CCAnimate extends CCFiniteTimeAction {
	private final CCAnimation animation;
	private int shown;

	protected CCAnimate(CCAnimation animation) {
		super(animation.getFrames().size() * animation.getDelay());
		this.animation = animation;
	}

	/**
	 * restoreOriginalFrame is ignored; cocos2d shows the sprite's original frame again when the
	 * action stops if it is true.
	 */
	public static CCAnimate action(CCAnimation animation, boolean restoreOriginalFrame) {
		return new CCAnimate(animation);
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		shown = -1;
	}

	@Override
	protected void update(float t) {
		List<CCSpriteFrame> frames = animation.getFrames();
		int n = frames.size();
		if (n == 0 || !(target instanceof CCSprite))
			return;
		int i = Math.min(n - 1, (int) (t * n));
		CCSpriteFrame f = frames.get(i);
		// Missing (null) frames leave the previous one showing.
		if (i != shown && f != null)
			((CCSprite) target).setDisplayFrame(f);
		shown = i;
	}
}
