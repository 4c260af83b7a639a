package com.draletix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draletix.AppTestRunner;
import com.draletix.SmartToy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import playserver.SocketRelay;

/**
 * Over the relay (socket.io): the toy's socket connects at start; once its parent is online, a
 * "message" asking for networks reaches the delegate and the toy's answer goes out through the
 * relay's POST /socketIO.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlushHost.Radio.class)
public class RelayTest {
	@Test
	public void messageReachesTheDelegateAndTheReplyGoesOut() throws Exception {
		SocketRelay relay = SocketRelay.start();
		try {
			PlushHost host = PlushHost.prepare();
			PlushApp toy = PlushApp.start(PlushHost.log("relay"));
			host.waitFor("the toy's socket", 10000, () -> relay.connectedToys() == 1);
			String device = SmartToy.getDeviceId();

			relay.parentOnline(device, "parent-1");
			relay.push(SmartToy.encryptUsingXOR(PlushHost.ParentPhone.message("PARENT_CONNECTED_TO_SOCKET", "", "parent-1")));
			relay.push(SmartToy.encryptUsingXOR(PlushHost.ParentPhone.message("GET_NETWORK_SSIDS", "", "parent-1")));
			JSONObject reply = host.waitFor("the toy's reply", 10000, () -> posted(relay, device, "PROCESS_NETWORK_SSIDS"));

			assertTrue(toy.told.contains("GET_NETWORK_SSIDS"));
			assertEquals(3, new JSONObject(reply.getString("DATA")).getJSONArray("ALL_NETWORKS").length());
		} finally {
			relay.stop();
		}
	}

	/** The last message with this OP that the toy posted through the relay, or null. */
	static JSONObject posted(SocketRelay relay, String device, String op) throws Exception {
		JSONObject last = null;
		for (String message : relay.postedBy(device)) {
			JSONObject m = new JSONObject(SmartToy.decryptUsingXOR(message));
			if (op.equals(m.getString("OP")))
				last = m;
		}
		return last;
	}
}
