/*
 * Checks that an unlock code the local server was never given is refused. Unlike UnlockCodeTest,
 * no addUnlockCode call is made. The parent is set up and signs in through UnlockCodeTest's
 * helpers before the code is submitted. The test then checks the alert text, the 400 status of the
 * first unlock request, and that neither a subscription nor the required pack became active.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.draletix.AppTestRunner;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A code the server does not know: its message shows and nothing is unlocked. */
@RunWith(AppTestRunner.class)
public class UnlockCodeRefusedTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void unknownCodeUnlocksNothing() throws Exception {
		UnlockCodeTest.addParent(server.local);
		AppRun app = AppRun.start(new File("target/unlock-code-refused/app.log"));
		AlertDialog alert = UnlockCodeTest.submitCode(app, "AB12CD");
		assertEquals("This unlock code is not valid.", shadowOf(alert).getMessage().toString());
		// get(0) is the first unlock-code request the server recorded.
		assertEquals(400, server.local.requests("/api/customer-unlock-code").get(0).status);
		// Runs the app one more second so later work from the refused request can finish before
		// account state is read.
		app.run(1000);
		assertFalse(SmartToyAccounts.isActiveSubscription());
		// requiredPack throws AssertionError when the active child has no such pack, so a missing
		// pack also fails here.
		assertFalse(SmartToy.isPackPurchased(UnlockCodeTest.requiredPack()));
	}
}
