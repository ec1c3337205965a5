/*
 * Drives the form pane SPCustomPane under Robolectric against the local StubServer, covering node
 * lists, search forms, raw comment and picture forms, a web-search form and the place lists of a
 * trip form. Each test starts from setUp, which routes requests through the app proxy to
 * StubServer, rebuilds the service data and database, primes the three search singletons and fixes
 * a manual location; tearDown stops the server. The open helpers build the pane with the intent
 * extras of its two launch paths and then idle the main looper. waitFor polls while worker threads
 * finish, and field reaches a form row by its numeric TableRow id.
 */
package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.search.SPLocationSearch;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPostTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import kankan.wheel.widget.WheelView;

import stubserver.StubServer;

/**
 * The form screen (pane 2) opened as the app opens it: from a service's sub item
 * (SPSocialActivity.doItemClick) or from a POI's page with a raw form (SPPOIBasicInfoPane).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPaneTest {
	/**
	 * A bare activity that serves as the Context for preferences, the location service and the
	 * launch intents, so each pane is started from an activity other than the one under test.
	 */
	private Activity mStarter;

	@Before
	public void setUp() throws Exception {
		// Every request goes through the app's proxy setting, which points at the stand-in.
		StubServer.start(StubServer.DEFAULT_PORT);
		SPEnv.setProxy("127.0.0.1", StubServer.DEFAULT_PORT);
		mStarter = Robolectric.buildActivity(Activity.class).setup().get();
		// Clearing the root data first means each test reads the service tree fresh rather than
		// what an earlier test left in the SPServiceManager singleton; initRootData is called
		// last, after the data file and the database exist.
		SPServiceManager.getInstance().clearRootData();
		SPServiceManager.getInstance().initDataFile();
		((SPApp) RuntimeEnvironment.getApplication()).initDb();
		SPServiceManager.getInstance().initRootData();
		// the search singletons take this start's query parameters and URL rewrite, as the main
		// pane sets them on every create (another test's Application may still be set there)
		SPApp app = (SPApp) RuntimeEnvironment.getApplication();
		SPServiceManager sm = SPServiceManager.getInstance();
		SPNearbySearch.getInstance().setExpandedUrlQuery(sm.getSearchServerUrlParams());
		SPPostTransaction.getInstance().setExpandedUrlQuery(sm.getFileServerUrlParams());
		SPLocationSearch.getInstance().setExpandedUrlQuery(sm.getAPServerUrlParams());
		SPNearbySearch.getInstance().setUrlRewrite(app);
		SPPostTransaction.getInstance().setUrlRewrite(app);
		SPLocationSearch.getInstance().setUrlRewrite(app);
		// Resets chain state that the singleton may still hold from a previous test.
		SPChainState.getInstance().reset();
		// GPS off: its listener's GpsStatus call is refused on SDK 35 (p2-push moves it to GnssStatus)
		shadowOf((android.location.LocationManager) mStarter.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		// The manual locate type makes the pane use these stored coordinates rather than a fix.
		// They are integers in millionths of a degree, the same scale the place chooser's lat
		// extra uses, where 25040300 comes back as 25.0403.
		SPConfig.setPreferenceInt(mStarter, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_MANU);
		SPConfig.setPreferenceInt(mStarter, "pref_locate_lat", 25046300);
		SPConfig.setPreferenceInt(mStarter, "pref_locate_lng", 121517400);
	}

	@After
	public void tearDown() {
		// commentFormStaysOpenWhenThePostFails stops the server itself, so in that test stop is
		// called a second time here.
		StubServer.stop();
		SPEnv.clearProxy();
	}

	/** Pane 2 for a sub item of a main service, as doItemClick starts it from the main pane. */
	private SPCustomPane openService(String mainId, String subId, String type) {
		// doItemClick passes the main and sub service ids through preferences rather than the
		// intent, so they are written before the pane is built. The type extra carries the sub
		// item's kind, which these tests give as node, search or transaction.
		SPConfig.setPreferenceString(mStarter, "pref_main_serv_id", mainId);
		SPConfig.setPreferenceString(mStarter, "pref_sub_serv_id", subId);
		// getActivityPaneClass(2) returns whatever class the application maps to pane 2, so the
		// intent targets that class.
		Intent i = new Intent(mStarter, ((SPApp) mStarter.getApplication()).getActivityPaneClass(2));
		i.putExtra("pref_sub_serv_type", type);
		SPCustomPane pane = Robolectric.buildActivity(SPCustomPane.class, i).setup().get();
		// setup() runs the lifecycle through resume; the idle then runs what the pane posted to
		// the main looper, so the form is built before the helper returns.
		idle();
		return pane;
	}

	/** Pane 2 with a raw form, as SPPOIBasicInfoPane.doWriteReview/doUploadPicture start it. */
	private SPCustomPane openRawForm(int rawId) {
		// The node values are positional: task, origin area and POI sequence come first, and the
		// comment test finds them posted as task, origarea and seq.
		ArrayList<String> params = new ArrayList<String>();
		params.add("reviews");
		params.add("1");
		params.add("p01");
		// after the sign-in the POI pane adds the provider type and the encoded home page
		params.add("F");
		params.add("http%3A%2F%2Fwww.facebook.com%2Fprofile.php%3Fid%3D7");
		Intent i = new Intent(mStarter, ((SPApp) mStarter.getApplication()).getActivityPaneClass(2));
		// nodepath holds the raw resource id of the form to build, such as XML_RAW_ID_COMMENT here
		// or the form_poi id seen in the edit test.
		i.putExtra("nodepath", rawId);
		i.putStringArrayListExtra("nodevalues", params);
		SPCustomPane pane = Robolectric.buildActivity(SPCustomPane.class, i).setup().get();
		idle();
		return pane;
	}

	private static void idle() {
		// Runs the tasks queued on the main looper so far, which is how posted UI updates and
		// dialog callbacks take effect in these tests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (worker threads), at most 10 s. */
	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// 1000 rounds with a 10 ms sleep give the 10 s ceiling. Idling before each check lets
		// results that worker threads posted to the main looper land before the condition is read.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (done.call())
				return;
			Thread.sleep(10);
		}
		// fail throws, so a condition that never holds ends the test here.
		fail("timed out");
	}

	/** Waits until the pane shows the file server's reply to its post (so no answer is left in flight). */
	private static void waitForReply() throws Exception {
		// Matching the message prefix skips earlier dialogs such as the mandatory-input one.
		// String.valueOf turns a null message into text instead of throwing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Received"));
	}

	/** The field view of form row pos (the TableRow with id 1000 + pos). */
	private static View field(SPCustomPane pane, int pos) {
		// Rows have ids of 1000 plus their position, so row 3 is found as id 1003. The field is
		// the row's first child, which for a check list is itself a ListView.
		TableLayout table = (TableLayout) pane.findViewById(id(pane, "cust_table"));
		return ((TableRow) table.findViewById(1000 + pos)).getChildAt(0);
	}

	private static int id(Activity a, String name) {
		// Ids are looked up by name at run time through SPEnv rather than through a generated R
		// class.
		return SPEnv.getResourceId(a, "id", name);
	}

	@Test
	public void nodeListShowsChildrenAndOpensOne() throws Exception {
		// Main service 0002 with sub item 00020001 is a node, so the pane lists its children under
		// the node's title.
		SPCustomPane pane = openService("0002", "00020001", "node");
		assertEquals("Outdoors", ((TextView) pane.findViewById(id(pane, "cust_title"))).getText().toString());
		ListView list = (ListView) pane.findViewById(id(pane, "cust_list"));
		// A ListView creates its row views only when laid out, so the list is measured and laid
		// out at 480x800 before getChildAt is called.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// "Museums in the north" is limited to another area than the one set
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Parks", ((TextView) row.findViewById(id(pane, "cust_name"))).getText().toString());
		assertNotNull(((ImageView) row.findViewById(id(pane, "cust_icon"))).getDrawable());

		// Parks is a search without a form: the tap runs it and the results pane opens
		list.performItemClick(row, 0, 0);
		// The tap runs the search off the main thread and the results pane starts once it returns,
		// so the test polls for the started activity.
		waitFor(() -> shadowOf(pane).peekNextStartedActivity() != null);
		Intent started = shadowOf(pane).getNextStartedActivity();
		// Pane 3 is the results pane. Every returned result must carry vbid park, which shows that
		// the search used the Parks item's filter.
		assertEquals(((SPApp) pane.getApplication()).getActivityPaneClass(3).getName(), started.getComponent().getClassName());
		SPNearbySearch ns = SPNearbySearch.getInstance();
		assertTrue(ns.getResultTotal() > 0);
		for (int k = 0; k < ns.getResultTotal(); k++)
			assertEquals("park", ns.getResultByIndex(k).getString("vbid"));
	}

	@Test
	public void searchFormChecksRequiredFieldsAndSearchesWithTheFields() throws Exception {
		SPCustomPane pane = openService("0003", "00030003", "search");
		Button submit = (Button) pane.findViewById(id(pane, "cust_submit"));

		// the required dish is empty: the mandatory-input dialog names it, and nothing starts
		submit.performClick();
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(pane.getString(SPEnv.getResourceId(pane, "string", "form_mandatory_input")),
				shadowOf(alert).getTitle().toString());
		assertTrue(shadowOf(alert).getMessage().toString().contains("Dish"));
		// A null here shows that no search started. The positive button then dismisses the dialog
		// before the form is filled.
		assertEquals(null, shadowOf(pane).peekNextStartedActivity());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		((EditText) field(pane, 0).findViewById(id(pane, "cust_text_edit"))).setText("noodle");
		// Rows 0 to 5 hold a text field, an option spinner, a from-to spinner pair, a check list
		// and two wheel pickers. Option index 1 shows up in the query as price=1.
		Spinner opt = (Spinner) field(pane, 1).findViewById(id(pane, "cust_option_spinner"));
		opt.setSelection(1);

		((Spinner) field(pane, 2).findViewById(id(pane, "cust_filter_from_spinner"))).setSelection(1);
		((Spinner) field(pane, 2).findViewById(id(pane, "cust_filter_to_spinner"))).setSelection(3);
		// Row 3's field is the check list itself. It is laid out so that its first row exists, and
		// tapping that row gives extras=veg:1, sent as veg%3A1.
		ListView checks = (ListView) field(pane, 3);
		checks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		checks.layout(0, 0, 480, 400);
		checks.performItemClick(checks.getChildAt(0), 0, 0);
		// Time wheel items 9 and 5 become time=9:05, with the colon encoded as %3A.
		ViewGroup time = (ViewGroup) field(pane, 4).findViewById(id(pane, "cust_picker_group"));
		((WheelView) time.getChildAt(0)).setCurrentItem(9);
		((WheelView) time.getChildAt(1)).setCurrentItem(5);
		// Each district wheel change is followed by an idle so that whatever the pane posts for it
		// runs before the next change. Items 2 and 0 yield the coordinate pair in the query.
		ViewGroup district = (ViewGroup) field(pane, 5).findViewById(id(pane, "cust_picker_group"));
		((WheelView) district.getChildAt(0)).setCurrentItem(2);
		idle();
		((WheelView) district.getChildAt(1)).setCurrentItem(0);
		idle();

		submit.performClick();
		waitFor(() -> shadowOf(pane).peekNextStartedActivity() != null);
		Intent started = shadowOf(pane).getNextStartedActivity();
		assertEquals(((SPApp) pane.getApplication()).getActivityPaneClass(3).getName(), started.getComponent().getClassName());
		SPNearbySearch ns = SPNearbySearch.getInstance();
		// The query is read from the singleton after the search, so it shows what was sent. Range
		// spinner items 1 and 3 give budget=300^600, with the caret encoded as %5E.
		String query = ns.getQueryString();
		assertTrue(query, query.contains("keyword=noodle"));
		assertTrue(query, query.contains("price=1"));
		assertTrue(query, query.contains("budget=300%5E600"));
		assertTrue(query, query.contains("extras=veg%3A1"));
		assertTrue(query, query.contains("time=9%3A05"));
		// The star separator may be sent as is or encoded as %2A, so both are accepted.
		assertTrue(query, query.contains("district=22.6215*120.3122") || query.contains("district=22.6215%2A120.3122"));
		// the server matched the dish: one noodle place
		assertEquals(1, ns.getResultTotal());
		assertEquals("Beef Noodle House", ns.getResultByIndex(0).getString("u1"));
	}

	@Test
	public void commentFormPostsItsFieldsAndClosesOnSuccess() throws Exception {
		// The comment form posts to /file/comment. Its two text rows become title and comment, and
		// the other posted fields come from the node values that openRawForm supplied.
		SPCustomPane pane = openRawForm(SPCustomPane.XML_RAW_ID_COMMENT);
		((EditText) field(pane, 0).findViewById(id(pane, "cust_text_edit"))).setText("Lunch");
		((EditText) field(pane, 1).findViewById(id(pane, "cust_text_edit"))).setText("Good broth");
		((Button) pane.findViewById(id(pane, "cust_submit"))).performClick();
		// Waiting for the reply dialog also makes sure the post has finished before tearDown stops
		// the server.
		waitForReply();

		// received() holds what the server got, in order, so index 0 is this test's only post.
		StubServer.Received post = StubServer.received().get(0);
		assertEquals("/file/comment", post.path);
		assertEquals("reviews", post.fields.get("task"));
		assertEquals("1", post.fields.get("origarea"));
		assertEquals("p01", post.fields.get("seq"));
		assertEquals("Lunch", post.fields.get("title"));
		assertEquals("Good broth", post.fields.get("comment"));
		assertEquals("F", post.fields.get("type"));
		assertEquals("http%3A%2F%2Fwww.facebook.com%2Fprofile.php%3Fid%3D7", post.fields.get("homeurl"));
		AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the server's reply text. The field count is taken from the post itself,
		// so the check does not depend on how many fields the form adds.
		assertEquals("Received " + post.fields.size() + " fields and 0 files", shadowOf(reply).getMessage().toString());
		reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the success dialog finishes the pane.
		assertTrue(pane.isFinishing());
	}

	/** What a camera app does: writes the photo where EXTRA_OUTPUT points, then returns RESULT_OK. */
	private static void takePhoto(SPCustomPane pane, java.awt.Color colour) throws Exception {
		((Button) field(pane, 0).findViewById(id(pane, "cust_cam_btn"))).performClick();
		// The camera intent is only recorded, so the test acts as the camera: it writes a JPEG to
		// the EXTRA_OUTPUT path and delivers RESULT_OK to the pane.
		Intent camera = shadowOf(pane).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		writeJpeg(out.getPath(), colour);
		shadowOf(pane).receiveResult(camera, Activity.RESULT_OK, new Intent());
		idle();
	}

	/** The gallery's media store: one picture, whose DATA column is the file written in the test. */
	public static class GalleryProvider extends android.content.ContentProvider {
		/**
		 * The field is static because Robolectric creates the provider instance; pickFromGallery
		 * sets it before registering the provider.
		 */
		static String sPath;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns one row holding only the DATA column, whatever the Uri or
			// projection, so the pane's lookup of the picked Uri resolves to sPath.
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { android.provider.MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { sPath });
			return c;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return "image/jpeg";
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void writeJpeg(String path, java.awt.Color colour) throws Exception {
		// An 800x600 picture filled with one colour, so the upload can later be checked by its
		// scaled size and centre colour.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 800, 600);
		g.dispose();
		// Creates the parent folders first, since the camera's output path may point into a folder
		// that does not exist yet.
		new java.io.File(path).getParentFile().mkdirs();
		javax.imageio.ImageIO.write(img, "jpg", new java.io.File(path));
	}

	/** What a gallery app does: returns the picked picture's media store Uri. */
	private static void pickFromGallery(SPCustomPane pane, java.awt.Color colour) throws Exception {
		GalleryProvider.sPath = pane.getCacheDir() + "/gallery.jpg";
		writeJpeg(GalleryProvider.sPath, colour);
		// Registering under MediaStore.AUTHORITY sends content queries on media Uris to
		// GalleryProvider.
		Robolectric.setupContentProvider(GalleryProvider.class, android.provider.MediaStore.AUTHORITY);
		((Button) field(pane, 0).findViewById(id(pane, "cust_pic_btn"))).performClick();
		Intent gallery = shadowOf(pane).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Intent picked = new Intent();
		// The provider ignores the item id, so any media Uri here resolves to the file written
		// above.
		picked.setData(android.net.Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
		shadowOf(pane).receiveResult(gallery, Activity.RESULT_OK, picked);
		idle();
	}

	@Test
	public void pictureFormAddsRemovesAndPostsPictures() throws Exception {
		SPCustomPane pane = openRawForm(SPCustomPane.XML_RAW_ID_PICTURE);
		takePhoto(pane, java.awt.Color.RED);
		pickFromGallery(pane, java.awt.Color.BLUE);
		ViewGroup thumbs = (ViewGroup) field(pane, 0).findViewById(id(pane, "pic_content_group"));
		// Both the camera picture and the gallery picture appear as thumbnails.
		assertEquals(2, thumbs.getChildCount());
		assertNotNull(((ImageView) thumbs.getChildAt(0).findViewById(id(pane, "pic_item_img"))).getDrawable());
		// After two pictures, the remain label is the cust_remain format filled with 2 and 1.
		assertEquals(String.format(pane.getString(SPEnv.getResourceId(pane, "string", "cust_remain")), 2, 1),
				((TextView) field(pane, 0).findViewById(id(pane, "cust_remain"))).getText().toString());

		// a tap on the first thumbnail offers its removal
		thumbs.getChildAt(0).performClick();
		// Item 0 of the thumbnail's dialog is the removal.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		thumbs = (ViewGroup) field(pane, 0).findViewById(id(pane, "pic_content_group"));
		assertEquals(1, thumbs.getChildCount());

		((Button) pane.findViewById(id(pane, "cust_submit"))).performClick();
		waitForReply();
		StubServer.Received post = StubServer.received().get(0);
		assertEquals("/file/picture", post.path);
		assertEquals("p01", post.fields.get("seq"));
		assertEquals("F", post.fields.get("type"));
		// Only one file is posted, under photo1, so the remaining picture takes number 1.
		assertEquals(1, post.files.size());
		byte[] jpeg = post.files.get("photo1");
		assertNotNull(jpeg);
		java.awt.image.BufferedImage sent = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
		// The 800-wide source arrives with its longer side scaled to 640.
		assertEquals(640, Math.max(sent.getWidth(), sent.getHeight()));
		// the camera's red one was removed: the gallery's blue one is sent
		java.awt.Color centre = new java.awt.Color(sent.getRGB(sent.getWidth() / 2, sent.getHeight() / 2));
		assertTrue(centre.toString(), centre.getBlue() > 200 && centre.getRed() < 60);
	}

	@Test
	public void webSearchFormOpensTheWebPaneWithTheQuery() throws Exception {
		// Sub item 00030004 is a search form whose submit opens the web pane (pane 5) without a
		// server reply, so one idle is enough.
		SPCustomPane pane = openService("0003", "00030004", "search");
		((EditText) field(pane, 0).findViewById(id(pane, "cust_text_edit"))).setText("night market");
		((Button) pane.findViewById(id(pane, "cust_submit"))).performClick();
		idle();
		Intent started = shadowOf(pane).getNextStartedActivity();
		assertEquals(((SPApp) pane.getApplication()).getActivityPaneClass(5).getName(), started.getComponent().getClassName());
		assertEquals("Search the web", started.getStringExtra("title"));
		String url = started.getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:18080/file/guide.html?"));
		// The space may be encoded as + or as %20, so either is accepted.
		assertTrue(url, url.contains("q=night+market") || url.contains("q=night%20market"));
		assertTrue(started.getBooleanExtra("moreurl", false));
	}

	@Test
	public void poiEditorFillsTheAddressAndTakesTheChoosersPlace() throws Exception {
		// The trip form's add button starts another SPCustomPane for a result, and the test builds
		// that pane from the recorded intent.
		SPCustomPane trip = openService("0003", "00030005", "transaction");
		((Button) field(trip, 0).findViewById(id(trip, "cust_poi_add_btn"))).performClick();
		Intent add = shadowOf(trip).getNextStartedActivityForResult().intent;
		assertEquals(SPCustomPane.class.getName(), add.getComponent().getClassName());

		// the place editor (form_poi) looks up the address of the current location
		SPCustomPane editor = Robolectric.buildActivity(SPCustomPane.class, add).setup().get();
		EditText address = (EditText) field(editor, 1).findViewById(id(editor, "cust_text_edit"));
		// The address fills in after a lookup off the main thread, so the test polls until text
		// appears.
		waitFor(() -> address.getText().length() > 0);
		assertEquals("49 Zhongxiao West Road, Zhongzheng District, Taipei City", address.getText().toString());

		// its locate button opens the place chooser (pane 100) and takes the chosen place
		((Button) field(editor, 1).findViewById(id(editor, "cust_locate_btn"))).performClick();
		// The chooser's answer carries lat and lng as integers in millionths of a degree.
		Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(((SPApp) editor.getApplication()).getActivityPaneClass(SPDynamicData.DISPLAY_POICHOOSER).getName(),
				chooser.getComponent().getClassName());
		Intent chosen = new Intent();
		chosen.putExtra("lat", 25040300);
		chosen.putExtra("lng", 121515400);
		chosen.putExtra("address", "3 Ketagalan Boulevard, Zhongzheng District, Taipei City");
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, chosen);
		idle();
		assertEquals("3 Ketagalan Boulevard, Zhongzheng District, Taipei City", address.getText().toString());

		((EditText) field(editor, 0).findViewById(id(editor, "cust_text_edit"))).setText("Peace Park");
		((Button) editor.findViewById(id(editor, "cust_submit"))).performClick();
		idle();
		assertTrue(editor.isFinishing());
		// The editor answers with lat and longt as decimal strings, so 25040300 from the chooser
		// comes back as 25.0403 and 121515400 as 121.5154.
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("Peace Park", result.getStringExtra("name"));
		assertEquals("3 Ketagalan Boulevard, Zhongzheng District, Taipei City", result.getStringExtra("address"));
		assertEquals(25.0403, Double.parseDouble(result.getStringExtra("lat")), 1e-6);
		assertEquals(121.5154, Double.parseDouble(result.getStringExtra("longt")), 1e-6);

		// the trip form lists the new place
		shadowOf(trip).receiveResult(add, Activity.RESULT_OK, result);
		idle();
		ViewGroup stops = (ViewGroup) field(trip, 0).findViewById(id(trip, "cust_poi_group"));
		assertEquals(1, stops.getChildCount());
		assertEquals("Peace Park", ((TextView) stops.getChildAt(0).findViewById(id(trip, "cust_poi_name"))).getText().toString());

		// with a second item, the trip posts to its own URL, not the one the editor's create set
		((Button) field(trip, 0).findViewById(id(trip, "cust_poi_add_btn"))).performClick();
		// place builds the same extras the editor returns, so the second item skips the editor.
		shadowOf(trip).receiveResult(shadowOf(trip).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				place("Tea House", "5 Dihua Street", 25.0552, 121.51));
		((Button) trip.findViewById(id(trip, "cust_submit"))).performClick();
		waitForReply();
		assertEquals("/file/trip", StubServer.received().get(0).path);
		assertEquals("Tea House", StubServer.received().get(0).fields.get("stop2_name"));
	}

	private static Intent place(String name, String address, double lat, double lng) {
		// Mirrors the editor's answer: lat and longt go in as strings, as the editor sends them.
		Intent result = new Intent();
		result.putExtra("name", name);
		result.putExtra("address", address);
		result.putExtra("lat", String.valueOf(lat));
		result.putExtra("longt", String.valueOf(lng));
		return result;
	}

	private static String nameAt(ViewGroup group, int i) {
		// The activity is taken from the group's context so that the name view's id can be looked
		// up.
		return ((TextView) group.getChildAt(i).findViewById(id((Activity) group.getContext(), "cust_poi_name"))).getText().toString();
	}

	/** Taps an item, then its edit button, and picks an entry of the context menu it shows. */
	private static void itemMenu(SPCustomPane pane, ViewGroup group, int i, int entry) {
		// Tapping the text area shows the item's cover, whose edit button opens the menu. These
		// tests use entry 0 to edit and entry 1 to delete.
		View item = group.getChildAt(i);
		item.findViewById(id(pane, "cust_poi_text_area")).performClick();
		item.findViewById(id(pane, "cust_poi_cover_edit")).performClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pane.getString(SPEnv.getResourceId(pane, "string", "menu_poi_title")), shadowOf(menu).getTitle().toString());
		shadowOf(menu).clickOnItem(entry);
		idle();
	}

	@Test
	public void poiItemsAreAddedEditedMovedDeletedAndPosted() throws Exception {
		SPCustomPane trip = openService("0003", "00030005", "transaction");
		ViewGroup stops = (ViewGroup) field(trip, 0).findViewById(id(trip, "cust_poi_group"));
		Button add = (Button) field(trip, 0).findViewById(id(trip, "cust_poi_add_btn"));
		add.performClick();
		shadowOf(trip).receiveResult(shadowOf(trip).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				place("Peace Park", "3 Ketagalan Boulevard", 25.0403, 121.5154));
		add.performClick();
		shadowOf(trip).receiveResult(shadowOf(trip).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				place("Tea House", "5 Dihua Street", 25.0552, 121.51));
		idle();
		assertEquals(2, stops.getChildCount());

		// move: the second item's cover moves it up
		View tea = stops.getChildAt(1);
		tea.findViewById(id(trip, "cust_poi_text_area")).performClick();
		// The tap on the text area makes the cover area visible, and the move-up button sits
		// there.
		assertEquals(View.VISIBLE, tea.findViewById(id(trip, "cust_poi_cover_area")).getVisibility());
		tea.findViewById(id(trip, "cust_poi_cover_moveup")).performClick();
		assertEquals("Tea House", nameAt(stops, 0));
		assertEquals("Peace Park", nameAt(stops, 1));

		// edit: the place editor opens with the item's values and its answer replaces them
		itemMenu(trip, stops, 1, 0);	// edit
		// The edit intent reopens form_poi with the item's values as node values, name first, and
		// with the trip's title.
		Intent edit = shadowOf(trip).getNextStartedActivityForResult().intent;
		assertEquals(SPEnv.getResourceId(trip, "raw", "form_poi"), edit.getIntExtra("nodepath", 0));
		assertEquals("Peace Park", edit.getStringArrayListExtra("nodevalues").get(0));
		assertEquals("Plan a trip", edit.getStringExtra("nodetitle"));
		shadowOf(trip).receiveResult(edit, Activity.RESULT_OK,
				place("National Museum", "2 Xiangyang Road", 25.0423, 121.5149));
		idle();
		assertEquals("National Museum", nameAt(stops, 1));

		// delete the first item
		itemMenu(trip, stops, 0, 1);	// delete
		assertEquals(1, stops.getChildCount());
		assertEquals("National Museum", nameAt(stops, 0));

		// a picker item list adds the county chosen from the list dialog
		((Button) field(trip, 2).findViewById(id(trip, "cust_poi_add_btn"))).performClick();
		idle();
		// Item 2 of the list dialog is Kaohsiung City, which the post's counties value shows with
		// a trailing 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		ViewGroup counties = (ViewGroup) field(trip, 2).findViewById(id(trip, "cust_poi_group"));
		assertEquals(1, counties.getChildCount());
		assertEquals("Kaohsiung City", nameAt(counties, 0));

		((Button) trip.findViewById(id(trip, "cust_submit"))).performClick();
		waitForReply();
		StubServer.Received post = StubServer.received().get(0);
		assertEquals("/file/trip", post.path);
		assertEquals("National Museum", post.fields.get("stop1_name"));
		assertEquals("2 Xiangyang Road", post.fields.get("stop1_address"));
		assertEquals("25.0423", post.fields.get("stop1_lat"));
		// Only one stop is left after the delete, so no stop2 fields are posted.
		assertEquals(null, post.fields.get("stop2_name"));
		assertTrue(post.fields.get("counties"), post.fields.get("counties").endsWith("3"));
	}

	@Test
	public void deletingTheOnlyPoiItemRestoresThePlaceholderAndTakesANewPlace() throws Exception {
		SPCustomPane trip = openService("0003", "00030005", "transaction");
		ViewGroup stops = (ViewGroup) field(trip, 0).findViewById(id(trip, "cust_poi_group"));
		Button add = (Button) field(trip, 0).findViewById(id(trip, "cust_poi_add_btn"));
		add.performClick();
		shadowOf(trip).receiveResult(shadowOf(trip).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				place("Peace Park", "3 Ketagalan Boulevard", 25.0403, 121.5154));
		idle();
		itemMenu(trip, stops, 0, 1);	// delete
		// Deleting the last item leaves a single child, the placeholder with id
		// android.R.id.empty.
		assertEquals(1, stops.getChildCount());
		assertEquals(android.R.id.empty, stops.getChildAt(0).getId());

		add.performClick();
		shadowOf(trip).receiveResult(shadowOf(trip).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				place("Tea House", "5 Dihua Street", 25.0552, 121.51));
		idle();
		// The new place replaces the placeholder, so the count stays at one.
		assertEquals(1, stops.getChildCount());
		assertEquals("Tea House", nameAt(stops, 0));
	}

	/** An unreachable file server offers a retry and leaves the form open with its input. */
	@Test
	public void commentFormStaysOpenWhenThePostFails() throws Exception {
		SPCustomPane pane = openRawForm(SPCustomPane.XML_RAW_ID_COMMENT);
		((EditText) field(pane, 1).findViewById(id(pane, "cust_text_edit"))).setText("Good broth");
		// With the server stopped before submit, the post cannot connect.
		StubServer.stop();
		((Button) pane.findViewById(id(pane, "cust_submit"))).performClick();
		// The failure dialog's message starts with the search_dial_response_failed string, and the
		// poll matches on that prefix.
		String failed = pane.getString(SPEnv.getResourceId(pane, "string", "search_dial_response_failed"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(failed));
		assertTrue(!pane.isFinishing());
		// The typed text is still in the field, so a retry does not need the user to enter it
		// again.
		assertEquals("Good broth", ((EditText) field(pane, 1).findViewById(id(pane, "cust_text_edit"))).getText().toString());
	}
}
