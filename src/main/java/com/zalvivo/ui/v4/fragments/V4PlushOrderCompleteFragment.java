/*
 * Shows the confirmation screen at the end of the plush order flow. setValues stores the screens
 * manager and the email, address and total price strings. Once the layout's views are bound,
 * viewsPopulated applies fonts and fills the labels from those strings and from localized
 * resources. Both the done and close buttons hand the fragment back to the stored manager through
 * closePlushFlow, so setValues has to run before the views are bound and before any button is
 * tapped.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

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
@EFragment(R.layout.v4_plush_order_complete_fragment)
public class V4PlushOrderCompleteFragment extends BaseFragment implements Animation.AnimationListener {
	@ViewById
	AspectRatioImageButton closeButton;
	@ViewById
	Button doneButton;
	@ViewById
	TextView orderLabel, addressTitleLabel, addressLabel, emailTitleLabel, emailLabel, priceLabel;
	/**
	 * Set only by setValues; closeButton dereferences it without a check, so a tap before
	 * setValues throws NullPointerException.
	 */
	private V4ZalvivoScreensManger _delegate;
	private String _emailString, _addressString, _totalPriceString;

	public V4PlushOrderCompleteFragment() {
		super();
	}

	public void setValues(V4ZalvivoScreensManger delegate, String emailString, String addressString, String totalPriceString) {
		_delegate = delegate;
		_emailString = emailString;
		_addressString = addressString;
		_totalPriceString = totalPriceString;
	}

	@Override
	@AfterViews
	public void viewsPopulated() {
		super.viewsPopulated();
		updateLocalisedStrings();
	}

	/**
	 * The heading uses the antique typeface, while every other label and the done button use the
	 * Neue one. The three strings from setValues are shown as given, so a null one leaves its
	 * label empty.
	 */
	private void updateLocalisedStrings() {
		Typeface typefaceNeue = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		Typeface typefaceAntique = ZalvivoActivity.getInstance().antiqueOliveCompact;
		orderLabel.setTypeface(typefaceAntique);
		addressTitleLabel.setTypeface(typefaceNeue);
		addressLabel.setTypeface(typefaceNeue);
		emailTitleLabel.setTypeface(typefaceNeue);
		emailLabel.setTypeface(typefaceNeue);
		priceLabel.setTypeface(typefaceNeue);
		doneButton.setTypeface(typefaceNeue);
		orderLabel.setText(ZalvivoUtil.getLocalizedString(R.string.order_complete));
		addressTitleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.order_ship));
		addressLabel.setText(_addressString);
		emailTitleLabel.setText(ZalvivoUtil.getLocalizedString(R.string.confirmation_receipt));
		emailLabel.setText(_emailString);
		priceLabel.setText(_totalPriceString);
		doneButton.setText(ZalvivoUtil.getLocalizedString(R.string.done));

	}

	@Click
	public void doneButton() {
		closeButton();
	}

	@Click
	public void closeButton() {
		_delegate.closePlushFlow(this);
	}


	/**
	 * All three animation callbacks are empty; nothing in this class registers itself as a
	 * listener on an animation.
	 */
	@Override
	public void onAnimationStart(Animation arg0) {

	}

	@Override
	public void onAnimationEnd(Animation arg0) {

	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

}
