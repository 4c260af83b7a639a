/*
 * Hosts a stack of child fragments in one container, starting with an empty fragment and pushing a
 * tabs view on request. mStack mirrors the fragments put into containerRoot, while actualStackSize
 * is a separate count that back handling uses to choose between popping one child and closing the
 * whole container. Closing runs in two steps: the top child animates its back button out, then
 * backButtonAnimationComplete slides the container off to the right, removes every child, hands
 * any follow-up Runnable to the app executor and asks the delegate to drop the grown-up menu
 * layout. Playing a pack and connecting a plush both go through this closing path first.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.draletix.Pack;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;

import java.util.Stack;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_ui_container)
public class V4UIContainer extends BaseFragment implements V4Tabs.V4TabsDelegate {

	@ViewById
	LinearLayout containerRoot;

	/**
	 * Holds the children in push order; the top is the one shown in containerRoot. It is created
	 * in viewsPopulated.
	 */
	private Stack<Fragment> mStack;
	/**
	 * Back handling reads this count; each push adds one, each pop removes one, and
	 * setActaulStackSize lets callers overwrite it.
	 */
	private int actualStackSize;
	V4UIContainerDelegate delegate;

	public interface V4UIContainerDelegate {
		public void removeGrownupMenuLayout(boolean animated);
	}

	@AfterViews
	@Override
	public void viewsPopulated() {
		super.viewsPopulated();
		mStack = new Stack<Fragment>();

		V4EmptyFragment frag = new V4EmptyFragment_();
		pushFragment("V3EmptyFragment", frag, true);
		// Reset after the first push, so the empty root fragment alone counts as one whatever the
		// field held before.
		actualStackSize = 1;
	}

	public void swipeInTabsView(int tabID, boolean animation) {
		V4Tabs frag = new V4Tabs_();
		frag.setDelegate(this);
		frag.setStartingTabID(tabID);
		pushFragment("V4Tabs", frag, animation);
	}

	public void showGrownUpsMenu(int tabID, boolean animation) {
		swipeInTabsView(tabID, animation);
	}

	private void showSwipeOutAnimation(final Runnable runnable) {
		BaseFragment frag = (BaseFragment) mStack.elementAt(mStack.size() - 1);
		if (frag != null) {
			frag.animateOutBackButton(runnable);
		}
	}

	private void showContainerSwipeOutAnimation(final Runnable runnable) {
		// Moves the container right by its right-edge coordinate over 300 ms, taking it off
		// screen.
		Animation moveAnimation = new TranslateAnimation(0, containerRoot.getRight(), 0, 0);
		moveAnimation.setDuration(300);
		moveAnimation.setFillEnabled(true);
		moveAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The container is hidden and its animation cleared first so it stays out of sight
				// after the translation ends.
				containerRoot.setVisibility(View.INVISIBLE);
				containerRoot.clearAnimation();

				if (runnable != null) {
					// The follow-up Runnable goes to the application executor instead of running
					// inline, and is handed off before the children are removed.
					SmartToyApplication.getInstance().runOnExecutor(runnable);
				}
				V4UIContainer.this.popLastFragment();

				if (V4UIContainer.this.delegate != null) {
					V4UIContainer.this.delegate.removeGrownupMenuLayout(true);
				}
			}
		});
		containerRoot.startAnimation(moveAnimation);
	}

	@Override
	public void logoutComplete() {
		backButtonPressed(null, null);
	}

	@SuppressLint("NewApi")
	public void pushFragment(final String tag, final Fragment fragment, final boolean animation) {
		try {
			mStack.push(fragment);
			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			if (animation)
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			// replace swaps out the child currently in containerRoot, so only the newest pushed
			// fragment is attached there.
			ft.replace(R.id.containerRoot, fragment);
			ft.commitAllowingStateLoss();
			actualStackSize++;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void popCurrentFragment(boolean animation) {
		try {
			// Needs at least two entries, since the one below the top is read before popping; with
			// fewer, elementAt throws, the exception is printed and neither the stack nor the
			// count changes. Example: [empty, tabs] becomes [empty], the empty fragment is shown
			// again and the count drops by one.
			Fragment fragment = mStack.elementAt(mStack.size() - 2);
			mStack.pop();
			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			if (animation)
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			ft.replace(R.id.containerRoot, fragment);
			ft.commitAllowingStateLoss();
			actualStackSize--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void popLastFragment() {
		if (mStack != null) {
			int size = mStack.size();
			// Each child gets its own remove transaction and the count drops once per child, so a
			// stack of two lowers it by two.
			for (int i = 0; i < size; i++) {
				Fragment fragment = mStack.elementAt(i);
				FragmentManager manager = getChildFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(fragment);
				ft.commitAllowingStateLoss();
				actualStackSize--;
			}
			mStack.clear();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void popReplacedFragment() {
		if (mStack != null && mStack.size() >= 2) {
			// Drops the entry under the top while the top stays shown. Example: [A, B, C] becomes
			// [A, C] and B is removed from the fragment manager; with fewer than two entries
			// nothing happens.
			Fragment fragment = mStack.elementAt(mStack.size() - 2);
			Fragment current = mStack.peek();
			mStack.pop();
			mStack.pop();
			mStack.push(current);
			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
			actualStackSize--;
		}
	}

	@Override
	public void setActaulStackSize(int value) {
		actualStackSize = value;
	}

	@Override
	public int getActaulStackSize() {
		return actualStackSize;
	}

	public void setDelegate(V4UIContainerDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean hidePaddingTop() {
		return true;
	}

	/*
	 * @see com.zalvivo.ui.fragments.BaseFragment#backButtonPressed(android.view.
	 * View, java.lang.Runnable) if only one view is there in stack then remove
	 * the view from main fragment stack other wise remove the fragment from V4
	 * view fragment stack
	 */
	@Override
	public void backButtonPressed(View v, final Runnable runnable) {
		// At one or fewer the container closes unless the top child handles the press; above one
		// that child is popped, again unless it handles the press. The Runnable is carried only by
		// the closing path.
		if (actualStackSize <= 1) { // check the fragment count
			// before hiding this
			BaseFragment frag = (BaseFragment) mStack.elementAt(mStack.size() - 1);
			if (frag == null || !frag.handleBackPressed()) {
				ZalvivoActivity.getInstance().hideKeyboard();
				showSwipeOutAnimation(runnable);
			}
		} else {
			BaseFragment fragment = (BaseFragment) mStack.elementAt(mStack.size() - 1);
			if (fragment != null && fragment.handleBackPressed()) {

			} else {
				popCurrentFragment(true);
			}

		}
	}

	@Override
	public void backButtonAnimationComplete(final Runnable runnable) {
		showContainerSwipeOutAnimation(runnable);
	}

	@Override
	public void popCurrentFragmentOnSwip() {
	}

	// V4Tabs delegate
	@Override
	public void playThisPack(final Pack pack) {
		// The pack is played only from the Runnable, so only after the container has slid out.
		showSwipeOutAnimation(new Runnable() {
			@Override
			public void run() {
				playPack(pack);
			}
		});
	}

	public void playPack(final Pack pack) {

		// The main fragment must be a ZalvivoMainScreenFragment. A null pack skips playing, but the
		// empty fragment is still shown.
		ZalvivoMainScreenFragment fragment = (ZalvivoMainScreenFragment) (ZalvivoActivity.getInstance()
				.getMainFragment());
		if (pack != null) {
			fragment.playSelectedPack(pack);
		}
		fragment.showEmptyFragment(false);
	}

	@Override
	public void connectWithPlush(Fragment fragment) {
		final V4UIContainer container = this;
		// The plush flow opens from the Runnable, which only the closing path runs: when
		// actualStackSize is above one, or the top child handles the press, the flow is not shown.
		backButtonPressed(null, new Runnable() {

			@Override
			public void run() {
				V4ZalvivoScreensManger.sharedInstance().showPlushFlow(container);
			}
		});
	}

}
