/*
 * Starts as a guest, which registers one guest account on the local server, then signs in as a
 * parent from the Profiles tab and logs out from Settings. The checks read the server's request
 * log: there is still one registration, and one login for the guest's e-mail using the password it
 * registered with. After that the app holds that guest's id again.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4Profiles;
import com.zalvivo.ui.v4.fragments.V4Register;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A guest who signed in as a parent from the Profiles tab and then logs out plays as the same guest
 * again: the app logs back in to the guest account it made and makes no other.
 */
@RunWith(AppTestRunner.class)
public class LogoutToGuestAgainTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void logoutReturnsToTheEarlierGuest() throws Exception {
		String parent = AppSteps.addParent(server.local);
		AppRun app = AppRun.startAsGuest(new File("target/logout-guest-again/app.log"));
		// The register request made during startAsGuest holds the guest's e-mail and password, and
		// both are matched against the later login.
		List<LocalServer.Request> register = server.local.requests("/api/customer-register");
		assertEquals(1, register.size());
		String guest = register.get(0).fields.get("email");

		V4Tabs tabs = app.openGrownUpsMenu();
		TabHost host = (TabHost) tabs.getView().findViewById(R.id.tabHost);
		// Tab 1 is Profiles, which for a guest shows V4Register, where the sign-in starts.
		host.setCurrentTab(1);
		AppSteps.signInFromTabs(app, tabs, app.waitForIn(tabs.getChildFragmentManager(), V4Register.class, 2000), AppSteps.EMAIL, "secret1");
		app.waitForIn(tabs.getChildFragmentManager(), V4Profiles.class, 10000);
		assertEquals(parent, SmartToyAccounts.getUserID());
		assertFalse(SmartToyAccounts.isGuestLoggedIn());

		host.setCurrentTab(0);
		V4Settings settings = app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000);
		app.tap(settings, R.id.logoutButton, 1000);
		// As in LogoutTest, the app runs in STEP_MILLIS steps until the tabs fragment is detached,
		// for at most 15 s.
		for (long t = 0; tabs.isAdded() && t < 15000; t += AppRun.STEP_MILLIS)
			app.run(AppRun.STEP_MILLIS);
		assertFalse("the grown-ups menu closes", tabs.isAdded());

		assertEquals(1, server.local.requests("/api/customer-register").size());
		List<LocalServer.Request> login = server.local.requests("/api/customer-login", "email", guest);
		assertEquals(1, login.size());
		// Equal passwords show the logout reused the guest credentials from the registration and
		// did not make new ones.
		assertEquals(register.get(0).fields.get("password"), login.get(0).fields.get("password"));
		assertTrue(SmartToyAccounts.isGuestLoggedIn());
		assertEquals(server.local.idAndToken(guest)[0], SmartToyAccounts.getUserID());
	}
}
