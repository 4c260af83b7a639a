package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyProfiles;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4PacksFragment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A pack whose activity says a clip shipped in the pack (the catalogue's pack 8, owned, which
 * comes after sign-in): the script's cSay plays the clip to its end and the script goes on,
 * storing its value for the child and ending, which reports the activity done.
 */
@RunWith(AppTestRunner.class)
public class PackClipTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void scriptGoesOnAfterSayingThePacksClip() throws Exception {
		AppSteps.addParent(server.local);
		AppRun app = AppRun.start(new File("target/pack-clip/app.log"));
		// The host's clips, each a second long as before, noting which the app plays.
		final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		ZalvivoMainScreenFragment main = AppSteps.signIn(app, AppSteps.EMAIL, "secret1");
		File clip = new File(SmartToyFileManager.audioPathForPack("8", "1"), "hello.mp3");
		app.waitUntil(15000, () -> clip.exists() && SmartToyFileManager.contentPacks().opt("8") != null,
				() -> "pack 8 did not come; calls: " + server.local.requests());
		app.tap(main, R.id.packs_rope_btn, 1000);
		V4PacksFragment packs = app.waitFor(V4PacksFragment.class, 5000);
		app.run(1000);
		AppSteps.tapPack(app, packs, "8");
		app.waitUntil(15000, () -> !server.local.requests("/api/customer-complete-activity").isEmpty(),
				() -> "the pack's activity did not end; calls: " + server.local.requests());

		List<LocalServer.Request> launch = server.local.requests("/api/customer-launch-pack");
		assertEquals(1, launch.size());
		assertEquals("8", launch.get(0).fields.get("packId"));
		assertTrue(played.contains(DataSource.toDataSource(clip.getPath())));
		assertEquals("hello", SmartToyProfiles.activeProfile().getValueFromJson("pack8Said"));
	}
}
