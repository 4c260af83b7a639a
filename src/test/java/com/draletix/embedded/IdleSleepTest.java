package com.draletix.embedded;

import static org.junit.Assert.assertEquals;

import com.draletix.AppTestRunner;
import com.draletix.jsactivities.JavaScriptController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * An activity the parent plays waits for a tap (its script thread arms the idle timer): after the
 * idle time the app is told to put the device to sleep; after a shake it is not.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlushHost.Radio.class)
public class IdleSleepTest {
	@Test
	public void toyFallsAsleepAfterItsIdleTimeButNotAfterAShake() throws Exception {
		PlushHost host = PlushHost.prepare();
		PlushApp toy = PlushApp.start(PlushHost.log("idle-sleep"));
		host.pair();
		String activity = PlushApp.waitForTapRequest();

		host.phone.send(host, "PLAY_ACTIVITY", activity, "parent-1");
		host.waitFor("a wait for a tap", 5000, () -> JavaScriptController.program().isWaitingForTap());
		int sleeps = toy.sleeps.get(); // (the bundled menu, which the play request replaced, may have slept)
		host.idle(Duration.ofSeconds(599));
		assertEquals(sleeps, toy.sleeps.get());
		host.idle(Duration.ofSeconds(2));
		assertEquals(sleeps + 1, toy.sleeps.get());

		host.phone.send(host, "PLAY_ACTIVITY", activity, "parent-1");
		host.waitFor("a wait for a tap", 5000, () -> JavaScriptController.program().isWaitingForTap());
		host.shake();
		host.idle(Duration.ofSeconds(601));
		assertEquals(sleeps + 1, toy.sleeps.get());
	}
}
