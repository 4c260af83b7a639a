// Stand-in for cocos2d-android: a named list of sprite frames shown one per delay.
package org.cocos2d.nodes;

import java.util.ArrayList;
import java.util.List;

public class CCAnimation {
	private final String name;
	private final float delay;
	private final ArrayList<CCSpriteFrame> frames;

	protected CCAnimation(String name, float delay, List<CCSpriteFrame> frames) {
		this.name = name;
		this.delay = delay;
		// A copy: callers clear and reuse their list afterwards.
		this.frames = new ArrayList<CCSpriteFrame>(frames);
	}

	public static CCAnimation animation(String name, float delay) {
		return new CCAnimation(name, delay, new ArrayList<CCSpriteFrame>());
	}

	public static CCAnimation animation(String name, float delay, ArrayList<CCSpriteFrame> frames) {
		return new CCAnimation(name, delay, frames);
	}

	public void addFrame(CCSpriteFrame frame) {
		frames.add(frame);
	}

	public String getName() {
		return name;
	}

	public float getDelay() {
		return delay;
	}

	public ArrayList<CCSpriteFrame> getFrames() {
		return frames;
	}
}
