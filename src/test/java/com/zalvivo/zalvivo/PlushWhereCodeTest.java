/*
 * Seeds the local server with a parent account and one unlock code, signs in, and walks from the
 * grown-ups menu's settings through the plush flow's yes button and the code screen's "where"
 * button to reach the where-code screen. It then tries three inputs in a set order on that same
 * screen: empty, refused, then accepted. After each try it reads the server's request log and the
 * fragment manager. The order matters, because the request index read at the end depends on the
 * empty try sending nothing.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.zalvivo.ui.v4.fragments.V4PlushBlockingView;
import com.zalvivo.ui.v4.fragments.V4PlushConnected;
import com.zalvivo.ui.v4.fragments.V4PlushFlow;
import com.zalvivo.ui.v4.fragments.V4PlushInputCode;
import com.zalvivo.ui.v4.fragments.V4PlushWhereCode;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.utils.ZalvivoUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The plush flow's "Where is my code?" takes the code as the code screen does: an empty one gets
 * the length message and is not sent, one the server refuses gets its message, and only one that
 * unlocks goes on to "Connected!".
 */
@RunWith(AppTestRunner.class)
public class PlushWhereCodeTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void connectedOnlyWithACodeThatUnlocks() throws Exception {
		UnlockCodeTest.addParent(server.local);
		// Only this code is registered, so "AB12CD" below is refused by the server itself and not
		// by a check in the app.
		server.local.addUnlockCode("ZX42QP");
		AppRun app = AppRun.start(new File("target/plush-where-code/app.log"));
		AppSteps.signIn(app, AppSteps.EMAIL, "secret1");
		V4Tabs tabs = app.openGrownUpsMenu();
		app.tap(app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000), R.id.connectWithPlush, 1000);
		app.tap(app.waitFor(V4PlushFlow.class, 5000), R.id.yesButton, 1000);
		app.tap(app.waitFor(V4PlushInputCode.class, 3000), R.id.whereButton, 1000);
		V4PlushWhereCode where = app.waitFor(V4PlushWhereCode.class, 3000);

		// The field is still empty, so this tap should stop at the app's length check and show its
		// toast.
		app.tap(where, R.id.actionButton, 1000);
		assertEquals(ZalvivoUtil.getLocalizedString(R.string.digits_length_msg), ShadowToast.getTextOfLatestToast());
		app.run(1000);
		// No unlock request is logged even after running a second, which shows the empty code
		// never left the app.
		assertTrue(server.local.requests("/api/customer-unlock-code").isEmpty());

		AppSteps.type(where, R.id.codeTextField, "AB12CD");
		AlertDialog alert = AppSteps.tapForAlert(app, where, R.id.actionButton, 10000, "the code");
		// A refusal comes back as an alert carrying the server's message, not as a toast like the
		// length check.
		assertEquals("This unlock code is not valid.", shadowOf(alert).getMessage().toString());
		app.run(1000);
		// A 100 ms wait is enough because the screen should already be there; getting the same
		// instance back shows the refusal kept the screen in place.
		assertEquals(where, app.waitFor(V4PlushWhereCode.class, 100));
		assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("V4PlushConnected"));
		// No blocking view is still added after the refusal, so the screen is not left covered.
		assertFalse(app.activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof V4PlushBlockingView && f.isAdded()));

		AppSteps.type(where, R.id.codeTextField, "ZX42QP");
		app.tap(where, R.id.actionButton, 1000);
		app.waitFor(V4PlushConnected.class, 10000);
		// Index 1 is the accepted code and index 0 the refused "AB12CD". This holds only because
		// the empty try logged no request.
		assertEquals("ZX42QP", server.local.requests("/api/customer-unlock-code").get(1).fields.get("unlockCode"));
		assertTrue(SmartToyAccounts.isActiveSubscription());
		app.screenshot(new File("target/plush-where-code/connected.png"));
	}
}
