/*
 * Image button that measures itself to keep its background's width-to-height ratio along whichever
 * dimension is set to fill the parent, else measures normally.
 */
package com.zalvivo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class AspectRatioImageButton extends ImageButton {

	public AspectRatioImageButton(Context context) {
		super(context);
	}

	public AspectRatioImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams param = getLayoutParams();
		int width = 0;
		int height = 0;
		// Width comes from the parent and height follows the background ratio, rounded to nearest;
		// e.g. 300 wide on a 100x50 background is 150 high.
		if( param.width == ViewGroup.LayoutParams.MATCH_PARENT ){
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = (int)((width * ((float)getBackground().getIntrinsicHeight() / getBackground().getIntrinsicWidth())) + 0.5f);
			setMeasuredDimension(width, height);
		}
		else if( param.height == ViewGroup.LayoutParams.MATCH_PARENT ){
			height = MeasureSpec.getSize(heightMeasureSpec);
			width = (int)((height * ((float)getBackground().getIntrinsicWidth() / getBackground().getIntrinsicHeight())) + 0.5f);
			setMeasuredDimension(width, height);
		}
		else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
