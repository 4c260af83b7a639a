/*
 * Stand-in for CardIOActivity of the card.io SDK, the camera screen that scans a payment card.
 * Start it with startActivityForResult; a scanned card would come back with resultCode
 * RESULT_CARD_INFO and the CreditCard under EXTRA_SCAN_RESULT. This stand-in has no scanner: it
 * closes at once with RESULT_CANCELED and no card.
 */
package io.card.payment;

import android.app.Activity;
import android.os.Bundle;

public class CardIOActivity extends Activity {
	/** Boolean extra: the scan must also ask for the expiry date. */
	public static final String EXTRA_REQUIRE_EXPIRY = "io.card.payment.requireExpiry";
	/** Boolean extra: the scan must also ask for the CVV. */
	public static final String EXTRA_REQUIRE_CVV = "io.card.payment.requireCVV";
	/** Boolean extra: no manual-entry screen when scanning is not possible. */
	public static final String EXTRA_SUPPRESS_MANUAL_ENTRY = "io.card.payment.suppressManual";
	/** Result extra holding the scanned CreditCard. */
	public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
	/** Result code of a scan that read a card. */
	public static final int RESULT_CARD_INFO = Activity.RESULT_FIRST_USER + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
