package com.zalvivo.zalvivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyStartupManager;
import com.draletix.SmartToyUserPreferences;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The first run's content download: while the required pack comes, the sign-up screen shows its
 * progress instead of "play without an account"; once it is in, the progress reads 100, the
 * button is back and the pack's files are on the device.
 */
@RunWith(AppTestRunner.class)
public class StartupDownloadJobTest {
	@Test
	public void requiredPackIsDownloadedWhileSignUpShowsProgress() throws Exception {
		LocalServer server = LocalServer.start();
		try {
			server.holdZips();
			AppRun app = AppRun.start(new File("target/startup-download/app.log"));
			V4SignupNewAccount signup = AppSteps.newAccountScreen(app);
			View root = signup.getView();
			assertEquals(View.INVISIBLE, root.findViewById(R.id.playWOAccountButton).getVisibility());
			assertEquals(View.VISIBLE, root.findViewById(R.id.downloadProgressBar).getVisibility());
			assertEquals(View.VISIBLE, root.findViewById(R.id.statusLabel).getVisibility());
			assertTrue(((ProgressBar) root.findViewById(R.id.downloadProgressBar)).getProgress() < 100);
			app.screenshot(new File("target/startup-download/downloading.png"));

			server.releaseZips();
			AppSteps.waitUntilShown(app, signup, R.id.playWOAccountButton, 15000);
			assertEquals(100, ((ProgressBar) root.findViewById(R.id.downloadProgressBar)).getProgress());
			assertEquals(View.INVISIBLE, root.findViewById(R.id.downloadProgressBar).getVisibility());
			assertFalse(SmartToyStartupManager.isPacksDownloadFirstRun());

			// The catalogue without a child, the pack's manifest, then its files by their locations.
			assertFalse(server.requests("/api/packs").get(0).fields.containsKey("profileID"));
			assertFalse(server.requests("/api/packs/" + RequiredPack.ID + "/versions/" + RequiredPack.VERSION).isEmpty());
			List<String> zips = new ArrayList<String>();
			for (LocalServer.Request zip : server.requests("/api/zip"))
				zips.add(zip.host + "?" + zip.query);
			assertTrue(zips.toString(), zips.contains("www.vendor.example?files[]=packs%2F7%2F3%2Factivities.sqlite&files[]=packs%2F7%2F3%2Faudio%2Fwelcome.mp3"));
			// And its thumbnail, from the content host.
			assertTrue(zips.toString(), zips.contains("www.content-host.example?files[]=packs/7/thumbnail.png"));
			FileInputStream in = new FileInputStream(SmartToyFileManager.databasePathForPack(RequiredPack.ID, RequiredPack.VERSION));
			try {
				assertArrayEquals(server.packFile(RequiredPack.ID, "activities.sqlite"), LocalServer.readAll(in));
			} finally {
				in.close();
			}
			// The sound from the zip's sub-folder too (the zip has no folder entries).
			File sound = new File(SmartToyFileManager.pathToPack(RequiredPack.ID, RequiredPack.VERSION), RequiredPack.SOUND);
			assertArrayEquals(server.packFile(RequiredPack.ID, RequiredPack.SOUND), Files.readAllBytes(sound.toPath()));
			assertEquals(RequiredPack.VERSION, new JSONObject(SmartToyUserPreferences.getString("ContentPacks", "{}")).optString(RequiredPack.ID));
			app.screenshot(new File("target/startup-download/done.png"));
		} finally {
			server.stop();
		}
	}
}
