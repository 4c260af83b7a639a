// Stand-in for cocos2d-android: a rectangle of a texture (sprite sheet) plus its trim offset and original size.
package org.cocos2d.nodes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.cocos2d.opengl.CCTexture2D;

public class CCSpriteFrame {
	final CCTexture2D texture;
	// Rectangle in the texture (top-left origin), with the frame's upright width and height.
	final int x, y, w, h;
	final boolean rotated;
	// Centre of the trimmed image relative to the centre of the original image, y upwards.
	final float offsetX, offsetY;
	final float originalWidth, originalHeight;
	private Bitmap upright;

	CCSpriteFrame(CCTexture2D texture, int x, int y, int w, int h, boolean rotated, float offsetX, float offsetY,
			float originalWidth, float originalHeight) {
		this.texture = texture;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.rotated = rotated;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
	}

	/** A frame covering a whole texture. */
	static CCSpriteFrame of(CCTexture2D texture) {
		int w = texture.getPixelsWide(), h = texture.getPixelsHigh();
		return new CCSpriteFrame(texture, 0, 0, w, h, false, 0, 0, w, h);
	}

	/** Draws the frame's pixels upright into (0,0)-(w,h) of a y-down canvas; false when the image is missing. */
	synchronized boolean drawInto(Canvas canvas, Paint paint) {
		Bitmap tex = texture.getBitmap();
		if (tex == null || w <= 0 || h <= 0)
			return false;
		RectF dst = new RectF(0, 0, w, h);
		if (!rotated) {
			canvas.drawBitmap(tex, new Rect(x, y, x + w, y + h), dst, paint);
			return true;
		}
		if (upright == null) {
			// Stored turned 90 degrees clockwise in the sheet: h wide, w high.
			Matrix m = new Matrix();
			m.postRotate(-90);
			upright = Bitmap.createBitmap(tex, x, y, h, w, m, true);
		}
		canvas.drawBitmap(upright, null, dst, paint);
		return true;
	}
}
