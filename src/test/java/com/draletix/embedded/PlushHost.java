package com.draletix.embedded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.draletix.SmartToy;
import com.draletix.ble.SmartToyBLEManager;
import com.draletix.ble.SmartToyBLEService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the embedded toy, as a device does it and no more: Bluetooth LE present,
 * SmartToyBLEService bound (Robolectric hands bindService a null binder otherwise), Wi-Fi on with
 * the access points in range (scan results; the radio joins a network whose key fits and sends the
 * network-state broadcasts), an accelerometer, a length for every clip. The parent's phone offers
 * the toy's GATT service. Test classes using it declare {@code @Config(shadows = PlushHost.Radio.class)}.
 */
final class PlushHost {
	/** Access points in range: SSID, capabilities, key ("" = open). */
	static final String[][] ACCESS_POINTS = {
			{ "Home", "[WPA2-PSK-CCMP][ESS]", "sunflower" },
			{ "Neighbour", "[WPA2-PSK-CCMP][ESS]", "n3ighb0ur" },
			{ "Cafe", "[ESS]", "" } };
	/** How often the radio was asked to join each SSID. */
	static final Map<String, Integer> JOIN_TRIES = new ConcurrentHashMap<String, Integer>();

	final Application app = RuntimeEnvironment.getApplication();
	final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	final ParentPhone phone;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	private PlushHost() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		SmartToyBLEService service = Robolectric.setupService(SmartToyBLEService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SmartToyBLEService.class),
				new ComponentName(app, SmartToyBLEService.class), service.onBind(null));
		wifi.setWifiEnabled(true);
		List<ScanResult> inRange = new ArrayList<ScanResult>();
		int level = -40;
		for (String[] ap : ACCESS_POINTS)
			inRange.add(ShadowScanResult.newInstance(ap[0], "02:00:00:00:00:0" + inRange.size(), ap[1], level -= 10, 2437));
		shadowOf(wifi).setScanResults(inRange);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		phone = new ParentPhone(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
	}

	static PlushHost prepare() {
		return new PlushHost();
	}

	/** The file target/embedded-toy/NAME.log, which also takes the library's log. */
	static PrintStream log(String name) throws IOException {
		File file = new File("target/embedded-toy/" + name + ".log");
		file.getParentFile().mkdirs();
		PrintStream log = new PrintStream(new FileOutputStream(file), true, "UTF-8");
		ShadowLog.stream = log;
		return log;
	}

	/** Lets the main looper's clock move by the given time, in steps, while the app's threads run. */
	void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** One jump of the clock: what was due in that time runs. */
	void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	<T> T waitFor(String what, long millis, Callable<T> until) throws Exception {
		for (long t = 0; t <= millis; t += 50) {
			T value = until.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			run(50);
		}
		throw new AssertionError("no " + what + " after " + millis + " ms");
	}

	/** Wi-Fi credentials as the parent's phone sends them (key "" for an open network). */
	static String network(String ssid, String key) throws Exception {
		return new JSONObject().put("ssid", ssid).put("password", key).toString();
	}

	/** The parent's phone (parent-1) sends a network's credentials; runs until the toy says it joined. */
	void join(PlushApp toy, String ssid, String key) throws Exception {
		phone.send(this, "CONNECT_TO_SSID", network(ssid, key), "parent-1");
		waitFor("joining " + ssid, 5000, () -> toy.told.contains("JOINED " + ssid));
	}

	/** Shakes the plush: four readings swinging 12 m/s^2 along x. */
	void shake() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < 4; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { i % 2 == 0 ? 0f : 12f, 9.8f, 0f }).setTimestamp(i * 20000000L).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The toy scans, the phone is seen, the toy connects, sets up its link and sends its INFO. */
	JSONObject pair() throws Exception {
		waitFor("BLE scan", 10000, () -> !shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
		phone.advertise();
		waitFor("GATT connection from the toy", 5000, () -> !shadowOf(phone.device).getBluetoothGatts().isEmpty());
		phone.accept();
		return waitFor("INFO from the toy", 5000, () -> phone.received("INFO"));
	}

	/**
	 * The device's Wi-Fi radio: reconnect() joins the network last enabled only if the access point
	 * is in range and the key fits, and then (as a device does, a moment later) the network state
	 * is broadcast: CONNECTED, or DISCONNECTED when the network refuses.
	 */
	@Implements(WifiManager.class)
	public static class Radio extends ShadowWifiManager {
		@Implementation
		@Override
		protected boolean reconnect() {
			Pair<Integer, Boolean> last = getLastEnabledNetwork();
			WifiConfiguration tried = last == null ? null : getWifiConfiguration(last.first);
			if (tried == null)
				return false;
			String ssid = tried.SSID.replace("\"", "");
			JOIN_TRIES.merge(ssid, 1, Integer::sum);
			boolean joins = false;
			for (String[] ap : ACCESS_POINTS)
				if (ap[0].equals(ssid))
					joins = ap[2].isEmpty() ? tried.preSharedKey == null && tried.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
							: ("\"" + ap[2] + "\"").equals(tried.preSharedKey);
			if (joins)
				super.reconnect();
			NetworkInfo state = joins
					? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
					: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
			final Intent broadcast = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, state);
			new Handler(Looper.getMainLooper()).postDelayed(() -> RuntimeEnvironment.getApplication().sendBroadcast(broadcast), 200);
			return true;
		}
	}

	/**
	 * The parent's phone: it offers the toy's GATT service (write, post and post-notification
	 * characteristics, each with a description and a notification descriptor) and speaks the toy's
	 * framing: "#MS", Base64 of the XOR-coded JSON in pieces of 20, "#ME"; it acknowledges nothing
	 * the toy sends and gets a "1" for every piece it posts. It sits between the toy's GATT client
	 * and its callback, as the other end of the air link.
	 */
	static final class ParentPhone extends BluetoothGattCallback {
		static final String ADDRESS = "12:34:56:78:9A:BC";
		final BluetoothAdapter adapter;
		final BluetoothDevice device;
		final BluetoothGattService service;
		private final BluetoothGattCharacteristic post;
		private BluetoothGatt gatt;
		private BluetoothGattCallback toy;
		private StringBuilder incoming;
		/** Messages the toy wrote, decoded, in order. */
		final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

		ParentPhone(BluetoothAdapter adapter) {
			this.adapter = adapter;
			device = adapter.getRemoteDevice(ADDRESS);
			service = new BluetoothGattService(UUID.fromString(SmartToyBLEManager.SMARTTOY_CORE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			characteristic(SmartToyBLEManager.WRITE_CHARACTERISTIC_UUID, "write");
			post = characteristic(SmartToyBLEManager.POST_CHARACTERISTIC_UUID, "post");
			characteristic(SmartToyBLEManager.POST_NOTIFICATION_UUID, "post notification");
			try {
				// a service found on a device belongs to it (the framework sets this on discovery)
				Field owner = BluetoothGattService.class.getDeclaredField("mDevice");
				owner.setAccessible(true);
				owner.set(service, device);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		private BluetoothGattCharacteristic characteristic(String uuid, String name) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			int access = BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE;
			BluetoothGattDescriptor description = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), access);
			description.setValue(name.getBytes());
			BluetoothGattDescriptor notification = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), access);
			notification.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			c.addDescriptor(description);
			c.addDescriptor(notification);
			service.addCharacteristic(c);
			return c;
		}

		void advertise() {
			for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks())
				scan.onLeScan(device, -45, new byte[0]);
		}

		/** Takes the toy's connection: its service becomes discoverable and the link comes up. */
		void accept() {
			List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
			gatt = gatts.get(gatts.size() - 1);
			ShadowBluetoothGatt link = shadowOf(gatt);
			link.addDiscoverableService(service);
			for (BluetoothGattCharacteristic c : service.getCharacteristics())
				link.allowCharacteristicNotification(c);
			toy = link.getGattCallback();
			link.setGattCallback(this);
			link.notifyConnection(ADDRESS);
		}

		/** The last message the toy sent with this OP, or null. */
		JSONObject received(String op) {
			JSONObject last = null;
			for (JSONObject m : received)
				if (op.equals(m.optString("OP")))
					last = m;
			return last;
		}

		/** Posts one message from the parent (customer id) to the toy, piece by piece. */
		void send(PlushHost host, String op, String data, String customerId) throws Exception {
			String coded = SmartToy.encryptUsingXOR(message(op, data, customerId));
			List<String> pieces = new ArrayList<String>(Arrays.asList("#MS"));
			for (int i = 0; i < coded.length(); i += 20)
				pieces.add(coded.substring(i, Math.min(coded.length(), i + 20)));
			pieces.add("#ME");
			for (String piece : pieces) {
				post.setValue(piece);
				toy.onCharacteristicChanged(gatt, post);
				host.run(100);
			}
		}

		static String message(String op, String data, String customerId) throws Exception {
			return new JSONObject().put("OP", op).put("DATA", data).put("PARENT", customerId).toString();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			String value = new String(c.getValue());
			if (c.getUuid().toString().equalsIgnoreCase(SmartToyBLEManager.POST_NOTIFICATION_UUID)) {
				// the toy's "1" for a piece the phone posted: no part of a message
			} else if (value.equals("#MS"))
				incoming = new StringBuilder();
			else if (value.equals("#ME")) {
				try {
					received.add(new JSONObject(SmartToy.decryptUsingXOR(incoming.toString())));
				} catch (Exception e) {
					throw new IllegalStateException("not a message: " + incoming, e);
				}
			} else
				incoming.append(value);
			toy.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			toy.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			toy.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			toy.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			toy.onCharacteristicChanged(g, c);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			toy.onDescriptorRead(g, d, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			toy.onDescriptorWrite(g, d, status);
		}
	}
}
