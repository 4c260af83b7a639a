/*
 * Checks the first-run startup download through the notifications it posts. setUp cuts every
 * network in Robolectric's ConnectivityManager shadow and registers one observer that records each
 * posted key, plus its first data item as "key=value". The offline test starts the download
 * through the application and expects a zero progress, a no-Wi-Fi notice and an untouched pack
 * counter. The other test drives progress by hand and checks the posted percentages, the
 * completion and that a second start stays silent. Both tests share the singleton observation
 * center and the manager's static state, so tearDown must clear the flag and unregister the
 * observer.
 */
package com.draletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.draletix.android.SmartToyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The first-run pack download with the network off, so nothing reaches www.playserver.example.
 * (With a network, startDownloading asks GET /api/packs through checkAndUpdateAllPacks(true); a
 * local server would need the hosts-file and trust-store setup of BUILD.md and that endpoint
 * returning packs tagged status:required with their version manifests and zips.)
 */
@RunWith(AppTestRunner.class)
public class SmartToyStartupManagerTest {

	/**
	 * Only these four keys are observed, so other notifications the manager posts never reach the
	 * recorded list.
	 */
	private static final String[] KEYS = { SmartToy.kStartupDownLoadProgress, SmartToy.kStartupDownLoadComplete,
			SmartToy.kStartupDownLoadNoWifi, SmartToy.kStartupDownLoadFoundWifi };

	private final List<String> posted = new ArrayList<String>();
	private final SmartToyObservationCenter.SmartToyObserver observer = new SmartToyObservationCenter.SmartToyObserver() {
		@Override
		public void handleNotification(String key, Object... data) {
			// A post with data is recorded as, for example, "key=37", so the progress test can cut
			// off the prefix and compare the numbers as strings.
			posted.add(data.length > 0 ? key + "=" + data[0] : key);
		}
	};

	@Before
	public void setUp() {
		// The delegate is installed first so that SmartToy has the Robolectric application as its
		// context before the connectivity service is used.
		TestDelegate.install();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		// The Wi-Fi and mobile entries are nulled as well as the active network, so no network
		// type is left for the availability check to find.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		// This guards the offline precondition: if the shadow setup stopped hiding the network,
		// the offline test would start asking the server.
		assertFalse(SmartToy.isNetworkAvailable());
		for (String key : KEYS) {
			SmartToyObservationCenter.getInstance().addObserver(key, observer);
		}
	}

	@After
	public void tearDown() {
		// ends the network check chain before the next test brings a network back
		SmartToyStartupManager.isStartupDownloadInProgress_ = false;
		for (String key : KEYS) {
			SmartToyObservationCenter.getInstance().removeObserver(key, observer);
		}
	}

	@Test
	public void offlineStartWaitsForWifiAndAsksTheServerNothing() throws Exception {
		// checkAndUpdateAllPacks(true) would reset this counter before asking for the pack list
		ContentPackDownloadManager._totalPacksToDownload = 7;
		SmartToyApplication.getInstance().startStartupDownloading();

		// Posts queued on the main looper only arrive when the looper idles, and waitFor does that
		// on each poll.
		waitFor(SmartToy.kStartupDownLoadNoWifi);
		// The extra 1.5 s and a final idle give a late found-Wi-Fi post the chance to arrive
		// before the test asserts that it is absent.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(SmartToy.kStartupDownLoadProgress + "=0", posted.get(0));
		assertFalse(posted.contains(SmartToy.kStartupDownLoadFoundWifi));
		assertTrue(SmartToyStartupManager.isFirstDownloadRunInProgress());
		// The counter still being 7 shows that the path which asks for the pack list never
		// started.
		assertEquals(7, ContentPackDownloadManager._totalPacksToDownload);
	}

	@Test
	public void progressWeighsPacksByFilesNeverGoesBackAndCompletionEndsTheFirstRun() throws Exception {
		SmartToyStartupManager.startDownloading(0);
		SmartToyStartupManager.setInProgressFileCounts("a", 30.0f);
		SmartToyStartupManager.setInProgressDictionary("a", 0.0f);
		SmartToyStartupManager.setInProgressFileCounts("b", 10.0f);
		SmartToyStartupManager.setInProgressDictionary("b", 0.0f);

		// Weights are 30 and 10 files, 40 in all: pack a at 0.5 gives 15/40 = 37.5%, which is
		// posted as 37.
		assertTrue(SmartToyStartupManager.progressUpdate(0.5f, "a"));   // 15 of 40 files
		// Adding all 10 files of b gives 25/40 = 62.5%, posted as 62; true means the progress
		// rose.
		assertTrue(SmartToyStartupManager.progressUpdate(1.0f, "b"));   // 25 of 40
		// Pack a at 0.2 gives 6 + 10 = 16/40 = 40%, which is below 62, so the call returns false,
		// posts nothing and the stored 62 stays.
		assertFalse(SmartToyStartupManager.progressUpdate(0.2f, "a"));  // a retry restarts lower
		assertEquals(62.0f, SmartToyStartupManager.getOldProgress(), 0.0f);

		SmartToyStartupManager.downloadComplete();
		shadowOf(Looper.getMainLooper()).idle();

		List<String> progress = new ArrayList<String>();
		for (String p : posted) {
			if (p.startsWith(SmartToy.kStartupDownLoadProgress)) {
				progress.add(p.substring(SmartToy.kStartupDownLoadProgress.length() + 1));
			}
		}
		// 0 comes from startDownloading and 100 from downloadComplete; the rejected update adds no
		// entry between them.
		assertEquals(Arrays.asList("0", "37", "62", "100"), progress);
		assertTrue(posted.contains(SmartToy.kStartupDownLoadComplete));
		assertFalse(SmartToyStartupManager.isStartupDownloadInProgress_);
		assertFalse(SmartToyStartupManager.isPacksDownloadFirstRun());

		// once the first run is done, a new start does nothing
		posted.clear();
		// With the first run over, this start posts nothing and leaves the flag false.
		SmartToyStartupManager.startDownloading(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SmartToyStartupManager.isStartupDownloadInProgress_);
		assertTrue(posted.isEmpty());
	}

	private void waitFor(String entry) throws InterruptedException {
		// Bounded at 100 rounds of 50 ms, about 5 s, before the assertion below reports the
		// missing key.
		for (int i = 0; i < 100 && !posted.contains(entry); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(entry + " was not posted", posted.contains(entry));
	}
}
