package com.draletix.embedded;

import static org.junit.Assert.assertEquals;

import com.draletix.AppTestRunner;
import com.draletix.SmartToy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Started as the embedded toy, the library scans over BLE, connects to the parent's phone that
 * offers the toy's GATT service, sets up its three characteristics and sends its INFO there.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlushHost.Radio.class)
public class ToyPairsOverBleTest {
	@Test
	public void toyPairsWithParentsPhoneAndSendsItsInfo() throws Exception {
		PlushHost host = PlushHost.prepare();
		PlushApp.start(PlushHost.log("ble-link"));

		JSONObject info = host.pair();

		assertEquals(SmartToy.getDeviceId(), info.getString("DEVICE"));
		assertEquals("6", new JSONObject(info.getString("DATA")).getString("TOY_TYPE"));
	}
}
