/*
 * Subclass that turns V4ChooseProfileListItem into a working view. Each constructor registers the
 * instance with its own view-change notifier. onFinishInflate then inflates the row layout into
 * the instance and fires that notifier. onViewChanged looks up the child views, assigns the
 * annotated fields, attaches the root click listener and finally calls viewsPopulated. The build
 * factories construct an instance and call onFinishInflate straight away, so a row made in code is
 * fully bound on return.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.RoundCornerImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4ChooseProfileListItem_
    extends V4ChooseProfileListItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice if onFinishInflate is called again, once from
     * build and once by the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Constructors only register the listener; fields stay null until onFinishInflate runs.
     */
    public V4ChooseProfileListItem_(Context context) {
        super(context);
        init_();
    }

    public V4ChooseProfileListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public V4ChooseProfileListItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * The view is never inflated from XML here, so onFinishInflate is called by hand to inflate
     * and bind the children before the row is returned.
     */
    public static V4ChooseProfileListItem build(Context context) {
        V4ChooseProfileListItem_ instance = new V4ChooseProfileListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.v4_choose_profile_list_item, this);
            // Calls onViewChanged on the listener registered in init_, which is this instance, so
            // the fields are bound right after inflation.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass hook runs on every call, including repeat calls that skip inflation.
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier installs this instance's notifier and returns the one it replaced.
        // Registration then attaches to this notifier, and the previous notifier is put back so
        // registrations made elsewhere stay where they were.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static V4ChooseProfileListItem build(Context context, AttributeSet attrs) {
        V4ChooseProfileListItem_ instance = new V4ChooseProfileListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static V4ChooseProfileListItem build(Context context, AttributeSet attrs, int defStyle) {
        V4ChooseProfileListItem_ instance = new V4ChooseProfileListItem_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups return null if the layout lacks an id. Only rootView is checked before use, and
        // then only to attach the click listener.
        rootView = ((LinearLayout) hasViews.findViewById(R.id.rootView));
        progressBar = ((ProgressBar) hasViews.findViewById(R.id.progressBar));
        progressLabel = ((TextView) hasViews.findViewById(R.id.progressLabel));
        interestView = ((RoundCornerImageView) hasViews.findViewById(R.id.interestView));
        profileNameLabel = ((TextView) hasViews.findViewById(R.id.profileNameLabel));
        if (rootView!= null) {
            rootView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Routes the click to the superclass handler that notifies the delegate.
                    V4ChooseProfileListItem_.this.rootView();
                }

            });
        }
        // Runs last so the fields it styles are already assigned.
        viewsPopulated();
    }

}
