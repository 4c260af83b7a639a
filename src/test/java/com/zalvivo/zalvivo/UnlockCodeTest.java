package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.draletix.AppTestRunner;
import com.draletix.Pack;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyProfiles;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Settings' unlock code: the app sends the typed code for the signed-in account; the server's
 * "Unlocked" gives the account a subscription, which makes packs it has not bought playable.
 */
@RunWith(AppTestRunner.class)
public class UnlockCodeTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	/** A parent with one child, signed in; the first run's pack is not bought. */
	static void addParent(LocalServer server) throws Exception {
		server.sellPack(RequiredPack.ID);
		AppSteps.addParent(server);
	}

	/** The parent signs in, opens Settings, types the code and taps unlock; returns the alert that follows. */
	static AlertDialog submitCode(AppRun app, String code) throws Exception {
		AppSteps.signIn(app, AppSteps.EMAIL, "secret1");
		V4Tabs tabs = app.openGrownUpsMenu();
		V4Settings settings = app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000);
		assertFalse(SmartToy.isPackPurchased(requiredPack()));
		AppSteps.type(settings, R.id.unlockCodeInput, code);
		return AppSteps.tapForAlert(app, settings, R.id.unlockFeatureButton, 10000, "the code");
	}

	static Pack requiredPack() {
		for (Pack pack : SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID()))
			if (pack.getPackID().equals(RequiredPack.ID))
				return pack;
		throw new AssertionError("the child has no pack " + RequiredPack.ID);
	}

	@Test
	public void knownCodeUnlocksPacksNotBought() throws Exception {
		addParent(server.local);
		server.local.addUnlockCode("ZX42QP");
		AppRun app = AppRun.start(new File("target/unlock-code/app.log"));
		AlertDialog alert = submitCode(app, "ZX42QP");
		assertEquals("Unlocked", shadowOf(alert).getMessage().toString());

		List<LocalServer.Request> unlock = server.local.requests("/api/customer-unlock-code");
		assertEquals(1, unlock.size());
		String[] account = server.local.idAndToken(AppSteps.EMAIL);
		assertEquals("ZX42QP", unlock.get(0).fields.get("unlockCode"));
		assertEquals(account[0], unlock.get(0).fields.get("customerId"));
		assertEquals(account[1], unlock.get(0).fields.get("token"));
		// The account is checked again after the code; the server now reports the subscription.
		List<LocalServer.Request> calls = server.local.requests();
		List<LocalServer.Request> validate = server.local.requests("/api/customer-validate-customer");
		assertTrue(calls.indexOf(unlock.get(0)) < calls.indexOf(validate.get(validate.size() - 1)));
		assertTrue(SmartToyAccounts.isActiveSubscription());
		assertTrue(SmartToy.isPackPurchased(requiredPack()));
		app.screenshot(new File("target/unlock-code/unlocked.png"));
	}
}
