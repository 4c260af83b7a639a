/*
 * Builds a V4ProfileListItem from its layout and binds its views. Each constructor registers the
 * instance with its own view-change notifier; onFinishInflate, called by the framework after XML
 * inflation or by build, inflates the layout once and fires that notifier. Its onViewChanged fills
 * the view fields, attaches the click listeners and calls viewsPopulated last, so setup code sees
 * bound views.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4ProfileListItem_
    extends V4ProfileListItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Prevents a second inflation when both build and the framework call onFinishInflate.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public V4ProfileListItem_(Context context) {
        super(context);
        init_();
    }

    public V4ProfileListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public V4ProfileListItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * The framework calls onFinishInflate only for views inflated from XML, so for rows made in
     * code build calls it to inflate and bind them.
     */
    public static V4ProfileListItem build(Context context) {
        V4ProfileListItem_ instance = new V4ProfileListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Adds the layout's views as children of this row.
            inflate(getContext(), R.layout.v4_profile_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier current only while registering, then puts the previous
        // one back, so the registration lands on this row and any notifier already current is left
        // as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static V4ProfileListItem build(Context context, AttributeSet attrs) {
        V4ProfileListItem_ instance = new V4ProfileListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static V4ProfileListItem build(Context context, AttributeSet attrs, int defStyle) {
        V4ProfileListItem_ instance = new V4ProfileListItem_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        profileNameLabel = ((TextView) hasViews.findViewById(R.id.profileNameLabel));
        addEditButton = ((ImageButton) hasViews.findViewById(R.id.addEditButton));
        progressLabel = ((TextView) hasViews.findViewById(R.id.progressLabel));
        currentProfileTick = ((ImageView) hasViews.findViewById(R.id.currentProfileTick));
        rootView = ((LinearLayout) hasViews.findViewById(R.id.rootView));
        progressBar = ((ProgressBar) hasViews.findViewById(R.id.progressBar));
        interestView = ((V4InterestView) hasViews.findViewById(R.id.interestView));
        shadow = ((ImageView) hasViews.findViewById(R.id.shadow));
        containerRoot = ((LinearLayout) hasViews.findViewById(R.id.containerRoot));
        // A layout without one of these IDs leaves that field null and simply gets no listener.
        if (rootView != null) {
            rootView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ProfileListItem_.this.rootView();
                }

            });
        }
        if (addEditButton != null) {
            addEditButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    V4ProfileListItem_.this.addEditButton(view);
                }

            });
        }
        // Called last so that viewsPopulated finds every field already set.
        viewsPopulated();
    }

}
