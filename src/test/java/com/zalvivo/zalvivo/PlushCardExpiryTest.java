package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;

import com.draletix.AppTestRunner;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragmentDetail;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The card form's check of the expiry before any payment: the date picker refuses a month already
 * past, and the order is then refused on the form for want of an expiry; the card processor is not
 * asked and no order reaches the shop, even with a token to hand.
 */
@RunWith(AppTestRunner.class)
public class PlushCardExpiryTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Before
	public void cardTokenToHand() {
		Stripe.setTestToken(new Token("tok_test"));
	}

	@After
	public void noCardToken() {
		Stripe.setTestToken(null);
	}

	@Test
	public void pastExpiryIsRefused() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/plush-card-expiry/app.log"));
		V4PlushPurchaseFragmentDetail checkout = PlushOrderTest.openCheckout(app);
		int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
		PlushOrderTest.fillCardForm(app, checkout, "4242 4242 4242 4242", lastYear);
		assertEquals("Please pick a future date.", ShadowToast.getTextOfLatestToast());
		assertEquals("2015", PlushOrderTest.text(checkout, R.id.yearTextField)); // the form's first text, not the date picked
		assertEquals("Please correct CVV code and expiry dates.", PlushCardNumberTest.placeOrderRefused(app, server.local, checkout));
	}
}
