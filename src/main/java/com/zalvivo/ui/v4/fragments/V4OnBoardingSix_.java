package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the views of the v4_onboarding_6 layout into the fields of V4OnBoardingSix
 * and wires its click handlers.
 */
@SuppressLint("NewApi")
public final class V4OnBoardingSix_
		extends V4OnBoardingSix
		implements HasViews, OnViewChangedListener
{

	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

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
			contentView_ = inflater.inflate(R.layout.v4_onboarding_6, container, false);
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
		titleLabel = ((TextView) hasViews.findViewById(R.id.titleLabel));
		continueButton = ((Button) hasViews.findViewById(R.id.continueButton));
		img = ((ImageView) hasViews.findViewById(R.id.img));
		if (continueButton != null) {
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4OnBoardingSix_.this.continueButton(view);
				}
			});
		}
		// Runs last, once every field is bound and every listener is set.
		viewsPopulated();
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, V4OnBoardingSix> {

		@Override
		public V4OnBoardingSix build() {
			V4OnBoardingSix_ fragment_ = new V4OnBoardingSix_();
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
