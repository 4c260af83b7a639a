/*
 * Button that sizes itself to its background's aspect ratio along whichever dimension fills the
 * parent, and shrinks its text size to fit its width when the text or width changes.
 */
package com.zalvivo.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;

public class AspectRatioButton extends Button {

	public AspectRatioButton(Context context) {
		super(context, null);
	}

	public AspectRatioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams param = getLayoutParams();
		int width = 0;
		int height = 0;
		// Width fills the parent, so height follows the background's ratio, rounded; e.g. width
		// 300 on a 200x100 background gives 150.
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
	
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// Before the first layout the width is 0 and refitText does nothing.
		refitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			refitText(getText().toString(), w);
		}
	}

	/**
	 * Resize the text size with specified width 
	 * @param text Text to draw and measure
	 * @param textWidth Width of the view or the width of the control to allow drawing
	 */
	private void refitText(String text, int textWidth){
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			float trySize = 100f;
			float min = 2f;
			float max = trySize;
			Paint mTestPaint = new Paint();
			mTestPaint.set(this.getPaint());
			mTestPaint.setTextSize(this.getTextSize());
			// Text that already fits at the current size is left unchanged.
			if( mTestPaint.measureText(text) <= availableWidth )
				return ;
			availableWidth = (int) (availableWidth * 0.8); //fine tune
			// Binary search between 2 and 100 px: a size whose text reaches the reduced target
			// lowers the upper bound, any other raises the lower, e.g. 51 then 26.5 if 51 is too
			// wide, until the bounds are within 0.5 px.
			while(max - min > 0.5f){
				trySize = (max + min)/2f;
				mTestPaint.setTextSize(trySize);
				if( mTestPaint.measureText(text) >= availableWidth ){
					max = trySize;
				}
				else{
					min = trySize;
				}
			}
			// min either measured narrower than the target or is the floor of 2 px.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
		}
	}

}
