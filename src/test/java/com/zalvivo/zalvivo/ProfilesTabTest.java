/*
 * Seeds a parent and adds Leo as a second child, then takes both children's ids from the server by
 * position. It signs in, switches the grown-ups tab host to its second tab and drives the profiles
 * list through rows found by their label text. Every server change is checked by polling the
 * server's stored profiles with waitForJson, because the app sends changes without blocking. The
 * list fragment is looked up again after each return from the likes screen, so row lookups go to
 * the one now shown.
 */
package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyProfiles;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.v4.fragments.V4EditLikes;
import com.zalvivo.ui.v4.fragments.V4InterestView;
import com.zalvivo.ui.v4.fragments.V4ProfileListItem;
import com.zalvivo.ui.v4.fragments.V4Profiles;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.ui.v4.fragments.V4TutorialPopupFragment;
import com.zalvivo.utils.ZalvivoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Profiles tab of a parent with two children: the list shows both; a tap makes the other child
 * the active one (its settings go to the server); edit opens the child's likes, where a colour is
 * kept on Done and delete removes the child from the server and the list.
 */
@RunWith(AppTestRunner.class)
public class ProfilesTabTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void switchEditAndDeleteChildren() throws Exception {
		AppSteps.addParent(server.local);
		server.local.addProfile(AppSteps.EMAIL, "Leo", "2013-01-9", "Boy");
		// The ids are taken by position: index 0 is the parent's first child and index 1 is Leo,
		// just appended. The list order asserted below expects the same order.
		String mia = server.local.profilesOf(AppSteps.EMAIL).getJSONObject(0).getString("id");
		String leo = server.local.profilesOf(AppSteps.EMAIL).getJSONObject(1).getString("id");
		AppRun app = AppRun.start(new File("target/profiles-tab/app.log"));
		app.soundUp();
		AppSteps.signIn(app, AppSteps.EMAIL, "secret1");
		V4Tabs tabs = app.openGrownUpsMenu();
		((TabHost) tabs.getView().findViewById(R.id.tabHost)).setCurrentTab(1);
		V4Profiles profiles = app.waitForIn(tabs.getChildFragmentManager(), V4Profiles.class, 2000);
		app.run(300);
		// Before any tap, the first child is the active one.
		assertEquals(mia, SmartToyProfiles.activeProfileID());
		// Besides the children, the list ends with a localized new-profile row.
		assertEquals(names("Mia", "Leo", ZalvivoUtil.getLocalizedString(R.string.new_profile)), names(profiles));
		assertEquals(View.VISIBLE, row(profiles, "Mia").findViewById(R.id.currentProfileTick).getVisibility());

		// A tap on Leo makes him the active child; he has no settings yet, so the app sends them.
		app.tap(row(profiles, "Leo").findViewById(R.id.rootView));
		// The switch takes effect locally at once; the server's copy is awaited separately below.
		assertEquals(leo, SmartToyProfiles.activeProfileID());
		assertEquals(View.VISIBLE, row(profiles, "Leo").findViewById(R.id.currentProfileTick).getVisibility());
		assertEquals(View.INVISIBLE, row(profiles, "Mia").findViewById(R.id.currentProfileTick).getVisibility());
		// The server copy of Leo's settings is polled until it holds the value, since the send
		// happens in the background.
		waitForJson(app, leo, "tutorial_completed", "false");
		// Exactly one edit request names Leo, so the switch sent his settings once.
		assertEquals(1, server.local.requests("/api/customer-edit-profile", "profileID", leo).size());

		// Edit Leo: purple, then Done, back to the list.
		app.tap(row(profiles, "Leo").findViewById(R.id.addEditButton));
		V4EditLikes likes = app.waitForIn(tabs.getChildFragmentManager(), V4EditLikes.class, 3000);
		// The tutorial popup covers the likes screen and is tapped away before the colour toggle
		// can be reached; Mia's edit below does not wait for it.
		app.tap(app.waitFor(V4TutorialPopupFragment.class, 2000), R.id.v3TutorialPopupRoot, 1000); // shown once
		assertEquals("Leo", ((TextView) likes.getView().findViewById(R.id.childNameLabel)).getText().toString());
		app.tap(likes.getView().findViewById(R.id.colorPurple).findViewById(R.id.interestToggle));
		app.tap(likes, R.id.doneEditingButton, 1000);
		// Looked up again after Done, so later row lookups use the list fragment now shown.
		profiles = app.waitForIn(tabs.getChildFragmentManager(), V4Profiles.class, 3000);
		// optString turns a stored number into text, so comparing with String.valueOf matches the
		// colour constant whether the server holds it as a number or a string.
		waitForJson(app, leo, "color", String.valueOf(V4InterestView.COLOR_PURPLE));

