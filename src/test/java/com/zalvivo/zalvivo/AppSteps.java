package com.zalvivo.zalvivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.contentprovider.SmartToyContentProvider;
import com.draletix.jsactivities.JavaScriptController;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4CreateChild;
import com.zalvivo.ui.v4.fragments.V4EditLikes;
import com.zalvivo.ui.v4.fragments.V4PackItem;
import com.zalvivo.ui.v4.fragments.V4PacksFragment;
import com.zalvivo.ui.v4.fragments.V4PlayPackItem;
import com.zalvivo.ui.v4.fragments.V4Register;
import com.zalvivo.ui.v4.fragments.V4Signin;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4SignupSignin;
import com.zalvivo.ui.v4.fragments.V4SignupStart;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.ui.v4.fragments.V4TutorialPopupFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2d.nodes.CCDirector;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.feras.ecogallery.EcoGallery;

/** Steps that several tests take on their way: the device, the account screens, the toy's activities. */
final class AppSteps {
	/** The e-mail of the parent that addParent puts on the server. */
	static final String EMAIL = "parent@mail.example";

	/** A parent (EMAIL, password secret1) with one child, Mia, on the server; returns the parent's account id. */
	static String addParent(LocalServer server) throws Exception {
		String id = server.addAccount(EMAIL, "secret1");
		server.addProfile(EMAIL, "Mia", "2014-05-2", "Girl");
		return id;
	}

	/** A later run, onboarding done as an earlier run left it: the new-account screen, its tutorial closed. */
	static V4SignupNewAccount newAccountScreen(AppRun app) throws Exception {
		// The splash reads it when its animation ends.
		SmartToyUserDefaults.putInt(V4ZalvivoScreensManger.ONBOARDING_FLOW_SHOWN, V4ZalvivoScreensManger.SCREEN_ONBOARDING_SEVEN);
		SmartToyUserDefaults.synchronize();
		V4SignupNewAccount signup = app.waitFor(V4SignupNewAccount.class, 15000);
		app.tap(app.waitFor(V4TutorialPopupFragment.class, 2000), R.id.v3TutorialPopupRoot, 1000);
		return signup;
	}

	/** Runs the app until the screen's view shows, at most timeoutMillis. */
	static void waitUntilShown(AppRun app, Fragment screen, int id, long timeoutMillis) throws Exception {
		View view = screen.getView().findViewById(id);
		for (long t = 0; view.getVisibility() != View.VISIBLE; t += AppRun.STEP_MILLIS) {
			if (t > timeoutMillis)
				throw new AssertionError(screen.getResources().getResourceEntryName(id) + " not shown after " + timeoutMillis + " ms");
			app.run(AppRun.STEP_MILLIS);
		}
	}

	/** What typing leaves in a field. */
	static void type(Fragment screen, int field, String text) {
		((EditText) screen.getView().findViewById(field)).setText(text);
	}

	static void fillNewAccount(V4SignupNewAccount signup, String email, String password, String confirm) {
		type(signup, R.id.emailAddressField, email);
		type(signup, R.id.passwordField, password);
		type(signup, R.id.confirmPasswordField, confirm);
	}

	/** Signs up through the new-account screen; returns the first-child screen that follows. */
	static V4CreateChild signUp(AppRun app, String email, String password) throws Exception {
		V4SignupNewAccount signup = newAccountScreen(app);
		fillNewAccount(signup, email, password, password);
		app.tap(signup, R.id.createAccountButton, 1000);
		return app.waitFor(V4CreateChild.class, 10000);
	}

	/**
	 * Signs up, then gives the first child a name, a gender (the dialog's choice: 0 the first, 1 the
	 * second) and a birthday (month from 0, as the date picker counts) and goes on; returns the likes
	 * screen that follows.
	 */
	static V4EditLikes signUpWithChild(AppRun app, String email, String password, String name, int genderChoice, int year, int month,
			int day) throws Exception {
		V4CreateChild child = signUp(app, email, password);
		app.tap(app.waitFor(V4TutorialPopupFragment.class, 2000), R.id.v3TutorialPopupRoot, 1000);
		type(child, R.id.childNameTextField, name);
		app.tap(child, R.id.childgendertextbox, 1000);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(genderChoice);
		app.tap(child, R.id.childbirthdaytxtBox, 1000);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(100);
		app.tap(child, R.id.continueButton, 1000);
		return app.waitFor(V4EditLikes.class, 10000);
	}

	/**
	 * Signs in an account the server holds through "have an account" (once the first run's
	 * download is over), then start: the main screen.
	 */
	static ZalvivoMainScreenFragment signIn(AppRun app, String email, String password) throws Exception {
		V4SignupNewAccount signup = newAccountScreen(app);
		waitUntilShown(app, signup, R.id.playWOAccountButton, 20000);
		app.tap(signup, R.id.haveAccountButton, 1000);
		V4SignupSignin signin = app.waitFor(V4SignupSignin.class, 5000);
		type(signin, R.id.emailAddressField, email);
		type(signin, R.id.passwordField, password);
		app.tap(signin, R.id.signinButton, 1000);
		app.tap(app.waitFor(V4SignupStart.class, 10000), R.id.startButton, 2000);
		return app.waitFor(ZalvivoMainScreenFragment.class, 10000);
	}

