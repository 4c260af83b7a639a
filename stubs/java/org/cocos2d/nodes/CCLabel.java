// Stand-in for cocos2d-android: a sprite showing text, rendered once into a bitmap (white, so setColor tints it).
package org.cocos2d.nodes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGSize;

public class CCLabel extends CCSprite {
	public enum TextAlignment {
		LEFT, CENTER, RIGHT
	}

	/** dimensions of 0 x 0 fit the text; fontName is a font file in the assets, or empty for the default. */
	public static CCLabel makeLabel(String text, CGSize dimensions, TextAlignment alignment, String fontName, float fontSize) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		p.setTextSize(fontSize);
		Activity a = CCDirector.sharedDirector().getActivity();
		if (a != null && fontName != null && fontName.length() > 0) {
			try {
				p.setTypeface(Typeface.createFromAsset(a.getAssets(), fontName));
			} catch (RuntimeException e) {
				// default font
			}
		}
		String[] lines = text.split("\n");
		float lineHeight = p.getFontSpacing(), w = 1;
		for (String l : lines)
			w = Math.max(w, p.measureText(l));
		float h = Math.max(1, lineHeight * lines.length);
		if (dimensions.width > 0 && dimensions.height > 0) {
			w = dimensions.width;
			h = dimensions.height;
		}
		Bitmap bm = Bitmap.createBitmap((int) Math.ceil(w), (int) Math.ceil(h), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		p.setTextAlign(alignment == TextAlignment.LEFT ? Paint.Align.LEFT
				: alignment == TextAlignment.RIGHT ? Paint.Align.RIGHT : Paint.Align.CENTER);
		float x = alignment == TextAlignment.LEFT ? 0 : alignment == TextAlignment.RIGHT ? w : w / 2;
		for (int i = 0; i < lines.length; i++)
			c.drawText(lines[i], x, lineHeight * i - p.ascent(), p);
		CCLabel label = new CCLabel();
		label.setDisplayFrame(CCSpriteFrame.of(new CCTexture2D(bm)));
		return label;
	}
}
