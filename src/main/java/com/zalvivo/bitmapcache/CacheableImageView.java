/*
 * ImageView subclass adding no behavior; each constructor only passes its arguments to the
 * matching ImageView constructor.
 */
package com.zalvivo.bitmapcache;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for showing cached bitmaps.
 */
public class CacheableImageView extends ImageView {

	public CacheableImageView(Context context) {
		super(context);
	}

	/**
	 * This form is the one used when a layout XML inflates the view.
	 */
	public CacheableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CacheableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
