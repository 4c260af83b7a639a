package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.CustomizationFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The customisation rope button opens the dress-up view; the X that takes the packs button's place closes it. */
@RunWith(AppTestRunner.class)
public class CustomizationTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void dressUpOpensAndCloses() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/customization/app.log"));
		ZalvivoMainScreenFragment main = app.waitFor(ZalvivoMainScreenFragment.class, 1000);
		ImageView packsButton = (ImageView) main.getView().findViewById(R.id.packs_rope_btn);

		app.tap(main, R.id.customization_rope_btn, 1000);
		CustomizationFragment dressUp = app.waitFor(CustomizationFragment.class, 3000);
		app.run(500);
		assertEquals(R.drawable.v4_dressup_x, shadowOf(packsButton.getDrawable()).getCreatedFromResId());
		assertTrue("the X shows", shows(packsButton));
		assertEquals(View.INVISIBLE, main.getView().findViewById(R.id.menu_dropdown_btn).getVisibility());

		app.tap(main, R.id.packs_rope_btn, 1000);
		app.run(1500);
		assertFalse(dressUp.isVisible());
		assertEquals(R.drawable.v4_rope_btn_packs, shadowOf(packsButton.getDrawable()).getCreatedFromResId());
		assertTrue("the packs button shows", shows(packsButton));
		assertEquals(View.VISIBLE, main.getView().findViewById(R.id.menu_dropdown_btn).getVisibility());
		assertEquals(View.VISIBLE, main.getView().findViewById(R.id.helpButton).getVisibility());
	}

	/**
	 * Whether a device draws the view (and lets it take taps): the main screen moves its rope buttons
	 * with view animations and leaves them INVISIBLE, shown while an animation that fills after holds them.
	 */
	private static boolean shows(View view) {
		return view.getVisibility() == View.VISIBLE || (view.getAnimation() != null && view.getAnimation().getFillAfter());
	}
}
