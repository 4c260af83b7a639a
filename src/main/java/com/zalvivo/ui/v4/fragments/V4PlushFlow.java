/*
 * First question of the plush flow, asking whether the user has the toy. Each of its three buttons
 * maps to one delegate callback, and each passes this fragment: yes goes to code entry, not yet
 * goes to the purchase flow, and close ends the flow. Labels get localized text and fonts when the
 * views are bound. Without a delegate, taps are ignored.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.AspectRatioImageButton;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.v4_plush_flow)
@SuppressLint("NewApi")
public class V4PlushFlow extends BaseFragment {

    /**
     * Callbacks the host must implement to receive this screen's three choices.
     */
    public interface V4PlushFlowDelegate extends BaseFragmentDelegate{
		void showPurchasePlushFlow(Fragment f);
		void showEnterCode(Fragment f);
	    void closePlushFlow(Fragment f);
	}
	
	/**
	 * Set through setDelegate; while it is null, clicks have no effect.
	 */
	private V4PlushFlowDelegate delegate;
	
	@ViewById
	TextView titleLabel;
	@ViewById
	Button notYetButton;
	
	@ViewById
	Button yesButton;
	
	@ViewById
	AspectRatioImageButton closeButton;

	
	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		
		// Both typefaces are read from the activity singleton, which must exist by the time views
		// are bound.
		Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		
		titleLabel.setTypeface(antiqCompact);
		titleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.have_toy));
		yesButton.setTypeface(helveticaNeueLTStd);
		yesButton.setText(ZalvivoUtil.getLocalizedString(R.string.yes_i_do));
		notYetButton.setTypeface(helveticaNeueLTStd);
		notYetButton.setText(ZalvivoUtil.getLocalizedString(R.string.not_yet));
	}
	
	@Click
	public void closeButton(View v) {
		if (delegate != null) {
			delegate.closePlushFlow(this);
		}
	}
	
	@Click
	public void yesButton(View v) {
		if (delegate != null) {
			delegate.showEnterCode(this);
		}
	}
	
	@Click
	public void notYetButton(View v) {
		if (delegate != null) {
			delegate.showPurchasePlushFlow(this);
		}
	}
	
	public void setDelegate(V4PlushFlowDelegate d) {
		delegate = d;
	}
	
	
	
}
