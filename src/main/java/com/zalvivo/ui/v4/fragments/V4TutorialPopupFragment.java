/*
 * Shows a tutorial popup over the activity's content view: an image with a label laid over it,
 * which on tap can report to a delegate and close. createView stores the delegate, HTML text, font
 * size and touch flag in fields and then adds the fragment. Those fields are read later, in
 * viewsPopulated, once the views are injected. A one-shot layout listener places and sizes the
 * label from the image's measured bounds before the text is shown.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.AspectRatioImageView;
import com.zalvivo.utils.AspectRatioTextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_tutorial_popup)
public class V4TutorialPopupFragment extends BaseFragment {

	@ViewById
	FrameLayout backgroundLayout;

	@ViewById
	LinearLayout v3TutorialPopupRoot;

	@ViewById
	AspectRatioTextView labelOne;

	@ViewById
	AspectRatioImageView popupImage;

	private String labelOneText;
	private float baseFontSize;
	/**
	 * Defaults to true, but createView always overwrites it through setProperties.
	 */
	private boolean isTouchable = true;

	private V3TutorialPopupFragmentDelegate delegate;

	public interface V3TutorialPopupFragmentDelegate extends BaseFragmentDelegate {
		public void tutorialClicked();

	}

	public static V4TutorialPopupFragment createView(V3TutorialPopupFragmentDelegate delegate, String msg,
			float baseFontSize, boolean isTouchable) {
		// The generated subclass is the one that inflates the layout and injects views;
		// setProperties runs before show so the values are ready when viewsPopulated reads them.
		V4TutorialPopupFragment tutorialFragment = new V4TutorialPopupFragment_();
		tutorialFragment.setProperties(delegate, msg, baseFontSize, isTouchable);
		tutorialFragment.show();
		return tutorialFragment;
	}

	@AfterViews
	@Override
	public void viewsPopulated() {
		super.viewsPopulated();
		Typeface gotham_medium = ZalvivoActivity.getInstance().gotham_medium;

		labelOne.setTypeface(gotham_medium);

		// A zero or negative size keeps the layout's size; a positive value is taken in raw
		// pixels.
		if (baseFontSize > 0) {
			labelOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseFontSize);
		}

		// Position and size the label relative to the popup image once it has been laid out
		ViewTreeObserver vto = popupImage.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int parentW = popupImage.getWidth();
				int parentH = popupImage.getHeight();
				int parentY = popupImage.getTop();

				// Example: an image 400 px wide and 300 px high, with its top at 20, puts the
				// label at x 18 and y 50, sized 200 by 150.
				float xPos = parentW * 0.045f;
				float yPos = parentY + 0.1f * parentH;
				ViewHelper.setX(labelOne, xPos);
				ViewHelper.setY(labelOne, yPos);

				labelOne.setWidth((int) (popupImage.getWidth() * .5f));

				labelOne.setHeight((int) (popupImage.getHeight() * .5f));

				// The listener removes itself after its first pass so later layouts do not move
				// the label again; below Jelly Bean only the older method name exists.
				ViewTreeObserver obs = popupImage.getViewTreeObserver();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
				// The text is set only after placement; a null text leaves the label with whatever
				// the layout holds.
				labelOne.setVisibility(View.VISIBLE);
				if (labelOneText != null) {
					labelOne.setText(Html.fromHtml(labelOneText), TextView.BufferType.SPANNABLE);
				}
			}
		});

		setTouchable(isTouchable);
	}

	@Click(R.id.v3TutorialPopupRoot)
	public void rootOnClick() {
		if (delegate != null) {
			delegate.tutorialClicked();
		}
		removeFromParent();
	}

	private void setProperties(V3TutorialPopupFragmentDelegate delegate, String text, float baseFontSize,
			boolean isTouchable) {
		this.delegate = delegate;
		labelOneText = text;
		this.baseFontSize = baseFontSize;
		this.isTouchable = isTouchable;
	}

	/**
	 * Reads labelOne directly, so it works only after views are injected; a null text or
	 * non-positive size leaves that property unchanged.
	 */
	public void setText(String text, float baseFontSize) {
		if (text != null) {
			labelOne.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		}

		if (baseFontSize > 0) {
			labelOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseFontSize);
		}
	}

	/**
	 * Turning touch off also makes the root background clear; turning it back on does not restore
	 * it.
	 */
	public void setTouchable(boolean isTouchable) {
		this.isTouchable = isTouchable;
		v3TutorialPopupRoot.setClickable(this.isTouchable);
		if (this.isTouchable == false) {
			v3TutorialPopupRoot.setBackgroundColor(getResources().getColor(R.color.clear));
		}
	}

	public void show() {
		FragmentManager manager = ZalvivoActivity.getInstance().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		// commitAllowingStateLoss lets the popup be added even after the activity saved its state,
		// but that change is then not kept in the saved state.
		ft.add(R.id.content_view, this, "V3TutorialPopupFragment");
		ft.commitAllowingStateLoss();
	}

	public void removeFromParent() {
		FragmentManager manager = ZalvivoActivity.getInstance().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.remove(this);
		ft.commitAllowingStateLoss();
	}
}
