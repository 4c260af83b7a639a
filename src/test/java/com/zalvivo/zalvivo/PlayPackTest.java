package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4PacksFragment;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With a subscription, a pack the account has not bought plays from the packs screen: the screen
 * goes, the launch is told to the server, and the pack's activity script runs in the JavaScript
 * engine, stores its value for the child and ends, which reports the activity done.
 */
@RunWith(AppTestRunner.class)
public class PlayPackTest {
	private static final String EMAIL = "parent@mail.example";

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void tappedPackRunsItsActivityScript() throws Exception {
		server.local.sellPack(RequiredPack.ID);
		server.local.addAccount(EMAIL, "secret1");
		server.local.addProfile(EMAIL, "Mia", "2014-05-2", "Girl");
		server.local.subscribe(EMAIL);
		AppRun app = AppRun.start(new File("target/play-pack/app.log"));
		ZalvivoMainScreenFragment main = AppSteps.signIn(app, EMAIL, "secret1");
		assertTrue(SmartToyAccounts.isActiveSubscription());
		app.tap(main, R.id.packs_rope_btn, 1000);
		V4PacksFragment packs = app.waitFor(V4PacksFragment.class, 5000);
		app.run(1000);
		AppSteps.tapFirstPack(app, packs);
		for (long t = 0; server.local.requests("/api/customer-complete-activity").isEmpty(); t += 100) {
			if (t > 15000)
				throw new AssertionError("the pack's activity did not end; calls: " + server.local.requests());
			app.run(100);
		}
		app.run(500);

		assertFalse(packs.isAdded());
		String profile = SmartToyProfiles.activeProfileID();
		List<LocalServer.Request> launch = server.local.requests("/api/customer-launch-pack");
		assertEquals(1, launch.size());
		assertEquals(RequiredPack.ID, launch.get(0).fields.get("packId"));
		assertEquals(profile, launch.get(0).fields.get("profileId"));
		// The child had not activated the pack: playing it does.
		List<LocalServer.Request> activate = server.local.requests("/api/customer-activate-pack");
		assertEquals(1, activate.size());
		assertEquals(RequiredPack.ID, activate.get(0).fields.get("packId"));
		assertEquals(profile, activate.get(0).fields.get("profileId"));
		// The script's value, for the child on the device and on the server.
		assertEquals(RequiredPack.PLAYED, SmartToyProfiles.activeProfile().getValueFromJson(RequiredPack.PLAYED_KEY));
		JSONObject json = new JSONObject(server.local.profilesOf(EMAIL).getJSONObject(0).getString("json"));
		assertEquals(RequiredPack.PLAYED, json.getString(RequiredPack.PLAYED_KEY));
		// The activity (row 1 of the pack's database) ended and was reported done once.
		List<LocalServer.Request> done = server.local.requests("/api/customer-complete-activity");
		assertEquals(1, done.size());
		assertEquals("1", done.get(0).fields.get("activityId"));
		assertEquals(profile, done.get(0).fields.get("profileId"));
		app.screenshot(new File("target/play-pack/played.png"));
	}
}
