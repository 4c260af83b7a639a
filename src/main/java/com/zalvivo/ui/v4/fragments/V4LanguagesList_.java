/*
 * Subclass of V4LanguagesList that inflates its layout, looks up its views and wires their clicks.
 * onCreate registers this object with a private OnViewChangedNotifier, and onCreateView keeps the
 * root view that findViewById searches. onViewCreated fires the notifier, which calls
 * onViewChanged to fill the view fields, attach row click listeners and finally run
 * viewsPopulated. onDestroyView drops the root, and the nested builder creates instances with
 * arguments.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4LanguagesList_
		extends V4LanguagesList
		implements HasViews, OnViewChangedListener
{

	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The private notifier is installed only while init_ runs, so
		// registerOnViewChangedListener attaches this fragment to it. The previous notifier is put
		// back afterwards so that other components keep theirs.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View findViewById(int id) {
		// Before onCreateView or after onDestroyView there is no root, so every lookup returns
		// null.
		return (contentView_ == null) ? null : contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		// If the superclass supplies no view, this fragment's layout is inflated without being
		// attached, because the fragment machinery adds the returned view to the container.
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.v4_languages_list, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Clearing the root stops findViewById from returning views of a hierarchy that has been
		// torn down.
		contentView_ = null;
		super.onDestroyView();
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Field binding waits until the view exists; the notifier then calls onViewChanged on this
		// fragment.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each lookup returns null if the id is absent from the layout, and the casts assume the
		// layout uses these widget types.
		enLanguageLayout = ((LinearLayout) hasViews.findViewById(R.id.enLanguageLayout));
		enLanguageImage = ((ImageView) hasViews.findViewById(R.id.enLanguageImage));
		enLanguageLabel = ((TextView) hasViews.findViewById(R.id.enLanguageLabel));
		spLanguageName = ((TextView) hasViews.findViewById(R.id.spLanguageName));
		jaLanguageLayout = ((LinearLayout) hasViews.findViewById(R.id.jaLanguageLayout));
		itLanguageLayout = ((LinearLayout) hasViews.findViewById(R.id.itLanguageLayout));
		frLanguageLabel = ((TextView) hasViews.findViewById(R.id.frLanguageLabel));
		enLanguageName = ((TextView) hasViews.findViewById(R.id.enLanguageName));
		itLanguageLabel = ((TextView) hasViews.findViewById(R.id.itLanguageLabel));
		jaLanguageLabel = ((TextView) hasViews.findViewById(R.id.jaLanguageLabel));
		deLanguageImage = ((ImageView) hasViews.findViewById(R.id.deLanguageImage));
		deLanguageLabel = ((TextView) hasViews.findViewById(R.id.deLanguageLabel));
		itLanguageImage = ((ImageView) hasViews.findViewById(R.id.itLanguageImage));
		spLanguageImage = ((ImageView) hasViews.findViewById(R.id.spLanguageImage));
		spLanguageLabel = ((TextView) hasViews.findViewById(R.id.spLanguageLabel));
		frLanguageLayout = ((LinearLayout) hasViews.findViewById(R.id.frLanguageLayout));
		spLanguageLayout = ((LinearLayout) hasViews.findViewById(R.id.spLanguageLayout));
		deLanguageLayout = ((LinearLayout) hasViews.findViewById(R.id.deLanguageLayout));
		frLanguageImage = ((ImageView) hasViews.findViewById(R.id.frLanguageImage));
		deLanguageName = ((TextView) hasViews.findViewById(R.id.deLanguageName));
		jaLanguageImage = ((ImageView) hasViews.findViewById(R.id.jaLanguageImage));
		itLanguageName = ((TextView) hasViews.findViewById(R.id.itLanguageName));
		jaLanguageName = ((TextView) hasViews.findViewById(R.id.jaLanguageName));
		frLanguageName = ((TextView) hasViews.findViewById(R.id.frLanguageName));
		// A row missing from the layout gets no click listener. Each listener forwards to the
		// click method of the same name in V4LanguagesList.
		if(jaLanguageLayout != null){
			jaLanguageLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					V4LanguagesList_.this.jaLanguageLayout();
				}
			});
		}
		if(spLanguageLayout != null){
			spLanguageLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					V4LanguagesList_.this.spLanguageLayout();
				}
			});
		}
		if(enLanguageLayout != null){
			enLanguageLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					V4LanguagesList_.this.enLanguageLayout();
				}
			});
		}
		if(frLanguageLayout != null){
			frLanguageLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					V4LanguagesList_.this.frLanguageLayout();
				}
			});
		}
		if(itLanguageLayout != null){
			itLanguageLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					V4LanguagesList_.this.itLanguageLayout();
				}
			});
		}
		if(deLanguageLayout != null){
			deLanguageLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					V4LanguagesList_.this.deLanguageLayout();
				}
			});
		}
		// This runs last because viewsPopulated reads the label, name and image fields bound just
		// above.
		viewsPopulated();
	}

	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, V4LanguagesList> {

		@Override
		public V4LanguagesList build() {
			// The builder always creates this subclass, so the view wiring above is in place, and
			// it passes the collected argument bundle to it.
			V4LanguagesList_ fragment_ = new V4LanguagesList_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
