// Stand-in for cocos2d-android: fades a sprite or colour layer to an opacity (0..255).
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;

public class CCFadeTo extends CCFiniteTimeAction {
	private final int to;
	private int from;

	protected CCFadeTo(float d, int opacity) {
		super(d);
		to = opacity;
	}

	public static CCFadeTo action(float d, int opacity) {
		return new CCFadeTo(d, opacity);
	}

	@Override
	public void start(CCNode aTarget) {
		super.start(aTarget);
		from = aTarget instanceof CCSprite ? ((CCSprite) aTarget).getOpacity()
				: aTarget instanceof CCColorLayer ? ((CCColorLayer) aTarget).getOpacity() : 255;
	}

	@Override
	protected void update(float t) {
		int o = Math.round(from + (to - from) * t);
		// Only sprites and colour layers fade here; cocos2d fades any target that has an opacity
		// (CCRGBAProtocol).
		if (target instanceof CCSprite)
			((CCSprite) target).setOpacity(o);
		else if (target instanceof CCColorLayer)
			((CCColorLayer) target).setOpacity(o);
	}
}
