/*
 * Starts the app, fills the new-account form with matching passwords and taps create. It then
 * waits for the create-child screen. After that it checks the register request the server logged,
 * and that the app holds the server's new account id and token but no password.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyUserPreferences;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4CreateChild;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign up: the new-account screen registers the typed account on the server and moves on to the first child. */
@RunWith(AppTestRunner.class)
public class SignUpJobTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void createAccountRegistersAndAsksForTheFirstChild() throws Exception {
		AppRun app = AppRun.start(new File("target/sign-up/app.log"));
		V4SignupNewAccount signup = AppSteps.newAccountScreen(app);
		AppSteps.fillNewAccount(signup, "parent@mail.example", "tulip42", "tulip42");
		app.tap(signup, R.id.createAccountButton, 1000);
		app.waitFor(V4CreateChild.class, 10000);

		// Filtered by e-mail; exactly one register call is expected for the single tap.
		List<LocalServer.Request> register = server.local.requests("/api/customer-register", "email", "parent@mail.example");
		assertEquals(1, register.size());
		assertEquals("parent@mail.example", register.get(0).fields.get("email"));
		assertEquals("tulip42", register.get(0).fields.get("password"));
		// The request also carries a language code, expected here to be "en".
		assertEquals("en", register.get(0).fields.get("lng"));
		// The app now holds the account the server made, and calls with its token; it keeps no password.
		String[] account = server.local.idAndToken("parent@mail.example");
		// idAndToken returns null when the server has no such account, so this shows the server
		// created it.
		assertNotNull(account);
		assertEquals(account[0], SmartToyAccounts.getUserID());
		// The token is read from the "ApiToken" preference; the empty default makes a missing
		// token fail the comparison.
		assertEquals(account[1], SmartToyUserPreferences.getString("ApiToken", ""));
		assertTrue(SmartToyAccounts.isLoggedIn());
		assertNull(SmartToyAccounts.getUserPassword());
		app.screenshot(new File("target/sign-up/create-child.png"));
	}
}
