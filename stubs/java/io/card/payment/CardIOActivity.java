/*
 * Stand-in for CardIOActivity of the card.io SDK, the camera screen that scans a payment card.
 * Start it with startActivityForResult; a scanned card would come back with the CreditCard under
 * EXTRA_SCAN_RESULT. This stand-in has no scanner: it
 * closes at once with RESULT_CANCELED and no card.
 */
package io.card.payment;

import android.app.Activity;
import android.os.Bundle;

public class CardIOActivity extends Activity {
	/** Result extra holding the scanned CreditCard. */
	public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
