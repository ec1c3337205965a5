/*
 * Stand-in for the social sign-in services the app calls at fixed hosts: Twitter (api.twitter.com),
 * Plurk (www.plurk.com), Yahoo! (api.login.yahoo.com) and Yahoo! Wretch (wretch.yahooapis.com).
 * It is the proxy the app is pointed at (SPEnv.setProxy("127.0.0.1", OAuthProviders.port())):
 * CONNECT tunnels to the https hosts end here in TLS with the certificate in providers.p12 (made for
 * those host names; only a test trust store trusts it), http requests arrive with absolute URIs, and
 * every other host is passed on to StubServer.
 *
 * OAuth 1.0 as the sites speak it: request token, the authorize page (the user's consent is
 * approve(url)), access token, Yahoo's refresh by session handle; every request's HMAC-SHA1
 * signature is checked with the consumer secret (res/raw/global_config.json oauth_*) and the token
 * secret, and a nonce is accepted once. Profiles (Twitter verify_credentials, Plurk getOwnProfile,
 * Wretch idTransformation), Digu enabling, and posts, which are recorded in StubServer.received()
 * and answered with the site's own error replies (duplicate status, too long, empty).
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthProviders {
	public static final String TWITTER = "api.twitter.com";
	public static final String PLURK = "www.plurk.com";
	public static final String YAHOO = "api.login.yahoo.com";
	public static final String WRETCH = "wretch.yahooapis.com";

	private static final int LIMIT = 140;
	private static final String ISO = "ISO-8859-1";

	/** The one account each site signs in: its id and its name (Wretch: the wid). */
	private static final Map<String, String[]> ACCOUNTS = new HashMap<String, String[]>();
	static {
		ACCOUNTS.put(TWITTER, new String[] { "31415926", "traveller" });
		ACCOUNTS.put(PLURK, new String[] { "2718281", "traveller" });
		ACCOUNTS.put(YAHOO, new String[] { "YGUID1618033", "traveller_w" });
	}

	/** A request or access token the stand-in issued. */
	private static class Token {
		String site, consumer, secret, callback, verifier, user, session;
		boolean access;
	}

	/** One HTTP request as read from the proxy connection. */
	private static class Request {
		String method, target, url;
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] body = new byte[0];
	}

	private static ServerSocket sSocket;
	private static SSLContext sTls;
	private static int sStubPort;
	private static File sConfig = new File("src/main/res/raw/global_config.json");
	private static File sKeys = new File("stubs/stubserver/providers.p12");
	private static final Map<String, String[]> sConsumers = new HashMap<String, String[]>();
	private static final Map<String, Token> sTokens = Collections.synchronizedMap(new HashMap<String, Token>());
	private static final Set<String> sNonces = Collections.synchronizedSet(new HashSet<String>());
	private static final Set<String> sPosted = Collections.synchronizedSet(new HashSet<String>());
	private static final SecureRandom sRandom = new SecureRandom();

	/** Listens on 127.0.0.1:port as the app's proxy; hosts other than the sites go to StubServer at stubPort. */
	public static synchronized void start(int port, int stubPort) throws IOException {
		try {
			JSONObject config = new JSONObject(new String(Files.readAllBytes(sConfig.toPath()), StandardCharsets.UTF_8));
			sConsumers.clear();
			for (String[] site : new String[][] { { "twitter", TWITTER }, { "plurk", PLURK }, { "yahoo", YAHOO } })
				sConsumers.put(config.getString("oauth_" + site[0] + "_consumer_key"),
						new String[] { config.getString("oauth_" + site[0] + "_consumer_secret"), site[1] });
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(sKeys)) {
				keys.load(in, "stubpass".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keys, "stubpass".toCharArray());
			sTls = SSLContext.getInstance("TLS", "SunJSSE");
			sTls.init(kmf.getKeyManagers(), null, null);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		sTokens.clear();
		sNonces.clear();
		sPosted.clear();
		sStubPort = stubPort;
		stop();
		sSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket socket = sSocket;
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					final Socket s = socket.accept();
					Thread t = new Thread(() -> serve(s));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
				}
			}
		}, "OAuthProviders");
		accept.setDaemon(true);
		accept.start();
	}

	public static synchronized void stop() {
		try {
			if (sSocket != null)
				sSocket.close();
		} catch (IOException e) {
		}
		sSocket = null;
	}

	/** The proxy port to give SPEnv.setProxy. */
	public static int port() {
		return sSocket.getLocalPort();
	}

	/**
	 * The user's part on an authorize page: signs in with the site's account, consents, and gets
	 * the callback URL the page sends the browser to (oauth_token and oauth_verifier added).
	 */
	public static String approve(String authorizeUrl) {
		String id = params(URI.create(authorizeUrl).getRawQuery()).get("oauth_token");
		Token t = (id == null) ? null : sTokens.get(id);
		if (t == null || t.access)
			throw new IllegalArgumentException("no request token in " + authorizeUrl);
		t.verifier = newId(20);
		t.user = ACCOUNTS.get(t.site)[0];
		return t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + id + "&oauth_verifier=" + t.verifier;
	}

	// ---- proxy ----

	private static void serve(Socket sock) {
		try {
			Request r = read(new BufferedInputStream(sock.getInputStream()));
			if (r == null)
				return;
			OutputStream out = sock.getOutputStream();
			if (r.method.equals("CONNECT")) {
				String host = r.target.replaceAll(":.*", "");
				if (!host.equals(TWITTER) && !host.equals(PLURK) && !host.equals(YAHOO)) {
					write(out, 502, "text/plain", "no tunnel to " + host);
					return;
				}
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO));
				out.flush();
				SSLSocket tls = (SSLSocket) sTls.getSocketFactory().createSocket(sock, host, 443, true);
				tls.setUseClientMode(false);
				Request q = read(new BufferedInputStream(tls.getInputStream()));
				if (q != null) {
					q.url = "https://" + host + q.target;
					answer(q, tls.getOutputStream());
				}
				tls.close();
			} else if (URI.create(r.target).getHost().equals(WRETCH)) {
				r.url = r.target;
				answer(r, out);
			} else
				relay(r, out);
		} catch (Exception e) {
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	private static Request read(InputStream in) throws IOException {
		String line = line(in);
		if (line == null || line.isEmpty())
			return null;
		Request r = new Request();
		String[] parts = line.split(" ");
		r.method = parts[0];
		r.target = parts[1];
		while ((line = line(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		String length = r.headers.get("content-length");
		if (length != null) {
			r.body = new byte[Integer.parseInt(length)];
			for (int n = 0; n < r.body.length; ) {
				int k = in.read(r.body, n, r.body.length - n);
				if (k < 0)
					throw new IOException("short body");
				n += k;
			}
		}
		return r;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		return (c < 0 && b.size() == 0) ? null : b.toString(ISO);
	}

	private static void write(OutputStream out, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO));
		out.write(bytes);
		out.flush();
	}

	/** Any other host: the same request, sent on to StubServer as a proxy request. */
	private static void relay(Request r, OutputStream out) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(r.target).openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", sStubPort)));
		c.setRequestMethod(r.method);
		if (r.headers.containsKey("content-type"))
			c.setRequestProperty("Content-Type", r.headers.get("content-type"));
		if (r.body.length > 0) {
			c.setDoOutput(true);
			c.getOutputStream().write(r.body);
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0; )
			body.write(buf, 0, n);
		out.write(("HTTP/1.1 " + status + " Relayed\r\nContent-Type: " + c.getContentType() + "\r\nContent-Length: "
				+ body.size() + "\r\nConnection: close\r\n\r\n").getBytes(ISO));
		body.writeTo(out);
		out.flush();
	}

	// ---- the sites ----

	private static void answer(Request q, OutputStream out) throws IOException, JSONException {
		URI u = URI.create(q.url);
		String site = u.getHost().equals(WRETCH) ? YAHOO : u.getHost();
		String path = u.getPath();
		if (path.equals("/oauth/authorize") || path.equals("/m/authorize") || path.equals("/oauth/v2/request_auth")) {
			write(out, 200, "text/html; charset=utf-8", "<html><body><form>Allow this app to use your account?"
					+ "<button>Allow</button></form></body></html>");
			return;
		}
		Map<String, String> params = params(u.getRawQuery());
		if (String.valueOf(q.headers.get("content-type")).startsWith("application/x-www-form-urlencoded"))
			params.putAll(params(new String(q.body, StandardCharsets.UTF_8)));
		params.putAll(authorization(q.headers.get("authorization")));

		String problem = checkSignature(q.method, u, params, site);
		if (problem != null) {
			error(out, site, 401, problem);
			return;
		}
		Token token = sTokens.get(params.get("oauth_token"));
		boolean yahoo = site.equals(YAHOO);
		if (path.equals("/oauth/request_token") || path.equals("/OAuth/request_token") || path.equals("/oauth/v2/get_request_token")) {
			Token t = new Token();
			t.site = site;
			t.consumer = params.get("oauth_consumer_key");
			t.secret = newId(32);
			t.callback = params.get("oauth_callback");
			String id = newId(24);
			sTokens.put(id, t);
			String reply = "oauth_token=" + id + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true";
			if (yahoo)
				reply += "&oauth_expires_in=3600&xoauth_request_auth_url="
						+ enc("https://" + YAHOO + "/oauth/v2/request_auth?oauth_token=" + id);
			write(out, 200, "text/plain", reply);
		} else if (path.equals("/oauth/access_token") || path.equals("/OAuth/access_token") || path.equals("/oauth/v2/get_token")) {
			String user;
			if (token == null)
				user = null;
			else if (yahoo && token.access && token.session != null && token.session.equals(params.get("oauth_session_handle")))
				user = token.user; // refresh
			else if (!token.access && token.verifier != null && token.verifier.equals(params.get("oauth_verifier")))
				user = token.user;
			else
				user = null;
			if (user == null) {
				error(out, site, 401, "permission_denied");
				return;
			}
			sTokens.values().remove(token);
			Token t = new Token();
			t.site = site;
			t.consumer = token.consumer;
			t.secret = newId(32);
			t.user = user;
			t.access = true;
			t.session = yahoo ? (token.session != null ? token.session : newId(28)) : null;
			String id = newId(24);
			sTokens.put(id, t);
			String reply = "oauth_token=" + id + "&oauth_token_secret=" + t.secret;
			if (site.equals(TWITTER))
				reply += "&user_id=" + user + "&screen_name=" + ACCOUNTS.get(site)[1];
			if (yahoo)
				reply += "&oauth_expires_in=3600&oauth_session_handle=" + t.session
						+ "&oauth_authorization_expires_in=864000&xoauth_yahoo_guid=" + user;
			write(out, 200, "text/plain", reply);
		} else if (token == null || !token.access) {
			error(out, site, 401, "token_rejected");
		} else if (yahoo && !path.matches("/v1/\\w+Service/" + token.user + "(/.*)?")) {
			error(out, site, 401, "Not the signed-in user");
		} else
			api(q, out, site, path, params, token);
	}

	private static void api(Request q, OutputStream out, String site, String path, Map<String, String> params, Token token)
			throws IOException, JSONException {
		String[] account = ACCOUNTS.get(site);
		String text = null;
		if (path.equals("/1/account/verify_credentials.json"))
			write(out, 200, "application/json", new JSONObject().put("id", Long.parseLong(account[0]))
					.put("screen_name", account[1]).toString());
		else if (path.equals("/APP/Profile/getOwnProfile"))
			write(out, 200, "application/json", new JSONObject().put("user_info", new JSONObject()
					.put("id", Long.parseLong(account[0])).put("nick_name", account[1])).toString());
		else if (path.endsWith("/idTransformation"))
			write(out, 200, "application/json", new JSONObject().put("profile", new JSONObject()
					.put("guid", account[0]).put("wid", account[1])).toString());
		else if (path.startsWith("/v1/diguService/") && q.method.equals("GET"))
			write(out, 200, "application/json", new JSONObject().put("digu", new JSONObject()
					.put("wid", account[1]).put("enabled", true)).toString());
		else if (path.equals("/1/statuses/update.json"))
			text = params.get("status");
		else if (path.equals("/APP/Timeline/plurkAdd"))
			text = params.get("content");
		else if (path.endsWith("/messages") || path.endsWith("/articles"))
			text = xmlValue(new String(q.body, StandardCharsets.UTF_8), "content");
		else
			error(out, site, 404, "Not found");
		if (text == null)
			return;

		String refused = null;
		if (text.trim().isEmpty())
			refused = site.equals(PLURK) ? "Content is empty" : "Status is empty.";
		else if (text.codePointCount(0, text.length()) > LIMIT)
			refused = site.equals(PLURK) ? "Invalid data" : "Status is over 140 characters.";
		else if (!sPosted.add(site + " " + token.user + " " + text))
			refused = site.equals(PLURK) ? "anti-flood-same-content" : "Status is a duplicate.";
		if (refused != null) {
			error(out, site, site.equals(TWITTER) ? 403 : 400, refused);
			return;
		}
		StubServer.Received r = new StubServer.Received(q.url.replaceAll("\\?.*", ""));
		r.fields.put("user", token.user);
		r.fields.put("text", text);
		for (Map.Entry<String, String> e : params.entrySet())
			if (!e.getKey().startsWith("oauth_") && !e.getKey().equals("realm"))
				r.fields.put(e.getKey(), e.getValue());
		StubServer.received().add(r);
		long id = StubServer.received().size();
		JSONObject reply = site.equals(TWITTER) ? new JSONObject().put("id", id).put("text", text)
				: site.equals(PLURK) ? new JSONObject().put("plurk_id", id).put("content", text).put("qualifier", params.get("qualifier"))
				: new JSONObject().put("id", id).put("wid", account[1]);
		write(out, 200, "application/json", reply.toString());
	}

	/** Each site's error form: Plurk {"error_text"}, Yahoo's login host oauth_problem=, the others {"error"}. */
	private static void error(OutputStream out, String site, int status, String message) throws IOException, JSONException {
		if (site.equals(PLURK))
			write(out, status, "application/json", new JSONObject().put("error_text", message).toString());
		else if (site.equals(YAHOO) && status == 401 && !message.contains(" "))
			write(out, status, "text/plain", "oauth_problem=" + message);
		else
			write(out, status, "application/json", new JSONObject().put("error", message).toString());
	}

	// ---- OAuth 1.0 (RFC 5849) ----

	/** null when the request is signed by a known consumer (and token) of this site, else the problem. */
	private static String checkSignature(String method, URI u, Map<String, String> params, String site) {
		String[] consumer = sConsumers.get(params.get("oauth_consumer_key"));
		if (consumer == null || !consumer[1].equals(site))
			return "consumer_key_unknown";
		if (!"HMAC-SHA1".equals(params.get("oauth_signature_method")))
			return "signature_method_rejected";
		// the timestamp is not held against this machine's clock: under Robolectric the app's clock is its own
		if (!String.valueOf(params.get("oauth_timestamp")).matches("\\d+"))
			return "timestamp_refused";
		String tokenId = params.get("oauth_token");
		Token token = (tokenId == null) ? null : sTokens.get(tokenId);
		if (tokenId != null && (token == null || !token.consumer.equals(params.get("oauth_consumer_key"))))
			return "token_rejected";

		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : params.entrySet())
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
				pairs.add(enc(e.getKey()) + "\u0000" + enc(e.getValue()));
		Collections.sort(pairs);
		StringBuilder normal = new StringBuilder();
		for (String p : pairs)
			normal.append(normal.length() == 0 ? "" : "&").append(p.replace('\u0000', '='));
		String base = method + "&" + enc(u.getScheme() + "://" + u.getHost() + u.getPath()) + "&" + enc(normal.toString());
		String key = enc(consumer[0]) + "&" + (token == null ? "" : enc(token.secret));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(params.get("oauth_signature")))
				return site.equals(YAHOO) ? "signature_invalid" : site.equals(PLURK) ? "40106:invalid signature" : "Incorrect signature";
		} catch (Exception e) {
			return "signature_invalid";
		}
		if (!sNonces.add(params.get("oauth_consumer_key") + " " + params.get("oauth_nonce")))
			return "nonce_used";
		return null;
	}

	/** The parameters of an Authorization: OAuth k="v", ... header, decoded. */
	private static Map<String, String> authorization(String header) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (header != null && header.startsWith("OAuth "))
			for (String pair : header.substring(6).split(",")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(dec(pair.substring(0, eq).trim()), dec(pair.substring(eq + 1).trim().replaceAll("^\"|\"$", "")));
			}
		return p;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
			}
		return p;
	}

	/** RFC 3986 percent-encoding: all but ALPHA, DIGIT, "-", ".", "_", "~". */
	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String xmlValue(String xml, String tag) {
		int from = xml.indexOf("<" + tag + ">"), to = xml.indexOf("</" + tag + ">");
		return (from < 0 || to < from) ? null : xml.substring(from + tag.length() + 2, to)
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static String newId(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++)
			b.append(chars.charAt(sRandom.nextInt(chars.length())));
		return b.toString();
	}
}
