/*
 * Screen where the user types an unlock code. The action button checks the code with
 * ZalvivoUtil.validateCodeEntered, then shows a blocking overlay and submits the code on a
 * background executor. Back on the main thread, it reports success to the delegate only if an
 * active subscription now exists, and it removes the overlay either way. The where, back and close
 * buttons each forward to the delegate. The overlay is kept in _blockingView so the later call can
 * remove it.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draletix.SmartToyAccounts;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.AspectRatioImageButton;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.v4_plush_input_code)
@SuppressLint("NewApi")
public class V4PlushInputCode extends BaseFragment {

    public interface V4PlushInputCodeDelegate extends BaseFragmentDelegate{
		void showWhereisCode(Fragment f);
	    void closePlushFlow(Fragment f);
		void enteredPlushInputCode(Fragment f);
	}
	
	private V4PlushInputCodeDelegate delegate;
	
	@ViewById
	TextView inputLabel;
	@ViewById
	Button whereButton;
	@ViewById
	Button backButton;
	
	@ViewById
	EditText codeTextField;
	@ViewById
	ImageButton actionButton;
	@ViewById
	AspectRatioImageButton closeButton;

	/**
	 * The overlay currently shown, or null. showBlockingView sets and clears it on the main
	 * thread.
	 */
	private V4PlushBlockingView _blockingView;
	
	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		
		Typeface helveticaNeueLTStd = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		
		inputLabel.setText(ZalvivoUtil.getLocalizedString(R.string.input_code_manual));
		whereButton.setText(ZalvivoUtil.getLocalizedString(R.string.where_code));
		backButton.setText(ZalvivoUtil.getLocalizedString(R.string.back));
		
		codeTextField.setTypeface(helveticaNeueLTStd);
		inputLabel.setTypeface(helveticaNeueLTStd);
		whereButton.setTypeface(helveticaNeueLTStd);
		backButton.setTypeface(helveticaNeueLTStd);
		
	}
	
	@Click
	public void closeButton(View v) {
		if (delegate != null) {
			delegate.closePlushFlow(this);
		}
	}
	
	@Click
	public void actionButton(View v) {
		// The text is read on the main thread before the hand-off, because Android views must not
		// be touched from the executor thread.
		final String code = codeTextField.getText().toString();
		
		// A code that fails validation leaves the screen unchanged, with no overlay and no
		// message.
		if (ZalvivoUtil.validateCodeEntered(code)) {
			showBlockingView(true);
			// Captured so the inner runnables can pass the fragment itself, since this inside them
			// would mean the runnable.
			final V4PlushInputCode fragment = this;
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				@Override
				public void run() {
					// Runs off the main thread. Its return value is not used; success is judged
					// afterwards by the subscription check.
					SmartToyAccounts.submitUnlockCode(code);
					SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Both conditions must hold for the callback. showBlockingView(false)
							// runs either way, so a rejected code still dismisses the overlay.
							if (SmartToyAccounts.isActiveSubscription() && delegate != null) {
									delegate.enteredPlushInputCode(fragment);
							}
							showBlockingView(false);
						}
					});
				}
			});
		}
		
	}
	
	@Click
	public void whereButton(View v) {
		if (delegate != null) {
			delegate.showWhereisCode(this);
		}
	}
	
	@Click
	public void backButton(View v) {
		if (delegate != null) {
			delegate.closePlushFlow(this);
		}
	}
	
	public void setDelegate(V4PlushInputCodeDelegate d) {
		delegate = d;
	}


    /**
     * Both branches are posted to the main thread, where fragment transactions and _blockingView
     * are handled. Calling with false when no overlay is shown does nothing.
     */
    public void showBlockingView(final boolean flag) {
        SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if (flag) {
                    _blockingView = V4PlushBlockingView.createView();
                } else {
                    if (_blockingView != null) {
                        _blockingView.removeFromParent();
                        _blockingView = null;
                    }
                }
            }
        });
    }

}
