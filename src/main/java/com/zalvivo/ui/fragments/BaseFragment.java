package com.zalvivo.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.zalvivo.zalvivo.ZalvivoActivity;

/**
 * Base of every screen fragment. Hand-written fragments build their view in uOnCreateView; the
 * generated ones inflate their own layout when it returns null.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * The calls a screen makes on the container or manager that shows it.
	 */
	public interface BaseFragmentDelegate {
		public void popCurrentFragmentOnSwip();
		public void popCurrentFragment(boolean animation);
		public void setActaulStackSize(int size);
		public int getActaulStackSize();
		public void popReplacedFragment();
		public boolean hidePaddingTop();
	}

	protected ViewGroup _rootView;
	/**
	 * Set by subclasses in onActivityCreated.
	 */
	protected ZalvivoActivity _activity;

	public View uOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return uOnCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Runs once the views are bound.
	 */
	public void viewsPopulated() {
	}

	/**
	 * Called by hand when a fragment that stays added is shown again.
	 */
	public void onAppear(Object parameter) {
	}

	/**
	 * Called when this fragment's transition animation ends; enter is true for the in-animation.
	 */
	protected void onAnimationEnded(boolean enter) {
	}

	/**
	 * Returns true when the fragment consumed the back press.
	 */
	public boolean handleBackPressed() {
		return false;
	}

	public void animateOutBackButton(Runnable actionAtAnimationComplete) {
	}

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
		if (nextAnim == 0) {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}
		Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onAnimationEnded(enter);
			}
		});
		// The fragment manager sets its own listener on an exit animation, so ours sits on the
		// inner one.
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(anim);
		return set;
	}
}
