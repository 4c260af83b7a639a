/*
 * Prepares the V4SignupBirthDate fragment from the v4_signup_birthdate layout through a fixed
 * hand-off. onCreate registers the fragment on its own notifier, onCreateView keeps the inflated
 * root, and onViewCreated fires that notifier so onViewChanged can bind fields and clicks by
 * searching that root. Month-and-day input is reached from three views, the text field and its two
 * arrow buttons, and year input from three in the same way; each group of three calls one handler
 * and passes it the tapped view. builder() returns a FragmentBuilder_ that creates this subclass
 * and hands it the collected arguments.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the views of the v4_signup_birthdate layout into the fields of V4SignupBirthDate
 * and wires its click handlers.
 */
@SuppressLint("NewApi")
public final class V4SignupBirthDate_
		extends V4SignupBirthDate
		implements HasViews, OnViewChangedListener
{

	/**
	 * Root of the inflated layout and the only tree that findViewById searches; null outside the
	 * view's lifetime.
	 */
	private View contentView_;
	/**
	 * Notifier that init_ registers this fragment on and onViewCreated fires, linking creation to
	 * view binding.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This fragment's notifier is current only while init_ registers on it; the previous one
		// is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Must run while this fragment's notifier is current, because
		// registerOnViewChangedListener attaches to whichever notifier is current when it is
		// called.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		// Putting the earlier notifier back keeps later registrations by other code off this
		// fragment's notifier.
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
			contentView_ = inflater.inflate(R.layout.v4_signup_birthdate, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Clearing the root makes findViewById return null once the view tree is destroyed.
		contentView_ = null;
		super.onDestroyView();
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fires after super, so the base onViewCreated still sees null fields; binding then
		// searches the root stored by onCreateView.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A missing id leaves its field null; listeners are set only on views that were found.
		titleLabel = ((TextView) hasViews.findViewById(R.id.titleLabel));
		skipButton = ((Button) hasViews.findViewById(R.id.skipButton));
		continueButton = ((Button) hasViews.findViewById(R.id.continueButton));
		yearTextField = ((EditText) hasViews.findViewById(R.id.yearTextField));
		monthDayTextField = ((EditText) hasViews.findViewById(R.id.monthDayTextField));
		if (continueButton != null) {
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupBirthDate_.this.continueButton(view);
				}
			});
		}
		if (skipButton != null) {
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupBirthDate_.this.skipButton(view);
				}
			});
		}
		// Tapping the month-day field itself runs the same handler as its two arrow buttons below,
		// so all three views share one entry point.
		if (monthDayTextField != null) {
			monthDayTextField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupBirthDate_.this.monthDayButtonTapped(view);
				}
			});
		}
		// The arrow buttons are only looked up into locals to get listeners; no field keeps them,
		// and a missing id simply leaves that arrow without a handler.
		View view_monthDayDownArrowButton = hasViews.findViewById(R.id.monthDayDownArrowButton);
		if (view_monthDayDownArrowButton != null) {
			view_monthDayDownArrowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupBirthDate_.this.monthDayButtonTapped(view);
				}
			});
		}
		View view_monthDayUpArrowButton = hasViews.findViewById(R.id.monthDayUpArrowButton);
		if (view_monthDayUpArrowButton != null) {
			view_monthDayUpArrowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupBirthDate_.this.monthDayButtonTapped(view);
				}
			});
		}
		// The year field and its two arrows share yearButtonTapped, in the same way the month-day
		// views share their handler.
		if (yearTextField != null) {
			yearTextField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupBirthDate_.this.yearButtonTapped(view);
				}
			});
		}
		View view_yearDownArrowButton = hasViews.findViewById(R.id.yearDownArrowButton);
		if (view_yearDownArrowButton != null) {
			view_yearDownArrowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupBirthDate_.this.yearButtonTapped(view);
				}
			});
		}
		View view_yearUpArrowButton = hasViews.findViewById(R.id.yearUpArrowButton);
		if (view_yearUpArrowButton != null) {
			view_yearUpArrowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4SignupBirthDate_.this.yearButtonTapped(view);
				}
			});
		}
		// Runs last, once every field is bound and every listener is set.
		viewsPopulated();
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, V4SignupBirthDate> {

		@Override
		public V4SignupBirthDate build() {
			V4SignupBirthDate_ fragment_ = new V4SignupBirthDate_();
			// The builder's collected arguments are attached here, before the fragment is handed
			// out to be added.
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
