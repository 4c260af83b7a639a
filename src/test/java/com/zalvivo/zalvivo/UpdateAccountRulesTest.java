/*
 * Drives the Settings account-update form twice against the local server. The first pass sends an
 * e-mail already held by another account, plus a password. It checks that the refusal stops the
 * update after the e-mail call, keeps the old e-mail, and leaves the progress indicator hidden and
 * the window touchable. The second pass empties the e-mail field and sends only a password, then
 * checks that it goes out alone and the stored token still validates.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyUserPreferences;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.utils.ZalvivoUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Settings' account update, its other branches: an e-mail the server refuses leaves the password
 * unsent and the screen usable again; a password alone is sent on its own.
 */
@RunWith(AppTestRunner.class)
public class UpdateAccountRulesTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void refusedEmailSendsNoPasswordThenAPasswordAloneIsSent() throws Exception {
		AppSteps.addParent(server.local);
		// A second account already holding this e-mail, so the change to it is refused.
		server.local.addAccount("taken@mail.example", "other1");
		AppRun app = AppRun.start(new File("target/update-account-rules/app.log"));
		AppSteps.signIn(app, AppSteps.EMAIL, "secret1");
		V4Tabs tabs = app.openGrownUpsMenu();
		V4Settings settings = app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000);

		AppSteps.type(settings, R.id.editEmailTextField, "taken@mail.example");
		AppSteps.type(settings, R.id.editPasswordTextField, "tulip42");
		app.tap(settings, R.id.updateInfoButton, 1000);
		String refusal = "An account with this e-mail already exists.";
		AppSteps.waitForToast(app, refusal);
		app.run(200);
		// One e-mail request and no password request: the refusal ended the sequence before the
		// password was sent.
		assertEquals(1, server.local.requests("/api/customer-update-email").size());
		assertEquals(0, server.local.requests("/api/customer-update-password").size());
		assertEquals(AppSteps.EMAIL, SmartToyAccounts.getUserEmail());
		assertNull(SmartToyAccounts.getUserPassword());
		assertEquals(View.INVISIBLE, settings.getView().findViewById(R.id.logoutProgressIndicator).getVisibility());
		// A zero result from the mask means FLAG_NOT_TOUCHABLE is clear, so the window takes
		// touches again after the refusal.
		assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		// An empty e-mail field makes this second submit a password-only update.
		AppSteps.type(settings, R.id.editEmailTextField, "");
		AppSteps.type(settings, R.id.editPasswordTextField, "tulip42");
		app.tap(settings, R.id.updateInfoButton, 1000);
		AppSteps.waitForToast(app, ZalvivoUtil.getLocalizedString(R.string.password_updated));
		// Still the single e-mail request from the first pass, so no e-mail call was made this
		// time.
		assertEquals(1, server.local.requests("/api/customer-update-email").size());
		assertEquals("tulip42", server.local.requests("/api/customer-update-password").get(0).fields.get("password"));
		assertEquals(AppSteps.EMAIL, SmartToyAccounts.getUserEmail());
		assertNull(SmartToyAccounts.getUserPassword());
		// The "" default makes a missing ApiToken compare unequal to the server's token instead of
		// failing on null.
		assertEquals(server.local.idAndToken(AppSteps.EMAIL)[1], SmartToyUserPreferences.getString("ApiToken", ""));
		assertTrue(SmartToyAccounts.validateLoggedInUser());
	}
}
