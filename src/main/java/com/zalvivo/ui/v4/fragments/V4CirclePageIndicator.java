/*
 * Draws a horizontally centred row of dots whose count comes from the attached packs fragment.
 * setViewPager and setCurrentItem store their value and call invalidate, so the next onDraw
 * repaints with it.
 */
package com.zalvivo.ui.v4.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per pack category of the packs screen, the current category filled white. The count
 * is read when drawing, as the categories are rebuilt.
 */
public class V4CirclePageIndicator extends View {

	private V4PacksFragment mPacks;
	private int mCurrentItem;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public V4CirclePageIndicator(Context context) {
		super(context);
	}

	public V4CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public V4CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewPager(V4PacksFragment packs) {
		mPacks = packs;
		invalidate();
	}

	public void setCurrentItem(int item) {
		mCurrentItem = item;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mPacks != null ? mPacks.getCategoriesCount() : 0;
		float density = getResources().getDisplayMetrics().density;
		// The radius is 4dp, capped at half the view height so dots fit. The step between centres
		// is 3r + 4dp, which leaves a gap of r + 4dp between dot edges.
		float radius = Math.min(4 * density, getHeight() / 2f);
		float step = 3 * radius + 4 * density;
		// This offset centres the row's span of (count - 1) * step. For example, with density 2,
		// height 20, width 200 and count 3, the radius is 8 and the step is 32, so the centres
		// fall at 68, 100 and 132. A count of 0 draws nothing.
		float x = (getWidth() - (count - 1) * step) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++, x += step) {
			mPaint.setColor(i == mCurrentItem ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x, y, radius, mPaint);
		}
	}
}
