/*
 * Adds view binding and click wiring to the combined sign-in screen fragment. builder() creates
 * this subclass and attaches the builder's arguments. onCreate registers the fragment on its own
 * notifier, onCreateView keeps the root for findViewById, and onViewCreated fires the notifier.
 * onViewChanged then stores ten views in base class fields, routes four clicks with the clicked
 * view to methods of the same names, and ends with viewsPopulated.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the views of the v4_signup_signin layout into the fields of V4SignupSignin
 * and wires its click handlers.
 */
@SuppressLint("NewApi")
public final class V4SignupSignin_
		extends V4SignupSignin
		implements HasViews, OnViewChangedListener
{

	private View contentView_;
	/**
	 * Instance-owned notifier that init_ registers this fragment on and that onViewCreated fires.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This fragment's notifier is current only while init_ registers on it; the previous one
		// is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Placed before super.onCreate and inside the replaceNotifier pair so that the
		// registration goes to this fragment's notifier.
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
			contentView_ = inflater.inflate(R.layout.v4_signup_signin, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Nulled ahead of the base teardown so that findViewById no longer reaches the departing
		// hierarchy.
		contentView_ = null;
		super.onDestroyView();
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after the base onViewCreated, with contentView_ already set, so the lookups in
		// onViewChanged search the new root. Each recreated view is bound again.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A missing id leaves its field null; listeners are set only on views that were found.
		emailAddressField = ((EditText) hasViews.findViewById(R.id.emailAddressField));
		passwordField = ((EditText) hasViews.findViewById(R.id.passwordField));
		createAccountButton = ((Button) hasViews.findViewById(R.id.createAccountButton));
		playWOAccountButton = ((Button) hasViews.findViewById(R.id.playWOAccountButton));
		signinButton = ((Button) hasViews.findViewById(R.id.signinButton));
		loginLabel = ((TextView) hasViews.findViewById(R.id.loginLabel));
		// The label, fields and indicators are bound only; no listener is attached to them.
		signinProgressIndicator = ((ProgressBar) hasViews.findViewById(R.id.signinProgressIndicator));
		statusLabel = ((TextView) hasViews.findViewById(R.id.statusLabel));
		statusIndicator = ((ProgressBar) hasViews.findViewById(R.id.statusIndicator));
		downloadProgressBar = ((ProgressBar) hasViews.findViewById(R.id.downloadProgressBar));
		if (playWOAccountButton != null) {
			playWOAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupSignin_.this.playWOAccountButton(view);
				}
			});
		}
		if (signinButton != null) {
			signinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupSignin_.this.signinButton(view);
				}
			});
		}
		// No field of this class stores this button. It is looked up into a local only to attach
		// its listener, which runs forgotPasswordButton with the clicked view.
		View view_forgotPasswordButton = hasViews.findViewById(R.id.forgotPasswordButton);
		// Unlike the other lookups, this one has no cast, so a view of any type under this id gets
		// the listener.
		if (view_forgotPasswordButton != null) {
			view_forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupSignin_.this.forgotPasswordButton(view);
				}
			});
		}
		if (createAccountButton != null) {
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupSignin_.this.createAccountButton(view);
				}
			});
		}
		// Called last, once all fields and the four listeners are set.
		viewsPopulated();
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, V4SignupSignin> {

		@Override
		public V4SignupSignin build() {
			V4SignupSignin_ fragment_ = new V4SignupSignin_();
			// The builder's arguments travel with the fragment from the moment it is built, so
			// they are readable from onCreate on.
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
