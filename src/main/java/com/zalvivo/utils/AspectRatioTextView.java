package com.zalvivo.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view sized and text-fitted like AspectRatioButton (a MATCH_PARENT side sets the other
 * through the background's ratio; text shrinks to fit). Built without the button style.
 */
public class AspectRatioTextView extends AspectRatioButton {

	public AspectRatioTextView(Context context) {
		this(context, null);
	}

	public AspectRatioTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
