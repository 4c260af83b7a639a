package com.zalvivo.server;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers, which can't be had: www.playserver.example (accounts, child
 * profiles, the pack catalogue, play tracking, translations and the plush toy shop),
 * www.vendor.example (pack files, child-name audio) and www.content-host.example (pack
 * thumbnails). It answers on 127.0.0.1:443 with the build's key (target/tls; a hosts file points
 * the names here); the program's start and the tests start it. It keeps accounts with their
 * tokens and subscriptions (e-mail and password can change; a new password gets a new token),
 * unlock codes, child profiles (they can be deleted) with their played counts, scores and
 * play-throughs, per-child pack activations and item (dress-up) records, and the shop's orders: a
 * PayPal order gets a page on this machine that takes no payment, so it stays unpaid. Its
 * catalogue comes as text from stubs/server/packs (one JSON file a pack: its catalogue entry,
 * thumbnail colour, clips and activities); it makes each pack's activities.sqlite, silent clips
 * and one-colour thumbnail when it starts, and serves them in zips. Translations are the app's own
 * files in src/main/assets/localizations. Every request is recorded for the tests to read.
 */
public final class LocalServer {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String JSON = "application/json";
	/** The catalogue and translations as text, from the project's root. */
	private static final File DATA = new File("stubs/server");
	/** Where a PayPal order's page is, on the shop's host. */
	private static final String PAYPAL_PAGE = "/orders/paypal";

	/** One request as the server read it: host without port, path, and query and form fields. */
	public static final class Request {
		public final String host;
		public final String path;
		public final String query;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		/** The body as sent (a JSON body is read as it is, not into fields). */
		public String body;
		public volatile int status;

		Request(String host, String path, String query) {
			this.host = host;
			this.path = path;
			this.query = query;
		}

		@Override
		public String toString() {
			return status + " " + host + path + (query == null ? "" : "?" + query) + " " + fields;
		}
	}

	private static final class Account {
		String id, email, password, token;
		boolean activeSubscription;
	}

	private static final class Pack {
		String id, name, versionId, tags;
		Map<String, byte[]> files;
		byte[] thumbnail;
		boolean purchased;
	}

	private final HttpsServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, JSONObject> profiles = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Set<String>> activated = new LinkedHashMap<String, Set<String>>();
	private final Map<String, Map<String, JSONObject>> items = new LinkedHashMap<String, Map<String, JSONObject>>();
	private final Map<String, Pack> packs = new LinkedHashMap<String, Pack>();
	private final Set<String> unlockCodes = new HashSet<String>();
	/** Each child's activity scores by activity id, as the app submitted them. */
	private final Map<String, Map<String, String>> scores = new LinkedHashMap<String, Map<String, String>>();
	/** Play-throughs by id: the account, child and pack, and the answers by question. */
	private final Map<String, JSONObject> playthroughs = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private int lastId = 0;
	private volatile CountDownLatch zipGate = new CountDownLatch(0);

	private LocalServer(HttpsServer server) {
		this.server = server;
	}

