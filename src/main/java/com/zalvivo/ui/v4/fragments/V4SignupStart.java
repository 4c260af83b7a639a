/*
 * Shows one start button with the app's custom font and localized text, and passes a tap to the
 * delegate given through setDelegate. Without a delegate the tap does nothing.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_signup_start)
public class V4SignupStart extends BaseFragment 
{
	@ViewById Button startButton;
	
	private V4SignupStartDelegate delegate;
	
	/**
	 * This interface is used to implement the delegate functionality of V4SignupStart view.
	 */
	public interface V4SignupStartDelegate
	{
		public void startTapped(BaseFragment fragment);
	}
	
	
	@AfterViews public void viewsPopulated()
	{
		super.viewsPopulated();
		
		Typeface tf = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		startButton.setTypeface(tf);
		// Font and text are set only here, after the views are injected, so the button shows its
		// layout defaults until then.
		startButton.setText(ZalvivoUtil.getLocalizedString(R.string.start_playing));
	}
	
	
	@Click public void startButton(View view)
	{
		if (delegate != null)
		{
			// The fragment passes itself so one delegate can tell which screen raised the tap.
			delegate.startTapped(this);
		}
	}
	
	public void setDelegate(V4SignupStartDelegate delegate)
	{
		this.delegate = delegate;
	}
}
