package com.draletix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draletix.AppTestRunner;
import com.draletix.SmartToyUserDefaults;
import com.draletix.wifi.SmartToyWifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Wi-Fi credentials from the parent's phone: the toy joins an open network, joins a WPA network
 * with its key, tries a wrong key twice and then refuses, and later rejoins its cached network,
 * which stays cached with its key.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlushHost.Radio.class)
public class WifiSetupTest {
	@Test
	public void toyJoinsOpenAndWpaNetworksRefusesAWrongKeyAndRejoinsItsCachedNetwork() throws Exception {
		PlushHost host = PlushHost.prepare();
		PlushApp toy = PlushApp.start(PlushHost.log("wifi-setup"));
		host.pair();

		host.join(toy, "Cafe", "");
		host.join(toy, "Home", "sunflower");
		for (int i = 0; i < 3; i++) {
			host.phone.send(host, "CONNECT_TO_SSID", PlushHost.network("Neighbour", "wrong-key"), "parent-1");
			host.run(2000);
		}
		assertEquals(Integer.valueOf(2), PlushHost.JOIN_TRIES.get("Neighbour"));
		assertFalse(toy.told.contains("JOINED Neighbour"));

		SmartToyWifiManager.getInstance().connectToCachedNetwork();
		host.waitFor("rejoin", 5000, () -> PlushHost.JOIN_TRIES.get("Home") == 2 && toy.told.lastIndexOf("JOINED Home") > toy.told.indexOf("JOINED Home"));
		assertEquals("Home", SmartToyWifiManager.getInstance().getConnectedSsid());
		assertEquals("Home_[WPA2-PSK-CCMP][ESS]_sunflower", SmartToyUserDefaults.getStringValue(SmartToyWifiManager.NETWORK_CACHE_KEY));
	}
}