		// Edit Mia, then delete her.
		app.run(300);
		app.tap(row(profiles, "Mia").findViewById(R.id.addEditButton));
		likes = app.waitForIn(tabs.getChildFragmentManager(), V4EditLikes.class, 3000);
		assertEquals("Mia", ((TextView) likes.getView().findViewById(R.id.childNameLabel)).getText().toString());
		// The latest dialog before the tap is kept so the check below proves the delete tap opened
		// a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		app.tap(likes, R.id.deleteProfileButton, 1000);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm != before && confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // YES
		profiles = app.waitForIn(tabs.getChildFragmentManager(), V4Profiles.class, 5000);
		app.run(300);

		List<LocalServer.Request> delete = server.local.requests("/api/customer-delete-profile");
		assertEquals(1, delete.size());
		// The delete request names the child under "profileId", with a lowercase d, unlike the
		// edit request's "profileID".
		assertEquals(mia, delete.get(0).fields.get("profileId"));
		JSONArray left = server.local.profilesOf(AppSteps.EMAIL);
		assertEquals(1, left.length());
		assertEquals(leo, left.getJSONObject(0).getString("id"));
		assertEquals(names("Leo", ZalvivoUtil.getLocalizedString(R.string.new_profile)), names(profiles));
		// The app's own profile list shrinks to one as well, and Leo stays active after Mia is
		// removed.
		assertEquals(1, SmartToyProfiles.getProfiles().size());
		assertEquals(leo, SmartToyProfiles.activeProfileID());
		app.screenshot(new File("target/profiles-tab/after-delete.png"));
	}

	/**
	 * Returns the given names as a list in the same order, so it can be compared with the rows
	 * read by the other overload.
	 */
	private static List<String> names(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names)
			list.add(name);
		return list;
	}

	/** The names the list's rows show, top to bottom. */
	private static List<String> names(V4Profiles profiles) {
		ListView list = (ListView) profiles.getView().findViewById(R.id.profilesList);
		List<String> names = new ArrayList<String>();
		// getChildCount counts only the rows laid out on screen, so a list longer than the screen
		// would read short.
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.profileNameLabel)).getText().toString());
		return names;
	}

	/**
	 * Returns the first row whose label equals the name exactly.
	 */
	private static V4ProfileListItem row(V4Profiles profiles, String name) {
		ListView list = (ListView) profiles.getView().findViewById(R.id.profilesList);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = (TextView) list.getChildAt(i).findViewById(R.id.profileNameLabel);
			if (label.getText().toString().equals(name))
				return (V4ProfileListItem) list.getChildAt(i);
		}
		// The failure message lists the names shown, to make a missing row easy to diagnose.
		throw new AssertionError("no row " + name + " in " + names(profiles));
	}

	/** Runs the app until the child's settings on the server hold the given value. */
	private void waitForJson(AppRun app, String id, String key, String value) throws Exception {
		// The first lambda is evaluated repeatedly until it returns true or 5000 ms pass; the
		// second lambda builds the failure message from the server's current profiles.
		app.waitUntil(5000, () -> {
			JSONArray all = server.local.profilesOf(AppSteps.EMAIL);
			for (int i = 0; i < all.length(); i++) {
				JSONObject profile = all.getJSONObject(i);
				// Profiles with no "json" field, or a JSON null there, are skipped before parsing.
				// A missing key reads as an empty string and does not match.
				if (profile.getString("id").equals(id) && !profile.isNull("json")
						&& value.equals(new JSONObject(profile.getString("json")).optString(key)))
					return true;
			}
			return false;
		}, () -> "no " + key + " " + value + " in the settings of child " + id + ": " + server.local.profilesOf(AppSteps.EMAIL));
	}
}
