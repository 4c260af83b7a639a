/*
 * Fills a valid card form without setting a card token, taps place order and waits for the alert
 * that follows. After its title and message are checked, the looper runs two more seconds before
 * the checks on the form and the server.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.v4.fragments.V4PlushBlockingView;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragmentDetail;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A card order the card processor gives no token for (its stand-in gives none unless a test sets
 * one): the processor's error shows, the form stays, and no order reaches the shop.
 */
@RunWith(AppTestRunner.class)
public class PlushOrderDeclinedTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void withoutATokenTheProcessorsErrorShowsAndNoOrderIsSent() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/plush-order-declined/app.log"));
		V4PlushPurchaseFragmentDetail checkout = PlushOrderTest.openCheckout(app);
		PlushOrderTest.fillCardForm(app, checkout, "4242 4242 4242 4242", Calendar.getInstance().get(Calendar.YEAR) + 1);
		AlertDialog alert = AppSteps.tapForAlert(app, checkout, R.id.placeOrderButton, 5000, "placing the order");
		assertEquals("Error", shadowOf(alert).getTitle().toString());
		assertEquals("Card payments are not available", shadowOf(alert).getMessage().toString());
		// Two more seconds give any late order request time to reach the server before the counts
		// below are read.
		app.run(2000);

		assertEquals(checkout, app.waitFor(V4PlushPurchaseFragmentDetail.class, 100));
		// No blocking view may still be added over the form.
		assertFalse(app.activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof V4PlushBlockingView && f.isAdded()));
		assertEquals(0, server.local.requests("/api/orders/checkout-order").size());
		// Both the request log and the server's stored orders must be empty.
		assertEquals(0, server.local.orders().size());
		app.screenshot(new File("target/plush-order-declined/declined.png"));
	}
}
