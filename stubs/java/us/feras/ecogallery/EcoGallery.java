/*
 * Stand-in for EcoGallery of the EcoGallery library: a horizontal gallery that keeps one item in
 * the centre. android.widget.Gallery does the layout, scrolling and flinging; this class adds the
 * library's listeners: item taps with the touch point, taps on empty space, scrolling, and the
 * item that reaches the centre.
 */
package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

@SuppressWarnings("deprecation")
public class EcoGallery extends Gallery implements EcoGalleryAdapterView<SpinnerAdapter> {

	public interface OnEmptySpaceClickListener {
		void emptySpaceClicked();
	}

	public interface OnScrollListener {
		void viewDidScroll();
	}

	private EcoGalleryAdapterView.OnItemClickListener itemClickListener;
	private EcoGalleryAdapterView.OnItemReachedCenterListener reachedCenterListener;
	private OnEmptySpaceClickListener emptySpaceClickListener;
	private OnScrollListener scrollListener;
	private int tapX, tapY;
	private int centerPosition = INVALID_POSITION;

	public EcoGallery(Context context) {
		this(context, null);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Gallery reports the centred item once a movement has ended.
		super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				checkCenter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void setOnItemClickListener(EcoGalleryAdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemReachedCenterListener(EcoGalleryAdapterView.OnItemReachedCenterListener listener) {
		reachedCenterListener = listener;
	}

	public void setOnEmptySpaceClickListener(OnEmptySpaceClickListener listener) {
		emptySpaceClickListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	/** The y coordinate of the gallery's vertical centre, in its own coordinates. */
	public int getVerticalCenterOfGallery() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
	}

	/**
	 * Gallery's fling and settle animation posts its next step each time it runs; each step here
	 * waits for the next animation frame, so time passes between steps as on a screen.
	 */
	@Override
	public boolean post(Runnable action) {
		postOnAnimation(action);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		tapX = (int) e.getX();
		tapY = (int) e.getY();
		if (pointToPosition(tapX, tapY) == INVALID_POSITION) {
			if (emptySpaceClickListener != null)
				emptySpaceClickListener.emptySpaceClicked();
			return true;
		}
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (itemClickListener == null)
			return super.performItemClick(view, position, id);
		playSoundEffect(android.view.SoundEffectConstants.CLICK);
		itemClickListener.onItemClick(this, view, position, id, tapX, tapY);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = super.onScroll(e1, e2, distanceX, distanceY);
		scrolled();
		return handled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean handled = super.onFling(e1, e2, velocityX, velocityY);
		scrolled();
		return handled;
	}

	private void scrolled() {
		if (scrollListener != null)
			scrollListener.viewDidScroll();
		checkCenter();
	}

	/** Tells the listener when another item than last time sits in the centre (not the first one). */
	private void checkCenter() {
		int position = getSelectedItemPosition();
		View view = getSelectedView();
		if (position == INVALID_POSITION || position == centerPosition || view == null)
			return;
		int previous = centerPosition;
		centerPosition = position;
		boolean toLeft = position > previous;
		if (previous != INVALID_POSITION && reachedCenterListener != null)
			reachedCenterListener.onItemReachedCenter(this, view, position, toLeft);
	}
}
