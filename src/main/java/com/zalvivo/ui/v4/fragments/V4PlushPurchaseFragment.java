/*
 * Offers the plush toy and puts purchase behind a parental check. viewsPopulated sets fonts,
 * localized texts and a tablet-specific image. The link button opens the website in a browser,
 * while no and close return control to the screens manager through closePlushFlow. Yes adds a
 * parents-gate fragment over the content view, which calls back through the V4ParentsGateDelegate
 * methods: showGrownUpsMenu slides the gate off to the left and then asks the manager to swap this
 * fragment for the detail fragment, and closeParentVerificationMainView removes the gate.
 * setDelegate must be called before any button or callback that uses the manager.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletix.SmartToy;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.AspectRatioImageButton;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_plush_purchase_fragment)
public class V4PlushPurchaseFragment extends BaseFragment implements V4ParentsGate.V4ParentsGateDelegate {
	@ViewById
	TextView topSectionLabel;
	@ViewById
	ImageView toyImageView;
	@ViewById
	Button zalvivoLinkButton, yesButton, noButton;
	@ViewById
	AspectRatioImageButton closeButton;
	private V4ZalvivoScreensManger delegate;
	/**
	 * Holds the gate added by showParentVerificationLayout. showGrownUpsMenu does nothing while it
	 * is null, and closeParentVerificationMainView clears it after removing the gate.
	 */
	private V4ParentsGate _parentsGate;

	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		zalvivoLinkButton.setTypeface(ZalvivoActivity.getInstance().helveticaNeueLTStd);
		topSectionLabel.setTypeface(ZalvivoActivity.getInstance().helveticaNeueLTStd);
		yesButton.setTypeface(ZalvivoActivity.getInstance().helveticaNeueLTStd);
		noButton.setTypeface(ZalvivoActivity.getInstance().helveticaNeueLTStd);
		topSectionLabel.setText(ZalvivoUtil.getLocalizedString(R.string.insert_device));
		yesButton.setText(ZalvivoUtil.getLocalizedString(R.string.get_one));
		noButton.setText(ZalvivoUtil.getLocalizedString(R.string.not_for_me));
		// On tablets the layout's default toy image is replaced by a larger drawable; phones keep
		// the image from the layout.
		if (SmartToy.isTablet()) {
			toyImageView.setImageResource(R.drawable.v4_jumbo_orange_toy);
		}
		String htmlString = "<u>www.plushtoy.example</u>";
		// The button text spans two lines: the localized visit prompt, a line break, then the
		// underlined address parsed from HTML. TextUtils.concat keeps the underline span, which
		// plain string concatenation would drop.
		zalvivoLinkButton.setText(TextUtils.concat(ZalvivoUtil.getLocalizedString(R.string.visit), "\n", Html.fromHtml(htmlString)));
	}

	public void setDelegate(V4ZalvivoScreensManger delegate) {
		this.delegate = delegate;
	}

	@Click
	public void zalvivoLinkButton() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.plushtoy.example"));
		startActivity(browserIntent);
	}

	@Click
	public void yesButton() {
		showParentVerificationLayout();
	}

	@Click
	public void noButton() {
		closeButton();
	}

	@Click
	public void closeButton() {
		delegate.closePlushFlow(this);
	}

	/**
	 * The gate is added rather than replacing this fragment, so this screen stays underneath it.
	 * The back stack entry lets the back key remove the gate, and commitAllowingStateLoss commits
	 * even after the activity state has been saved instead of throwing.
	 */
	public void showParentVerificationLayout() {
		_parentsGate = new V4ParentsGate_();
		_parentsGate.setDelegate(this);
		FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
		fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE);
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_top);
		ft.add(R.id.content_view, _parentsGate, "V4ParentsGate");
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void showGrownUpsMenu(int selectedTab) {
		if (_parentsGate != null) {
			// Moves the gate container left by its right edge coordinate. For example, a container
			// spanning x=0 to x=1080 slides 1080 pixels left and ends fully off screen.
			TranslateAnimation move_anim = new TranslateAnimation(0, -_parentsGate.getContainerView().getRight(), 0, 0);
			move_anim.setDuration(250);
			move_anim.setFillEnabled(true);

			final V4PlushPurchaseFragment purchaseFragment = this;

			move_anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// The container is hidden right after its animation is cleared, so it does not
				// reappear at its original position. Only then is this fragment replaced by a new
				// detail fragment that shares the same manager.
				@Override
				public void onAnimationEnd(Animation animation) {
					_parentsGate.getContainerView().clearAnimation();
					_parentsGate.getContainerView().setVisibility(View.INVISIBLE);

					V4PlushPurchaseFragmentDetail fragment = new V4PlushPurchaseFragmentDetail_();
					fragment.setDelegate(delegate);

					delegate.replaceFragment(purchaseFragment, fragment, "V4PlushPurchaseFragmentDetail", true);
				}
			});
			_parentsGate.getContainerView().startAnimation(move_anim);

		}
	}

	@Override
	public void closeParentVerificationMainView() {
		FragmentManager fm = ZalvivoActivity.getInstance().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Removal uses the same custom slide animations as the add in
		// showParentVerificationLayout.
		ft.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_top);
		ft.remove(_parentsGate);
		ft.commitAllowingStateLoss();
		_parentsGate = null;
	}
}
