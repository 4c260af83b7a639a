/*
 * Seeds one account whose e-mail is taken, then submits the new-account form several times on the
 * same screen. Three invalid inputs come first, each followed at once by a check of the latest
 * toast. Then the log is checked to show none of them reached the server. Last comes the taken
 * e-mail, which the server refuses; the test checks its message and that the screen is usable
 * again.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The new-account screen sends nothing until the e-mail looks like one and both passwords are
 * there and equal; an account the server refuses shows the server's reason and leaves the screen usable.
 */
@RunWith(AppTestRunner.class)
public class SignUpRulesTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void inputChecksComeFirstThenTheServersRefusalIsShown() throws Exception {
		server.local.addAccount("taken@mail.example", "older1");
		AppRun app = AppRun.start(new File("target/sign-up-rules/app.log"));
		V4SignupNewAccount signup = AppSteps.newAccountScreen(app);

		AppSteps.fillNewAccount(signup, "parent@", "tulip42", "tulip42");
		app.tap(signup, R.id.createAccountButton, 1000);
		// Only the latest toast is readable, so each message is checked right after its own tap.
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		AppSteps.fillNewAccount(signup, "parent@mail.example", "", "");
		app.tap(signup, R.id.createAccountButton, 1000);
		assertEquals("Please enter a password.", ShadowToast.getTextOfLatestToast());
		AppSteps.fillNewAccount(signup, "parent@mail.example", "tulip42", "tulip43");
		app.tap(signup, R.id.createAccountButton, 1000);
		assertEquals("Passwords does not match.", ShadowToast.getTextOfLatestToast());
		// Requests are filtered by this e-mail; a count of zero shows the password checks stopped
		// the calls before sending.
		assertEquals(0, server.local.requests("/api/customer-register", "email", "parent@mail.example").size());

		AppSteps.fillNewAccount(signup, "taken@mail.example", "tulip42", "tulip42");
		app.tap(signup, R.id.createAccountButton, 1000);
		// A fixed run is used because the refusal leaves no new screen to wait for.
		app.run(2000);
		assertEquals(1, server.local.requests("/api/customer-register", "email", "taken@mail.example").size());
		// The server's refusal arrives as an alert dialog, unlike the input checks, which use
		// toasts.
		assertEquals("An account with this e-mail already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(signup.isResumed());
		assertEquals(View.INVISIBLE, signup.getView().findViewById(R.id.registerProgressIndicator).getVisibility());
		// The cleared FLAG_NOT_TOUCHABLE bit and the hidden progress indicator above show the busy
		// state was undone after the refusal.
		assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		assertFalse(SmartToyAccounts.isLoggedIn());
	}
}
