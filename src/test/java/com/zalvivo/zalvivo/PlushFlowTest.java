package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4PlushBlockingView;
import com.zalvivo.ui.v4.fragments.V4PlushFlow;
import com.zalvivo.ui.v4.fragments.V4PlushInputCode;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The host's screen is a phone's, so the plush flow is offered: Settings' "connect with a plush"
 * leaves the grown-ups menu for it; "yes" asks for the toy's code, which nobody confirms offline, so
 * nothing is unlocked; back returns to the main screen.
 */
@RunWith(AppTestRunner.class)
public class PlushFlowTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void codeUnconfirmedOfflineThenBackToMain() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/plush/app.log"));
		V4Tabs tabs = app.openGrownUpsMenu();
		app.tap(app.waitForIn(tabs.getChildFragmentManager(), V4Settings.class, 2000), R.id.connectWithPlush, 1000);
		V4PlushFlow flow = app.waitFor(V4PlushFlow.class, 5000);
		assertFalse(tabs.isAdded());

		app.tap(flow, R.id.yesButton, 1000);
		V4PlushInputCode code = app.waitFor(V4PlushInputCode.class, 3000);
		((EditText) code.getView().findViewById(R.id.codeTextField)).setText("123456");
		app.tap(code, R.id.actionButton, 1000);
		app.run(3000);
		assertEquals(code, app.waitFor(V4PlushInputCode.class, 100));
		assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("V4PlushConnected"));
		assertFalse(app.activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof V4PlushBlockingView && f.isAdded()));

		app.tap(code, R.id.backButton, 1000);
		app.run(1000);
		assertFalse(code.isAdded());
		app.waitFor(ZalvivoMainScreenFragment.class, 1000);
		app.screenshot(new File("target/plush/back.png"));
	}
}
