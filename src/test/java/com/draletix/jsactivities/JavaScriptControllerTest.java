/*
 * Checks that loading an activity by handle picks the candidate with the best stored average
 * score. The Activities provider, registered under the test delegate's authority, answers any
 * query with activities "1" and "2" under "story". Their scores are stored as 0.2 and 0.9. The
 * Controller subclass records the id passed to the three-argument loadActivity instead of running
 * it. view() supplies a proxy SmartToyView whose calls do nothing.
 */
package com.draletix.jsactivities;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.draletix.ActivityScoringManager;
import com.draletix.AppTestRunner;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyUserPreferences;
import com.draletix.SmartToyView;
import com.draletix.TestDelegate;
import com.draletix.database.SmartToyDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

@RunWith(AppTestRunner.class)
public class JavaScriptControllerTest {

	/** Pack "p1" holds activities "1" and "2" under the handle "story"; their scripts are empty. */
	public static class Activities extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Selection, arguments and URI are ignored, so every query, whatever its filter, sees
			// both rows in this order.
			MatrixCursor cursor = new MatrixCursor(new String[] { "id", "handle", "script", "skipAction", "json" });
			cursor.addRow(new Object[] { "1", "story", "", "", "" });
			cursor.addRow(new Object[] { "2", "story", "", "", "" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Records the activity the handle resolves to instead of running it. */
	static class Controller extends JavaScriptController {
		String loaded;

		@Override
		public boolean loadActivity(String activityID, String activeContentPack, String activePackVersion) {
			loaded = activityID;
			return true;
		}
	}

	@Before
	public void setUp() {
		TestDelegate.install();
		SmartToyDatabase.setInstance(SmartToyFileManager.USERDEFAULTS_DB_NAME, null);
		SmartToyFileManager.init("test");
		Robolectric.setupContentProvider(Activities.class, TestDelegate.AUTHORITY);
		SmartToyUserPreferences.putString("ContentPacks", "{\"p1\":\"3\"}");
	}

	@Test
	public void bestScoredActivityWinsWhenItIsTheLastCandidate() {
		HashMap<String, String> scores = new HashMap<String, String>();
		scores.put("1", "0.2");
		scores.put("2", "0.9");
		ActivityScoringManager.sharedInstance().updateAvergaeActivityScores(scores);
		Controller controller = new Controller();
		controller.setDelegate(view());
		controller.setRunning(true);

		controller.loadActivity("story");

		// Activity "2" scores 0.9 against 0.2 for "1" and is also the provider's last row.
		assertEquals("2", controller.loaded);
	}

	/** A face that answers every call with null/false/0 (so not in silent mode). */
	public static SmartToyView view() {
		return (SmartToyView) Proxy.newProxyInstance(SmartToyView.class.getClassLoader(),
				new Class<?>[] { SmartToyView.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						Class<?> type = method.getReturnType();
						// A new one-element array of a primitive type holds its zero value, so
						// boolean methods give false, numeric ones 0 and char '\0'; void and
						// object returns give null.
						return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
					}
				});
	}
}
