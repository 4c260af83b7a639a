/*
 * Fills a valid card form, taps scan and takes the intent the app started for a result.
 * Robolectric then builds CardIOActivity from that intent, and its result code and intent are
 * handed back to the app's activity through receiveResult. Every card field is then compared with
 * what was typed.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.v4.fragments.V4PlushPurchaseFragmentDetail;

import io.card.payment.CardIOActivity;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The checkout's "scan card" starts the card scanner for a result; a scan that reads no card
 * (the scanner's stand-in cancels) leaves what the user typed on the form as it was.
 */
@RunWith(AppTestRunner.class)
public class PlushCardScanTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void cancelledScanLeavesTheForm() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/plush-card-scan/app.log"));
		V4PlushPurchaseFragmentDetail checkout = PlushOrderTest.openCheckout(app);
		int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
		PlushOrderTest.fillCardForm(app, checkout, "4242 4242 4242 4242", nextYear);
		// The month field's text is kept as the form shows it, since its format comes from the
		// form and not from the test.
		String month = PlushOrderTest.text(checkout, R.id.monthDayTextField);

		app.tap(checkout, R.id.scanButton, 1000);
		// This is null when nothing was started for a result, which the next assertion reports.
		ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertNotNull("no scanner started", started);
		assertEquals(CardIOActivity.class.getName(), started.intent.getComponent().getClassName());
		// The scanner runs and closes; its answer goes back to the app.
		Activity scanner = Robolectric.buildActivity(CardIOActivity.class, started.intent).setup().get();
		assertEquals(true, scanner.isFinishing());
		Intent answer = shadowOf(scanner).getResultIntent();
		// receiveResult pairs the intent with the app's pending request and delivers the code and
		// data to it; run(500) lets the form react.
		shadowOf(app.activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), answer);
		app.run(500);

		// A cancelled result carries no card, so the fields below must keep the typed values.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		assertEquals(checkout, app.waitFor(V4PlushPurchaseFragmentDetail.class, 100));
		assertEquals("4242 4242 4242 4242", PlushOrderTest.text(checkout, R.id.creditCardTextField));
		assertEquals("123", PlushOrderTest.text(checkout, R.id.cvvTextField));
		assertEquals(month, PlushOrderTest.text(checkout, R.id.monthDayTextField));
		assertEquals(String.valueOf(nextYear), PlushOrderTest.text(checkout, R.id.yearTextField));
		app.screenshot(new File("target/plush-card-scan/form.png"));
	}
}
