package com.draletix.embedded;

import static org.junit.Assert.assertEquals;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyCommunicationManager;
import com.draletix.SmartToyUserDefaults;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Commands the parent's phone sends over BLE reach the toy's message delegate: a handshake (which
 * pairs the toy with that parent) and a play request; an unknown operation and a command from
 * another parent, whom the delegate rejects, do not.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlushHost.Radio.class)
public class ParentCommandsTest {
	@Test
	public void handshakeAndPlayReachTheDelegateUnknownAndStrangersDoNot() throws Exception {
		PlushHost host = PlushHost.prepare();
		PlushApp toy = PlushApp.start(PlushHost.log("parent-commands"));
		host.pair();
		String activity = PlushApp.waitForTapRequest();

		host.phone.send(host, "HANDSHAKE", "parent-1", "parent-1");
		host.phone.send(host, "PLAY_ACTIVITY", activity, "parent-1");
		host.phone.send(host, "DANCE", "", "parent-1");
		host.phone.send(host, "PLAY_ACTIVITY", activity, "stranger-7");
		host.run(500);

		assertEquals(Arrays.asList("HANDSHAKE parent-1", "PLAY_ACTIVITY " + activity), toy.told);
		assertEquals("parent-1", SmartToyUserDefaults.getStringValue(SmartToyCommunicationManager.PARENTS_CUSTOMER_ID));
	}
}
