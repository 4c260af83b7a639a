/*
 * Concrete interest tile that inflates v4_interest_view into itself and binds its children. Each
 * constructor registers the view with its own notifier; onFinishInflate inflates once, then
 * notifies, which runs onViewChanged to bind the three child fields, hook the toggle's click and
 * call viewsPopulated. The static build methods construct the view and call onFinishInflate
 * directly, so code-created tiles are fully set up; when inflated from XML the framework makes
 * that call instead.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.RoundCornerImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4InterestView_
  extends V4InterestView
  implements HasViews, OnViewChangedListener
{
  /**
   * Makes onFinishInflate idempotent, so the layout is inflated and the listener notified at most
   * once per instance.
   */
  private boolean alreadyInflated_ = false;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  
  public V4InterestView_(Context context)
  {
    super(context);
    init_();
  }
  
  public V4InterestView_(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init_();
  }
  
  public V4InterestView_(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init_();
  }
  
  /**
   * Use instead of a bare constructor when creating a tile in code; without the onFinishInflate
   * call the children are never inflated and the fields stay null.
   */
  public static V4InterestView build(Context context)
  {
    V4InterestView_ instance = new V4InterestView_(context);
    instance.onFinishInflate();
    return instance;
  }
  
  @Override
  public void onFinishInflate()
  {
    if (!this.alreadyInflated_)
    {
      this.alreadyInflated_ = true;
      inflate(getContext(), R.layout.v4_interest_view, this);
      this.onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
  
  private void init_()
  {
    // The own notifier is current only while the registration happens, so this view is registered
    // on it alone and the previous notifier is restored.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }
  
  public static V4InterestView build(Context context, AttributeSet attrs)
  {
    V4InterestView_ instance = new V4InterestView_(context, attrs);
    instance.onFinishInflate();
    return instance;
  }
  
  public static V4InterestView build(Context context, AttributeSet attrs, int defStyle)
  {
    V4InterestView_ instance = new V4InterestView_(context, attrs, defStyle);
    instance.onFinishInflate();
    return instance;
  }
  
  @Override
  public void onViewChanged(HasViews hasViews)
  {
    this.interestNameLabel = ((TextView)hasViews.findViewById(R.id.interestNameLabel));
    this.interestToggle = ((ToggleButton)hasViews.findViewById(R.id.interestToggle));
    this.interestImage = ((RoundCornerImageView)hasViews.findViewById(R.id.interestImage));
    // The click goes to interestToggle, which reports to the delegate; the checked-change listener
    // is set separately in viewsPopulated.
    if (this.interestToggle != null) {
      this.interestToggle.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4InterestView_.this.interestToggle(view);
        }
      });
    }
    viewsPopulated();
  }
}
