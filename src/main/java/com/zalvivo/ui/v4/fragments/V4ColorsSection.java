/*
 * Section view holding a title and five interest views, one per color, that each report back to
 * this section. When a child reports a color selection, the section passes the new index to all
 * five children so they can update their status. It then forwards the selection to its own
 * delegate. Like selections are passed straight through without local changes. The subclass
 * V4ColorsSection_ binds the fields and calls viewsPopulated, which must run before any child can
 * report to the section.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletix.Pack;
import com.draletix.SmartToy;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup(R.layout.v4_color_section)
public class V4ColorsSection extends LinearLayout implements V4InterestView.V4InterestViewDelegate
{
	public interface V4ColorsSectionDelegate
	{
		void colorSelected( View colorSection, V4InterestView interestView, int colorIndex );
		void likeSelected( View colorSection, V4InterestView interestView, Pack pack );
	}

	// Private ivars.
	@ViewById TextView sectionTitleLabel;
    @ViewById V4InterestView colorOrange;
    @ViewById V4InterestView colorBlue;
    @ViewById V4InterestView colorGreen;
    @ViewById V4InterestView colorPink;
    @ViewById V4InterestView colorPurple;
    private V4ColorsSectionDelegate delegate;
	/**
	 * Most recent index given to updateSectionWithColorIndex; 0 before the first call.
	 */
	private int colorIndex = 0;


    public V4ColorsSection( Context ctx )
    {
        super( ctx );
    }


    public V4ColorsSection( Context ctx, AttributeSet attrs )
    {
        super( ctx, attrs );
    }


    public V4ColorsSection( Context ctx, AttributeSet attrs, int defStyle )
    {
        super( ctx, attrs, defStyle );
    }


    @AfterViews
    public void viewsPopulated()
    {
		SmartToy.setupLayout( this );

		Typeface antiqCompact = ZalvivoActivity.getInstance().antiqueOliveCompact;
		sectionTitleLabel.setTypeface( antiqCompact );
		sectionTitleLabel.setText( ZalvivoUtil.getLocalizedString( R.string.zalvivo_color ));

		// Each child now reports color and like selections to this section instead of directly to
		// a caller.
		colorOrange.setDelegate( this );
		colorGreen.setDelegate( this );
		colorPink.setDelegate( this );
		colorBlue.setDelegate( this );
		colorPurple.setDelegate( this );
    }


	public void setDelegate( V4ColorsSectionDelegate del )
	{
		delegate = del;
	}


	/**
	 * Every child receives the same index. Callers can also use this to preset the section without
	 * any tap.
	 */
	public void updateSectionWithColorIndex( int colorIndex )
	{
		this.colorIndex = colorIndex;

		colorOrange.updateStatusForColorIndex( colorIndex );
		colorGreen.updateStatusForColorIndex( colorIndex );
		colorPink.updateStatusForColorIndex( colorIndex );
		colorBlue.updateStatusForColorIndex( colorIndex );
		colorPurple.updateStatusForColorIndex( colorIndex );
	}


	@Override
	public void colorSelected( View v, V4InterestView interestView, int colorIndex )
	{
		// The children are updated before the delegate is told, so the section already shows the
		// choice when the delegate runs.
		updateSectionWithColorIndex( colorIndex );

		if( delegate != null ) delegate.colorSelected( v, interestView, colorIndex );
	}


	@Override
	public void likeSelected( View v, V4InterestView interestView, Pack pack )
	{
		// Likes change nothing in this section; they are only forwarded, and only when a delegate
		// is set.
		if( delegate != null ) delegate.likeSelected( v, interestView, pack );
	}

}
