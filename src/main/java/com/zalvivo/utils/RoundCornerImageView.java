/*
 * Image view that clips its drawing to a rounded rectangle covering the whole view, with the
 * corner radius read from a dimension resource, before the base class draws.
 */
package com.zalvivo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvivo.bitmapcache.CacheableImageView;
import com.zalvivo.zalvivo.R;

public class RoundCornerImageView  extends CacheableImageView{
		
	private Path clipPath	= new Path(); 
	private RectF rect		= new RectF();
	
	@SuppressLint("NewApi")
	public RoundCornerImageView(Context context) {
		super(context);
		// From API 11 the view may be hardware accelerated, where path clipping is unsupported on
		// several releases, so drawing is forced to software.
		if( android.os.Build.VERSION.SDK_INT >= 11 )
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	@SuppressLint("NewApi")
	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if( android.os.Build.VERSION.SDK_INT >= 11 )
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	@SuppressLint("NewApi")
	public RoundCornerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		if( android.os.Build.VERSION.SDK_INT >= 11 )
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	protected void onDraw(Canvas canvas) {
		try {
			float corner = getResources().getDimension(R.dimen.dp_14);
        // An inset of 0 makes the rectangle match the view, e.g. 0,0 to 200,100 for a 200x100
        // view.
        float side = 0;
        int width = getWidth();
        int height = getHeight();
        // calculate rect
        rect.set(side, side, width - side, height - side);
        // update path
        clipPath.reset();
        clipPath.addRoundRect(rect, corner, corner, Path.Direction.CW);
        // update canvas
        canvas.clipPath(clipPath);
		} catch (Exception e) {
			// If anything here throws, the trace is printed and the image is drawn unclipped.
			e.printStackTrace();
		}

        super.onDraw(canvas);
	}
}
