/*
 * Confirmation screen of the plush flow. It sets localized texts and fonts on its two labels and
 * its button. Tapping either the close button or the "awesome" button calls the delegate's
 * closePlushFlow with this fragment, so both taps have the same effect. With no delegate set, taps
 * do nothing.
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

@EFragment(R.layout.v4_plush_connected)
@SuppressLint("NewApi")
public class V4PlushConnected extends BaseFragment {

    /**
     * Host callback; closePlushFlow receives the fragment that asked to close.
     */
    public interface V4PlushConnectedDelegate extends BaseFragmentDelegate{
		
	    void closePlushFlow(Fragment f);
	}
	
	/**
	 * Null until setDelegate is called; each click handler checks it first.
	 */
	private V4PlushConnectedDelegate delegate;
	
	@ViewById
	TextView titleLabel;
	@ViewById
	TextView subTitleLabel;
	
	@ViewById
	Button awesomeButton;


	@ViewById
	AspectRatioImageButton closeButton;


	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		
		// Fonts come from the activity singleton, so ZalvivoActivity.getInstance() must return a
		// live activity by the time views are bound.
		Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		
		titleLabel.setText((ZalvivoUtil.getLocalizedString(R.string.connected_)));
		awesomeButton.setText(ZalvivoUtil.getLocalizedString(R.string.awsome));
		subTitleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.have_access_now));
		
		titleLabel.setTypeface(antiqCompact);
		awesomeButton.setTypeface(helveticaNeueLTStd);
		subTitleLabel.setTypeface(helveticaNeueLTStd);
	}
	
	@Click
	public void closeButton(View v) {
		if (delegate != null) {
			delegate.closePlushFlow(this);
		}
	}
	
	@Click
	public void awesomeButton(View v) {
		if (delegate != null) {
            delegate.closePlushFlow(this);
            }
	}
	
	public void setDelegate(V4PlushConnectedDelegate d) {
		delegate = d;
	}
	
	
	
}
