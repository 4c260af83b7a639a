package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4Help;
import com.zalvivo.ui.v4.fragments.V4LanguagesList;
import com.zalvivo.ui.v4.fragments.V4Register;
import com.zalvivo.ui.v4.fragments.V4Settings;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.ui.v4.fragments.V4UIContainer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The grown-ups menu opens on Settings; Profiles and Help switch in; the current tab's tap returns to
 * its first screen; back closes the menu.
 */
@RunWith(AppTestRunner.class)
public class GrownUpsTabsTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void tabsSwitchAndBackCloses() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/grown-ups-tabs/app.log"));
		V4Tabs tabs = app.openGrownUpsMenu();
		V4UIContainer container = app.waitFor(V4UIContainer.class, 1000);
		FragmentManager tabContent = tabs.getChildFragmentManager();
		TabWidget strip = ((TabHost) tabs.getView().findViewById(R.id.tabHost)).getTabWidget();
		app.waitForIn(tabContent, V4Settings.class, 2000);
		// The three tabs are a strip above their content.
		assertEquals(3, strip.getTabCount());
		View content = tabs.getView().findViewById(android.R.id.tabcontent);
		assertTrue(strip.getHeight() > 0 && strip.getBottom() <= content.getTop() && strip.getHeight() < content.getHeight());

		// A tab's tap selects it (TabWidget's own click handler); nobody is signed in, so Profiles offers an account.
		app.tap(strip.getChildTabViewAt(1));
		app.waitForIn(tabContent, V4Register.class, 2000);
		app.tap(strip.getChildTabViewAt(2));
		app.waitForIn(tabContent, V4Help.class, 2000);
		app.tap(strip.getChildTabViewAt(0));
		V4Settings settings = app.waitForIn(tabContent, V4Settings.class, 2000);

		// Deeper in a tab, a tap on that same tab goes back to its first screen.
		app.tap(settings, R.id.languageLayout, 1000);
		app.waitForIn(tabContent, V4LanguagesList.class, 2000);
		app.run(500);
		app.tap(strip.getChildTabViewAt(0));
		app.waitForIn(tabContent, V4Settings.class, 2000);

		app.tap(tabs, R.id.backButton, 2000);
		app.run(1500);
		ZalvivoMainScreenFragment main = app.waitFor(ZalvivoMainScreenFragment.class, 100);
		assertFalse(tabs.isAdded());
		assertNotEquals(View.VISIBLE, container.getView().findViewById(R.id.containerRoot).getVisibility());
		assertEquals(View.VISIBLE, main.getView().findViewById(R.id.packs_rope_btn).getVisibility());
		app.screenshot(new File("target/grown-ups-tabs/closed.png"));
	}
}
