package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserPreferences;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.objects.CustomizationItem;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.fragments.CustomizationFragment;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4ChooseProfileListItem;
import com.zalvivo.ui.v4.fragments.V4ChooseProfiles;
import com.zalvivo.ui.v4.fragments.V4UnlockCustomizations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cocos2d.nodes.CCNode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Dress-up for a signed-in child: the glasses every child owns go on the face (its accessory
 * sprite, tag 86 in the face, shows them), the choice is kept under the child's saved
 * customisation and sent to the server, and a second tap takes them off again; a locked item is not
 * put on, its tap offers the unlock prompt (the app offers no buying with coins: the toy unlocks items).
 */
@RunWith(AppTestRunner.class)
public class DressUpItemsTest {
	static final String EMAIL = "dressup@mail.example";
	private static final String OWNED_GLASSES = "c15";
	static final String LOCKED_GLASSES = "c18";
	private static final int ACCESSORY_SPRITE_TAG = 86;

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void ownedItemGoesOnAndIsKeptLockedItemIsNot() throws Exception {
		addParent(server.local);
		AppRun app = AppRun.start(new File("target/dress-up-items/app.log"));
		CustomizationFragment dressUp = openAsChild(app, server.local);
		String mia = SmartToyProfiles.activeProfileID();
		assertEquals(0, accessorySprites().size());

		View owned = cell(dressUp, OWNED_GLASSES);
		app.tap(owned.findViewById(R.id.button_custom_item));
		app.run(300);
		assertTrue(item(owned).isActive());
		assertTrue(owned.findViewById(R.id.button_custom_item).isSelected());
		assertFalse("the blank item is off", item(cell(dressUp, "c000")).isActive());
		assertEquals(OWNED_GLASSES, savedAccessory(mia));
		List<CCNode> sprites = accessorySprites();
		assertEquals(1, sprites.size());
		assertEquals(100, (int) sprites.get(0).getContentSize().width); // the glasses' frame in accessory_hipsterGlasses.plist
		app.screenshot(new File("target/dress-up-items/glasses.png"));
		JSONArray kept = waitForItems(app, server.local, mia, OWNED_GLASSES, true);
		assertTrue(new JSONObject(kept.getJSONObject(0).getString("json")).getBoolean("purchased"));

		// Tapped again, the glasses come off and the blank item is back.
		app.tap(owned.findViewById(R.id.button_custom_item));
		app.run(300);
		assertFalse(item(owned).isActive());
		assertTrue(item(cell(dressUp, "c000")).isActive());
		assertEquals("c000", savedAccessory(mia));
		assertEquals(0, accessorySprites().size());
		waitForItems(app, server.local, mia, OWNED_GLASSES, false);

		View locked = cell(dressUp, LOCKED_GLASSES);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_icon_view).getVisibility());
		app.tap(locked.findViewById(R.id.button_custom_item));
		app.waitFor(V4UnlockCustomizations.class, 3000);
		assertFalse(item(locked).isActive());
		assertFalse(item(locked).isPurchased());
		assertEquals("c000", savedAccessory(mia));
		assertEquals(0, accessorySprites().size());
		assertEquals(1, server.local.itemsOf(mia).length());
		app.screenshot(new File("target/dress-up-items/unlock.png"));
	}

	/** A parent with one child, Mia. */
	static void addParent(LocalServer server) throws Exception {
		server.addAccount(EMAIL, "secret1");
		server.addProfile(EMAIL, "Mia", "2014-05-2", "Girl");
	}

	/** The parent signs in; Mia is chosen as who's playing and opens dress-up, on its accessories. */
	static CustomizationFragment openAsChild(AppRun app, LocalServer server) throws Exception {
		ZalvivoMainScreenFragment main = AppSteps.signIn(app, EMAIL, "secret1");
		V4ChooseProfiles who = app.waitFor(V4ChooseProfiles.class, 3000);
		app.run(300);
		app.tap(((V4ChooseProfileListItem) ((ListView) who.getView().findViewById(R.id.profilesList)).getChildAt(0))
				.findViewById(R.id.rootView));
		app.run(500);
		assertEquals(server.profilesOf(EMAIL).getJSONObject(0).getString("id"), SmartToyProfiles.activeProfileID());
		app.tap(main, R.id.customization_rope_btn, 1000);
		CustomizationFragment dressUp = app.waitFor(CustomizationFragment.class, 3000);
		app.run(500);
		assertTrue("the accessories list opens", dressUp.getView().findViewById(R.id.button_accessory).isSelected());
		return dressUp;
	}

	/** The accessory the child's saved customisation holds. */
	static String savedAccessory(String profileId) throws Exception {
		return new JSONObject(SmartToyUserPreferences.getString("SavedCustomization-" + profileId, "")).getString("accessoryCategory");
	}

	static CustomizationItem item(View cell) {
		return (CustomizationItem) cell.getTag();
	}

	/** The list's cell of the given item. */
	static View cell(CustomizationFragment dressUp, String itemId) {
		ViewGroup list = (ViewGroup) dressUp.getView().findViewById(R.id.customization_items_list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (item(list.getChildAt(i)).getItemID().equals(itemId))
				return list.getChildAt(i);
		throw new AssertionError("no cell for " + itemId);
	}

	/** The face's accessory sprites. */
	static List<CCNode> accessorySprites() {
		List<CCNode> found = new ArrayList<CCNode>();
		collect(Zalvivo.sharedFace(), found);
		return found;
	}

	private static void collect(CCNode node, List<CCNode> found) {
		if (node.getTag() == ACCESSORY_SPRITE_TAG)
			found.add(node);
		for (CCNode child : node.getChildren())
			collect(child, found);
	}

	/** Runs the app until the server's record of the child's item says it is worn (or not); returns the child's records. */
	static JSONArray waitForItems(AppRun app, LocalServer server, String profileId, String itemId, boolean activated) throws Exception {
		return app.waitUntil(5000, () -> {
			JSONArray records = server.itemsOf(profileId);
			for (int i = 0; i < records.length(); i++)
				if (records.getJSONObject(i).getString("item").equals(itemId)
						&& new JSONObject(records.getJSONObject(i).getString("json")).getBoolean("activated") == activated)
					return records;
			return null;
		}, () -> "no record of " + itemId + (activated ? " on" : " off") + " for child " + profileId + ": " + server.itemsOf(profileId));
	}
}
