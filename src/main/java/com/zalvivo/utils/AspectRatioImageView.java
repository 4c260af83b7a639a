package com.zalvivo.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image view sized like AspectRatioImageButton (a MATCH_PARENT side sets the other through
 * the background's ratio). Built without the button style.
 */
public class AspectRatioImageView extends AspectRatioImageButton {

	public AspectRatioImageView(Context context) {
		this(context, null);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(false);
	}
}
