/*
 * Subclass that turns V4ColorsSection into a working view. Each constructor registers the instance
 * with its own view-change notifier. onFinishInflate inflates the color section layout into the
 * instance and fires the notifier. onViewChanged then assigns the title and the five color
 * children and calls viewsPopulated, which wires the children to the section. The build factories
 * call onFinishInflate immediately, so a section made in code is bound on return.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4ColorsSection_
    extends V4ColorsSection
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against a second inflation when onFinishInflate is called both from build and by the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public V4ColorsSection_(Context context) {
        super(context);
        init_();
    }

    public V4ColorsSection_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public V4ColorsSection_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * The view is never inflated from XML here, so onFinishInflate is called by hand to inflate
     * and bind before returning.
     */
    public static V4ColorsSection build(Context context) {
        V4ColorsSection_ instance = new V4ColorsSection_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.v4_color_section, this);
            // Triggers onViewChanged on this instance, which init_ registered.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Temporarily installs this instance's notifier so registration lands on it, then restores the
     * previous notifier for other objects.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static V4ColorsSection build(Context context, AttributeSet attrs) {
        V4ColorsSection_ instance = new V4ColorsSection_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static V4ColorsSection build(Context context, AttributeSet attrs, int defStyle) {
        V4ColorsSection_ instance = new V4ColorsSection_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No click listener is attached here; child selections reach the section through the
        // delegates set in viewsPopulated.
        sectionTitleLabel = ((TextView) hasViews.findViewById(R.id.sectionTitleLabel));
        colorOrange = ((V4InterestView) hasViews.findViewById(R.id.colorOrange));
        colorBlue = ((V4InterestView) hasViews.findViewById(R.id.colorBlue));
        colorGreen = ((V4InterestView) hasViews.findViewById(R.id.colorGreen));
        colorPink = ((V4InterestView) hasViews.findViewById(R.id.colorPink));
        colorPurple = ((V4InterestView) hasViews.findViewById(R.id.colorPurple));
        // Called after every field is assigned, because it sets the delegate on all five color
        // views and would fail on a null field.
        viewsPopulated();
    }

}
