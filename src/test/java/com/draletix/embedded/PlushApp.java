package com.draletix.embedded;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.draletix.SmartToy;
import com.draletix.SmartToyCommunicationManager;
import com.draletix.SmartToyCommunicationManager.SmartToyParentsAppOperations;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToySocketIOManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyView;
import com.draletix.android.SmartToyApplication;
import com.draletix.ble.SmartToyBLEManager;
import com.draletix.jsactivities.JavaScriptController;
import com.draletix.wifi.SmartToyWifiManager;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The embedded toy's app (the app inside the plush) as the library's caller: it starts the library
 * as the embedded type with a platform delegate of its own, lays out its files and the bundled
 * content, starts the controller (whose setup() starts BLE and the relay socket), shows a face and
 * wakes the toy. Its SmartToyMessageDelegate prints what the parent's app tells it and acts on it:
 * a handshake pairs, a play request plays an activity, Wi-Fi credentials join a network, a request
 * for networks is answered with the scan, a parent online at the relay is noted.
 */
final class PlushApp implements SmartToyCommunicationManager.SmartToyMessageDelegate {
	/** The content provider the manifest declares. */
	static final String AUTHORITY = "com.zalvivo.zalvivo.provider";
	/** The plush's own pack, laid beside the bundled ones: one activity, which waits for a tap. */
	static final String PACK = "90";
	static final String PACK_VERSION = "1";
	static final String WAIT_FOR_TAP_ACTIVITY = "9001";

	/** The parent's request to play the activity that waits for a tap (PLAY_ACTIVITY's data). */
	static String waitForTapRequest() throws Exception {
		return new JSONObject().put("packId", PACK).put("activityId", WAIT_FOR_TAP_ACTIVITY).toString();
	}

	private final PrintStream out;
	/** What the message delegate was told, "OP data", in order. */
	final List<String> told = new CopyOnWriteArrayList<String>();
	final AtomicInteger sleeps = new AtomicInteger();

	private PlushApp(PrintStream out) {
		this.out = out;
	}

	static PlushApp start(PrintStream out) throws Exception {
		PlushApp app = new PlushApp(out);
		Context context = RuntimeEnvironment.getApplication();
		SmartToyApplication.getInstance().initialize(app.platform(), SmartToyApplication.SMART_TOY_APP_EMBEDDED);
		SmartToyFileManager.init("Plush");
		SmartToyFileManager.postInit();
		layOwnPack();
		SmartToyFileManager.extractBundledPacks(context);
		SmartToyCommunicationManager.getInstance().setDelegate(app);
		SmartToy.setControllerType(JavaScriptController.class.getName());
		JavaScriptController program = JavaScriptController.program();
		program.setDelegate(app.face());
		SmartToyApplication.getInstance().onResume();
		program.wakeUp();
		program.tick(0); // the face's first frame
		out.println("plush app: started as the embedded toy, device " + SmartToy.getDeviceId());
		return app;
	}

