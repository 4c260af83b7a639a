package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draletix.AppTestRunner;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4PlushBlockingView;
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
 * The card form's check of the number before any payment: a number that fails its checksum is
 * refused on the form with its message; the card processor is not asked and no order reaches the
 * shop, even with a token to hand.
 */
@RunWith(AppTestRunner.class)
public class PlushCardNumberTest {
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

	/** Places the order; returns the toast it shows after checking that nothing was sent. */
	static String placeOrderRefused(AppRun app, LocalServer server, V4PlushPurchaseFragmentDetail checkout) throws Exception {
		app.tap(checkout, R.id.placeOrderButton, 1000);
		app.run(2000);
		assertEquals(checkout, app.waitFor(V4PlushPurchaseFragmentDetail.class, 100));
		assertFalse(app.activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof V4PlushBlockingView && f.isAdded()));
		assertEquals(0, server.requests("/api/orders/get-stripe-pub-key").size());
		assertEquals(0, server.requests("/api/orders/checkout-order").size());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void cardNumberFailingItsChecksumIsRefused() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/plush-card-number/app.log"));
		V4PlushPurchaseFragmentDetail checkout = PlushOrderTest.openCheckout(app);
		PlushOrderTest.fillCardForm(app, checkout, "4242 4242 4242 4241", Calendar.getInstance().get(Calendar.YEAR) + 1);
		assertEquals("Please enter correct card number.", placeOrderRefused(app, server.local, checkout));
	}
}
