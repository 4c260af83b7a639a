// Stand-in for cocos2d-android: a layer filled with one colour.
package org.cocos2d.layers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class CCColorLayer extends CCLayer {
	private volatile ccColor3B color_;
	private volatile int opacity_;
	private final Paint paint_ = new Paint();

	protected CCColorLayer(ccColor4B color, float w, float h) {
		color_ = ccColor3B.ccc3(color.r, color.g, color.b);
		opacity_ = color.a;
		setContentSize(CGSize.make(w, h));
	}

	public static CCColorLayer node(ccColor4B color, float w, float h) {
		return new CCColorLayer(color, w, h);
	}

	public void setOpacity(int o) {
		opacity_ = Math.max(0, Math.min(255, o));
	}

	public int getOpacity() {
		return opacity_;
	}

	public void setColor(ccColor3B c) {
		color_ = ccColor3B.ccc3(c.r, c.g, c.b);
	}

	public ccColor3B getColor() {
		ccColor3B c = color_;
		return ccColor3B.ccc3(c.r, c.g, c.b);
	}

	@Override
	protected void draw(Canvas canvas) {
		// Fills a rectangle with an Android Canvas; cocos2d draws the layer with OpenGL.
		if (opacity_ == 0)
			return;
		ccColor3B c = color_;
		paint_.setColor(Color.argb(opacity_, c.r, c.g, c.b));
		canvas.drawRect(0, 0, contentSize_.width, contentSize_.height, paint_);
	}
}
