/*
 * Binds the V4EditLikes screen to its layout and then hands control to the superclass. onCreate
 * registers the fragment with its own OnViewChangedNotifier, and onCreateView keeps the root view,
 * inflating v4_edit_likes if the superclass returns none. onViewCreated fires the notifier. Its
 * onViewChanged looks up the child views, stores them in the inherited fields, attaches click
 * listeners that call the inherited handlers, and finally calls viewsPopulated. findViewById
 * searches only the stored root, so lookups work only between onCreateView and onDestroyView.
 * setupScrollView is deferred to the main thread, and the nested builder creates instances with
 * arguments.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi") public final class V4EditLikes_
		extends V4EditLikes
		implements HasViews, OnViewChangedListener {

	private View contentView_;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private Handler handler_ = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment's notifier is installed only while init_ and super.onCreate run, so the
		// registration in init_ lands on onViewChangedNotifier_; the previous notifier is restored
		// afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View findViewById(int id) {
		return contentView_ == null ? null : contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated only when the superclass supplies no view; attachToRoot is false
		// because the container adds the returned view itself.
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.v4_edit_likes, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Cleared before the superclass teardown so findViewById returns null once the view is
		// gone.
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
		// Each lookup returns null if the id is absent from the layout, which the null checks
		// below tolerate; a view of another type throws ClassCastException.
		deleteProfileButton = ((Button) hasViews.findViewById(R.id.deleteProfileButton));
		doneEditingButton = ((Button) hasViews.findViewById(R.id.doneEditingButton));
		sectionsContainer = ((LinearLayout) hasViews.findViewById(R.id.sectionsContainer));
		toddlerToggleButton = ((ImageView) hasViews.findViewById(R.id.toddlerToggleButton));
		editDeleteView = ((RelativeLayout) hasViews.findViewById(R.id.editDeleteView));
		toddlerLabel = ((TextView) hasViews.findViewById(R.id.toddlerLabel));
		childNameLabel = ((TextView) hasViews.findViewById(R.id.childNameLabel));
		toddlerLayout = ((RelativeLayout) hasViews.findViewById(R.id.toddlerLayout));
		deleteChildProgressIndicator = ((ProgressBar) hasViews.findViewById(R.id.deleteChildProgressIndicator));
		colorSection = ((V4ColorsSection) hasViews.findViewById(R.id.colorSection));
		// Label, toggle image and surrounding layout all call the same toggle handler.
		if (toddlerLabel != null) {
			toddlerLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4EditLikes_.this.toddlerToggleButton();
				}
			});
		}
		if (toddlerToggleButton != null) {
			toddlerToggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4EditLikes_.this.toddlerToggleButton();
				}
			});
		}
		if (toddlerLayout != null) {
			toddlerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4EditLikes_.this.toddlerToggleButton();
				}
			});
		}
		if (deleteProfileButton != null) {
			deleteProfileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4EditLikes_.this.deleteProfileButton();
				}
			});
		}
		if (doneEditingButton != null) {
			doneEditingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4EditLikes_.this.doneEditingButton();
				}
			});
		}
		// Runs last so viewsPopulated sees every field and listener in place.
		viewsPopulated();
	}

	@Override
	public void setupScrollView() {
		// The superclass method runs on the main thread on a later pass of the loop, not during
		// this call.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				V4EditLikes_.super.setupScrollView();
			}
		});
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, V4EditLikes> {

		@Override
		public V4EditLikes build() {
			V4EditLikes_ fragment_ = new V4EditLikes_();
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
