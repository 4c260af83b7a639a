package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabWidget;

import com.zalvivo.ui.views.ZalvivoTabHost;
import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the views of the v4_tabs layout into the fields of V4Tabs
 * and wires its click handlers.
 */
@SuppressLint("NewApi")
public final class V4Tabs_
		extends V4Tabs
		implements HasViews, OnViewChangedListener
{

	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This fragment's notifier is current only while init_ registers on it; the previous one
		// is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View findViewById(int id) {
		// Null before onCreateView and after onDestroyView.
		return (contentView_ == null) ? null : contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated only when the base supplies no view; attachToRoot is false because
		// the fragment manager attaches it.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.v4_tabs, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		contentView_ = null;
		super.onDestroyView();
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A missing id leaves its field null; listeners are set only on views that were found.
		tabs = ((TabWidget) hasViews.findViewById(android.R.id.tabs));
		tabHost = ((ZalvivoTabHost) hasViews.findViewById(R.id.tabHost));
		backButton = ((ImageButton) hasViews.findViewById(R.id.backButton));
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4Tabs_.this.backButton(view);
				}
			});
		}
		// Runs last, once every field is bound and every listener is set.
		viewsPopulated();
	}

	@Override
	public void swipeInSigninView(final boolean animate) {
		// Always deferred to a later main-thread message, so this call returns before the base
		// method runs.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				V4Tabs_.super.swipeInSigninView(animate);
			}
		});
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, V4Tabs> {

		@Override
		public V4Tabs build() {
			V4Tabs_ fragment_ = new V4Tabs_();
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
