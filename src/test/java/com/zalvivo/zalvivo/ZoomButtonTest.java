package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyUserDefaults;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The zoom button moves the user's app mode on (no toy sensed: 0 → 2, toy mode, the face zooms in and
 * the button offers to zoom out; then 2 → 1, app mode, and back out).
 */
@RunWith(AppTestRunner.class)
public class ZoomButtonTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void zoomButtonSwitchesToyAndAppMode() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/zoom/app.log"));
		ZalvivoMainScreenFragment main = app.waitFor(ZalvivoMainScreenFragment.class, 1000);
		ImageView zoom = (ImageView) main.getView().findViewById(R.id.helpButton);
		String key = String.format("AppMode-%s", SmartToyAccounts.getUserID());
		assertEquals(0, SmartToyUserDefaults.getIntValue(key));

		app.tap(main, R.id.helpButton, 1000);
		assertEquals(2, SmartToyUserDefaults.getIntValue(key));
		app.run(2000);
		assertEquals(R.drawable.v4_toggle_unzoom, shadowOf(zoom.getDrawable()).getCreatedFromResId());
		app.screenshot(new File("target/zoom/toy-mode.png"));

		app.tap(main, R.id.helpButton, 1000);
		assertEquals(1, SmartToyUserDefaults.getIntValue(key));
		app.run(2000);
		assertEquals(R.drawable.v4_toggle_zoom, shadowOf(zoom.getDrawable()).getCreatedFromResId());
	}
}
