/*
 * Signs in a subscribed parent on the local server, opens dress-up as the only child, and checks
 * that the glasses DressUpItemsTest treats as locked carry no lock and go on with one tap. It
 * reuses DressUpItemsTest's static helpers for the account, the navigation, the cell lookup and
 * the face's accessory sprites, so a change to those helpers changes both tests.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyProfiles;
import com.zalvivo.ui.fragments.CustomizationFragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** With the toy's subscription on the account, the items a toy unlocks are the child's to wear: no lock, a tap puts them on. */
@RunWith(AppTestRunner.class)
public class DressUpSubscriberTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void subscriberChildWearsItemsOthersFindLocked() throws Exception {
		DressUpItemsTest.addParent(server.local);
		// The subscription is set on the server before the app starts and signs in.
		server.local.subscribe(DressUpItemsTest.EMAIL);
		AppRun app = AppRun.start(new File("target/dress-up-subscriber/app.log"));
		CustomizationFragment dressUp = DressUpItemsTest.openAsChild(app, server.local);
		String mia = SmartToyProfiles.activeProfileID();

		View glasses = DressUpItemsTest.cell(dressUp, DressUpItemsTest.LOCKED_GLASSES);
		// For a child without the subscription, this same item shows its lock icon as VISIBLE in
		// DressUpItemsTest, so this value is what the subscription changes.
		assertEquals(View.INVISIBLE, glasses.findViewById(R.id.lock_icon_view).getVisibility());
		app.tap(glasses.findViewById(R.id.button_custom_item));
		app.run(300);
		assertTrue(DressUpItemsTest.item(glasses).isActive());
		assertEquals(DressUpItemsTest.LOCKED_GLASSES, DressUpItemsTest.savedAccessory(mia));
		assertEquals(1, DressUpItemsTest.accessorySprites().size());
		assertTrue(dressUp.isVisible()); // no unlock prompt over it
		// A null result means no fragment was added under the tag "V4UnlockCustomizations", so a
		// tap on an unlocked item raised no prompt.
		assertEquals(null, app.activity.getSupportFragmentManager().findFragmentByTag("V4UnlockCustomizations"));
	}
}
