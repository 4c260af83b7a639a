// Stand-in for cocos2d-android: a menu entry shown by one sprite, and by another while pressed.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCSprite;

public class CCMenuItemImage extends CCMenuItem {
	private final CCSprite normal_, selected_;

	protected CCMenuItemImage(CCSprite normal, CCSprite selected, Object target, String selector) {
		super(target, selector);
		normal_ = normal;
		selected_ = selected;
		setContentSize(normal.getContentSize());
		for (CCSprite s : new CCSprite[] { normal, selected }) {
			if (s == null)
				continue;
			s.setAnchorPoint(0, 0);
			s.setPosition(0, 0);
			addChild(s);
		}
		unselected();
	}

	public static CCMenuItemImage item(CCSprite normal, CCSprite selected, Object target, String selector) {
		return new CCMenuItemImage(normal, selected, target, selector);
	}

	@Override
	public void selected() {
		if (selected_ != null) {
			normal_.setVisible(false);
			selected_.setVisible(true);
		}
	}

	@Override
	public void unselected() {
		normal_.setVisible(true);
		if (selected_ != null)
			selected_.setVisible(false);
	}
}
