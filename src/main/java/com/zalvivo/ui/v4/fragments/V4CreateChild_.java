/*
 * Extends V4CreateChild by inflating v4_create_child and connecting the inflated views to the
 * base's fields and handler methods. onCreate registers this instance on its own notifier. After
 * the base's onViewCreated runs, that notifier calls onViewChanged, which assigns the fields,
 * attaches the listeners and then calls viewsPopulated. Lookups go through findViewById on the
 * inflated root, so binding only finds views between onCreateView and onDestroyView. Instances
 * come from builder(), whose build puts the builder's argument bundle on a new V4CreateChild_.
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
 * Binds the views of the v4_create_child layout into the fields of V4CreateChild
 * and wires its click handlers.
 */
@SuppressLint("NewApi")
public final class V4CreateChild_
		extends V4CreateChild
		implements HasViews, OnViewChangedListener
{

	/**
	 * Root returned by onCreateView; every view lookup in this class starts from it.
	 */
	private View contentView_;
	/**
	 * Each fragment has its own notifier, so its onViewChanged fires only for its own view.
	 */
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
			contentView_ = inflater.inflate(R.layout.v4_create_child, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Clearing the root drops this fragment's hold on the old hierarchy. The next onCreateView
		// inflates a fresh one, and onViewChanged rebinds every field.
		contentView_ = null;
		super.onDestroyView();
	}

	private void init_(Bundle savedInstanceState) {
		// Registers on whichever notifier is current, which onCreate has set to
		// onViewChangedNotifier_.
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Called after super, so the base's onViewCreated runs before the fields are reassigned.
		// For a first view they are still null at that point.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A missing id leaves its field null; listeners are set only on views that were found.
		addChildLabel = ((TextView) hasViews.findViewById(R.id.addChildLabel));
		// Each cast throws ClassCastException if a view with that id has a different type.
		childNameTextField = ((EditText) hasViews.findViewById(R.id.childNameTextField));
		childGenderTextField = ((EditText) hasViews.findViewById(R.id.childGenderTextField));
		childBirthdayTextField = ((EditText) hasViews.findViewById(R.id.childBirthdayTextField));
		continueButton = ((Button) hasViews.findViewById(R.id.continueButton));
		moreChildLabel = ((TextView) hasViews.findViewById(R.id.moreChildLabel));
		createChildProgressIndicator = ((ProgressBar) hasViews.findViewById(R.id.createChildProgressIndicator));
		// The anonymous listener calls the base method continueButton(View), which shares its name
		// with the field.
		if (continueButton != null) {
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4CreateChild_.this.continueButton(view);
				}
			});
		}
		// Three ids lead to childGenderLayout. These views are not stored in fields; they only
		// receive a listener.
		View view_childgendetlbl = hasViews.findViewById(R.id.childgendetlbl);
		if (view_childgendetlbl != null) {
			view_childgendetlbl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4CreateChild_.this.childGenderLayout(view);
				}
			});
		}
		View view_childgenderlbl = hasViews.findViewById(R.id.childgenderlbl);
		if (view_childgenderlbl != null) {
			view_childgenderlbl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4CreateChild_.this.childGenderLayout(view);
				}
			});
		}
		View view_childgendertextbox = hasViews.findViewById(R.id.childgendertextbox);
		if (view_childgendertextbox != null) {
			view_childgendertextbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4CreateChild_.this.childGenderLayout(view);
				}
			});
		}
		// Three more ids, one of them spelled differently, lead to childBirthdayLayout.
		View view_childbirthdaytxtBox = hasViews.findViewById(R.id.childbirthdaytxtBox);
		if (view_childbirthdaytxtBox != null) {
			view_childbirthdaytxtBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4CreateChild_.this.childBirthdayLayout(view);
				}
			});
		}
		View view_childbirthdaylbl = hasViews.findViewById(R.id.childbirthdaylbl);
		if (view_childbirthdaylbl != null) {
			view_childbirthdaylbl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4CreateChild_.this.childBirthdayLayout(view);
				}
			});
		}
		View view_childbirthdaytxt = hasViews.findViewById(R.id.childbirthdaytxt);
		if (view_childbirthdaytxt != null) {
			view_childbirthdaytxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					V4CreateChild_.this.childBirthdayLayout(view);
				}
			});
		}
		// Runs last, once every field is bound and every listener is set.
		viewsPopulated();
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, V4CreateChild> {

		@Override
		public V4CreateChild build() {
			// The concrete subclass is created so that lookup and binding take place, even though
			// the method's return type is V4CreateChild.
			V4CreateChild_ fragment_ = new V4CreateChild_();
			// args comes from FragmentBuilder and carries any arguments set on the builder before
			// build.
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
