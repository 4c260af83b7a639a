package com.zalvivo.zalvivo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.draletix.AppTestRunner;
import com.zalvivo.ui.fragments.ZalvivoMainScreenFragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/** In toy mode the accelerometer's shake and toss interrupt the awake toy with their reactions, each going back to the menu. */
@RunWith(AppTestRunner.class)
public class ToyModeMotionTest {
	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void shakeAndTossInToyModeRunTheirReactions() throws Exception {
		File log = new File("target/toy-motion/app.log");
		AppRun app = AppRun.startAsGuest(log);
		app.tap(app.waitFor(ZalvivoMainScreenFragment.class, 1000), R.id.helpButton, 1000); // app mode → toy mode
		app.run(500);
		AppSteps.tapFace(app, 1);
		AppSteps.runUntilHandle(app, "menu", 10000);

		// The device swung left and right, in m/s²: a shake.
		for (int i = 0; i < 4; i++)
			accelerate(app, i % 2 == 0 ? 15 : -15, 0, 9.8f);
		AppSteps.runUntilHandle(app, "accel.shake", 3000);
		AppSteps.runUntilHandle(app, "menu", 5000);

		app.run(2500); // a reaction holds off the next one for two seconds
		accelerate(app, 0, 0, 9.8f);
		// Thrown: no force felt while in the air.
		accelerate(app, 0, 0, 0);
		accelerate(app, 0, 0, 0);
		AppSteps.runUntilHandle(app, "accel.tossed", 3000);
		AppSteps.runUntilHandle(app, "menu", 5000);
		assertTrue(AppSteps.activitiesNotFound(log).isEmpty());
	}

	private static void accelerate(AppRun app, float x, float y, float z) throws Exception {
		SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
		app.run(50);
	}
}
