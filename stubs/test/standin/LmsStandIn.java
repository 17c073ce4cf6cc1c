/*
 * Stand-in for the app's LMS (learning-management server): a small HTTP server on loopback that
 * does the LMS's work for the REST calls the app makes (<address>/services/velbetec_rest/<Method>,
 * parameters in the query string or a form body), from its own state. It signs users in but grants
 * no licence: Authenticate answers 3 (signed in, no licence) and UserLicense always refuses.
 * Answers are XML: <Response><ResultCode>n</ResultCode>...</Response>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LmsStandIn {
	/** The port of the app's default LMS address setting (settings_default_lms_server_address). */
	public static final int PORT = 8180;
	public static final String REST = "/services/velbetec_rest/";

	public static class User {
		public String name;
		public String password;
		public String email;
	}

	/** A message Authenticate hands to every user. */
	public static class Message {
		public final long id;
		public final String title;
		public final String text;
		public final boolean showOnce;

		public Message(long id, String title, String text, boolean showOnce) {
			this.id = id;
			this.title = title;
			this.text = text;
			this.showOnce = showOnce;
		}
	}

	/** A REST method another part of the stand-in adds: its answer to the call's parameters. */
	public interface RestMethod {
		String answer(boolean put, Map<String, String> params);
	}

	/** The REST methods beside the sign-in ones, by name. */
	public final Map<String, RestMethod> methods = new ConcurrentHashMap<>();
	/** Plain pages and files it serves outside the REST path, by path. */
	public final Map<String, HttpHandler> pages = new ConcurrentHashMap<>();
	/** The content calls: units list, unit addresses, zips and posters, progress reports. */
	public final LmsContent content = LmsContent.install(this);

	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	public final List<Message> messages = new ArrayList<>();
	/** Every call received, as "Method" or "PUT Method", in order. */
	public final List<String> calls = new ArrayList<>();
	public String metadataVersion = "1";

	private final HttpServer mServer;

	public LmsStandIn(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		SignInStandIn.install(this);
		LmsPurchases.install(this);
	}

	public LmsStandIn start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	public String address() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			HttpHandler page = pages.get(path);
			if (page != null) {
				page.handle(exchange);
				return;
			}
			if (!path.startsWith(REST)) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String method = path.substring(REST.length());
			boolean put = "PUT".equals(exchange.getRequestMethod());
			synchronized (this) {
				calls.add(put ? "PUT " + method : method);
			}
			String body = call(method, put, params);
			if (body == null) {
				send(exchange, 404, "text/plain", ("Unknown method " + method).getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	/** The answer of one REST method, or null for a method it does not know. */
	protected synchronized String call(String method, boolean put, Map<String, String> p) {
		switch (method) {
		case "Register":
			return register(p.get("user_name"), p.get("password"), p.get("email"));
		case "Authenticate":
			return authenticate(p.get("user_name"), p.get("password"));
		case "UserLicense":
			// A licence server's stand-in always refuses.
			if (!sessions.containsKey(nz(p.get("session_id")))) {
				return response(12, "");
			}
			return response(put ? 7 : 3, "");
		default:
			RestMethod other = methods.get(method);
			return other == null ? null : other.answer(put, p);
		}
	}

	/** The user of a live session, or null. */
	public String sessionUser(String sessionId) {
		return sessions.get(nz(sessionId));
	}

	private String register(String name, String password, String email) {
		if (name == null || name.isEmpty() || password == null) {
			return response(2, "");
		}
		int code = 0;
		if (users.containsKey(name)) {
			code = 1;
		} else {
			User user = new User();
			user.name = name;
			user.password = password;
			user.email = email;
			users.put(name, user);
		}
		return response(code, element("Username", name) + element("Password", password));
	}

	private String authenticate(String name, String password) {
		User user = users.get(nz(name));
		if (user == null || !user.password.equals(password)) {
			return response(2, "");
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user.name);
		StringBuilder extra = new StringBuilder();
		extra.append(element("SessionID", session)).append(element("UnitsMetadataVersion", metadataVersion));
		extra.append(element("RemoteResourceKey", "")).append(element("RemoteResourceSignature", ""));
		extra.append(element("LicenseSignature", ""));
		if (!messages.isEmpty()) {
			extra.append("<ServerMessages>");
			for (Message m : messages) {
				extra.append("<Message id=\"").append(m.id).append("\" title=\"").append(escape(m.title))
					.append("\" showOnce=\"").append(m.showOnce).append("\">").append(escape(m.text)).append("</Message>");
			}
			extra.append("</ServerMessages>");
		}
		return response(3, extra.toString());
	}

	public static String response(int code, String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><ResultCode>" + code + "</ResultCode>" + content + "</Response>";
	}

	public static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	public static String escape(String text) {
		return nz(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
