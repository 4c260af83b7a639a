/*
 * Gives the web-view screen fragment automatic view binding and click wiring. Callers get it from
 * builder(), whose build() creates this subclass and passes on the builder's arguments. onCreate
 * registers the fragment on its own notifier, and onCreateView supplies the root that findViewById
 * searches. onViewCreated fires the notifier, so onViewChanged binds the fields, attaches click
 * handlers and calls viewsPopulated. onDestroyView drops the root, so lookups return null until a
 * new view is created.
 */
package com.zalvivo.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zalvivo.utils.AspectRatioImageButton;
import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the views of the v4_plush_webview layout into the fields of V4PlushWebView
 * and wires its click handlers.
 */
public final class V4PlushWebView_
		extends V4PlushWebView
		implements HasViews, OnViewChangedListener
{

	/**
	 * Root of the current view hierarchy, set in onCreateView and cleared in onDestroyView.
	 */
	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This fragment's notifier is current only while init_ registers on it; the previous one
		// is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Registration has to happen while this notifier is current, which is why init_ sits
		// between the two replaceNotifier calls.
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
			contentView_ = inflater.inflate(R.layout.v4_plush_webview, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Cleared before the base teardown runs, so from then on a lookup returns null rather than
		// reaching the old hierarchy.
		contentView_ = null;
		super.onDestroyView();
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fires after contentView_ has been set, so every lookup in onViewChanged can succeed. A
		// recreated view is bound afresh, replacing the old fields and listeners.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A missing id leaves its field null; listeners are set only on views that were found.
		webview = ((WebView) hasViews.findViewById(R.id.webview));
		// If the view under this id is of a type other than the cast, a ClassCastException is
		// thrown here.
		webviewBack = ((AspectRatioImageButton) hasViews.findViewById(R.id.webviewBack));
		webviewForward = ((AspectRatioImageButton) hasViews.findViewById(R.id.webviewForward));
		webviewRefreshButton = ((AspectRatioImageButton) hasViews.findViewById(R.id.webviewRefreshButton));
		webviewStop = ((AspectRatioImageButton) hasViews.findViewById(R.id.webviewStop));
		doneButton = ((Button) hasViews.findViewById(R.id.doneButton));
		progressView = ((ProgressBar) hasViews.findViewById(R.id.progressView));
		// These handlers take no argument, so the clicked view is not passed on. webview and
		// progressView get no listener.
		if (webviewForward != null) {
			webviewForward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4PlushWebView_.this.webviewForward();
				}
			});
		}
		if (webviewBack != null) {
			webviewBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4PlushWebView_.this.webviewBack();
				}
			});
		}
		if (webviewRefreshButton != null) {
			webviewRefreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4PlushWebView_.this.webviewRefreshButton();
				}
			});
		}
		if (webviewStop != null) {
			webviewStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4PlushWebView_.this.webviewStop();
				}
			});
		}
		if (doneButton != null) {
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4PlushWebView_.this.doneButton();
				}
			});
		}
		// Runs only after all fields and listeners are in place, so it can use them.
		viewsPopulated();
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, V4PlushWebView> {

		@Override
		public V4PlushWebView build() {
			V4PlushWebView_ fragment_ = new V4PlushWebView_();
			// The fragment receives the builder's argument Bundle before it is returned, so the
			// arguments are available from onCreate on.
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
