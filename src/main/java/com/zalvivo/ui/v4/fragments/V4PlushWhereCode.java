/*
 * Lays out the code-entry screen with two typefaces from the activity and localized texts, and
 * turns each tap into a delegate call. The typed code is first checked locally; only a code that
 * passes goes to SmartToyAccounts, on the application's executor, and the answer is handed back on
 * the main thread, where the blocking view shown meanwhile is removed.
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

/**
 * Code-entry step of the plush flow. GO submits the typed code; every other button only forwards
 * to the delegate with this fragment. Taps tell nobody until setDelegate has been called.
 */
@SuppressLint ("NewApi")
@EFragment(R.layout.v4_plush_where_code)
public class V4PlushWhereCode extends BaseFragment {
	@ViewById
	AspectRatioImageButton closeButton;
	
	@ViewById
	TextView codeLabel;
	
	@ViewById
	EditText codeTextField;
	
	@ViewById
	ImageButton actionButton;
	
	@ViewById
	TextView manualLabel;
	
	@ViewById
	Button supportButton;
	
	@ViewById
	Button laterButton;
	
	// Null until setDelegate; every use checks it, including the check made once the code has been
	// submitted.
	private V4PlushWhereCodeDelegate delegate;
	
	public  interface V4PlushWhereCodeDelegate extends BaseFragmentDelegate {
        void closePlushFlow(Fragment flowView);
        void enteredPlushInputCode(Fragment flowView);
        void contactEmailSupport(Fragment flowView);
    }
	
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		
		Typeface t = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		// The second typeface is used only for the heading label; all the other texts get the
		// first.
		Typeface t2 = ZalvivoActivity.getInstance().antiqueOliveCompact;
		codeTextField.setTypeface(t);
		codeLabel.setTypeface(t2);
		manualLabel.setTypeface(t);
		supportButton.setTypeface(t);
		laterButton.setTypeface(t);
		
		codeLabel.setText(ZalvivoUtil.getLocalizedString(R.string.your_code));
		manualLabel.setText(ZalvivoUtil.getLocalizedString(R.string.look_into_manual));
		supportButton.setText(ZalvivoUtil.getLocalizedString(R.string.email_support));
		laterButton.setText(ZalvivoUtil.getLocalizedString(R.string.do_this_later));
		
	}
	
	@Click
    public void closeButton (View view)
    {
		if (delegate != null) {
			delegate.closePlushFlow(this);
        }
    }
	
	// As on the code-entry screen: a code that passes the check is submitted off the main thread
	// behind the blocking view, and the delegate is told only when it unlocks.
	@Click
    public void actionButton (View view)
    {
		final String code = codeTextField.getText().toString();
		// A code that fails the check does nothing at all: no blocking view, no message and no
		// delegate call.
		if (ZalvivoUtil.validateCodeEntered(code)) {
			// Kept in a final local because inside the Runnables below, this would mean the
			// Runnable, not the fragment.
			final V4PlushWhereCode fragment = this;
			final V4PlushBlockingView blockingView = V4PlushBlockingView.createView();
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				@Override
				public void run() {
					// Runs on the executor's thread, so the main thread is not held while the code
					// is submitted.
					final boolean unlocked = SmartToyAccounts.submitUnlockCode(code);
					SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// The delegate is read when the answer arrives, so the one set at that
							// moment is told, not the one set at the tap.
							if (unlocked && delegate != null) {
								delegate.enteredPlushInputCode(fragment);
							}
							// Removed whether or not the code was accepted, so a rejected code
							// leaves the user on this screen with the text still in the field.
							blockingView.removeFromParent();
						}
					});
				}
			});
		}
    }
	
	@Click
    public void supportButton (View view)
    {
		if (delegate != null) {
			delegate.contactEmailSupport(this);
        }
    }
	
	@Click
    public void laterButton (View view)
    {
		// Same call as the close button, so "later" and close end the flow the same way.
		if (delegate != null) {
			delegate.closePlushFlow(this);
        }
    }
	
	public void setDelegate(V4PlushWhereCodeDelegate pDelegate)
    {
        delegate = pDelegate;
    }
}
