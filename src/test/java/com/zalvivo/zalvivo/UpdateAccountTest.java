/*
 * Signs a parent in, submits a new e-mail and password in Settings, and checks what the local
 * server recorded and what the app keeps afterwards. The e-mail request must carry the account id
 * and the pre-update token, and it must come before the password request. Afterwards the server
 * knows the account only under the new e-mail. The app holds that e-mail and the new token, with
 * no password stored.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyUserPreferences;
import com.draletix.http.SmartToyServer;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.utils.ZalvivoUtil;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Settings' account fields: a new e-mail and password go to the server, the e-mail first; the
 * server's new token and the new credentials are what the app keeps, and they work.
 */
@RunWith(AppTestRunner.class)
public class UpdateAccountTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void newEmailAndPasswordReplaceTheOldOnes() throws Exception {
		String id = AppSteps.addParent(server.local);
		AppRun app = AppRun.start(new File("target/update-account/app.log"));
		AppSteps.signIn(app, AppSteps.EMAIL, "secret1");
		// Read before the update, because after it the old e-mail has no entry on the server.
		String oldToken = server.local.idAndToken(AppSteps.EMAIL)[1];
		V4Tabs tabs = app.openGrownUpsMenu();
		V4Settings settings = app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000);
		AppSteps.type(settings, R.id.editEmailTextField, "mom@mail.example");
		AppSteps.type(settings, R.id.editPasswordTextField, "tulip42");
		app.tap(settings, R.id.updateInfoButton, 1000);
		AppSteps.waitForToast(app, ZalvivoUtil.getLocalizedString(R.string.email_password_updated));
		// A successful update leaves the e-mail field empty.
		assertEquals("", ((EditText) settings.getView().findViewById(R.id.editEmailTextField)).getText().toString());

		List<LocalServer.Request> email = server.local.requests("/api/customer-update-email");
		List<LocalServer.Request> password = server.local.requests("/api/customer-update-password");
		assertEquals(1, email.size());
		assertEquals(1, password.size());
		assertEquals("mom@mail.example", email.get(0).fields.get("email"));
		assertEquals(id, email.get(0).fields.get("customerId"));
		// The e-mail call is authenticated with the token from before the update.
		assertEquals(oldToken, email.get(0).fields.get("token"));
		assertEquals("tulip42", password.get(0).fields.get("password"));
		assertEquals(id, password.get(0).fields.get("customerId"));
		List<LocalServer.Request> calls = server.local.requests();
		// Positions in the full request log give the order in which the server received the two
		// calls.
		assertTrue("the password follows the e-mail", calls.indexOf(email.get(0)) < calls.indexOf(password.get(0)));
		// The old e-mail no longer maps to an account, while the same id now sits under the new
		// e-mail.
		assertNull(server.local.idAndToken(AppSteps.EMAIL));
		String[] account = server.local.idAndToken("mom@mail.example");
		assertEquals(id, account[0]);

		// The app keeps the new e-mail and token, not the password; its own calls go through with
		// them, and the new password signs in.
		assertEquals("mom@mail.example", SmartToyAccounts.getUserEmail());
		assertNull(SmartToyAccounts.getUserPassword());
		assertEquals(account[1], SmartToyUserPreferences.getString("ApiToken", ""));
		assertTrue(SmartToyAccounts.validateLoggedInUser());
		// A fresh check of the new e-mail and password against the server, separate from the
		// stored token.
		assertTrue(SmartToyServer.validateCustomerWithEmail(SmartToyAccounts.getUserEmail(), "tulip42"));
		app.screenshot(new File("target/update-account/updated.png"));
	}
}
