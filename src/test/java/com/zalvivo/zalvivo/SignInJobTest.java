/*
 * Seeds an account with one child, reaches the new-account screen and waits for its
 * play-without-account button to show. It keeps that button's label, then goes to sign in with the
 * account's e-mail and password. Once the start screen appears, it checks the login and
 * get-profiles requests the server logged, and the account and child the app now holds.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4SignupSignin;
import com.zalvivo.ui.v4.fragments.V4SignupStart;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign in: "have an account" on the new-account screen, then the account's e-mail and password; its children come from the server. */
@RunWith(AppTestRunner.class)
public class SignInJobTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void signInLoadsTheAccountAndItsChildren() throws Exception {
		// addAccount returns the customer id that the profiles request and the app's user id must
		// carry.
		String id = server.local.addAccount("known@mail.example", "secret1");
		server.local.addProfile("known@mail.example", "Mia", "2014-05-2", "Girl");
		AppRun app = AppRun.start(new File("target/sign-in/app.log"));
		V4SignupNewAccount signup = AppSteps.newAccountScreen(app);
		// Once any first-run download is over, as its "play without an account" tells.
		AppSteps.waitUntilShown(app, signup, R.id.playWOAccountButton, 20000);
		// The label is read here, before leaving the screen, so the sign-in screen's copy can be
		// compared with it.
		String playWithoutAccount = ((TextView) signup.getView().findViewById(R.id.playWOAccountButton)).getText().toString();
		app.tap(signup, R.id.haveAccountButton, 1000);
		V4SignupSignin signin = app.waitFor(V4SignupSignin.class, 5000);
		// Its "play without an account" reads as on the new-account screen.
		assertEquals(playWithoutAccount, ((TextView) signin.getView().findViewById(R.id.playWOAccountButton)).getText().toString());
		AppSteps.type(signin, R.id.emailAddressField, "known@mail.example");
		AppSteps.type(signin, R.id.passwordField, "secret1");
		app.tap(signin, R.id.signinButton, 1000);
		// Reaching the start screen marks the end of sign-in, so the server log is complete for
		// the checks below.
		app.waitFor(V4SignupStart.class, 10000);

		// Requests are filtered by e-mail; exactly one login shows the tap sent a single call.
		List<LocalServer.Request> login = server.local.requests("/api/customer-login", "email", "known@mail.example");
		assertEquals(1, login.size());
		assertEquals("known@mail.example", login.get(0).fields.get("email"));
		assertEquals("secret1", login.get(0).fields.get("password"));
		LocalServer.Request profiles = server.local.requests("/api/customer-get-profiles", "customerId", id).get(0);
		assertEquals(id, profiles.fields.get("customerId"));
		// idAndToken holds the id at index 0 and the token at index 1; the profiles call must
		// carry the token the login returned.
		assertEquals(server.local.idAndToken("known@mail.example")[1], profiles.fields.get("token"));
		assertTrue(SmartToyAccounts.isLoggedIn());
		assertEquals(id, SmartToyAccounts.getUserID());
		assertEquals(1, SmartToyProfiles.getProfiles().size());
		assertEquals("Mia", SmartToyProfiles.activeProfile().getName());
		// The only child on the server becomes the active profile, matched by its server id.
		assertEquals(server.local.profilesOf("known@mail.example").getJSONObject(0).getString("id"), SmartToyProfiles.activeProfileID());
		app.screenshot(new File("target/sign-in/start.png"));
	}
}
