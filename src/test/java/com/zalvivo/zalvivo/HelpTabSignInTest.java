/*
 * A parent account is added to the local server, and the app starts as a guest and opens the
 * grown-ups menu through the main screen's showHelpTab. The guest then signs in from that menu's
 * Register screen, and the test passes once V4Profiles appears.
 */
package com.zalvivo.zalvivo;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4Profiles;
import com.zalvivo.ui.v4.fragments.V4Register;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.ui.v4.fragments.V4UIContainer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Opened on Help, as the plush flow's "contact support" does, the grown-ups menu lets a guest sign in there. */
@RunWith(AppTestRunner.class)
public class HelpTabSignInTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void aGuestSignsInFromTheHelpTab() throws Exception {
		AppSteps.addParent(server.local);
		AppRun app = AppRun.startAsGuest(new File("target/help-tab-sign-in/app.log"));
		app.waitFor(ZalvivoMainScreenFragment.class, 1000).showHelpTab();
		// V4Tabs lives in V4UIContainer's child fragment manager, and the tab screens live in
		// V4Tabs' own child manager, so each lookup goes one level down.
		V4Tabs tabs = app.waitForIn(app.waitFor(V4UIContainer.class, 1000).getChildFragmentManager(), V4Tabs.class, 3000);
		AppSteps.signInFromTabs(app, tabs, app.waitForIn(tabs.getChildFragmentManager(), V4Register.class, 3000), AppSteps.EMAIL, "secret1");
		app.waitForIn(tabs.getChildFragmentManager(), V4Profiles.class, 10000);
	}
}