	/**
	 * Starts the server with the data folder's catalogue, waiting up to two minutes for another
	 * test's server to free port 443.
	 */
	public static LocalServer start() throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 443);
		HttpsServer https = null;
		for (long deadline = System.currentTimeMillis() + 120000; https == null;) {
			try {
				https = HttpsServer.create(address, 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
				Thread.sleep(250);
			}
		}
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		final LocalServer local = new LocalServer(https);
		local.addPacksOfDataFolder();
		https.createContext("/", exchange -> local.handle(exchange));
		https.setExecutor(local.threads);
		https.start();
		return local;
	}

	/** TLS with the build's key (target/tls), which the start's and the tests' trust store trusts. */
	public static SSLContext tls() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream("target/tls/server.p12");
		try {
			keyStore.load(in, PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Stops the server and prints the calls it refused, for the test's output. */
	public void stop() {
		zipGate.countDown();
		server.stop(0);
		threads.shutdownNow();
		for (Request request : requests())
			if (request.status != 200)
				System.out.println("LocalServer refused: " + request);
	}

	/** An account that exists before the app runs; returns its id. */
	public synchronized String addAccount(String email, String password) {
		return register(email, password).id;
	}

	/** A child profile the account has before the app runs; returns its id. */
	public synchronized String addProfile(String email, String name, String birthdate, String gender) throws JSONException {
		String id = String.valueOf(++lastId);
		profiles.put(id, new JSONObject().put("id", id).put("customer", accounts.get(email).id).put("name", name)
				.put("birthdate", birthdate).put("gender", gender).put("coins", 0).put("age", 0)
				.put("json", JSONObject.NULL).put("progress", 0));
		activated.put(id, new HashSet<String>());
		return id;
	}

	/**
	 * The packs of the data folder, one JSON file each: the catalogue's id, name, versionId, tags
	 * and purchased, the thumbnail's colour, the names of its clips and the rows of its activities
	 * table. The pack's files are its activities.sqlite and its clips, by manifest name (served from
	 * packs/id/version/name).
	 */
	private void addPacksOfDataFolder() throws Exception {
		File[] files = new File(DATA, "packs").listFiles();
		Arrays.sort(files);
		for (File file : files) {
			JSONObject data = new JSONObject(new String(readAll(file), "UTF-8"));
			Pack pack = new Pack();
			pack.id = data.getString("id");
			pack.name = data.getString("name");
			pack.versionId = data.getString("versionId");
			pack.tags = data.getString("tags");
			pack.purchased = data.getBoolean("purchased");
			pack.files = new LinkedHashMap<String, byte[]>();
			pack.files.put("activities.sqlite", activitiesDatabase(data.getJSONArray("activities")));
			JSONArray clips = data.getJSONArray("clips");
			for (int i = 0; i < clips.length(); i++)
				pack.files.put(clips.getString(i), silentClip());
			pack.thumbnail = thumbnail(Color.parseColor(data.getString("thumbnail")));
			packs.put(pack.id, pack);
		}
	}

	/** A pack's activities.sqlite: the app reads its activities table (id, handle, script, onTap, skipAction, json). */
	private static byte[] activitiesDatabase(JSONArray rows) throws Exception {
		File file = File.createTempFile("activities", ".sqlite");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			db.execSQL("CREATE TABLE activities (id INTEGER PRIMARY KEY, handle TEXT, script TEXT, onTap TEXT, skipAction TEXT, json TEXT)");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				db.execSQL("INSERT INTO activities (id, handle, script, onTap, skipAction, json) VALUES (?, ?, ?, ?, ?, ?)",
						new Object[] { row.getInt("id"), row.getString("handle"), row.getString("script"), row.getString("onTap"),
								row.getString("skipAction"), row.getString("json") });
			}
		} finally {
			db.close();
		}
		try {
			return readAll(file);
		} finally {
			file.delete();
		}
	}

	/**
	 * Half a second of silence as MP3, the form of the app's own placeholder clips: 20 frames
	 * (MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono) of 104 bytes, each a header and zeros.
	 */
	private static byte[] silentClip() {
		byte[] clip = new byte[20 * 104];
		for (int frame = 0; frame < clip.length; frame += 104) {
			clip[frame] = (byte) 0xFF;
			clip[frame + 1] = (byte) 0xFB;
			clip[frame + 2] = (byte) 0x10;
			clip[frame + 3] = (byte) 0xC4;
		}
		return clip;
	}

	/** A small PNG of one colour. */
	private static byte[] thumbnail(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** A file of a pack as served (by its manifest name), or null. */
	public synchronized byte[] packFile(String id, String name) {
		Pack pack = packs.get(id);
		return pack == null ? null : pack.files.get(name);
	}

	/** The pack is listed as not bought: it plays only for an account with a subscription. */
	public synchronized void sellPack(String id) {
		packs.get(id).purchased = false;
	}

	/** A code that, sent to customer-unlock-code, gives the sender's account a subscription. */
	public synchronized void addUnlockCode(String code) {
		unlockCodes.add(code);
	}

	/** The account has a subscription, as login and validate-customer tell. */
	public synchronized void subscribe(String email) {
		accounts.get(email).activeSubscription = true;
	}

	/** Pack-file zips wait from now until releaseZips. */
	public void holdZips() {
		zipGate = new CountDownLatch(1);
	}

	public void releaseZips() {
		zipGate.countDown();
	}

	/** The requests to the given path so far, oldest first. */
	public synchronized List<Request> requests(String path) {
		return requests(path, null, null);
	}

	/**
	 * Those that also carry the given field value (apps of other test classes running meanwhile
	 * may reach this server too).
	 */
	public synchronized List<Request> requests(String path, String field, String value) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests)
			if (request.path.equals(path) && (field == null || value.equals(request.fields.get(field))))
				found.add(request);
		return found;
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The plush toy orders placed so far (checkout's JSON as sent), oldest first. */
	public synchronized List<JSONObject> orders() {
		return new ArrayList<JSONObject>(orders);
	}

	/** The account's id and token, or null for an unknown e-mail. */
	public synchronized String[] idAndToken(String email) {
		Account account = accounts.get(email);
		return account == null ? null : new String[] { account.id, account.token };
	}

	/** The child's item records (customisation choices) as get-purchased-items answers them. */
	public synchronized JSONArray itemsOf(String profileId) {
		JSONArray list = new JSONArray();
		if (items.containsKey(profileId))
			for (JSONObject record : items.get(profileId).values())
				list.put(record);
		return list;
	}

	public synchronized JSONArray profilesOf(String email) {
		JSONArray list = new JSONArray();
		Account account = accounts.get(email);
		for (JSONObject profile : profiles.values())
			if (account != null && account.id.equals(profile.optString("customer")))
				list.put(profile);
		return list;
	}

	// ---- answering ----

	private void handle(HttpExchange exchange) throws IOException {
		Request request = null;
		try {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			request = new Request(host, exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery());
			addFields(request.fields, request.query);
			request.body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith(JSON))
				addFields(request.fields, request.body);
			synchronized (this) {
				requests.add(request);
			}
			if (host.equals("www.vendor.example") && request.path.equals("/api/zip")) {
				zipGate.await(60, TimeUnit.SECONDS);
				send(exchange, 200, packFilesZip(request.query), "application/zip");
			} else if (host.equals("www.content-host.example") && request.path.equals("/api/zip")) {
				send(exchange, 200, thumbnailZip(request.query), "application/zip");
			} else if (host.equals("www.vendor.example") && request.path.startsWith("/api/names/")) {
				send(exchange, 200, "{}".getBytes("UTF-8"), JSON); // no recorded name audio
			} else if (host.equals("www.playserver.example") && request.path.equals(PAYPAL_PAGE)) {
				send(exchange, 200, paypalPage(request.fields.get("order")).getBytes("UTF-8"), "text/html; charset=UTF-8");
			} else if (host.equals("www.playserver.example")) {
				send(exchange, 200, answer(request).getBytes("UTF-8"), JSON);
			} else {
				throw new Refusal(404, "No such host or path");
			}
			request.status = 200;
		} catch (Refusal refusal) {
			send(exchange, refusal.status, error(refusal.getMessage()), JSON);
			request.status = refusal.status;
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, error(String.valueOf(e)), JSON);
			if (request != null)
				request.status = 500;
		}
	}

	private static final class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private synchronized String answer(Request request) throws Exception {
		Map<String, String> f = request.fields;
		String path = request.path;
		if (path.equals("/api/customer-register")) {
			if (empty(f.get("email")) || empty(f.get("password")))
				throw new Refusal(400, "E-mail and password are required.");
			if (accounts.containsKey(f.get("email")))
				throw new Refusal(400, "An account with this e-mail already exists.");
			Account account = register(f.get("email"), f.get("password"));
			return new JSONObject().put("id", account.id).put("token", account.token).toString();
		}
		if (path.equals("/api/customer-login")) {
			Account account = accounts.get(f.get("email"));
			if (account == null || !account.password.equals(f.get("password")))
				throw new Refusal(400, "Wrong e-mail or password.");
			return customer(account).put("id", account.id).put("token", account.token).toString();
		}
		if (path.equals("/api/version"))
			return new JSONObject().put("minApiVersion", "0").put("currentVersion", "0").toString();
		if (path.equals("/api/dictionary"))
			return "{}";
		if (path.equals("/api/packs"))
			return new JSONObject().put("packs", catalogue(f.get("profileID"))).toString();
		if (path.startsWith("/api/packs/"))
			return manifest(path.split("/"));
		if (path.equals("/api/log-play-status"))
			return "{}"; // kept in the request log
		if (path.equals("/api/localizations")) {
			// The language's translations as the app bundles them; a language without a file has none.
			File file = new File("src/main/assets/localizations/localizations-" + f.get("lng") + ".json");
			return file.exists() ? new String(readAll(file), "UTF-8") : "{}";
		}
		if (path.equals("/api/customer-forgot-password")) {
			// No mail leaves this machine: the request, kept in the log, stands for the reset e-mail.
			if (!accounts.containsKey(f.get("email")))
				throw new Refusal(400, "There is no account with this e-mail.");
			return "{}";
		}
		if (path.startsWith("/api/orders/"))
			return order(request); // the shop's calls carry no token

		Account account = null; // every other call is made with the token from login or sign-up
		for (Account a : accounts.values())
			if (a.token.equals(f.get("token")))
				account = a;
		if (account == null)
			throw new Refusal(403, "Please log in again.");
		if (path.equals("/api/customer-validate-customer"))
			return customer(account).toString();
		if (path.equals("/api/customer-update-email")) {
			if (empty(f.get("email")))
				throw new Refusal(400, "An e-mail is required.");
			if (accounts.containsKey(f.get("email")))
				throw new Refusal(400, "An account with this e-mail already exists.");
			accounts.remove(account.email);
			account.email = f.get("email");
			accounts.put(account.email, account);
			return "{}";
		}
		if (path.equals("/api/customer-update-password")) {
			// The answer is the account's new token as bare text; the old one no longer works.
			if (empty(f.get("password")))
				throw new Refusal(400, "A password is required.");
			account.password = f.get("password");
			account.token = UUID.randomUUID().toString();
			return account.token;
		}
		if (path.equals("/api/customer-unlock-code")) {
			if (!unlockCodes.contains(f.get("unlockCode")))
				throw new Refusal(400, "This unlock code is not valid.");
			account.activeSubscription = true;
			return new JSONObject().put("success", "Unlocked").toString();
		}
		if (path.equals("/api/activity-avg-scores"))
			return averageScores().toString();
		if (path.equals("/api/customer-set-push-token")) {
			return "{}"; // the token is kept in the request log
		}
		if (path.equals("/api/playthrough-update")) {
			JSONObject playthrough = playthroughs.get(f.get("playthrough"));
			if (playthrough == null || !playthrough.getString("customer").equals(account.id))
				throw new Refusal(400, "No such playthrough.");
			playthrough.getJSONObject("answers").put(f.get("question"), f.get("status"));
			return "{}";
		}
		if (path.equals("/api/customer-get-profiles"))
			return profilesOf(account.email).toString();
		if (path.equals("/api/customer-create-profile")) {
			if (empty(f.get("name")) || empty(f.get("birthdate")) || empty(f.get("gender")))
				throw new Refusal(400, "Name, birth date and gender are required.");
			return new JSONObject().put("ProfileID", addProfile(account.email, f.get("name"), f.get("birthdate"), f.get("gender"))).toString();
		}
		JSONObject profile = profiles.get(f.containsKey("profileID") ? f.get("profileID") : f.get("profileId"));
		if (profile == null || !profile.optString("customer").equals(account.id))
			throw new Refusal(400, "No such child profile.");
		String id = profile.getString("id");
		if (path.equals("/api/customer-edit-profile")) {
			for (String key : new String[] { "name", "birthdate", "gender", "json" })
				if (f.containsKey(key))
					profile.put(key, f.get(key));
			return "{}";
		}
		if (path.equals("/api/customer-delete-profile")) {
			profiles.remove(id);
			activated.remove(id);
			scores.remove(id);
			return "{}";
		}
		if (path.equals("/api/customer-set-coins")) {
			profile.put("coins", Integer.parseInt(f.get("coins")));
			return "{}";
		}
		if (path.equals("/api/activity-submit-score")) {
			// {"<activity id>": "<score>"}: the child's latest score of each activity.
			JSONObject submitted = new JSONObject(f.get("scores"));
			if (!scores.containsKey(id))
				scores.put(id, new LinkedHashMap<String, String>());
			for (Iterator<String> keys = submitted.keys(); keys.hasNext();) {
				String activity = keys.next();
				scores.get(id).put(activity, submitted.getString(activity));
			}
			return "{}";
		}
		if (path.equals("/api/get-profile-activity-scores")) {
			JSONArray list = new JSONArray();
			if (scores.containsKey(id))
				for (Map.Entry<String, String> score : scores.get(id).entrySet())
					list.put(new JSONObject().put("activityId", score.getKey()).put("score", score.getValue()));
			return new JSONObject().put("Scores", list).toString();
		}
		if (path.equals("/api/customer-launch-pack") || path.equals("/api/customer-complete-pack"))
			return "{}"; // kept in the request log
		if (path.equals("/api/playthrough-start")) {
			// The answer is the new play-through's id as bare text.
			if (!packs.containsKey(f.get("packID")))
				throw new Refusal(400, "No such pack.");
			String playthrough = String.valueOf(++lastId);
			playthroughs.put(playthrough, new JSONObject().put("customer", account.id).put("profile", id)
					.put("pack", f.get("packID")).put("answers", new JSONObject()));
			return playthrough;
		}
		if (path.equals("/api/customer-complete-activity")) {
			profile.put("progress", profile.getInt("progress") + 1);
			return new JSONObject().put("progress", profile.getInt("progress")).toString();
		}
		if (path.equals("/api/customer-get-purchased-items"))
			return itemsOf(id).toString();
		if (path.equals("/api/customer-update-purchased-item")) {
			// Kept as get-purchased-items gives it back: the item, its flags as JSON text, their date.
			if (!items.containsKey(id))
				items.put(id, new LinkedHashMap<String, JSONObject>());
			items.get(id).put(f.get("itemId"), new JSONObject().put("item", f.get("itemId")).put("json", f.get("json"))
					.put("lastUpdate", new JSONObject(f.get("json")).optString("lastUpdate")));
			return "{}";
		}
		if (path.equals("/api/customer-activate-pack") || path.equals("/api/customer-deactivate-pack")) {
			String packIds = String.valueOf(f.get("packId"));
			List<String> ids = new ArrayList<String>();
			if (packIds.startsWith("[")) {
				JSONArray array = new JSONArray(packIds);
				for (int i = 0; i < array.length(); i++)
					ids.add(array.getString(i));
			} else {
				ids.add(packIds);
			}
			if (path.endsWith("-activate-pack"))
				activated.get(id).addAll(ids);
			else
				activated.get(id).removeAll(ids);
			return "{}";
		}
		throw new Refusal(404, "Unknown call " + path);
	}

	/**
	 * The plush shop: three small toys, a quote for a shipping country, the card processor's public
	 * key, and checkout, which keeps a card order once it carries the processor's token, and keeps
	 * a PayPal order, answering with the page of this machine where PayPal's would be.
	 */
	private String order(Request request) throws Exception {
		if (request.path.equals("/api/orders/get-skus")) {
			JSONArray list = new JSONArray();
			for (String colour : new String[] { "Orange", "Pink", "Lime" })
				list.put(new JSONObject().put("id", "sku-" + colour).put("name", "Zalvivo Small - " + colour));
			return list.toString();
		}
		if (request.path.equals("/api/orders/get-stripe-pub-key"))
			return new JSONObject().put("StripePubKey", "pk_test_local").toString();
		JSONObject body = new JSONObject(request.body);
		if (!body.getJSONArray("items").getJSONObject(0).optString("id").matches("sku-(Orange|Pink|Lime)"))
			throw new Refusal(400, "No such product.");
		if (request.path.equals("/api/orders/calculate-order")) {
			if (empty(body.optString("shippingCountry")))
				throw new Refusal(400, "A shipping country is required.");
			return new JSONObject().put("shipping", "5.00").put("estimatedDelivery", "5 days").put("total", "29.99").toString();
		}
		if (request.path.equals("/api/orders/checkout-order")) {
			if (body.optString("processor").equals("Paypal")) {
				orders.add(body);
				return new JSONObject().put("redirectURL", "https://www.playserver.example" + PAYPAL_PAGE + "?order=" + orders.size()).toString();
			}
			if (!body.optString("processor").equals("Stripe") || empty(body.optString("StripeToken")))
				throw new Refusal(400, "A card payment needs a token.");
			orders.add(body);
			return "{}";
		}
		throw new Refusal(404, "Unknown call " + request.path);
	}

	/**
	 * Where PayPal's payment page would be: PayPal can't be reached from here, so the page says so,
	 * takes no payment and leads nowhere (never to the order's confirmation address).
	 */
	private synchronized String paypalPage(String number) throws Exception {
		if (number == null || !number.matches("[1-9][0-9]*") || Integer.parseInt(number) > orders.size())
			throw new Refusal(404, "No such order.");
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>PayPal</title></head><body><p>Order "
				+ number + ": PayPal can't be reached from this machine, so this order is not paid.</p></body></html>";
	}

	/** Each activity's average score over the children that played it. */
	private JSONObject averageScores() throws JSONException {
		Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
		for (Map<String, String> child : scores.values())
			for (Map.Entry<String, String> score : child.entrySet()) {
				if (!sums.containsKey(score.getKey()))
					sums.put(score.getKey(), new double[2]);
				sums.get(score.getKey())[0] += Double.parseDouble(score.getValue());
				sums.get(score.getKey())[1]++;
			}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, double[]> sum : sums.entrySet())
			list.put(new JSONObject().put("activityId", sum.getKey()).put("averageScore", String.valueOf(sum.getValue()[0] / sum.getValue()[1])));
		return new JSONObject().put("Scores", list);
	}

	private Account register(String email, String password) {
		Account account = new Account();
		account.id = String.valueOf(++lastId);
		account.email = email;
		account.password = password;
		account.token = UUID.randomUUID().toString();
		accounts.put(email, account);
		return account;
	}

	/** What login and validate tell of an account: no credits; a subscription only once given one. */
	private static JSONObject customer(Account account) throws JSONException {
		return new JSONObject().put("Credits", 0).put("shareCode", "").put("activeSubscription", account.activeSubscription)
				.put("appManagesSubscription", false);
	}

	private JSONArray catalogue(String profileID) throws Exception {
		JSONArray list = new JSONArray();
		Set<String> active = activated.get(profileID);
		for (Pack pack : packs.values())
			list.put(new JSONObject().put("id", pack.id).put("name", pack.name).put("tags", pack.tags)
					.put("price", "0").put("versionId", pack.versionId).put("filesCount", pack.files.size())
					.put("thumbnail", thumbnailLocation(pack)).put("thumbnailHash", sha1(pack.thumbnail))
					.put("activated", active != null && active.contains(pack.id)).put("purchased", pack.purchased));
		return list;
	}

	/** /api/packs/id/versions/v: the files with their SHA-1 and where the zip call finds them. */
	private String manifest(String[] parts) throws Exception {
		Pack pack = parts.length == 6 && parts[4].equals("versions") ? packs.get(parts[3]) : null;
		if (pack == null || !pack.versionId.equals(parts[5]))
			throw new Refusal(404, "No such pack version.");
		JSONArray files = new JSONArray();
		for (Map.Entry<String, byte[]> file : pack.files.entrySet())
			files.put(new JSONObject().put("name", file.getKey()).put("hash", sha1(file.getValue()))
					.put("location", location(pack, file.getKey())));
		return new JSONObject().put("id", Integer.parseInt(pack.versionId)).put("files", files).toString();
	}

	private static String location(Pack pack, String name) {
		return "packs/" + pack.id + "/" + pack.versionId + "/" + name;
	}

	private static String thumbnailLocation(Pack pack) {
		return "packs/" + pack.id + "/thumbnail.png";
	}

	private synchronized byte[] packFilesZip(String query) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		for (String wanted : values(query, "files[]")) {
			byte[] found = null;
			for (Pack pack : packs.values())
				for (Map.Entry<String, byte[]> file : pack.files.entrySet())
					if (location(pack, file.getKey()).equals(wanted)) {
						found = file.getValue();
						entries.put(file.getKey(), found);
					}
			if (found == null)
				throw new Refusal(404, "No file " + wanted);
		}
		return zip(entries);
	}

	private synchronized byte[] thumbnailZip(String query) throws Exception {
		List<String> wanted = values(query, "files[]");
		for (Pack pack : packs.values())
			if (wanted.contains(thumbnailLocation(pack))) {
				Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
				entries.put("thumbnail.png", pack.thumbnail);
				return zip(entries);
			}
		throw new Refusal(404, "No such thumbnail.");
	}

	// ---- plumbing ----

	private static List<String> values(String query, String name) throws Exception {
		List<String> values = new ArrayList<String>();
		for (String pair : String.valueOf(query).split("&"))
			if (pair.startsWith(name + "="))
				values.add(URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8"));
		return values;
	}

	/** Adds the pairs of a URL-encoded query or form to fields. */
	public static void addFields(Map<String, String> fields, String encoded) throws IOException {
		if (empty(encoded))
			return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static byte[] error(String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("message", message)).toString().getBytes("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(entry.getKey()));
			zip.write(entry.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	public static String sha1(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
