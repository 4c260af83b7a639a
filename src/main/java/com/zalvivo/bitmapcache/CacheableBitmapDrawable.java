/*
 * Bitmap drawable that BitmapLruCache creates, caches and returns.
 */
package com.zalvivo.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap handed out by BitmapLruCache.
 */
public class CacheableBitmapDrawable extends BitmapDrawable {

	/**
	 * Package-private, so only code in this package creates one.
	 */
	CacheableBitmapDrawable(Resources resources, Bitmap bitmap) {
		super(resources, bitmap);
	}
}
