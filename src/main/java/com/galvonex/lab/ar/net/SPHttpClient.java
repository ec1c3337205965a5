/*
 * Wraps two HTTP stacks behind one stateful object. HttpURLConnection serves the downloads and the
 * net methods, and an Apache DefaultHttpClient serves the http methods; both stacks build
 * multipart or URL-encoded form bodies with the shared part writers. Each request stores its URL,
 * response code, header map and body in fields, so the getters report only the most recent call,
 * and concurrent requests on one instance would overwrite each other's results. Local file and
 * android_asset URIs are read from storage instead of the network. HTTPS for the Apache client
 * goes through one socket factory, built in a static block, that uses the platform trust managers
 * and checks host names.
 */
package com.galvonex.lab.ar.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class SPHttpClient {
	private static final String logTag = SPHttpClient.class.getSimpleName();

    public static final String HEADER_LOCATION = "Location";
    public static final String HEADER_COOKIE = "cookie";
    public static final String HEADER_SET_COOKIE = "Set-Cookie";
    public static final String COOKIE_JOIN_DELIMITER = "; ";

    public static final String COOKIE_EXPIRES = "expires";

    public static final String CHAR_EQUAL = "=";
	public static final String CHAR_AMPERSAND = "&";
	public static final String CHAR_QUESTION_MARK = "?";

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";

	/**
	 * Boundary characters: 36 choices, digits followed by lowercase letters.
	 */
	private static final char[] alphabet = "1234567890abcdefghijklmnopqrstuvwxyz".toCharArray();

	/**
	 * Set by the public request methods before sendConnection or executeRequest reads it;
	 * executeRequest compares it with POST to decide on the Expect header.
	 */
	private String requestMethod;
	/**
	 * When true and SPEnv has a proxy host, both stacks route through that proxy;
	 * usingProxy(false) opts this instance out.
	 */
	private boolean useProxy = true;
	/**
	 * Last URL built by createUrl; the redirect loops and the non-file download path read it
	 * afterwards.
	 */
	private URL url;
	private int responseCode;
	/**
	 * Apache client that executeRequest reuses when it is non-null; otherwise executeRequest
	 * builds a new one for each request.
	 */
	private HttpClient httpClient;

	/**
	 * Headers of the last response, keyed by name; each request replaces them rather than merging.
	 */
	private Map<String, List<String>> responseHeaders;
	private byte[] responseBytes;

    /**
     * Chosen once per instance, so every multipart body sent by this object uses the same
     * boundary.
     */
    private String boundary;
    private byte[] boundaryLine;

	/**
	 * Draws length characters uniformly from alphabet, with a new Random on each call; length 12
	 * gives a 12-character string of digits and lowercase letters, and length 0 gives an empty
	 * string.
	 */
	public static String getNewBoundary(int length) {
		StringBuffer stringBuffer = new StringBuffer();
		Random random = new Random();
		int index;
		char num;
		int size = alphabet.length;

		for (int i = 0; i < length; i++) {
			index = random.nextInt(size);
			num = alphabet[index];
			stringBuffer.append(num);
		}

		return stringBuffer.toString();
	}

    /**
     * Returns whatever the platform default hostname verifier decides for the same host and
     * session.
     */
    static final HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier() {
        public final boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    static {
        // Builds the shared HTTPS socket factory over an empty default-type keystore; if any step
        // throws, sslSocketFactory is left null.
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            sslSocketFactory = new SystemTrustSocketFactory(keyStore);
        } catch (Exception e) {}
    }

    /**
     * Constructor
     */
	public SPHttpClient() {
		// The header map and boundary are set only when SPEnv reports the app as authorized;
		// otherwise both stay null, yet every request path records headers and multipart bodies
		// need the boundary.
		if (SPEnv.getInstance().isAuthorized()) {
            responseHeaders = new HashMap<String, List<String>>();

            // A run of dashes followed by 12 random characters from alphabet.
            boundary = "---------------------------" + SPHttpClient.getNewBoundary(12);
            // Opening delimiter written before each part: two dashes, the boundary, then CRLF.
            boundaryLine = ("--" + boundary + "\r\n").getBytes();
		}
	}

	public void usingProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

    private URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = null;

        // Both conditions must hold to use the proxy: SPEnv has a host configured and this
        // instance has not called usingProxy(false); SPEnv.httpProxy supplies the Proxy object.
        if (SPEnv.httpProxyHost != null && this.useProxy) {
            connection = url.openConnection(SPEnv.httpProxy);
        }
        else {
            connection = url.openConnection();
        }

        String protocol = url.getProtocol().toLowerCase();

        if (protocol.equals("https")) {}

        return connection;
    }

    /**
     * Also stores the result in the url field, which callers later read; a location without a
     * known protocol throws MalformedURLException.
     */
    private URL createUrl(String location) throws MalformedURLException {
        return (url = new URL(location));
    }

    /**
     * Returns the response stream unread and unclosed, so the caller owns it; the status and
     * headers are recorded before returning.
     */
    public InputStream downloadStream(String location, int connectTimeout, int readTimeout) throws MalformedURLException, IOException {
        URL url = createUrl(location);
        HttpURLConnection conn = (HttpURLConnection) openConnection(url);

        if (connectTimeout > 0) conn.setConnectTimeout(connectTimeout);
        if (readTimeout > 0) conn.setReadTimeout(readTimeout);

        conn.connect();
        readResponseHeaders(conn);

        return conn.getInputStream();
    }

	/**
	 * Decodes the image straight from the stream; BitmapFactory returns null when the bytes are
	 * not a decodable image, and the connection is disconnected afterwards.
	 */
	public Bitmap downloadBitmap(String location, int connectTimeout, int readTimeout) throws MalformedURLException, IOException {
        URL url = createUrl(location);
        HttpURLConnection conn = (HttpURLConnection) openConnection(url);

        if (connectTimeout > 0) conn.setConnectTimeout(connectTimeout);
        if (readTimeout > 0) conn.setReadTimeout(readTimeout);

        conn.connect();
        readResponseHeaders(conn);

        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        Bitmap bitmap = BitmapFactory.decodeStream(bis);

        bis.close();
        is.close();
        conn.disconnect();

        return bitmap;
    }

    public byte[] downloadBytes(Context context, String location, int connectTimeout, int readTimeout) throws MalformedURLException, IOException {
        if (createUrl(location).getProtocol().equals("file")) {
            if (location.contains("file:///android_asset/")) {
                // With no context, an asset URI yields null rather than an exception.
                responseBytes = (context == null) ? null :
                    SPFile.readData(context.getAssets().open(location.replace("file:///android_asset/", "")));
            } else {
                responseBytes = SPFile.readData(new File(URI.create(location)));
            }

            responseCode = 200;
        } else {
            responseBytes = downloadBytes(location, connectTimeout, readTimeout);
        }

        return responseBytes;
    }

	/**
	 * Reads the whole response into memory. File URIs are read from disk instead, and asset URIs
	 * get no special handling here.
	 */
	public byte[] downloadBytes(String location, int connectTimeout, int readTimeout) throws MalformedURLException, IOException {
		if (!createUrl(location).getProtocol().equals("file")) {
	        // Uses the url field that createUrl just set.
	        HttpURLConnection conn = (HttpURLConnection) openConnection(url);

	        if (connectTimeout > 0) conn.setConnectTimeout(connectTimeout);
	        if (readTimeout > 0) conn.setReadTimeout(readTimeout);

	        conn.connect();

	        readResponseHeaders(conn);

	        InputStream is = conn.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);

	        ByteArrayBuffer baf = new ByteArrayBuffer(1024);

	        int read = 0;
	        int bufSize = 1024;
	        byte[] buffer = new byte[bufSize];

	        while (true) {
	            // Loops until read returns -1 at end of stream; each chunk appends only the count
	            // read, so a short final read of 300 bytes adds 300, not 1024.
	            if ((read = bis.read(buffer)) == -1) {
	                break;
	            }

	            baf.append(buffer, 0, read);
	        }

	        responseBytes = baf.toByteArray();

	        bis.close();
	        is.close();
		} else {
			responseBytes = SPFile.readData(new File(URI.create(location)));
		}

		return responseBytes;
	}

    private void readResponseHeaders(HttpURLConnection conn) throws IOException {
        // Cleared first so headers from an earlier request on this instance never mix with the new
        // ones.
        responseHeaders.clear();

        Map<String, List<String>> receivedHeaders = conn.getHeaderFields();

        if (receivedHeaders != null) {
            responseHeaders.putAll(receivedHeaders);
        }

        // A failing getResponseCode is ignored, which leaves responseCode at its previous value,
        // for example 0 on a fresh instance.
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {}
    }

	/**
	 * Redirects are followed by hand with the same request headers. The loop stops at a response
	 * that is not a 3xx redirect, or whose Location is the URL just requested.
	 */
	public byte[] netGet(String location, Map<String, String> requestHeaders, int connectTimeout, int readTimeout) throws MalformedURLException, IOException {
        // Example: A answers 302 with Location B, createUrl(B) moves url to B, and B answering 200
        // ends the loop with B's body. A relative Location makes createUrl throw
        // MalformedURLException.
        URL url = createUrl(location);

        HttpURLConnection conn = (HttpURLConnection) openConnection(url);

        requestMethod = METHOD_GET;

        byte[] response = sendConnection(conn, requestHeaders, connectTimeout, readTimeout,
                null, false, null);

        String redirect = getResponseHeaderField(HEADER_LOCATION);

        // sendConnection enables HttpURLConnection's own redirect following, which handles
        // same-protocol hops, so this loop mainly sees redirects that it leaves alone, such as a
        // switch between http and https.
        while (redirect != null && responseCode >= 300 && responseCode < 400
                && !redirect.equals(this.url.toString())) {
            conn = (HttpURLConnection) openConnection(createUrl(redirect));
            response = sendConnection(conn, requestHeaders, connectTimeout, readTimeout,
                null, false, null);
            redirect = getResponseHeaderField(HEADER_LOCATION);
        }

        return response;
    }

	public byte[] netPost(String location,
			Map<String, String> requestHeaders, int connectTimeout, int readTimeout, Map<String, String> parameters, boolean isMultipart, byte[] data) throws MalformedURLException, IOException {
        URL url = createUrl(location);

        HttpURLConnection conn = (HttpURLConnection) openConnection(url);

        requestMethod = METHOD_POST;

        byte[] response = sendConnection(conn, requestHeaders, connectTimeout, readTimeout, parameters, isMultipart, data);
        String redirect = getResponseHeaderField(HEADER_LOCATION);

        while (redirect != null && responseCode >= 300 && responseCode < 400
                && !redirect.equals(this.url.toString())) {
            conn = (HttpURLConnection) openConnection(createUrl(redirect));
            // Only the first request carries parameters or data; each followed redirect still uses
            // POST as requestMethod but sends no body, so doOutput is false.
            response = sendConnection(conn, requestHeaders, connectTimeout, readTimeout, null, false, null);
            redirect = getResponseHeaderField(HEADER_LOCATION);
        }

        return response;
    }

    private byte[] sendConnection(HttpURLConnection conn, Map<String, String> headers, int connectTimeout, int readTimeout,
                                  Map<String, String> parameters, boolean isMultipart, byte[] data) throws MalformedURLException, IOException {
        // Every setting must come before getOutputStream or connect, because HttpURLConnection
        // rejects changes once it is connected.
        conn.setDefaultUseCaches(false);
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(true);
        // Output is enabled only when there is a body to write.
        conn.setDoOutput(parameters != null || data != null);
        conn.setUseCaches(false);
        conn.setRequestMethod(requestMethod);

        if (connectTimeout > 0) conn.setConnectTimeout(connectTimeout);
        if (readTimeout > 0) conn.setReadTimeout(readTimeout);

        // The multipart Content-Type is added only when the caller passes no header map; a caller
        // that supplies headers must include it with this instance's boundary.
        if (parameters != null && isMultipart && headers == null) {
            headers = new HashMap<String, String>();
            headers.put("Content-Type", "multipart/form-data; boundary=" + this.boundary);
        }

        if (headers != null) {
            Set<String> keys = headers.keySet();

            for (String key : keys) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }

        // Raw data takes precedence: if both data and parameters are given, the parameters are not
        // sent.
        if (data != null) {
            // POST bytes data
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.flush();
            os.close();
        } else if (parameters != null) {
            if (isMultipart) {
                OutputStream os = conn.getOutputStream();

                Set<String> paramKeySet = parameters.keySet();
                String paramValue;

                for (String key : paramKeySet) {
                    paramValue = parameters.get(key);

                    Uri fileUri = null;

                    try {
                        fileUri = Uri.parse(paramValue);
                    } catch (Exception e) {}

                    if (fileUri != null) {
                        String scheme = fileUri.getScheme();

                        if (scheme == null || !scheme.equals("file")) {
                            writeTextPart(os, key, paramValue);
                        } else {
                            try {
                                writeFilePart(os, key, new File(new URI(paramValue)));
                            } catch (URISyntaxException e) {
                                // A file value that is not a valid java.net.URI is dropped from
                                // the body without writing a part.
                                continue;
                            }
                        }
                    } else {
                        writeTextPart(os, key, paramValue);
                    }
                }

                // Closing delimiter, the boundary followed by two dashes, which must come after
                // the last part.
                String end = "--" + boundary + "--\r\n";
                os.write(end.getBytes());

                os.flush();
                os.close();
            } else {
                StringBuilder builder = new StringBuilder();
                String format;

                Set<String> paramKeySet = parameters.keySet();
                String paramValue;

                for (String key : paramKeySet) {
                    paramValue = parameters.get(key);

                    // Joins pairs as key=value separated by &, in the map's iteration order, so
                    // {a=1, b=2} becomes a=1&b=2; keys and values are inserted as given.
                    format = String.format("%s%s" + SPHttpClient.CHAR_EQUAL + "%s",
                            ((builder.length() > 0) ? SPHttpClient.CHAR_AMPERSAND : ""),
                            key, paramValue);

                    builder.append(format);
                }

                // Encoded with the platform default charset.
                byte[] paramBytes = builder.toString().getBytes();

                OutputStream os = conn.getOutputStream();
                os.write(paramBytes);
                os.flush();
                os.close();
            }
        }

        // When a body was written, getOutputStream has already connected, so this call adds
        // nothing; for requests without a body it opens the connection.
        conn.connect();
        readResponseHeaders(conn);

        // getInputStream throws for error statuses such as 404, so error bodies are not returned;
        // the status and headers were recorded just above.
        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayBuffer baf = new ByteArrayBuffer(1024);

        int read = 0;
        int bufSize = 1024;
        byte[] buffer = new byte[bufSize];

        while (true) {
            if ((read = bis.read(buffer)) == -1) {
                break;
            }

            baf.append(buffer, 0, read);
        }

        responseBytes = baf.toByteArray();

        bis.close();
        is.close();
        conn.disconnect();

        return responseBytes;
    }

    /**
     * Apache SSLSocketFactory subclass whose sockets come from a platform TLS context; the static
     * block passes it an empty keystore for the parent constructor.
     */
    private static final class SystemTrustSocketFactory extends SSLSocketFactory {

        final javax.net.ssl.SSLSocketFactory delegate;

        SystemTrustSocketFactory(KeyStore keystore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(keystore);

            // Use the platform's default trust managers
            SSLContext ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom selects the default randomness source.
            ctx.init(null, null, null);
            delegate = ctx.getSocketFactory();
        }

        @Override
        public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an existing socket; getSession runs the handshake if it has not
            // happened yet, so certificate failures surface here.
            Socket sslSocket = delegate.createSocket(socket, host, port, autoClose);

            // The delegate does not check the host name, so verify it here
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) sslSocket).getSession())) {
                // Closing before throwing releases a socket that the caller never receives.
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Host name not verified: " + host);
            }

            return sslSocket;
        }

        @Override
        public final Socket createSocket() throws IOException {
            // Returns an unconnected socket, so no host is known yet and no host name check
            // happens here.
            return delegate.createSocket();
        }

    }

    /**
     * Declared without an initializer, so it keeps the value assigned by the static block above,
     * or null if that block failed.
     */
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Create HttpClient instance
     */
    private static HttpClient createHttpClient(int connTimeout, int socketTimeout) {
        // Each timeout applies only when it is positive; zero or negative leaves the library
        // default.
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        if (connTimeout > 0) HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        if (socketTimeout > 0) HttpConnectionParams.setSoTimeout(params, socketTimeout);

        DefaultHttpClient httpClient;

        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            // https goes through the shared SystemTrustSocketFactory on port 443.
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            // A thread-safe manager lets pooled connections be used from more than one thread.
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(manager, params);
        } catch (Exception e) {
            // Any exception while building the registry or manager falls back to a client with the
            // library's default schemes and the same params.
            httpClient = new DefaultHttpClient(params);
        }

        return httpClient;
    }

	/**
	 * Sets requestMethod before executeRequest, which needs it.
	 */
	public byte[] httpGet(String location, Map<String, String> requestHeaders, int connectTimeout, int readTimeout) throws ClientProtocolException, IOException {
		URL url = createUrl(location);
		HttpGet httpGet = new HttpGet(url.toString());

		requestMethod = METHOD_GET;

		return executeRequest(httpGet, requestHeaders, connectTimeout, readTimeout, null, false, null);
	}

	/**
	 * Takes the same body options as netPost: raw data, or otherwise parameters sent as multipart
	 * or as a URL-encoded form.
	 */
	public byte[] httpPost(String location, Map<String, String> requestHeaders, int connectTimeout, int readTimeout, Map<String, String> parameters, boolean isMultipart, byte[] data) throws ClientProtocolException, IOException {
		URL url = createUrl(location);
		HttpPost httpPost = new HttpPost(url.toString());

		requestMethod = METHOD_POST;

		return executeRequest(httpPost, requestHeaders, connectTimeout, readTimeout, parameters, isMultipart, data);
	}

	private byte[] executeRequest(HttpRequestBase httpRequest, Map<String, String> requestHeaders, int connectTimeout, int readTimeout, Map<String, String> parameters, boolean isMultipart, byte[] data) throws ClientProtocolException, IOException {
		HttpClient httpConn = null;

		// Create HttpClient instance
		if (this.httpClient == null) {
			// The timeouts apply only to a client built here; a reused client keeps its own
			// settings.
			httpConn = createHttpClient(connectTimeout, readTimeout);
		} else {
			httpConn = this.httpClient;
		}

		// Set HTTP parameters
		HttpParams httpParams = httpConn.getParams();
		HttpClientParams.setRedirecting(httpParams, true);	// active HTTP redirect
        // The cast needs a DefaultHttpClient, which createHttpClient returns on both of its paths;
        // clearing the store stops cookies carrying over between calls on a reused client.
        CookieStore cookieStore = ((DefaultHttpClient)httpConn).getCookieStore();
        cookieStore.clear();

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

		// Set HTTP proxy
		if (SPEnv.httpProxyHost != null && this.useProxy) {
			httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, SPEnv.httpProxyHost);
		}

		// Disable "Expect: 100-continue" for POST requests
		if (requestMethod.equals(METHOD_POST)) {
			// With the expectation off, the body is sent at once instead of waiting for an interim
			// 100 response.
			httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		}

		if (parameters != null && isMultipart && requestHeaders == null) {
			requestHeaders = new HashMap<String, String>();
			// Same rule as in sendConnection: added only when the caller passes no headers.
			requestHeaders.put("Content-Type", "multipart/form-data; boundary=" + this.boundary);
		}

		// Set HTTP headers
		if (requestHeaders != null) {
			Set<String> headerKeys = requestHeaders.keySet();
			String headerValue;

			for (String headerKey : headerKeys) {
				headerValue = requestHeaders.get(headerKey);
				httpRequest.setHeader(headerKey, headerValue);
			}
		}

		// The HttpPost casts require data or parameters to come only with a POST; httpGet always
		// passes null for both.
		if (data != null) {
			// POST data with bytes buffer
			((HttpPost)httpRequest).setEntity(new ByteArrayEntity(data));
		} else if (parameters != null) {
			if (isMultipart) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				Set<String> paramKeySet = parameters.keySet();
				String paramValue;

				for (String key : paramKeySet) {
					paramValue = parameters.get(key);

					Uri fileUri = null;

					try {
						fileUri = Uri.parse(paramValue);
					} catch (Exception e) {}

                    if (fileUri != null) {
                        String scheme = fileUri.getScheme();

                        if (scheme == null || !scheme.equals("file")) {
							writeTextPart(baos, key, paramValue);
						} else {
							try {
								writeFilePart(baos, key, new File(new URI(paramValue)));
							} catch (URISyntaxException e) {
								continue;
							}
						}
                    } else {
						writeTextPart(baos, key, paramValue);
					}
				}

                String end = "--" + boundary + "--\r\n";
                baos.write(end.getBytes());

                baos.flush();
                baos.close();

                // The whole multipart body, file contents included, is buffered in memory before
                // sending.
                byte[] postBytes = baos.toByteArray();
                ((HttpPost)httpRequest).setEntity(new ByteArrayEntity(postBytes));
            } else {
                // Set POST parameters
                List<NameValuePair> paramList = new ArrayList<NameValuePair>(parameters.size());

                Set<String> paramKeySet = parameters.keySet();
                String paramValue;

                for (String key : paramKeySet) {
                    paramValue = parameters.get(key);
                    paramList.add(new BasicNameValuePair(key, paramValue));
                }

                // UrlEncodedFormEntity percent-encodes names and values.
                HttpEntity formEntity = new UrlEncodedFormEntity(paramList);
                ((HttpPost)httpRequest).setEntity(formEntity);
            }
        }

        // A null HttpContext makes the client use its default context.
        HttpResponse response = httpConn.execute(httpRequest, (HttpContext) null);

        responseCode = response.getStatusLine().getStatusCode();
        responseHeaders.clear();

        Header[] headers = response.getAllHeaders();

        // Repeated headers collect in one list in arrival order, so two Set-Cookie headers give a
        // two-element list; names keep the server's casing, which getResponseHeader allows for.
        for (Header header : headers) {
            String headerName = header.getName();
            String headerValue = header.getValue();

            List<String> values;

            if (responseHeaders.containsKey(headerName)) {
                values = responseHeaders.get(headerName);
            } else {
                values = new ArrayList<String>();
                responseHeaders.put(headerName, values);
            }

            values.add(headerValue);
        }

        HttpEntity responseEntity = response.getEntity();
        // Reads the entire body into memory.
        responseBytes = EntityUtils.toByteArray(responseEntity);

        ClientConnectionManager connManager = httpConn.getConnectionManager();
        // An idle time of 0 closes every pooled connection that is currently idle, after each
        // request.
        connManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);

        return responseBytes;
    }

    /**
     * Writes one text part: the opening delimiter, the disposition line, an empty line, then the
     * value and CRLF.
     */
    private void writeTextPart(OutputStream os, String key, String value) throws IOException {
        os.write(this.boundaryLine);

        String format = "Content-Disposition: form-data; name=\"" + key + "\"\r\n";
        os.write(format.getBytes("UTF-8"));

        os.write(("\r\n" + value + "\r\n").getBytes("UTF-8"));
    }

    /**
     * Writes one file part: the file name goes into the disposition, the type is always
     * application/octet-stream, and the contents are copied in 1024-byte chunks followed by CRLF
     * before the next delimiter.
     */
    private void writeFilePart(OutputStream os, String key, File file) throws IOException {
        os.write(this.boundaryLine);

        String format = "Content-Disposition: form-data; name=\"" + key + "\"" + "; filename=\"" + file.getName() + "\"\r\n";
        os.write(format.getBytes("UTF-8"));
        os.write("Content-Type: application/octet-stream\r\n".getBytes());
        os.write("\r\n".getBytes());

        FileInputStream fin = new FileInputStream(file);
        int read;
        byte[] buffer = new byte[1024];
        while (true) {
            if ((read = fin.read(buffer)) == -1) {
                break;
            }
            os.write(buffer, 0, read);
        }

        os.write("\r\n".getBytes());
    }

	/**
	 * Tries the name as given, then in lower case, then in upper case; Location matches location
	 * or LOCATION but not a mixed form such as LoCation.
	 */
	public List<String> getResponseHeader(String key) {
        Map<String, List<String>> headers = responseHeaders;
        List<String> header = headers.get(key);

        if (header == null) {
            header = headers.get(key.toLowerCase());
        }

        if (header == null) {
            header = headers.get(key.toUpperCase());
        }

        return header;
    }

    public String getResponseHeaderField(String fieldName) {
        String headerField = null;
        List<String> valueList = getResponseHeader(fieldName);

        if (valueList != null) {
            // When a header repeats, only its first value is returned.
            headerField = valueList.get(0);
        }

        return headerField;
    }

	/**
	 * Returns the live map, which the next request clears and refills.
	 */
	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * Reflects the last request; it is 200 after a local file read in downloadBytes.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	public byte[] getResponseBytes() {
    	return responseBytes;
	}
}
