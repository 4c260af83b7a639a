/*
 * Subclass of V4PlayPackItem that inflates its layout into itself once and binds the child views
 * before viewsPopulated runs. Each constructor registers the instance on its own notifier.
 * onFinishInflate inflates the layout and fires that notifier, which calls onViewChanged to look
 * up the children by id. The build factories call onFinishInflate themselves, because a view
 * constructed in code does not get that callback, and without it the fields stay null.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4PlayPackItem_
    extends V4PlayPackItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout a second time if onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public V4PlayPackItem_(Context context) {
        super(context);
        init_();
    }

    public V4PlayPackItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public V4PlayPackItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static V4PlayPackItem build(Context context) {
        V4PlayPackItem_ instance = new V4PlayPackItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Adds the layout's children under this view, so the lookups in onViewChanged search
            // this view's own hierarchy.
            inflate(getContext(), R.layout.v4_play_pack_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily makes this instance's notifier current so the registration lands on it, then
        // restores whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static V4PlayPackItem build(Context context, AttributeSet attrs) {
        V4PlayPackItem_ instance = new V4PlayPackItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static V4PlayPackItem build(Context context, AttributeSet attrs, int defStyle) {
        V4PlayPackItem_ instance = new V4PlayPackItem_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null, and setDataSource would then fail when it uses that
        // field. viewsPopulated runs once all four fields are set.
        firstItem = ((V4PackItem) hasViews.findViewById(R.id.firstItem));
        paddingView = ((ImageView) hasViews.findViewById(R.id.paddingView));
        rootView = ((LinearLayout) hasViews.findViewById(R.id.rootView));
        secondItem = ((V4PackItem) hasViews.findViewById(R.id.secondItem));
        viewsPopulated();
    }

}
