package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.v4.fragments.V4PlushOrderCompleteFragment;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragmentDetail;
import com.zalvivo.ui.v4.fragments.V4PlushWebView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Ordering the plush toy through PayPal: the checkout form with "PayPal", the billing address and
 * the e-mail; the app sends the order and opens the payment page the shop answers with in its web
 * view, which stays until PayPal confirms (here it never does: the order stays unpaid).
 */
@RunWith(AppTestRunner.class)
public class PlushPayPalTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void paypalOrderOpensThePaymentPage() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/plush-paypal/app.log"));
		V4PlushPurchaseFragmentDetail checkout = PlushOrderTest.openCheckout(app);
		app.tap(checkout, R.id.paypalButton, 1000);
		PlushOrderTest.typeAddress(checkout);
		app.tap(checkout, R.id.placeOrderButton, 1000);
		V4PlushWebView payment = app.waitFor(V4PlushWebView.class, 10000);

		List<JSONObject> orders = server.local.orders();
		assertEquals(1, orders.size());
		assertEquals("Paypal", orders.get(0).getString("processor"));
		assertEquals("sku-Orange", orders.get(0).getJSONArray("items").getJSONObject(0).getString("id"));
		assertEquals("orders/mobileconfirmation", orders.get(0).getString("confirmationURL"));
		String page = shadowOf((WebView) payment.getView().findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://www.playserver.example/"));
		app.run(1000);
		assertTrue(payment.isResumed());
		app.screenshot(new File("target/plush-paypal/payment.png"));

		// The page's redirect to the confirmation URL is loaded and, though it then starts loading
		// as well, completes the order once.
		WebView web = (WebView) payment.getView().findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String confirmation = "https://www.playserver.example/orders/mobileconfirmation?order=1";
		client.shouldOverrideUrlLoading(web, confirmation);
		client.onPageStarted(web, confirmation, null);
		app.waitFor(V4PlushOrderCompleteFragment.class, 3000);
		assertEquals(confirmation, shadowOf(web).getLastLoadedUrl());
		assertEquals(1, app.activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof V4PlushOrderCompleteFragment).count());
	}
}
