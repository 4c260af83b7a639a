/*
 * Opens dress-up as a guest, taps the cocos2d face once, and checks that the main screen is back
 * in its closed state. The packs button's drawable must have turned from the X back to the packs
 * rope, and the dropdown menu must be visible again, as in CustomizationTest's close by the X.
 */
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

import org.cocos2d.nodes.CCDirector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A finger on Zalvivo's face while the dress-up view is open closes the view, as its X would. */
@RunWith(AppTestRunner.class)
public class FaceTouchClosesDressUpTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void touchOnTheFaceClosesDressUp() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/face-touch/app.log"));
		ZalvivoMainScreenFragment main = app.waitFor(ZalvivoMainScreenFragment.class, 1000);
		app.tap(main, R.id.customization_rope_btn, 1000);
		CustomizationFragment dressUp = app.waitFor(CustomizationFragment.class, 3000);
		app.run(500);
		assertTrue(dressUp.isVisible());

		// The face is drawn in the cocos2d director's OpenGL view, and isShown confirms that view
		// is on screen before the tap is sent.
		View face = CCDirector.sharedDirector().getOpenGLView();
		assertTrue("the face shows", face.isShown());
		AppSteps.tapFace(app, 1);
		// The rope buttons move with view animations, so the app runs for 1450 ms before their
		// state is read.
		app.run(1450);

		assertFalse(dressUp.isVisible());
		ImageView packsButton = (ImageView) main.getView().findViewById(R.id.packs_rope_btn);
		assertEquals(R.drawable.v4_rope_btn_packs, shadowOf(packsButton.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, main.getView().findViewById(R.id.menu_dropdown_btn).getVisibility());
	}
}
