/*
 * Subclass of V4PackItem that inflates R.layout.v4_pack_item into itself, assigns the child view
 * fields by ID, and then calls viewsPopulated. Each constructor registers the instance as a
 * listener on its own notifier. The static build methods construct an instance and call
 * onFinishInflate, so views made in code are inflated the same way as ones made from XML.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.AspectRatioTextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4PackItem_
    extends V4PackItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice when onFinishInflate runs more than once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public V4PackItem_(Context context) {
        super(context);
        init_();
    }

    public V4PackItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public V4PackItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static V4PackItem build(Context context) {
        V4PackItem_ instance = new V4PackItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.v4_pack_item, this);
            // Calls back into onViewChanged, which binds the fields and then runs viewsPopulated.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the static registration attaches to it, then
        // restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static V4PackItem build(Context context, AttributeSet attrs) {
        V4PackItem_ instance = new V4PackItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static V4PackItem build(Context context, AttributeSet attrs, int defStyle) {
        V4PackItem_ instance = new V4PackItem_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing ID leaves its field null; viewsPopulated runs only after all five fields are
        // assigned.
        packImage = ((ImageView) hasViews.findViewById(R.id.packImage));
        progressIndicator = ((ProgressBar) hasViews.findViewById(R.id.progressIndicator));
        rootView = ((RelativeLayout) hasViews.findViewById(R.id.rootView));
        packParentLock = ((ImageView) hasViews.findViewById(R.id.packParentLock));
        statusLabel = ((AspectRatioTextView) hasViews.findViewById(R.id.statusLabel));
        viewsPopulated();
    }

}
