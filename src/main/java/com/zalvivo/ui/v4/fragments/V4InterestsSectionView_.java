/*
 * Concrete section view that inflates v4_interests_section into itself and binds its title label
 * and row container. Each constructor registers the view with its own notifier; onFinishInflate
 * inflates once and then notifies, which runs onViewChanged to bind both fields and call
 * viewsPopulated. The static build methods construct the view and call onFinishInflate directly,
 * so a section created in code is ready for setDataSource on return.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4InterestsSectionView_
        extends V4InterestsSectionView
        implements HasViews, OnViewChangedListener {
    /**
     * Makes onFinishInflate idempotent, so the layout is inflated and the listener notified at
     * most once per instance.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public V4InterestsSectionView_(Context context) {
        super(context);
        init_();
    }

    public V4InterestsSectionView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public V4InterestsSectionView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Use instead of a bare constructor when creating a section in code; otherwise rootView and
     * sectionTitleLabel stay null and setDataSource fails.
     */
    public static V4InterestsSectionView build(Context context) {
        V4InterestsSectionView_ instance = new V4InterestsSectionView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.v4_interests_section, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The own notifier is current only during the registration, so this view is registered on
        // it alone and the previous notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static V4InterestsSectionView build(Context context, AttributeSet attrs) {
        V4InterestsSectionView_ instance = new V4InterestsSectionView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static V4InterestsSectionView build(Context context, AttributeSet attrs, int defStyle) {
        V4InterestsSectionView_ instance = new V4InterestsSectionView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either lookup returns null if the layout lacks the id, and viewsPopulated then fails
        // when setting the title font.
        this.sectionTitleLabel = ((TextView) hasViews.findViewById(R.id.sectionTitleLabel));
        this.rootView = ((LinearLayout) hasViews.findViewById(R.id.rootView));
        viewsPopulated();
    }
}
