// Stand-in for cocos2d-android: the window-sized root node the director runs.
package org.cocos2d.layers;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

public class CCScene extends CCNode {
	public CCScene() {
		CGSize s = CCDirector.sharedDirector().winSize();
		contentSize_.width = s.width;
		contentSize_.height = s.height;
		anchorPoint_.x = 0.5f;
		anchorPoint_.y = 0.5f;
		ignoreAnchorPointForPosition_ = true;
	}

	public static CCScene node() {
		return new CCScene();
	}
}
