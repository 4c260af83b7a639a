// Stand-in for cocos2d-android: a touch layer holding menu items; a touch released on an item activates it.
package org.cocos2d.menus;

import android.view.MotionEvent;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMenu extends CCLayer {
	private CCMenuItem selected_;

	protected CCMenu(CCMenuItem... items) {
		for (CCMenuItem i : items)
			addChild(i);
		setIsTouchEnabled(true);
	}

	public static CCMenu menu(CCMenuItem... items) {
		return new CCMenu(items);
	}

	private CCMenuItem itemAt(MotionEvent event) {
		CGPoint gl = CCDirector.sharedDirector().convertToGL(CGPoint.ccp(event.getX(), event.getY()));
		for (int i = getChildren().size() - 1; i >= 0; i--) {
			CCNode n = getChildren().get(i);
			// Only visibility is tested here; cocos2d-android also skips menu items that are not
			// enabled, a state these stub items do not have.
			if (!(n instanceof CCMenuItem) || !n.getVisible())
				continue;
			CGPoint p = n.convertToNodeSpace(gl.x, gl.y);
			if (p.x >= 0 && p.y >= 0 && p.x < n.getContentSizeRef().width && p.y < n.getContentSizeRef().height)
				return (CCMenuItem) n;
		}
		return null;
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		selected_ = itemAt(event);
		if (selected_ == null)
			return false;
		selected_.selected();
		return true;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		CCMenuItem now = itemAt(event);
		if (now != selected_) {
			if (selected_ != null)
				selected_.unselected();
			selected_ = now;
			if (now != null)
				now.selected();
		}
		return true;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		CCMenuItem item = selected_;
		selected_ = null;
		if (item != null) {
			item.unselected();
			item.activate();
		}
		return true;
	}

	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		if (selected_ != null)
			selected_.unselected();
		selected_ = null;
		return true;
	}
}
