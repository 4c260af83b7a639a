package com.zalvivo.zalvivo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInService;
import com.draletix.SmartToyUserDefaults;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.server.LocalServer;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;
import com.zalvivo.ui.v4.fragments.V4OnBoardingFive;
import com.zalvivo.ui.v4.fragments.V4OnBoardingFour;
import com.zalvivo.ui.v4.fragments.V4OnBoardingOne;
import com.zalvivo.ui.v4.fragments.V4OnBoardingSeven;
import com.zalvivo.ui.v4.fragments.V4OnBoardingSix;
import com.zalvivo.ui.v4.fragments.V4OnBoardingThree;
import com.zalvivo.ui.v4.fragments.V4OnBoardingTwo;
import com.zalvivo.ui.v4.fragments.V4ParentsGate;
import com.zalvivo.ui.v4.fragments.V4SignupBirthDate;
import com.zalvivo.ui.v4.fragments.V4SignupNewAccount;
import com.zalvivo.ui.v4.fragments.V4Tabs;
import com.zalvivo.ui.v4.fragments.V4TutorialPopupFragment;
import com.zalvivo.ui.v4.fragments.V4UIContainer;
import com.zalvivo.utils.ZalvivoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs ZalvivoActivity in its host: the main looper's clock moves with real time, so the app's
 * executor threads and its main-thread work interleave as on a device. The host also does a
 * device's part: every clip the app plays has a length (one second), its storage has 400 MB
 * free (Robolectric's reports none, and the app downloads nothing then), the Play store's
 * billing service binds (the stand-in store, which owns nothing), the audio visualizer reports a
 * device's capture sizes and rate (DeviceVisualizer) and an accelerometer is present.
 */
final class AppRun {
	static final long STEP_MILLIS = 50;

	final ZalvivoActivity activity;

	private AppRun(ZalvivoActivity activity) {
		this.activity = activity;
	}

	static AppRun start(File logFile) throws Exception {
		logFile.getParentFile().mkdirs();
		ShadowLog.stream = new PrintStream(new FileOutputStream(logFile), true, "UTF-8");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 102400, 102400, 102400);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingStandInService.class.getName()),
				new InAppBillingStandInService().onBind(null));
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return new AppRun(Robolectric.buildActivity(ZalvivoActivity.class).setup().get());
	}

	/**
	 * The visualizer's static ranges are native calls that Robolectric answers with null and 0;
	 * a device gives these (registered for every test in robolectric.properties).
	 */
	@Implements(Visualizer.class)
	public static final class DeviceVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			return 20000;
		}
	}

	/** The app's servers' stand-in on this machine for one test, with its catalogue (RequiredPack and two more). */
	static final class Server extends ExternalResource {
		LocalServer local;

		@Override
		protected void before() throws Throwable {
			local = LocalServer.start();
		}

		@Override
		protected void after() {
			local.stop();
		}
	}

	/**
	 * A later run, onboarding done, as GuestRunTest takes it (with a Server): "play without an
	 * account" on the new-account screen once the first run's download is in, until the main
	 * screen shows.
	 */
	static AppRun startAsGuest(File logFile) throws Exception {
		AppRun app = start(logFile);
		app.tap(AppSteps.newAccountScreen(app), R.id.playWOAccountButton, 15000);
		app.waitFor(ZalvivoMainScreenFragment.class, 10000);
		return app;
	}

	/** A later run that stopped after onboarding slide six, sound up: slide seven, then (no account yet) the birth date. */
	static AppRun startAtBirthDate(File logFile) throws Exception {
		AppRun app = start(logFile);
		SmartToyUserDefaults.putInt(V4ZalvivoScreensManger.ONBOARDING_FLOW_SHOWN, V4ZalvivoScreensManger.SCREEN_ONBOARDING_SIX);
		SmartToyUserDefaults.synchronize();
		app.soundUp();
		app.tap(app.waitFor(V4OnBoardingSeven.class, 15000), R.id.continueButton, 5000);
		app.waitFor(V4SignupBirthDate.class, 5000);
		return app;
	}

	/** The music stream at its top, as a user turns it up (the device starts muted). */
	void soundUp() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	/**
	 * A new user's part of a first run from onboarding slide one, which moves on once the sound is
	 * up: each slide's continue, a grown-up's birth date, then the new-account screen, whose first
	 * showing explains it in a popup that a tap closes.
	 */
	void walkFirstRunToNewAccount() throws InterruptedException {
		waitFor(V4OnBoardingOne.class, 15000);
		soundUp();
		for (Class<? extends Fragment> slide : Arrays.asList(V4OnBoardingTwo.class, V4OnBoardingThree.class, V4OnBoardingFour.class,
				V4OnBoardingFive.class, V4OnBoardingSix.class, V4OnBoardingSeven.class))
			tap(waitFor(slide, 5000), R.id.continueButton, 5000);
		V4SignupBirthDate birthDate = waitFor(V4SignupBirthDate.class, 5000);
		birthDate.onDateSet(null, 1980, 0, 1); // what the date picker hands back
		tap(birthDate, R.id.continueButton, 1000);
		waitFor(V4SignupNewAccount.class, 5000);
		tap(waitFor(V4TutorialPopupFragment.class, 2000), R.id.v3TutorialPopupRoot, 1000);
	}

	static final int[] GATE_DIGITS = { R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive,
			R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine };

	/** The product the parents' gate asks for, its factors read back from the words its label shows (in the app's language). */
	String gateAnswer(V4ParentsGate gate) {
		String question = ((TextView) gate.getView().findViewById(R.id.questionLabel)).getText().toString();
		int[] words = { R.string.zero, R.string.one, R.string.two, R.string.three, R.string.four, R.string.five,
				R.string.six, R.string.seven, R.string.eight, R.string.nine };
		Matcher m = Pattern.compile("(\\S+) x (\\S+) = \\?").matcher(question);
		if (!m.find())
			throw new AssertionError("no multiplication question: " + question);
		int product = 1;
		for (int g = 1; g <= 2; g++) {
			int factor = -1;
			for (int i = 0; i < words.length; i++)
				if (ZalvivoUtil.getLocalizedString(words[i]).equals(m.group(g)))
					factor = i;
			if (factor < 1)
				throw new AssertionError("not a digit's word: " + m.group(g));
			product *= factor;
		}
		return Integer.toString(product);
	}

	/** From the main screen: the menu button, then the right answer at the parents' gate; the tabs once settled. */
	V4Tabs openGrownUpsMenu() throws InterruptedException {
		tap(waitFor(ZalvivoMainScreenFragment.class, 1000), R.id.menu_dropdown_btn, 1000);
		V4ParentsGate gate = waitFor(V4ParentsGate.class, 5000);
		for (char digit : gateAnswer(gate).toCharArray())
			tap(gate, GATE_DIGITS[digit - '0'], 1000);
		tap(gate, R.id.actionButton, 1000);
		V4Tabs tabs = waitForIn(waitFor(V4UIContainer.class, 1000).getChildFragmentManager(), V4Tabs.class, 3000);
		View back = tabs.getView().findViewById(R.id.backButton);
		for (long t = 0; (gate.isAdded() || back.getVisibility() != View.VISIBLE) && t < 2000; t += STEP_MILLIS)
			run(STEP_MILLIS); // the gate slides away, the back button slides in
		run(300);
		return tabs;
	}

	/** Runs the app until a fragment of the given class is resumed and shown in the given manager. */
	<T extends Fragment> T waitForIn(FragmentManager manager, Class<T> screen, long timeoutMillis) throws InterruptedException {
		for (long t = 0; t < timeoutMillis; t += STEP_MILLIS) {
			List<Fragment> shown = manager.getFragments();
			for (Fragment fragment : shown == null ? Collections.<Fragment>emptyList() : shown)
				if (screen.isInstance(fragment) && fragment.isResumed() && fragment.isVisible())
					return screen.cast(fragment);
			run(STEP_MILLIS);
		}
		throw new AssertionError("no " + screen.getSimpleName() + " after " + timeoutMillis + " ms; shown: " + manager.getFragments());
	}

	/** Lets the app run for the given real time. */
	void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += STEP_MILLIS) {
			Thread.sleep(STEP_MILLIS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
		}
	}

	/**
	 * Runs the app until the condition gives a value (neither null nor false), at most timeoutMillis,
	 * and returns it; past that, fails with what the failure message gives then.
	 */
	<T> T waitUntil(long timeoutMillis, Callable<T> until, Callable<String> failure) throws Exception {
		for (long t = 0; t <= timeoutMillis; t += STEP_MILLIS) {
			T value = until.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			run(STEP_MILLIS);
		}
		throw new AssertionError(failure.call());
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
		tap(view);
	}

	/** Taps a view, as a finger would. */
	void tap(View view) throws InterruptedException {
		if (!view.performClick())
			throw new AssertionError("nothing handles a tap on " + view);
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
