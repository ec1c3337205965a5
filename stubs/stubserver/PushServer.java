/*
 * Stand-in for the app's push (C2DM) server, the string resources c2dm_*_url, served under /c2dm by
 * StubServer. It keeps the registered tokens with the preferences sent for them, records every
 * request in StubServer.received(), and answers {"ResultSet":{"success":"Y"|"N"}} from the request:
 *
 *   /c2dm/savetoken       token, ostype, lang, [update=1, oldtoken], d, nonce: registers the token
 *                         (replacing oldtoken)
 *   /c2dm/deletetoken     token, d, nonce: Y when the token was registered, and drops it
 *   /c2dm/deletetokenuid  uid, d, nonce: Y when a uid is given
 *   /c2dm/savepref        token, ostype, lang, county, oldyear, sex, otherclass, d, nonce: Y when the
 *                         token is registered and a county is given; the preferences are kept
 *   /c2dm/savelog         POST logfile, nonce, d: Y when a log file came
 * A request without its signature (d) and nonce is answered N.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PushServer {

	/** The registered tokens, each with the preferences last saved for it (empty until then). */
	private static final Map<String, Map<String, String>> sTokens = new LinkedHashMap<String, Map<String, String>>();

	/** The registered tokens and their preferences. */
	public static synchronized Map<String, Map<String, String>> tokens() {
		return new LinkedHashMap<String, Map<String, String>>(sTokens);
	}

	static synchronized void handle(HttpExchange ex, String path, Map<String, String> q, StubServer.Received post) throws IOException {
		StubServer.Received r = new StubServer.Received(path);
		r.fields.putAll(q);
		if (post != null)
			r.files.putAll(post.files);
		StubServer.received().add(r);

		String token = q.get("token");
		boolean ok = has(q, "d") && has(q, "nonce");
		if (path.equals("/c2dm/savetoken")) {
			ok &= has(q, "token");
			if (ok) {
				Map<String, String> prefs = "1".equals(q.get("update")) ? sTokens.remove(q.get("oldtoken")) : null;
				sTokens.put(token, prefs != null ? prefs : new LinkedHashMap<String, String>());
			}
		} else if (path.equals("/c2dm/deletetoken")) {
			ok &= sTokens.remove(token) != null;
		} else if (path.equals("/c2dm/deletetokenuid")) {
			ok &= has(q, "uid");
		} else if (path.equals("/c2dm/savepref")) {
			ok &= sTokens.containsKey(token) && has(q, "county");
			if (ok)
				for (String key : new String[] { "county", "oldyear", "sex", "otherclass", "lang" })
					sTokens.get(token).put(key, q.get(key));
		} else if (path.equals("/c2dm/savelog")) {
			ok &= post != null && !post.files.isEmpty();
		} else {
			ok = false;
		}
		byte[] body = ("{\"ResultSet\":{\"success\":\"" + (ok ? "Y" : "N") + "\"}}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static boolean has(Map<String, String> q, String key) {
		return q.get(key) != null && q.get(key).length() > 0;
	}
}
