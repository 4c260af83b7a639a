// Stand-in for cocos2d-android: a node showing a sprite frame, tinted and faded.
package org.cocos2d.nodes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CCSprite extends CCNode {
	private volatile CCSpriteFrame frame_;
	private volatile ccColor3B color_ = ccColor3B.ccWHITE;
	private volatile int opacity_ = 255;
	private volatile boolean flipX_;
	private final Paint paint_ = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public CCSprite() {
		anchorPoint_.x = 0.5f;
		anchorPoint_.y = 0.5f;
	}

	/** The frame with this name from CCSpriteFrameCache; throws when there is none. */
	public static CCSprite sprite(String frameName, boolean isFrameName) {
		CCSpriteFrame f = CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(frameName);
		if (f == null)
			throw new IllegalArgumentException("no sprite frame named " + frameName);
		return sprite(f);
	}

	/** A null frame gives an empty sprite. */
	public static CCSprite sprite(CCSpriteFrame frame) {
		CCSprite s = new CCSprite();
		if (frame != null)
			s.setDisplayFrame(frame);
		return s;
	}

	/** An image file from the assets (else a cached frame of that name); throws when neither exists. */
	public static CCSprite sprite(String file) {
		CCTexture2D t = CCTexture2D.fromAsset(file);
		if (t.getBitmap() != null)
			return sprite(CCSpriteFrame.of(t));
		return sprite(file, true);
	}

	public static CCSprite sprite(Bitmap bitmap, String key) {
		return sprite(CCSpriteFrame.of(new CCTexture2D(bitmap)));
	}

	/** Shows the frame; the content size becomes the frame's original size. */
	public void setDisplayFrame(CCSpriteFrame frame) {
		frame_ = frame;
		setContentSize(CGSize.make(frame.originalWidth, frame.originalHeight));
	}

	public void setColor(ccColor3B c) {
		color_ = ccColor3B.ccc3(c.r, c.g, c.b);
	}

	public ccColor3B getColor() {
		ccColor3B c = color_;
		return ccColor3B.ccc3(c.r, c.g, c.b);
	}

	public void setOpacity(int o) {
		opacity_ = Math.max(0, Math.min(255, o));
	}

	public int getOpacity() {
		return opacity_;
	}

	public void setFlipX(boolean flip) {
		flipX_ = flip;
	}

	@Override
	protected void draw(Canvas canvas) {
		CCSpriteFrame f = frame_;
		if (f == null || opacity_ == 0)
			return;
		ccColor3B c = color_;
		paint_.setAlpha(opacity_);
		paint_.setColorFilter(c.r == 255 && c.g == 255 && c.b == 255 ? null
				: new LightingColorFilter(Color.rgb(c.r, c.g, c.b), 0));
		CGPoint o = CGPoint.ccp((f.originalWidth - f.w) / 2 + f.offsetX, (f.originalHeight - f.h) / 2 + f.offsetY);
		int save = canvas.save();
		if (flipX_) {
			canvas.translate(contentSize_.width, 0);
			canvas.scale(-1, 1);
		}
		// Node space has y upwards, bitmaps y downwards.
		canvas.translate(o.x, o.y + f.h);
		canvas.scale(1, -1);
		f.drawInto(canvas, paint_);
		canvas.restoreToCount(save);
	}
}
