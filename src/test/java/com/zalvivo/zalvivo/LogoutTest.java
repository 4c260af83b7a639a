/*
 * Signs in a subscribed parent, logs out from Settings, and checks the outcome on both the app and
 * the local server. The server must have exactly one registration, for a new guest whose id and
 * token the app then holds, and that guest has no subscription. Settings are then opened again to
 * check they show the guest's set of options.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyUserPreferences;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Settings' log out: the grown-ups menu closes and the app goes on under a new guest account from
 * the server; the signed-in parent's subscription stays with the parent.
 */
@RunWith(AppTestRunner.class)
public class LogoutTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void logoutGoesOnAsAGuestWithoutTheSubscription() throws Exception {
		// addParent returns the parent's user id, which is later compared with the guest's id.
		String parent = AppSteps.addParent(server.local);
		server.local.subscribe(AppSteps.EMAIL);
		AppRun app = AppRun.start(new File("target/logout/app.log"));
		AppSteps.signIn(app, AppSteps.EMAIL, "secret1");
		assertTrue(SmartToyAccounts.isActiveSubscription());
		V4Tabs tabs = app.openGrownUpsMenu();
		V4Settings settings = app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000);
		// The plush connection option is hidden while the subscribed parent is signed in; after
		// logout it must show.
		assertEquals(View.GONE, settings.getView().findViewById(R.id.connectWithPlushLayout).getVisibility());

		app.tap(settings, R.id.logoutButton, 1000);
		// The menu does not close during the tap, so the app runs in STEP_MILLIS steps until the
		// tabs fragment is detached, for at most 15 s, and the assert below names the failure.
		for (long t = 0; tabs.isAdded() && t < 15000; t += AppRun.STEP_MILLIS)
			app.run(AppRun.STEP_MILLIS);
		assertFalse("the grown-ups menu closes", tabs.isAdded());
		app.waitFor(ZalvivoMainScreenFragment.class, 1000);

		List<LocalServer.Request> register = server.local.requests("/api/customer-register");
		assertEquals(1, register.size());
		String guest = register.get(0).fields.get("email");
		// The guest e-mail is generated, so the pattern only fixes the "guest" prefix and the
		// accounts.example domain.
		assertTrue(guest, guest.matches("guest.+@accounts\\.example"));
		assertFalse("the guest's password is not its e-mail's", guest.contains(register.get(0).fields.get("password")));
		// idAndToken gives the server's user id at index 0 and API token at index 1 for the
		// e-mail, and the app's stored values must match both.
		String[] account = server.local.idAndToken(guest);
		assertTrue(SmartToyAccounts.isLoggedIn());
		assertTrue(SmartToyAccounts.isGuestLoggedIn());
		assertEquals(account[0], SmartToyAccounts.getUserID());
		assertEquals(account[1], SmartToyUserPreferences.getString("ApiToken", ""));
		assertFalse(parent.equals(account[0]));
		assertFalse("the parent's subscription is not the guest's", SmartToyAccounts.isActiveSubscription());

		// Settings now offer the guest neither the account nor log out, but the plush connection.
		app.run(2000);
		settings = app.waitForIn(app.openGrownUpsMenu().getChildFragmentManager(), V4Settings.class, 2000);
		assertEquals(View.GONE, settings.getView().findViewById(R.id.logoutButton).getVisibility());
		assertEquals(View.GONE, settings.getView().findViewById(R.id.updateAccountLayout).getVisibility());
		assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.connectWithPlushLayout).getVisibility());
		app.screenshot(new File("target/logout/guest-settings.png"));
	}
}
