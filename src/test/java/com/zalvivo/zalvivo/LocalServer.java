package com.zalvivo.zalvivo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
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
import java.util.HashSet;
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
 * The app's servers for tests, on 127.0.0.1:443 with the build's key (the hosts file points
 * www.playserver.example, www.vendor.example and www.content-host.example here): accounts with
 * their tokens and subscriptions (e-mail and password can change; a new password gets a new token),
 * unlock codes, child profiles with their played counts (they can be deleted), per-child
 * pack activations and item (dress-up) records, a pack catalogue with manifests, the zips of pack
 * files and thumbnails, and the plush toy shop with the orders placed. Every request is recorded for the tests to read.
 */
final class LocalServer {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String JSON = "application/json";

	/** One request as the server read it: host without port, path, and query and form fields. */
	static final class Request {
		final String host;
		final String path;
		final String query;
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		/** The body as sent (a JSON body is read as it is, not into fields). */
		String body;
		volatile int status;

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
		String id, versionId, tags;
		Map<String, byte[]> files;
		byte[] thumbnail;
		boolean purchased = true;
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
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private int lastId = 0;
	private volatile CountDownLatch zipGate = new CountDownLatch(0);

	private LocalServer(HttpsServer server) {
		this.server = server;
	}

	/** Starts the server, waiting up to two minutes for another test's server to free port 443. */
	static LocalServer start() throws Exception {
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
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		final LocalServer local = new LocalServer(https);
		https.createContext("/", exchange -> local.handle(exchange));
		https.setExecutor(local.threads);
		https.start();
		return local;
	}

	/** Stops the server and prints the calls it refused, for the test's output. */
	void stop() {
		zipGate.countDown();
		server.stop(0);
		threads.shutdownNow();
		for (Request request : requests())
			if (request.status != 200)
				System.out.println("LocalServer refused: " + request);
	}

	/** An account that exists before the app runs; returns its id. */
	synchronized String addAccount(String email, String password) {
		return register(email, password).id;
	}

	/** A child profile the account has before the app runs. */
	synchronized void addProfile(String email, String name, String birthdate, String gender) throws JSONException {
		String id = String.valueOf(++lastId);
		profiles.put(id, new JSONObject().put("id", id).put("customer", accounts.get(email).id).put("name", name)
				.put("birthdate", birthdate).put("gender", gender).put("coins", 0).put("age", 0)
				.put("json", JSONObject.NULL).put("progress", 0));
		activated.put(id, new HashSet<String>());
	}

	/** A pack in the catalogue: its files by manifest name (served from packs/id/version/name). */
	synchronized void addPack(String id, String versionId, String tags, Map<String, byte[]> files, byte[] thumbnail) {
		Pack pack = new Pack();
		pack.id = id;
		pack.versionId = versionId;
		pack.tags = tags;
		pack.files = files;
		pack.thumbnail = thumbnail;
		packs.put(id, pack);
	}

	/** The pack is listed as not bought: it plays only for an account with a subscription. */
	synchronized void sellPack(String id) {
		packs.get(id).purchased = false;
	}

	/** A code that, sent to customer-unlock-code, gives the sender's account a subscription. */
	synchronized void addUnlockCode(String code) {
		unlockCodes.add(code);
	}

	/** The account has a subscription, as login and validate-customer tell. */
	synchronized void subscribe(String email) {
		accounts.get(email).activeSubscription = true;
	}

	/** Pack-file zips wait from now until releaseZips. */
	void holdZips() {
		zipGate = new CountDownLatch(1);
	}

	void releaseZips() {
		zipGate.countDown();
	}

	/** The requests to the given path so far, oldest first. */
	synchronized List<Request> requests(String path) {
		return requests(path, null, null);
	}

	/**
	 * Those that also carry the given field value (apps of other test classes running meanwhile
	 * may reach this server too).
	 */
	synchronized List<Request> requests(String path, String field, String value) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests)
			if (request.path.equals(path) && (field == null || value.equals(request.fields.get(field))))
				found.add(request);
		return found;
	}

	synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The plush toy orders placed so far (checkout's JSON as sent), oldest first. */
	synchronized List<JSONObject> orders() {
		return new ArrayList<JSONObject>(orders);
	}

	/** The account's id and token, or null for an unknown e-mail. */
	synchronized String[] idAndToken(String email) {
		Account account = accounts.get(email);
		return account == null ? null : new String[] { account.id, account.token };
	}

	/** The child's item records (customisation choices) as get-purchased-items answers them. */
	synchronized JSONArray itemsOf(String profileId) {
		JSONArray list = new JSONArray();
		if (items.containsKey(profileId))
			for (JSONObject record : items.get(profileId).values())
				list.put(record);
		return list;
	}

	synchronized JSONArray profilesOf(String email) {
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
			return "{\"Scores\":[]}"; // no child has played yet
		if (path.equals("/api/customer-get-profiles"))
			return profilesOf(account.email).toString();
		if (path.equals("/api/customer-create-profile")) {
			if (empty(f.get("name")) || empty(f.get("birthdate")) || empty(f.get("gender")))
				throw new Refusal(400, "Name, birth date and gender are required.");
			addProfile(account.email, f.get("name"), f.get("birthdate"), f.get("gender"));
			return new JSONObject().put("ProfileID", String.valueOf(lastId)).toString();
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
			return "{}";
		}
		if (path.equals("/api/customer-set-coins")) {
			profile.put("coins", Integer.parseInt(f.get("coins")));
			return "{}";
		}
		if (path.equals("/api/get-profile-activity-scores"))
			return "{\"Scores\":[]}"; // the child has not played yet
		if (path.equals("/api/customer-launch-pack"))
			return "{}"; // kept in the request log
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
	 * key, and checkout, which keeps a card order once it carries the processor's token.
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
			if (!body.optString("processor").equals("Stripe") || empty(body.optString("StripeToken")))
				throw new Refusal(400, "A card payment needs a token.");
			orders.add(body);
			return "{}";
		}
		throw new Refusal(404, "Unknown call " + request.path);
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
			list.put(new JSONObject().put("id", pack.id).put("name", "Pack " + pack.id).put("tags", pack.tags)
					.put("price", "0").put("versionId", pack.versionId).put("filesCount", pack.files.size())
					.put("thumbnail", "packs/" + pack.id + "/thumbnail.png").put("thumbnailHash", sha1(pack.thumbnail))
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
		for (Pack pack : packs.values())
			if (values(query, "files[]").contains("packs/" + pack.id + "/thumbnail.png")) {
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

	private static void addFields(Map<String, String> fields, String encoded) throws IOException {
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

	static String sha1(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	static byte[] readAll(InputStream in) throws IOException {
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
