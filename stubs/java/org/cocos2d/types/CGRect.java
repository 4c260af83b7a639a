// Stand-in for cocos2d-android: a rectangle (origin at its lower left corner).
package org.cocos2d.types;

public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect(float x, float y, float w, float h) {
		origin = new CGPoint(x, y);
		size = new CGSize(w, h);
	}

	public static CGRect make(float x, float y, float w, float h) {
		return new CGRect(x, y, w, h);
	}

	public static CGRect make(CGRect r) {
		return new CGRect(r.origin.x, r.origin.y, r.size.width, r.size.height);
	}

	@Override
	public String toString() {
		return "[" + origin + " " + size + "]";
	}
}
