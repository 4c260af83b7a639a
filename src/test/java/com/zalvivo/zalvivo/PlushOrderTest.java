package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.draletix.AppTestRunner;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;
import com.zalvivo.ui.fragments.DatePickerFragment;
import com.zalvivo.ui.v4.fragments.V4ParentsGate;
import com.zalvivo.ui.v4.fragments.V4PlushFlow;
import com.zalvivo.ui.v4.fragments.V4PlushOrderCompleteFragment;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragment;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragmentDetail;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Ordering the plush toy by card: Settings' "connect with a plush", "not yet", "get one", the
 * parents' gate, then the checkout form, which loads the shop's toys and a shipping quote. The
 * card processor turns the card into a token (here the test's own), the app sends the order with
 * that token and the address, and the order-complete screen shows what was ordered.
 */
@RunWith(AppTestRunner.class)
public class PlushOrderTest {
	static final String EMAIL = "parent@mail.example";

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@After
	public void noCardToken() {
		Stripe.setTestToken(null);
	}

	/** From a guest's main screen to the checkout form, once its shipping quote shows. */
	static V4PlushPurchaseFragmentDetail openCheckout(AppRun app) throws Exception {
		V4Tabs tabs = app.openGrownUpsMenu();
		app.tap(app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000), R.id.connectWithPlush, 1000);
		app.tap(app.waitFor(V4PlushFlow.class, 5000), R.id.notYetButton, 1000);
		app.tap(app.waitFor(V4PlushPurchaseFragment.class, 3000), R.id.yesButton, 1000);
		V4ParentsGate gate = app.waitFor(V4ParentsGate.class, 3000);
		for (char digit : app.gateAnswer(gate).toCharArray())
			app.tap(gate, AppRun.GATE_DIGITS[digit - '0'], 1000);
		app.tap(gate, R.id.actionButton, 1000);
		V4PlushPurchaseFragmentDetail checkout = app.waitFor(V4PlushPurchaseFragmentDetail.class, 5000);
		TextView total = (TextView) checkout.getView().findViewById(R.id.placeOrderLabel);
		app.waitUntil(10000, () -> !total.getText().toString().endsWith("-"), () -> "no shipping quote: " + total.getText());
		return checkout;
	}

	/** "Pay by card", then the card, its expiry picked in the date picker, the billing address and the e-mail. */
	static void fillCardForm(AppRun app, V4PlushPurchaseFragmentDetail checkout, String number, int expiryYear) throws Exception {
		app.tap(checkout, R.id.actionButton, 1000);
		AppSteps.type(checkout, R.id.creditCardTextField, number);
		AppSteps.type(checkout, R.id.cvvTextField, "123");
		pickExpiry(app, checkout, expiryYear, Calendar.JUNE);
		typeAddress(checkout);
	}

	/** The billing address and the e-mail, as every way to pay asks for them. */
	static void typeAddress(V4PlushPurchaseFragmentDetail checkout) {
		AppSteps.type(checkout, R.id.firstNameTextField, "Ada");
		AppSteps.type(checkout, R.id.lastNameTextField, "Lovelace");
		AppSteps.type(checkout, R.id.addressTextField, "1 Main St");
		AppSteps.type(checkout, R.id.cityTextField, "Springfield");
		AppSteps.type(checkout, R.id.stateTextField, "IL");
		AppSteps.type(checkout, R.id.zipTextField, "62701");
		AppSteps.type(checkout, R.id.emailTextField, EMAIL);
	}

	/** Taps the expiry field and sets the date picker that opens to the first of the month. */
	static void pickExpiry(AppRun app, V4PlushPurchaseFragmentDetail checkout, int year, int month) throws Exception {
		app.tap(checkout, R.id.monthDayTextField, 1000);
		app.run(200);
		DatePickerFragment picker = (DatePickerFragment) checkout.getFragmentManager().findFragmentByTag("credit_card_date_picker");
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		dialog.updateDate(year, month, 1);
		app.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		app.run(200);
	}

	static String text(V4PlushPurchaseFragmentDetail checkout, int id) {
		return ((TextView) checkout.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void cardOrderIsSentWithTheTokenAndAddress() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/plush-order/app.log"));
		V4PlushPurchaseFragmentDetail checkout = openCheckout(app);
		assertEquals("type=Physical", server.local.requests("/api/orders/get-skus").get(0).body);
		JSONObject quote = new JSONObject(server.local.requests("/api/orders/calculate-order").get(0).body);
		assertEquals("US", quote.getString("shippingCountry"));
		assertEquals("sku-Orange", quote.getJSONArray("items").getJSONObject(0).getString("id"));
		assertEquals("Total: $29.99", text(checkout, R.id.placeOrderLabel));

		int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
		fillCardForm(app, checkout, "4242 4242 4242 4242", nextYear);
		assertEquals(String.valueOf(nextYear), text(checkout, R.id.yearTextField));
		Stripe.setTestToken(new Token("tok_test"));
		app.tap(checkout, R.id.placeOrderButton, 1000);
		V4PlushOrderCompleteFragment complete = app.waitFor(V4PlushOrderCompleteFragment.class, 10000);

		assertEquals(1, server.local.requests("/api/orders/get-stripe-pub-key").size());
		List<JSONObject> orders = server.local.orders();
		assertEquals(1, orders.size());
		JSONObject order = orders.get(0);
		assertEquals("Stripe", order.getString("processor"));
		assertEquals("tok_test", order.getString("StripeToken"));
		assertEquals("sku-Orange", order.getJSONArray("items").getJSONObject(0).getString("id"));
		assertEquals(EMAIL, order.getString("email"));
		for (String side : new String[] { "billing", "shipping" }) {
			assertEquals("Ada", order.getString(side + "FirstName"));
			assertEquals("Lovelace", order.getString(side + "LastName"));
			assertEquals("1 Main St", order.getString(side + "Street"));
			assertEquals("Springfield", order.getString(side + "City"));
			assertEquals("IL", order.getString(side + "State"));
			assertEquals("62701", order.getString(side + "Zip"));
			assertEquals("US", order.getString(side + "Country"));
		}

		assertEquals(EMAIL, ((TextView) complete.getView().findViewById(R.id.emailLabel)).getText().toString());
		assertEquals("Ada Lovelace\n1 Main St\nSpringfield, IL 62701\nUnited States",
				((TextView) complete.getView().findViewById(R.id.addressLabel)).getText().toString());
		assertEquals("Total: $29.99", ((TextView) complete.getView().findViewById(R.id.priceLabel)).getText().toString());
		app.screenshot(new File("target/plush-order/complete.png"));
	}
}
