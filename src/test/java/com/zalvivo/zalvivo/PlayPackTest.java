package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4ChooseProfiles;
import com.zalvivo.ui.v4.fragments.V4PacksFragment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With a subscription, a pack the account has not bought plays from the packs screen once the child
 * has said who's playing: the screen goes, the launch is told to the server, and the pack's
 * activity scripts run in the JavaScript engine; the first stores its value for the child and logs
 * a milestone answer, which the server gets in the child's play-through of the pack, and each
 * activity's end reports that activity done.
 */
@RunWith(AppTestRunner.class)
public class PlayPackTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void tappedPackRunsItsActivityScript() throws Exception {
		server.local.sellPack(RequiredPack.ID);
		AppSteps.addParent(server.local);
		server.local.subscribe(AppSteps.EMAIL);
		AppRun app = AppRun.start(new File("target/play-pack/app.log"));
		ZalvivoMainScreenFragment main = AppSteps.signIn(app, AppSteps.EMAIL, "secret1");
		assertTrue(SmartToyAccounts.isActiveSubscription());
		// "Who's playing?" takes every touch until the child picks herself, which closes it.
		V4ChooseProfiles chooser = app.waitFor(V4ChooseProfiles.class, 2000);
		app.tap(((ListView) chooser.getView().findViewById(R.id.profilesList)).getChildAt(0).findViewById(R.id.rootView));
		app.run(500);
		assertFalse(chooser.isAdded());
		app.tap(main, R.id.packs_rope_btn, 1000);
		V4PacksFragment packs = app.waitFor(V4PacksFragment.class, 5000);
		app.run(1000);
		// The app's executor has one of its 20 threads free, the others busy (as with downloads): each job
		// there waits for the one before it, so an activity's report runs after the next has loaded.
		CountDownLatch busy = new CountDownLatch(1);
		CountDownLatch started = new CountDownLatch(19);
		for (int i = 0; i < 19; i++)
			SmartToyApplication.getInstance().runOnExecutor(() -> {
				started.countDown();
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			});
		try {
			started.await();
			AppSteps.tapFirstPack(app, packs);
			app.waitUntil(15000, () -> server.local.requests("/api/customer-complete-activity").size() >= 2,
					() -> "the pack's activities did not end; calls: " + server.local.requests());
			app.run(500);
		} finally {
			busy.countDown();
		}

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
		JSONObject json = new JSONObject(server.local.profilesOf(AppSteps.EMAIL).getJSONObject(0).getString("json"));
		assertEquals(RequiredPack.PLAYED, json.getString(RequiredPack.PLAYED_KEY));
		// Its milestone answer starts the child's play-through of the pack, goes to it as the first
		// question's and is no longer kept on the device.
		List<LocalServer.Request> start = server.local.requests("/api/playthrough-start");
		assertEquals(1, start.size());
		assertEquals(RequiredPack.ID, start.get(0).fields.get("packID"));
		assertEquals(profile, start.get(0).fields.get("profileID"));
		List<LocalServer.Request> answer = server.local.requests("/api/playthrough-update");
		assertEquals(1, answer.size());
		assertEquals("1", answer.get(0).fields.get("question"));
		assertEquals(RequiredPack.MILESTONE, answer.get(0).fields.get("status"));
		assertEquals(0, new JSONObject(SmartToyUserDefaults.getStringValue("PlayThroughResponses_ForPack" + RequiredPack.ID)).length());
		// The activities (rows 1 and 2 of the pack's database) ended and each was reported done once.
		List<LocalServer.Request> done = server.local.requests("/api/customer-complete-activity");
		assertEquals(2, done.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(String.valueOf(i + 1), done.get(i).fields.get("activityId"));
			assertEquals(profile, done.get(i).fields.get("profileId"));
		}
		app.screenshot(new File("target/play-pack/played.png"));
	}
}
