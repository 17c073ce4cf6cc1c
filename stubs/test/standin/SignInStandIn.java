/*
 * Stand-in for the LMS's account calls and pages beyond Register, Authenticate and UserLicense:
 * ChangeCredentials, ForgotCredentials, the vendor banner (GetBannerHtml), the web sign-in pages
 * /plankton/plankton, /plankton/register and /plankton/credentials (HTML forms; once signed in,
 * the page's script hands the result to the app's PlanktonClient object) and /app_link_redirect
 * (a redirect to the page a link name stands for). It works from LmsStandIn's users and sessions.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public final class SignInStandIn {
	private SignInStandIn() {
	}

	public static void install(LmsStandIn lms) {
		lms.methods.put("ChangeCredentials", (put, p) -> changeCredentials(lms, p));
		lms.methods.put("ForgotCredentials", (put, p) -> forgotCredentials(lms, p.get("email")));
		lms.pages.put(LmsStandIn.REST + "GetBannerHtml", ex -> banner(lms, ex));
		lms.pages.put("/plankton/plankton", ex -> plankton(lms, ex, "plankton"));
		lms.pages.put("/plankton/register", ex -> plankton(lms, ex, "register"));
		lms.pages.put("/plankton/credentials", ex -> plankton(lms, ex, "credentials"));
		lms.pages.put("/app_link_redirect", ex -> redirect(lms, ex));
		lms.pages.put("/forum", ex -> html(ex, 200, "<h1>Forum</h1>"));
	}

	/** Renames the session's user and sets its password: 0, or 12, 2, 5, 6, 4 as LmsErrorCodes names them. */
	private static String changeCredentials(LmsStandIn lms, Map<String, String> p) {
		String old = lms.sessionUser(p.get("session_id"));
		if (old == null) {
			return LmsStandIn.response(12, "");
		}
		int code = check(lms, old, LmsStandIn.nz(p.get("new_user_name")), LmsStandIn.nz(p.get("new_password")));
		if (code != 0) {
			return LmsStandIn.response(code, "");
		}
		LmsStandIn.User user = rename(lms, old, p.get("new_user_name"), p.get("new_password"));
		return LmsStandIn.response(0, LmsStandIn.element("Username", user.name) + LmsStandIn.element("Password", user.password));
	}

	/** Why the user old may not take name and password, as an error code, or 0. */
	private static int check(LmsStandIn lms, String old, String name, String password) {
		if (!lms.users.containsKey(old)) {
			return 2;
		} else if (name.indexOf('@') < 1) {
			return 5;
		} else if (password.isEmpty()) {
			return 6;
		} else if (!name.equals(old) && lms.users.containsKey(name)) {
			return 4;
		}
		return 0;
	}

	private static LmsStandIn.User rename(LmsStandIn lms, String old, String name, String password) {
		LmsStandIn.User user = lms.users.remove(old);
		user.name = name;
		user.email = name;
		user.password = password;
		lms.users.put(name, user);
		lms.sessions.replaceAll((session, owner) -> owner.equals(old) ? name : owner);
		return user;
	}

	/** 0 when a user has this e-mail address (the LMS then mails the credentials), else 2. */
	private static String forgotCredentials(LmsStandIn lms, String email) {
		for (LmsStandIn.User user : lms.users.values()) {
			if (user.name.equalsIgnoreCase(LmsStandIn.nz(email)) || LmsStandIn.nz(user.email).equalsIgnoreCase(LmsStandIn.nz(email))) {
				return LmsStandIn.response(0, "");
			}
		}
		return LmsStandIn.response(2, "");
	}

	/** The vendor's banner for a live session: a plan to buy and a link to the vendor's site. */
	private static void banner(LmsStandIn lms, HttpExchange ex) throws IOException {
		Map<String, String> p = LmsStandIn.parse(ex.getRequestURI().getRawQuery());
		if (lms.sessionUser(p.get("session_id")) == null) {
			html(ex, 200, "");
			return;
		}
		html(ex, 200, "<a href=\"velbetec://PurchasePlan?scope=application\">Get the full course</a> "
				+ "<a href=\"" + lms.address() + "/forum?vendor_id=" + LmsStandIn.escape(p.get("vendor_id")) + "\">Vendor " + LmsStandIn.escape(p.get("vendor_id")) + "</a>");
	}

	/**
	 * A sign-in page: a form, or once the form's fields sign a user in (registering him first on
	 * the register page, changing his credentials first on the credentials page), a script that
	 * hands the credentials and the new session to the app and tells it the page is done.
	 */
	private static void plankton(LmsStandIn lms, HttpExchange ex, String page) throws IOException {
		Map<String, String> p = LmsStandIn.parse(ex.getRequestURI().getRawQuery());
		String name = LmsStandIn.nz(p.get("user_name"));
		String password = LmsStandIn.nz(p.get("password"));
		int error = 0;
		String script = null;
		synchronized (lms) {
			if (page.equals("register") && !name.isEmpty() && !password.isEmpty() && !lms.users.containsKey(name)) {
				LmsStandIn.User user = new LmsStandIn.User();
				user.name = name;
				user.password = password;
				user.email = name;
				lms.users.put(name, user);
			}
			LmsStandIn.User user = lms.users.get(name);
			if (user != null && user.password.equals(password)) {
				if (page.equals("credentials")) {
					error = check(lms, name, LmsStandIn.nz(p.get("new_user_name")), LmsStandIn.nz(p.get("new_password")));
					if (error == 0) {
						user = rename(lms, name, p.get("new_user_name"), p.get("new_password"));
					}
				}
				if (error == 0) {
					String session = UUID.randomUUID().toString();
					lms.sessions.put(session, user.name);
					script = "PlanktonClient.setCredentials('" + js(user.name) + "', '" + js(user.password) + "', " + "true".equals(p.get("default")) + ");\n"
							+ "PlanktonClient.setLmsSessionData('" + session + "', '', '');\n"
							+ "PlanktonClient.setMetadataVersion('" + js(lms.metadataVersion) + "');\n"
							+ "PlanktonClient.setUserLicense(0, '', true);\n"
							+ "PlanktonClient.onPlanktonDone(0);\n";
				}
			} else if (!name.isEmpty()) {
				error = 2;
			}
		}
		if (script != null) {
			html(ex, 200, "<script>\n" + script + "</script>");
			return;
		}
		String fields = "<input name=\"user_name\"> <input name=\"password\" type=\"password\">";
		if (page.equals("credentials")) {
			fields += " <input name=\"new_user_name\"> <input name=\"new_password\" type=\"password\">";
		}
		html(ex, 200, (error == 0 ? "" : "<p>Error " + error + "</p>")
				+ "<form action=\"" + page + "\">" + fields + " <input type=\"submit\"></form>"
				+ (page.equals("plankton") ? "<button onclick=\"var id = PlanktonClient.getDevicePhysicalIdentification();"
						+ " location.href = 'register?default=true&user_name=' + id + '&password=' + id;\">Continue without an account</button>" : ""));
	}

	/** Sends a known link name of a live session on to its page. */
	private static void redirect(LmsStandIn lms, HttpExchange ex) throws IOException {
		Map<String, String> p = LmsStandIn.parse(ex.getRequestURI().getRawQuery());
		if (lms.sessionUser(p.get("session_id")) == null || !"forum".equals(p.get("link_name"))) {
			html(ex, 404, "Unknown link");
			return;
		}
		ex.getResponseHeaders().set("Location", "/forum");
		LmsStandIn.send(ex, 302, "text/plain", new byte[0]);
	}

	private static void html(HttpExchange ex, int status, String body) throws IOException {
		LmsStandIn.send(ex, status, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static String js(String text) {
		return LmsStandIn.nz(text).replace("\\", "\\\\").replace("'", "\\'");
	}
}
