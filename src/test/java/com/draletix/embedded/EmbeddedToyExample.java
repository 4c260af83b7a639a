/*
 * Walks the embedded toy through its jobs in one printed run: start, BLE pairing, parent commands
 * and Wi-Fi joins, including three tries with a wrong key and a rejoin of the cached network. It
 * then covers the relay exchange, the bundled content, and idle sleep with and without a shake.
 * Every step goes through PlushHost and its parent's phone. The relay is stopped in finally, so
 * its socket does not outlive a failed step. The run makes no assertions of its own; it relies on
 * the host's waits and on the printed output.
 */
package com.draletix.embedded;

import com.draletix.AppTestRunner;
import com.draletix.SmartToy;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.jsactivities.JavaScriptController;
import com.draletix.wifi.SmartToyWifiManager;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import playserver.SocketRelay;

/**
 * The embedded toy's jobs from one short run (README): the library's caller (PlushApp) in its host
 * (PlushHost), with the relay stand-in. It prints what happens; the library's log goes to
 * target/embedded-toy/example.log. Not part of the test run; started by name with
 * -Dtest=EmbeddedToyExample.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlushHost.Radio.class)
public class EmbeddedToyExample {
	/**
	 * The one customer id used as the paired parent; any other id, such as stranger-7, counts as a
	 * stranger.
	 */
	static final String PARENT = "parent-1";

	@Test
	public void run() throws Exception {
		PrintStream out = System.out;
		// The returned stream is dropped here; the walk-through itself prints to System.out.
		PlushHost.log("example");
		SocketRelay relay = SocketRelay.start();
		try {
			PlushHost host = PlushHost.prepare();
			PlushApp toy = PlushApp.start(out);
			PlushHost.ParentPhone phone = host.phone;

			out.println("\n== BLE link: the toy finds the parent's phone and sends its INFO");
			JSONObject info = host.pair();
			out.println("parent's phone got: " + info);

			out.println("\n== Parent command channel");
			String activity = PlushApp.waitForTapRequest();
			// The handshake stores this id as the paired parent, so later messages from other ids
			// fail shouldDiscardMessage in PlushApp.
			phone.send(host, "HANDSHAKE", PARENT, PARENT);
			phone.send(host, "PLAY_ACTIVITY", activity, PARENT);
			out.println("parent's phone sends an unknown OP (DANCE)");
			// An operation the toy does not know never reaches the message delegate.
			phone.send(host, "DANCE", "", PARENT);
			out.println("another parent's phone (stranger-7) sends PLAY_ACTIVITY");
			phone.send(host, "PLAY_ACTIVITY", activity, "stranger-7");
			// The list should hold only the handshake and the play request: the unknown operation
			// and the stranger's request are missing.
			out.println("the delegate was told: " + toy.told);

			out.println("\n== Wi-Fi setup");
			host.join(toy, "Cafe", "");
			host.join(toy, "Home", "sunflower");
			// The request is sent three times with the wrong key; the printed count shows how
			// often the radio actually tried to join.
			for (int i = 1; i <= 3; i++) {
				phone.send(host, "CONNECT_TO_SSID", PlushHost.network("Neighbour", "wrong-key"), PARENT);
				host.run(2000);
				out.println("request " + i + " for Neighbour with a wrong key: the radio was asked " + PlushHost.JOIN_TRIES.get("Neighbour") + " time(s)");
			}
			out.println("plush app: rejoins its cached network");
			// The tries are recorded before the rejoin, so the wait below sees a new attempt as
			// well as a connected SSID.
			int homeTries = PlushHost.JOIN_TRIES.get("Home");
			SmartToyWifiManager.getInstance().connectToCachedNetwork();
			host.waitFor("rejoin of Home", 5000, () -> PlushHost.JOIN_TRIES.get("Home") > homeTries && SmartToyWifiManager.getInstance().getConnectedSsid() != null);
			host.run(500);
			out.println("connected to " + SmartToyWifiManager.getInstance().getConnectedSsid() + ", cached: "
					+ SmartToyUserDefaults.getStringValue(SmartToyWifiManager.NETWORK_CACHE_KEY));

			out.println("\n== Relay (socket.io stand-in)");
			host.waitFor("the toy's socket", 10000, () -> relay.connectedToys() > 0);
			String device = info.getString("DEVICE");
			relay.parentOnline(device, PARENT);
			// Messages to the toy over the relay are XOR-encoded with the same helper the toy
			// uses.
			relay.push(SmartToy.encryptUsingXOR(PlushHost.ParentPhone.message("PARENT_CONNECTED_TO_SOCKET", "", PARENT)));
			relay.push(SmartToy.encryptUsingXOR(PlushHost.ParentPhone.message("GET_NETWORK_SSIDS", "", PARENT)));
			out.println("relay got for the parent: " + host.waitFor("the toy's reply over the relay", 10000,
					() -> RelayTest.posted(relay, device, "PROCESS_NETWORK_SSIDS")));

			out.println("\n== Bundled content");
			out.println("content packs (pack: version): " + SmartToyFileManager.contentPacks());
			out.println("bundled pack 5's activities: " + new File(SmartToyFileManager.databasePathForPack("5", "29")).isFile()
					+ ", sleep sound: " + new File(SmartToyFileManager.getSoundPath("SleepYawn")).isFile()
					+ ", speech dictionary: " + SmartToyUserDefaults.getStringValue("Speech_Dictionary").length() + " characters");

			out.println("\n== Idle sleep");
			phone.send(host, "PLAY_ACTIVITY", activity, PARENT);
			host.waitFor("the activity waiting for a tap", 5000, () -> JavaScriptController.program().isWaitingForTap());
			// This baseline excludes sleeps from the bundled menu that ran before the play
			// request.
			int sleeps = toy.sleeps.get();
			host.idle(Duration.ofSeconds(601));
			// 601 s goes past the toy's idle limit, which IdleSleepTest places between 599 and 601
			// s, so one sleep is expected.
			out.println("after 601 s without a tap: " + (toy.sleeps.get() - sleeps) + " sleep(s)");
			phone.send(host, "PLAY_ACTIVITY", activity, PARENT);
			host.waitFor("the activity waiting for a tap", 5000, () -> JavaScriptController.program().isWaitingForTap());
			host.shake();
			host.idle(Duration.ofSeconds(601));
			// One is subtracted for the first sleep, so 0 is expected here: the shake keeps the
			// toy awake.
			out.println("shaken, then 601 s without a tap: " + (toy.sleeps.get() - sleeps - 1) + " more sleep(s)");
		} finally {
			relay.stop();
		}
	}
}
