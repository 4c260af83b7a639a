/*
 * Shows an unlock prompt with a title, subtitle and learn-more button, styled with the activity's
 * shared typefaces and filled with localized strings once views are injected. Tapping the button
 * or the root view passes this fragment to the delegate as a learn-more or close request; with no
 * delegate set, taps do nothing. getContainerView exposes the inner layout to callers.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_unlock_customizations)
public class V4UnlockCustomizations extends BaseFragment {

	public interface V4UnlockCustomizationsDelegate {
		public void learnMore(Fragment fragment);

		public void closeUnlockCustomizations(Fragment fragment);
	}

	private V4UnlockCustomizationsDelegate delegate;

	@ViewById
	LinearLayout rootView;

	@ViewById
	LinearLayout containerView;

	@ViewById
	TextView titleLabel;

	@ViewById
	TextView subTitleLabel;

	@ViewById
	Button learnMoreButton;

	@AfterViews
	@Override
	public void viewsPopulated() {
		// Typefaces come from the running activity instance, so ZalvivoActivity must exist when
		// views are populated.
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		titleLabel.setTypeface(ZalvivoActivity.getInstance().antiqueOliveCompact);
		subTitleLabel.setTypeface(helveticaNeueLTStd);
		learnMoreButton.setTypeface(helveticaNeueLTStd);

		titleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.unlock));
		subTitleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.unlock_all_acc));
		learnMoreButton.setText(ZalvivoUtil.getLocalizedString(R.string.learn_more));

	}

	@Click
	public void learnMoreButton(View v) {
		if (delegate != null) {
			delegate.learnMore(V4UnlockCustomizations.this);
		}
	}

	/**
	 * Bound by its name to the rootView id; the close request carries this fragment.
	 */
	@Click
	public void rootView() {
		if (delegate != null) {
			delegate.closeUnlockCustomizations(V4UnlockCustomizations.this);
		}
	}

	public void setDelegate(V4UnlockCustomizationsDelegate delegate) {
		this.delegate = delegate;
	}

	public LinearLayout getContainerView() {
		return containerView;
	}
}
