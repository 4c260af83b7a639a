/*
 * Fragment laid over the activity's content view as a blocking overlay with two localized labels.
 * createView builds the subclass, adds it to the content container straight away and returns it,
 * so the caller can later call removeFromParent. When isGeneric stays true, which is the default,
 * the "submitting order" label is hidden and only the thank-you line shows.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.v4_plush_blocking_view)
@SuppressLint("NewApi")
public class V4PlushBlockingView extends BaseFragment {
 
	@ViewById
	TextView submittingOrderLabel;
	
	@ViewById
	TextView thankyouLabel;

    /**
     * Read in viewsPopulated, so it must be set before the views are bound to have any effect.
     */
    public boolean isGeneric = true;
	
	public static V4PlushBlockingView createView() {
		// Instantiates the subclass so the annotated fields and viewsPopulated get wired.
		V4PlushBlockingView _view = new V4PlushBlockingView_();
	    _view.show();
	    
	    return _view;
	}
	
	
	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();

		Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		
		submittingOrderLabel.setTypeface(antiqCompact);
		thankyouLabel.setTypeface(helveticaNeueLTStd);
	
		 submittingOrderLabel.setText(ZalvivoUtil.getLocalizedString(R.string.submitting_order));
		    
		 thankyouLabel.setText(ZalvivoUtil.getLocalizedString(R.string.thankyou_patience));
		
		if (isGeneric) {
			// INVISIBLE rather than GONE keeps the label's space, so the thank-you line stays
			// where it would be with both labels shown.
			submittingOrderLabel.setVisibility(View.INVISIBLE);
		}
	}

	
	public void show() {
		FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();	    	
    	ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(R.id.content_view,this, "V4PlushBlockingView");
    	// commitAllowingStateLoss lets the add go through even after the activity has saved its
    	// state, at the cost of the change not being restored with that state.
    	ft.commitAllowingStateLoss();
	}

    /**
     * Undoes show with the same commit that has no transition and tolerates state loss.
     */
    public void removeFromParent() {
	    FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
	    ft.remove(this);
	    ft.commitAllowingStateLoss();
    }


}
