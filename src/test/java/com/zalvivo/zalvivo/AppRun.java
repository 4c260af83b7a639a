package com.zalvivo.zalvivo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs ZalvivoActivity in its host: the main looper's clock moves with real time, so the app's
 * executor threads and its main-thread work interleave as on a device. The host also does a
 * device's part for media: every clip the app plays has a length (one second).
 */
final class AppRun {
	private static final long STEP_MILLIS = 50;

	final ZalvivoActivity activity;

	private AppRun(ZalvivoActivity activity) {
		this.activity = activity;
	}

	static AppRun start(File logFile) throws Exception {
		logFile.getParentFile().mkdirs();
		ShadowLog.stream = new PrintStream(new FileOutputStream(logFile), true, "UTF-8");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return new AppRun(Robolectric.buildActivity(ZalvivoActivity.class).setup().get());
	}

	/** Lets the app run for the given real time. */
	void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += STEP_MILLIS) {
			Thread.sleep(STEP_MILLIS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
		}
	}

	/** Runs the app until a screen of the given class shows in content_view, at most timeoutMillis. */
	<T extends Fragment> T waitFor(Class<T> screen, long timeoutMillis) throws InterruptedException {
		for (long t = 0; t < timeoutMillis; t += STEP_MILLIS) {
			List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
			for (Fragment fragment : shown == null ? Collections.<Fragment>emptyList() : shown)
				if (screen.isInstance(fragment) && fragment.getId() == R.id.content_view && fragment.isResumed() && fragment.isVisible())
					return screen.cast(fragment);
			run(STEP_MILLIS);
		}
		throw new AssertionError("no " + screen.getSimpleName() + " after " + timeoutMillis + " ms; shown: "
				+ activity.getSupportFragmentManager().getFragments());
	}

	private static void letGoOfViewsAnimatedOut(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++)
				letGoOfViewsAnimatedOut(group.getChildAt(i));
		}
	}

	/** Taps a view of the given screen once it shows, as a finger would. */
	void tap(Fragment screen, int id, long timeoutMillis) throws InterruptedException {
		View view = screen.getView().findViewById(id);
		for (long t = 0; view.getVisibility() != View.VISIBLE && t < timeoutMillis; t += STEP_MILLIS)
			run(STEP_MILLIS);
		if (!view.performClick())
			throw new AssertionError("nothing handles a tap on " + activity.getResources().getResourceEntryName(id));
		run(STEP_MILLIS);
	}

	/**
	 * Writes what the window shows to a PNG file. The host draws no frames between screenshots,
	 * so views that animated out (their animations long over) are let go first, as a device's
	 * frames would have done.
	 */
	void screenshot(File png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		letGoOfViewsAnimatedOut(decor);
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(frame));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		try {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
