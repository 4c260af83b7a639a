package playserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalvivo.server.LocalServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the toy's relay server, which can't be had here: socket.io on socket.example:3000
 * (socket.io-client 0.6.0 speaks Engine.IO 3; netty-socketio speaks that protocol for it) and the
 * play server's two relay routes on www.playserver.example:3000 (HTTPS, with the server stand-in's
 * key): GET /api/get-parent-online-status and POST /socketIO. It keeps which parent is online for
 * which toy and the messages toys post for their parents; it pushes "message" events to the
 * connected toys.
 * src/test/config/hosts gives socket.example a loopback address of its own, so both listen on 3000.
 * Test scope only (stubs/test-java is a test source root).
 */
public final class SocketRelay {
	public static final int PORT = 3000;

	private final SocketIOServer socket;
	private final HttpsServer http;
	private final Map<String, String> parentOf = new ConcurrentHashMap<String, String>();
	private final List<String[]> posted = new CopyOnWriteArrayList<String[]>();

	private SocketRelay() throws Exception {
		Configuration config = new Configuration();
		config.setHostname(InetAddress.getByName("socket.example").getHostAddress());
		config.setPort(PORT);
		socket = new SocketIOServer(config);
		http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.playserver.example"), PORT), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(LocalServer.tls()));
		http.createContext("/api/get-parent-online-status", this::parentOnlineStatus);
		http.createContext("/socketIO", this::postFromToy);
	}

	public static SocketRelay start() throws Exception {
		SocketRelay relay = new SocketRelay();
		relay.socket.start();
		relay.http.start();
		return relay;
	}

	public void stop() {
		http.stop(0);
		socket.stop();
	}

	/** The parent's app is online for this toy (the parent's side of the relay). */
	public void parentOnline(String deviceID, String customerId) {
		parentOf.put(deviceID, customerId);
	}

	/** Pushes a "message" event to every connected toy. */
	public void push(String message) {
		socket.getBroadcastOperations().sendEvent("message", message);
	}

	public int connectedToys() {
		return socket.getAllClients().size();
	}

	/** Messages a toy posted for its parent, oldest first. */
	public List<String> postedBy(String deviceID) {
		List<String> messages = new ArrayList<String>();
		for (String[] p : posted)
			if (p[0].equals(deviceID))
				messages.add(p[1]);
		return messages;
	}

	private void parentOnlineStatus(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		LocalServer.addFields(query, exchange.getRequestURI().getRawQuery());
		String deviceID = query.get("deviceID");
		String customerId = deviceID == null ? null : parentOf.get(deviceID);
		JSONObject answer = new JSONObject();
		try {
			answer.put("isParentOnline", customerId != null);
			answer.put("customerId", customerId == null ? "" : customerId);
		} catch (Exception e) {
			throw new IOException(e);
		}
		reply(exchange, 200, answer.toString());
	}

	private void postFromToy(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "");
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		LocalServer.addFields(form, new String(LocalServer.readAll(exchange.getRequestBody()), "UTF-8"));
		String deviceID = form.get("deviceID");
		String message = form.get("message");
		if (deviceID == null || message == null) {
			reply(exchange, 400, "{\"success\":false}");
			return;
		}
		posted.add(new String[] { deviceID, message });
		reply(exchange, 200, "{\"success\":true}");
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