	private static void layOwnPack() {
		File db = new File(SmartToyFileManager.databasePathForPack(PACK, PACK_VERSION));
		db.getParentFile().mkdirs();
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		sql.execSQL("CREATE TABLE activities (id INTEGER PRIMARY KEY, handle TEXT, script TEXT, onTap TEXT, skipAction TEXT, json TEXT)");
		sql.execSQL("INSERT INTO activities (id, handle, script, onTap, skipAction, json) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { Long.valueOf(WAIT_FOR_TAP_ACTIVITY), "pack." + PACK, "cWaitForTap(); cEnd();", "", "", "{}" });
		sql.close();
	}

	private void told(String what) {
		told.add(what);
		out.println("plush app's message delegate: " + what);
	}

	@Override
	public boolean shouldDiscardMessage(String customerId, SmartToyParentsAppOperations operation) {
		String paired = SmartToyUserDefaults.getStringValue(SmartToyCommunicationManager.PARENTS_CUSTOMER_ID);
		boolean discard = !TextUtils.isEmpty(paired) && !paired.equals(customerId);
		if (discard)
			out.println("plush app's message delegate: rejects " + operation + " from " + customerId + " (paired with " + paired + ")");
		return discard;
	}

	@Override
	public void handshakeWithParent(String data) {
		told("HANDSHAKE " + data);
		SmartToyBLEManager.sharedInstance().handshakeMessageReceived(data);
	}

	@Override
	public void playActivity(String data) {
		told("PLAY_ACTIVITY " + data);
		try {
			JSONObject activity = new JSONObject(data);
			JavaScriptController.program().loadActivity(activity.getString("activityId"), activity.getString("packId"));
		} catch (Exception e) {
			e.printStackTrace(out);
		}
	}

	@Override
	public void connectToSSID(String data) {
		told("CONNECT_TO_SSID " + data);
		try {
			JSONObject network = new JSONObject(data);
			SmartToyWifiManager.getInstance().connectToSSID(network.getString("ssid"), network.getString("password"));
		} catch (Exception e) {
			e.printStackTrace(out);
		}
	}

	@Override
	public void getNetworkSSIDs() {
		told("GET_NETWORK_SSIDS");
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				JSONArray networks = new JSONArray();
				try {
					for (ScanResult network : SmartToyWifiManager.getInstance().scanAvailableNetworks())
						networks.put(new JSONObject().put(SmartToyCommunicationManager.NETWORK_SSID_KEY, network.SSID)
								.put(SmartToyCommunicationManager.NETWORK_SECURITY_KEY, SmartToyWifiManager.getScanResultSecurity(network)));
					String reply = new JSONObject().put(SmartToyCommunicationManager.NETWORK_ALL_KEY, networks).toString();
					out.println("plush app: answers with the networks it sees " + reply);
					SmartToyCommunicationManager.getInstance().sendDataToParentsApp(SmartToyParentsAppOperations.PROCESS_NETWORK_SSIDS, reply);
				} catch (Exception e) {
					e.printStackTrace(out);
				}
			}
		});
	}

	@Override
	public void parentConnectedToSocket(String data) {
		told("PARENT_CONNECTED_TO_SOCKET " + data);
		SmartToySocketIOManager.sharedInstance().setIsParentConnected(true);
		SmartToyBLEManager.sharedInstance().parentConnectedToSocketSuccessfully();
	}

	@Override
	public void submitWifiConnectionStatus(ScanResult network) {
		told("JOINED " + network.SSID);
	}

	@Override
	public void loginUser(String data) {
		told("LOGIN " + data);
	}

	@Override
	public void updateProfile(String data) {
		told("CHANGE_PROFILE_NAME " + data);
	}

	@Override
	public void processQRMessage(String data) {
		told("QR_SETUP " + data);
	}

	@Override
	public void packCompleted(String data) {
		told("PACK_COMPLETED " + data);
	}

	@Override
	public void initialToyInfo(String data) {
		told("INFO " + data);
	}

	@Override
	public void parentInfo(String data, String socketID) {
		told("PARENT_INFO " + data);
	}

	@Override
	public void processNetworkSSIDs(String data) {
		told("PROCESS_NETWORK_SSIDS " + data);
	}

	@Override
	public void connectionStatusSSID(String data) {
		told("SSID_CONNECTION_STATUS " + data);
	}

	@Override
	public void disconnectToy(String data, String deviceID) {
		told("DISCONNECT_TOY " + data);
		SmartToyBLEManager.sharedInstance().disconnectToy();
	}

	@Override
	public void sleepToy(String data, String socketID) {
		told("SLEEP_TOY " + data);
	}

	@Override
	public void processUnlockCode(String data) {
		told("PROCESS_UNLOCK_CODE " + data);
	}

	@Override
	public void registerReferenceToken(String data) {
		told("REGISTER_ACCESS_TOKEN " + data);
	}

	@Override
	public void processInternalMessage(JSONObject message) {
		told("internal " + message);
	}

	/** The app's platform delegate: its context, the provider's authority, and the device's sleep. */
	private SmartToyApplication.SmartToyApplicationDelegate platform() {
		return (SmartToyApplication.SmartToyApplicationDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SmartToyApplication.SmartToyApplicationDelegate.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getApplicationContext"))
							return RuntimeEnvironment.getApplication();
						if (name.equals("getContentProviderAuthority"))
							return AUTHORITY;
						if (name.equals("getString"))
							return RuntimeEnvironment.getApplication().getString((Integer) args[0]);
						if (name.equals("putDeviceToSleep")) {
							sleeps.incrementAndGet();
							out.println("plush app: puts the device to sleep");
						}
						return nothing(method);
					}
				});
	}

	/** The plush's face: no brightness control, never silent; it prints what the program tells it. */
	private SmartToyView face() {
		return (SmartToyView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SmartToyView.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("notifyView"))
							out.println("plush face: " + args[0]);
						return nothing(method);
					}
				});
	}

	private static Object nothing(Method method) {
		Class<?> type = method.getReturnType();
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
