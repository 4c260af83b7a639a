package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.TextView;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4ParentsGate;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.ui.v4.fragments.V4UIContainer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Menu button → the parents' gate: a wrong answer keeps it shut, the x on an empty answer closes the
 * gate, and the product opens the grown-ups menu.
 */
@RunWith(AppTestRunner.class)
public class ParentsGateTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void onlyTheProductOpensTheGrownUpsMenu() throws Exception {
		AppRun app = AppRun.startAsGuest(new File("target/parents-gate/app.log"));
		app.tap(app.waitFor(ZalvivoMainScreenFragment.class, 1000), R.id.menu_dropdown_btn, 1000);
		V4ParentsGate gate = app.waitFor(V4ParentsGate.class, 5000);
		V4UIContainer container = app.waitFor(V4UIContainer.class, 1000);
		ImageButton action = (ImageButton) gate.getView().findViewById(R.id.actionButton);

		// No product of two digits from 1 to 9 is 0: the x takes the wrong digit back, the menu stays shut.
		app.tap(gate, R.id.btnZero, 1000);
		assertEquals(R.drawable.v4_input_x, shadowOf(action.getDrawable()).getCreatedFromResId());
		app.tap(gate, R.id.actionButton, 1000);
		app.run(500);
		assertEquals("", ((TextView) gate.getView().findViewById(R.id.answerTextField)).getText().toString());
		assertEquals(gate, app.waitFor(V4ParentsGate.class, 100));
		assertFalse(container.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof V4Tabs));

		// The x on an empty answer closes the gate; the menu button asks a new question.
		app.tap(gate, R.id.actionButton, 1000);
		app.run(1000);
		assertFalse(gate.isAdded());
		assertFalse(container.isAdded());
		app.tap(app.waitFor(ZalvivoMainScreenFragment.class, 100), R.id.menu_dropdown_btn, 1000);
		gate = app.waitFor(V4ParentsGate.class, 5000);
		container = app.waitFor(V4UIContainer.class, 1000);
		action = (ImageButton) gate.getView().findViewById(R.id.actionButton);

		for (char digit : app.gateAnswer(gate).toCharArray())
			app.tap(gate, AppRun.GATE_DIGITS[digit - '0'], 1000);
		assertEquals(R.drawable.v4_input_go, shadowOf(action.getDrawable()).getCreatedFromResId());
		app.tap(gate, R.id.actionButton, 1000);
		app.waitForIn(container.getChildFragmentManager(), V4Tabs.class, 3000);
		app.run(500); // the gate slides away and goes
		assertFalse(gate.isAdded());
	}
}
