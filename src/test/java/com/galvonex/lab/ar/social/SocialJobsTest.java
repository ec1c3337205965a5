package com.galvonex.lab.ar.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvonex.lab.ar.SPConfigSocialPane;
import com.galvonex.lab.ar.SPApp;
import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPServiceManager;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.vo.SPLayerData;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.OAuthProviders;
import stubserver.StubServer;

/**
 * The social jobs through the real panes, with the sign-in sites played by the stand-in
 * (stubserver.OAuthProviders), reached only through the app's own proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS on both ends, on Arm and x86 alike
// A sandbox of its own (its own SPHttpClient, whose TLS factory takes the trust store when the class loads): an instrumented
// package no other test names.
@Config(instrumentedPackages = "stubserver")
public class SocialJobsTest {
	private static final int PORT = 18180;

	private static final String[] TRUST = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
	private final String[] mTrust = new String[TRUST.length];
	private final HostnameVerifier mVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < TRUST.length; i++)
			mTrust[i] = System.getProperty(TRUST[i]);
		// the test JVM trusts the stand-in's certificate only, and checks host names as Android does
		System.setProperty("javax.net.ssl.trustStore", new File("src/test/keys/providers-trust.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
		// no GPS here: the user's place is set by hand below
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// every host the app calls, 127.0.0.1:18080 included, goes through the proxy, so the stand-in may listen anywhere
		StubServer.start(PORT);
		SPServiceManager.getInstance().initDataFile();
		SPServiceManager.getInstance().initRootData();
		((SPApp) app()).initDb();
		// the user's place: Taipei Main Station, set by hand
		SPConfig.setPreferenceInt(app(), "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_MANU);
		SPConfig.setPreferenceInt(app(), "pref_locate_lat", 25046300);
		SPConfig.setPreferenceInt(app(), "pref_locate_lng", 121517400);
		SPEnv.setProxy("127.0.0.1", OAuthProviders.port());
	}

	@After
	public void tearDown() {
		SPEnv.clearProxy();
		StubServer.stop();
		for (int i = 0; i < TRUST.length; i++)
			if (mTrust[i] == null)
				System.clearProperty(TRUST[i]);
			else
				System.setProperty(TRUST[i], mTrust[i]);
		HttpsURLConnection.setDefaultHostnameVerifier(mVerifier);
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
		// the profile ids that the forms fetched for both sites
		Map<String, Map<String, String>> oauth = ((SPApp) pane.getApplication()).getOAuthInfo();
		oauth.put("TT", new HashMap<String, String>(Collections.singletonMap("oauth_profile_id", "t1")));
		oauth.put("FB", new HashMap<String, String>(Collections.singletonMap("oauth_profile_id", "f1")));

		list.performItemClick(list.getChildAt(row), row, row);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Log out of Twitter?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Log in", status(list, row));
		// only Twitter's stored profile goes
		assertNull(oauth.get("TT"));
		assertEquals("f1", oauth.get("FB").get("oauth_profile_id"));

		// Facebook logs out in the background; the row's own provider (rows follow mProviders) holds no token once the user confirms
		int fb = row(list, "Facebook");
		list.performItemClick(list.getChildAt(fb), fb, fb);
		waitFor(() -> "Log out".equals(status(list, fb)));
		SPSocialProvider facebook = ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(pane, "mProviders")).get(fb), "mProvider");
		list.performItemClick(list.getChildAt(fb), fb, fb);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(facebook.getAccessToken());
		assertTrue(facebook.isLoginRequired());
		waitFor(() -> "Log in".equals(status(list, fb)));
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

	/** an expired Yahoo token is renewed with the session handle, without the authorize page */
	@Test
	public void expiredYahooTokenIsRefreshedBySessionHandle() {
		SPConfigSocialPane pane = Robolectric.buildActivity(SPConfigSocialPane.class).setup().get();
		idle();
		ListView list = pane.findViewById(id(pane, "list_id"));
		int row = row(list, "Yahoo! Digu");
		list.performItemClick(list.getChildAt(row), row, row);
		authorize();
		waitFor(() -> "Log out".equals(status(list, row)));
		String oldToken = SPConfig.getPreferenceString(pane, "yahoo_access_token");
		SPConfig.setPreferenceLong(pane, "yahoo_expires_in", 1L);

		SPYahoo yahoo = new SPYahoo(pane);
		assertFalse(yahoo.isAccessTokenValid());
		assertFalse(yahoo.isLoginRequired());
		boolean[] ok = new boolean[1];
		yahoo.addOAuthLoginListener(new SPSocialProvider.OAuthLoginListener() {
			@Override
			public void onOAuthLoginSuccess() {
				ok[0] = true;
			}

			@Override
			public void onOAuthLoginFail() {
			}
		});
		int dialogs = ShadowDialog.getShownDialogs().size();
		yahoo.login();
		waitFor(() -> ok[0]);
		assertTrue(yahoo.isAccessTokenValid());
		assertNotEquals(oldToken, yahoo.getAccessToken());
		for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size()))
			assertFalse(d instanceof SPSocialDialog);
		assertEquals("YGUID1618033", profile(yahoo));
	}

	/** an OAuth service node asks to log in, logs in, and carries the profile id into its search */
	@Test
	public void oauthServiceNodeSearchesWithTheProfileId() throws Exception {
		Activity main = open(new Intent(app(), ((SPApp) app()).getActivityPaneClass(1)));
		Gallery gallery = main.findViewById(id(main, "gallery"));
		View service = gallery.findViewWithTag("0003");
		gallery.setSelection(gallery.getPositionForView(service), false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView subs = main.findViewById(id(main, "sub_list"));
		for (int i = 0; i < subs.getAdapter().getCount(); i++)
			if (subs.getAdapter().getItem(i) instanceof Map && "Friends' food picks".equals(((Map<?, ?>) subs.getAdapter().getItem(i)).get(SPLayerData.simpleListItemColumns[1])))
				subs.performItemClick(null, i, subs.getAdapter().getItemId(i));
		idle();

		confirmLogin("Twitter");
		authorize();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(SPNearbySearch.getInstance().getQueryString().contains("oauth_profile_id=31415926"));
		assertEquals("food", SPNearbySearch.getInstance().getResultByIndex(0).optString("vbid"));
	}

	/** shares a POI from its pane to each site: the post reaches the site and the pane says so */
	@Test
	public void sharePoiToEachSite() throws Exception {
		String text = "Dumpling Corner\nhttp://127.0.0.1:" + PORT + "/ap?uid=p02";
		// menu item, site, where the post goes, the pane's code for the site, the profile id and home page the pane learns
		String[][] sites = { { "menu_share_twitter", "Twitter", "https://api.twitter.com/1/statuses/update.json", "TT", "31415926", "https://twitter.com/#!/traveller" },
				{ "menu_share_plurk", "Plurk", "https://www.plurk.com/APP/Timeline/plurkAdd", "PK", "2718281", "http://www.plurk.com/traveller" },
				{ "menu_share_yahoo_digu", "Yahoo! Digu", "http://wretch.yahooapis.com/v1/diguService/YGUID1618033/messages", "YD", "YGUID1618033",
						"http://www.wretch.cc/digu/traveller_w" },
				{ "menu_share_facebook", "Facebook", null, "FB", "\\d{15}", "http://www.facebook.com/profile.php?id={id}" } };
		for (String[] site : sites) {
			// a new pane each time: Robolectric prepares an Activity's managed dialog only once, so a reused ask would keep the first site's name
			Activity poi = openPoi("p02");
			share(poi, site[0]);
			confirmLogin(site[1]);
			if (site[2] != null)
				authorize();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof SPSocialDialog && ShadowDialog.getLatestDialog().isShowing()
					|| "Posted.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			if (site[2] != null) {
				Dialog edit = ShadowDialog.getLatestDialog();
				assertEquals(text, ((TextView) edit.findViewById(id(poi, "social_edit"))).getText().toString());
				edit.findViewById(id(poi, "social_publish_submit")).performClick();
			}
			waitFor(() -> "Posted.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			ShadowToast.reset();
			Map<String, String> profile = ((SPApp) app()).getOAuthInfo().get(site[3]);
			assertTrue(profile.get("oauth_profile_id"), profile.get("oauth_profile_id").matches(site[4]));
			assertEquals(site[5], profile.get("oauth_user_home_uri").replace(profile.get("oauth_profile_id"), "{id}"));
			if (site[2] != null) {
				StubServer.Received post = StubServer.received().get(StubServer.received().size() - 1);
				assertEquals(site[2], post.path);
				assertEquals(text, post.fields.get("text"));
			}
		}
		assertEquals(3, StubServer.received().size());
	}

	/** a site's error reply to a post shows its message */
	@Test
	public void duplicatePostShowsTheSitesMessage() throws Exception {
		Activity poi = openPoi("p02");
		for (int i = 0; i < 2; i++) {
			share(poi, "menu_share_plurk");
			if (i == 0) {
				confirmLogin("Plurk");
				authorize();
			}
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof SPSocialDialog && ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().findViewById(id(poi, "social_publish_submit")).performClick();
			if (i == 0)
				waitFor(() -> "Posted.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		}
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("This message was already posted."));
		assertEquals(1, StubServer.received().size());
	}

	// ---- the panes ----

	/** the POI pane (4) as the results pane opens it: a nearby search at the station, the chosen POI's detail search */
	private static Activity openPoi(String uid) throws Exception {
		Activity starter = Robolectric.buildActivity(Activity.class).setup().get();
		SPChainState cs = SPChainState.getInstance();
		cs.reset();
		SPNearbySearch ns = SPNearbySearch.getInstance();
		ns.setSearchUrl(SPServiceManager.getInstance().getSearchServerUrl());
		ns.setSearchMethod(null);
		SPNearbySearch.SearchingDialogImpl nd = new SPNearbySearch.SearchingDialogImpl(starter);
		boolean[] done = new boolean[1];
		SPSearch.Callback callback = () -> done[0] = true;
		nd.addCallback(callback);
		nd.suppressDialog(true);
		nd.setSearchNodeData("00010001", "Y");
		nd.startNearbySearch();
		waitFor(() -> done[0]);
		int index = 0;
		while (!ns.getResultByIndex(index).getString("u").equals(uid))
			index++;
		ns.setSelectedIndex(index);
		int slot = cs.getNext();
		cs.set(slot, "uid", uid, false);
		SPPOISearch ps = SPPOISearch.getInstance();
		ps.setSearchUrl(SPServiceManager.getInstance().getAPServerUrl());
		SPPOISearch.SearchingDialogImpl pd = new SPPOISearch.SearchingDialogImpl(starter);
		done[0] = false;
		pd.addCallback(callback);
		pd.suppressDialog(true);
		pd.startPOISearch(ps, ns.getResultByIndex(index).getInt("c"));
		waitFor(() -> done[0]);
		return open(new Intent(starter, ((SPApp) app()).getActivityPaneClass(4)));
	}

	/** the share button's context menu, and the site chosen in it */
	private static void share(Activity poi, String item) {
		View button = poi.findViewById(id(poi, "poi_func_share"));
		button.performClick();
		idle();
		poi.onContextItemSelected(new RoboMenuItem(id(poi, item)));
		idle();
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		Activity pane = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
		idle();
		return pane;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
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

	/** the pane asks to log in to the site first; the user agrees */
	private static void confirmLogin(String site) {
		String question = "Please log in to " + site + " first.";
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& question.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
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
