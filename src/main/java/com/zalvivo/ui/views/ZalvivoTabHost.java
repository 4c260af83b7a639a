/*
 * Tab host that tells an optional listener when the already-selected tab is chosen again, then
 * selects the tab as usual.
 */
package com.zalvivo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class ZalvivoTabHost extends TabHost
{
	private OnTabButtonPressedListner onTabButtonPressedListner;

	public ZalvivoTabHost(Context context) {
		super(context);
	}

	public ZalvivoTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public void setOnTabButtonPressedListner(OnTabButtonPressedListner listner)
	{
		this.onTabButtonPressedListner = listner;
	}

	@Override
	public void setCurrentTab(int index)
	{
		// Compared before the super call, which updates the current tab; with no listener the
		// re-select goes unreported.
		if(index == this.getCurrentTab() && this.onTabButtonPressedListner!= null)
			this.onTabButtonPressedListner.didPressedCurrentTab();

		 super.setCurrentTab(index);
	}

	public interface OnTabButtonPressedListner
	{
		void didPressedCurrentTab();
	}
}
