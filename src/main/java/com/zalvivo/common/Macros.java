package com.zalvivo.common;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

/**
 * Screen tier and the scale from the logical scene size to the window. The activity sets them
 * from the window size before the face is built.
 */
public class Macros {
	/** Large screens use the "-hd" art, small ones the "-ld" art, the rest the plain art. */
	public static boolean isHD = false;
	public static boolean isLD = false;

	public static CGSize m_szLogical = CGSize.make(320, 480);
	/** Window size divided by the logical size, per axis. */
	public static CGSize m_szScale = CGSize.make(1, 1);

	public static void CORRECT_SCALE(CCNode node) {
		node.setScaleX(m_szScale.width);
		node.setScaleY(m_szScale.height);
	}
}