	/** Signs in an account the server holds through the grown-ups menu's create-account screen and its "have an account". */
	static void signInFromTabs(AppRun app, V4Tabs tabs, V4Register register, String email, String password) throws Exception {
		app.tap(register, R.id.haveAccountButton, 1000);
		V4Signin signin = app.waitForIn(tabs.getChildFragmentManager(), V4Signin.class, 2000);
		type(signin, R.id.emailAddressField, email);
		type(signin, R.id.passwordField, password);
		app.tap(signin, R.id.signinButton, 1000);
	}

	/** Runs the app until the latest toast says the text, at most 10 s. */
	static void waitForToast(AppRun app, String text) throws InterruptedException {
		for (long t = 0; !text.equals(ShadowToast.getTextOfLatestToast()) && t < 10000; t += AppRun.STEP_MILLIS)
			app.run(AppRun.STEP_MILLIS);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** Taps a view of the screen, then runs the app until a new alert shows, at most timeoutMillis; returns it. */
	static AlertDialog tapForAlert(AppRun app, Fragment screen, int id, long timeoutMillis, String after) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		app.tap(screen, id, 1000);
		return app.waitUntil(timeoutMillis, () -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != before && alert.isShowing() ? alert : null;
		}, () -> "no alert after " + after);
	}

	/** A finger's tap on the upper pack of the gallery's centred item (the packs screen lists two packs an item). */
	static void tapFirstPack(AppRun app, V4PacksFragment packs) throws Exception {
		EcoGallery gallery = (EcoGallery) packs.getView().findViewById(R.id.packsList);
		tapTile(app, gallery, ((V4PlayPackItem) gallery.getSelectedView()).getFirstItem());
	}

	/** A finger's tap on the given pack, the gallery's item that holds it centred first. */
	static void tapPack(AppRun app, V4PacksFragment packs, String packId) throws Exception {
		EcoGallery gallery = (EcoGallery) packs.getView().findViewById(R.id.packsList);
		for (int position = 0; position < gallery.getCount(); position++) {
			gallery.setSelection(position);
			app.run(300);
			V4PlayPackItem item = (V4PlayPackItem) gallery.getSelectedView();
			for (V4PackItem tile : new V4PackItem[] { item.getFirstItem(), item.getSecondItem() })
				if (tile.getPack() != null && tile.getPack().getPackID().equals(packId)) {
					tapTile(app, gallery, tile);
					return;
				}
		}
		throw new AssertionError("no pack " + packId + " on the packs screen");
	}

	private static void tapTile(AppRun app, EcoGallery gallery, View pack) throws Exception {
		Rect tile = new Rect();
		pack.getDrawingRect(tile);
		gallery.offsetDescendantRectToMyCoords(pack, tile);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, tile.centerX(), tile.centerY(), 0);
			gallery.dispatchTouchEvent(event);
			event.recycle();
		}
		app.run(50);
	}

	/** Taps Zalvivo's face the given number of times in quick succession (two make a double tap), as a finger would. */
	static void tapFace(AppRun app, int taps) throws Exception {
		View face = CCDirector.sharedDirector().getOpenGLView();
		for (int i = 0; i < taps; i++) {
			long down = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, face.getWidth() / 2f, face.getHeight() / 3f, 0);
				face.dispatchTouchEvent(event);
				event.recycle();
			}
			app.run(50);
		}
	}

	/** The handle of the activity the toy runs now, read from its installed pack; null when none runs. */
	static String runningHandle() {
		String id = JavaScriptController.program().getCurrentActivityID();
		if (id == null)
			return null;
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		JSONObject packs = SmartToyFileManager.contentPacks();
		for (Iterator<String> it = packs.keys(); it.hasNext();) {
			String pack = it.next();
			Uri uri = SmartToyContentProvider.ACTIVITIES_URI.buildUpon().appendQueryParameter("activity_id", id)
					.appendQueryParameter("content_pack_id", pack).appendQueryParameter("content_pack_version_id", packs.optString(pack)).build();
			Cursor cursor = resolver.query(uri, new String[] { "handle" }, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst())
					return cursor.getString(0);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return null;
	}

	/** Runs the app until the toy runs the handle's activity; returns the handles it ran on the way, that one last. */
	static List<String> runUntilHandle(AppRun app, String handle, long timeoutMillis) throws Exception {
		List<String> ran = new ArrayList<String>();
		for (long t = 0; ran.isEmpty() || !ran.get(ran.size() - 1).equals(handle); t += AppRun.STEP_MILLIS) {
			if (t > timeoutMillis)
				throw new AssertionError("no " + handle + " after " + timeoutMillis + " ms; ran " + ran);
			String now = runningHandle();
			if (now != null && (ran.isEmpty() || !ran.get(ran.size() - 1).equals(now)))
				ran.add(now);
			app.run(AppRun.STEP_MILLIS);
		}
		return ran;
	}

	/** The activities that the app's log says it could not find. */
	static List<String> activitiesNotFound(File log) throws Exception {
		List<String> missing = new ArrayList<String>();
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
			if (line.contains("Activity not found: "))
				missing.add(line.substring(line.indexOf("Activity not found: ") + 20));
		return missing;
	}
}
