package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4PacksFragment;
import com.zalvivo.ui.v4.fragments.V4PlayPackItem;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import us.feras.ecogallery.EcoGallery;

/**
 * The packs rope button opens the packs screen with the catalogue's packs, two a gallery item, the
 * first run's pack first; a pack the account has not bought, without a subscription, shows its lock and a tap asks to connect the plush instead
 * of playing it; close goes back to the main screen.
 */
@RunWith(AppTestRunner.class)
public class PacksTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void unboughtPackAsksForThePlushAndCloseReturns() throws Exception {
		server.local.sellPack(RequiredPack.ID);
		AppRun app = AppRun.startAsGuest(new File("target/packs/app.log"));
		app.tap(app.waitFor(ZalvivoMainScreenFragment.class, 1000), R.id.packs_rope_btn, 1000);
		V4PacksFragment packs = app.waitFor(V4PacksFragment.class, 5000);
		app.run(1000);
		View root = packs.getView();
		EcoGallery gallery = (EcoGallery) root.findViewById(R.id.packsList);
		assertEquals(2, gallery.getCount()); // the catalogue's three games
		V4PlayPackItem item = (V4PlayPackItem) gallery.getSelectedView();
		assertEquals(RequiredPack.ID, item.getFirstItem().getPack().getPackID());
		assertEquals("8", item.getSecondItem().getPack().getPackID()); // owned: no lock
		assertEquals(View.INVISIBLE, item.getSecondItem().findViewById(R.id.packParentLock).getVisibility());
		assertEquals("GAMES", ((TextView) root.findViewById(R.id.categoryLabel)).getText().toString());
		assertEquals(View.VISIBLE, item.getFirstItem().findViewById(R.id.packParentLock).getVisibility());

		AppSteps.tapFirstPack(app, packs);
		app.run(1000);
		assertEquals(View.VISIBLE, root.findViewById(R.id.connectPlushLayout).getVisibility());
		assertTrue(packs.isResumed());
		assertTrue(server.local.requests("/api/customer-launch-pack").isEmpty());
		app.screenshot(new File("target/packs/locked.png"));

		app.tap(packs, R.id.closeButton, 1000);
		app.run(1000);
		assertFalse(packs.isAdded());
		ZalvivoMainScreenFragment main = app.waitFor(ZalvivoMainScreenFragment.class, 100);
		assertEquals(View.VISIBLE, main.getView().findViewById(R.id.packs_rope_btn).getVisibility());
	}
}
