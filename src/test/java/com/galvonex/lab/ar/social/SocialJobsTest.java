package com.galvonex.lab.ar.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvonex.lab.ar.SPConfigSocialPane;
import com.galvonex.lab.ar.SPEnv;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.OAuthProviders;
import stubserver.StubServer;

/**
 * The social jobs through the real panes, with the sign-in sites played by the stand-in
 * (stubserver.OAuthProviders), reached only through the app's own proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS on both ends, on Arm and x86 alike
public class SocialJobsTest {
	private static final int PORT = 18180;

	@Before
	public void setUp() throws Exception {
		// the test JVM trusts the stand-in's certificate only, and checks host names as Android does
		System.setProperty("javax.net.ssl.trustStore", new File("src/test/keys/providers-trust.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
		// no GPS fix here (and SPLocationControl's GpsStatus call is refused on target 34 until the push branch's mend is merged)
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// every host the app calls, 127.0.0.1:18080 included, goes through the proxy, so the stand-in may listen anywhere
		StubServer.start(PORT);
		SPEnv.setProxy("127.0.0.1", OAuthProviders.port());
	}

	@After
	public void tearDown() {
		SPEnv.clearProxy();
		StubServer.stop();
	}

	/** settings tab 104: a logged-out row logs in, shows logged in, and logs out after the confirmation */
	@Test
	public void settingsTabLogsInAndOut() {
		SPConfigSocialPane pane = Robolectric.buildActivity(SPConfigSocialPane.class).setup().get();
		idle();
		ListView list = pane.findViewById(id(pane, "list_id"));
		int row = row(list, "Twitter");
		assertEquals("Log in", status(list, row));

		list.performItemClick(list.getChildAt(row), row, row);
		authorize();
		waitFor(() -> "Log out".equals(status(list, row)));

		list.performItemClick(list.getChildAt(row), row, row);
		android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Log out of Twitter?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Log in", status(list, row));
	}

	/** each site's login from its settings row, then the profile id the panes ask for (Yahoo: its guid, and the Wretch id) */
	@Test
	public void loginAndProfileOnEachSite() {
		SPConfigSocialPane pane = Robolectric.buildActivity(SPConfigSocialPane.class).setup().get();
		idle();
		ListView list = pane.findViewById(id(pane, "list_id"));
		for (String site : new String[] { "Twitter", "Plurk", "Yahoo! Digu", "Facebook" }) {
			int row = row(list, site);
			list.performItemClick(list.getChildAt(row), row, row);
			if (!site.equals("Facebook"))
				authorize();
			waitFor(() -> "Log out".equals(status(list, row)));
		}

		SPTwitter twitter = new SPTwitter(pane);
		assertEquals("31415926", profile(twitter));
		assertEquals("https://twitter.com/#!/traveller", twitter.getUserHomeUrl());
		SPPlurk plurk = new SPPlurk(pane);
		assertEquals("2718281", profile(plurk));
		assertEquals("http://www.plurk.com/traveller", plurk.getUserHomeUrl());
		SPYahoo yahoo = new SPYahoo(pane);
		assertEquals("YGUID1618033", profile(yahoo));
		assertEquals("traveller_w", yahoo.getWretchWid());
		assertEquals("http://www.wretch.cc/digu/traveller_w", yahoo.getUserHomeUrl());
		SPFacebook facebook = new SPFacebook(pane);
		facebook.enableListeners();
		assertTrue(profile(facebook).matches("\\d{15}"));
	}

	// ---- the user's part and waiting ----

	private static String profile(SPSocialProvider provider) {
		String[] answer = new String[1];
		provider.touch();
		provider.requestProfileId(new SPSocialProvider.OAuthRequestListener() {
			@Override
			public void onOAuthRequestSuccess(String response) {
				answer[0] = response;
			}

			@Override
			public void onOAuthRequestFail(String msg) {
				answer[0] = "failed: " + msg;
			}
		});
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	/** plays the user on the site's authorize page: the callback URL goes to the dialog's WebViewClient */
	private static void authorize() {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SPSocialDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = dialog.findViewById(id(dialog.getContext(), "social_webview"));
		String page = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, OAuthProviders.approve(page));
	}

	private static int row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(id(list.getContext(), "txt_title"))).getText().toString().equals(title))
				return i;
		throw new AssertionError("no row " + title);
	}

	private static String status(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(id(list.getContext(), "txt_status"))).getText().toString();
	}

	private static int id(android.content.Context context, String name) {
		return SPEnv.getResourceId(context, "id", name);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** idles the main looper until the condition holds, for up to 10 s (worker threads answer meanwhile) */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
