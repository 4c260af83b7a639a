package com.draletix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyUserDefaults;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Started as the embedded toy, the library installs the bundled content: the default pack (5,
 * version 29) with its activities, the speech dictionary and the sleep sound.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlushHost.Radio.class)
public class BundledPackTest {
	@Test
	public void bundledPackIsInstalled() throws Exception {
		PlushHost.prepare();
		PlushApp.start(PlushHost.log("bundled-pack"));

		assertEquals("29", SmartToyFileManager.contentPacks().optString("5"));
		assertTrue(new File(SmartToyFileManager.databasePathForPack("5", "29")).isFile());
		assertTrue(SmartToyUserDefaults.getStringValue("Speech_Dictionary").contains("sleep"));
		assertTrue(new File(SmartToyFileManager.getSoundPath("SleepYawn")).isFile());
	}
}
