/*
 * Tests deep links through SPActionReceiverPane, the SOS SMS screen SenderSMS and the screenshot
 * taken from the options menu. PushJobsTest supplies setup and teardown as well as the idle and
 * waitFor helpers, and its start returns the Application each test works with. The deep-link tests
 * follow the receiver into the main pane and check the recorded action and search. The SMS test
 * plays location fixes into the shadow LocationManager and reads the composed body.
 */
package com.galvonex.lab.ar;

import static com.galvonex.lab.ar.c2dm.PushJobsTest.idle;
import static com.galvonex.lab.ar.c2dm.PushJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.context.R;
import com.galvonex.lab.ar.search.SPNearbySearch;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.galvonex.lab.ar.c2dm.PushJobsTest;

/** Deep links, SOS SMS and screenshots. */
@RunWith(RobolectricTestRunner.class)
public class LinkSmsScreenshotTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = PushJobsTest.start();
	}

	@After
	public void tearDown() {
		PushJobsTest.stop(app);
	}

	@Test
	public void deepLinkWhenTheDatabaseCannotBeSetUpSaysSoAndCloses() throws Exception {
		// a folder stands where the database file goes
		File db = app.getDatabasePath("database.db");
		// With a folder of the same name where the database file goes, the app cannot set up its
		// database. The assert stops the test if either the delete or the mkdir fails.
		assertTrue(db.delete() && db.mkdir());
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hipagesogo://link/search/00010001?keyword=noodle"));
		SPActionReceiverPane receiver = Robolectric.buildActivity(SPActionReceiverPane.class, link).setup().get();
		// The receiver finishes after its setup off the main thread, so the test polls
		// isFinishing.
		waitFor(receiver::isFinishing);
		assertEquals(app.getString(SPEnv.getResourceId(app, "string", "splash_init_db_fail")), ShadowToast.getTextOfLatestToast());
		// After the failure toast, no dialog stays up and no pane is started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(receiver).getNextStartedActivity());
	}

	@Test
	public void deepLinkOpensTheMainPaneAndRunsTheSearch() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hipagesogo://link/search/00010001?keyword=noodle"));
		// Resolving the link through the package manager checks that the manifest routes the
		// scheme to the receiver.
		assertEquals(SPActionReceiverPane.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		SPActionReceiverPane receiver = Robolectric.buildActivity(SPActionReceiverPane.class, link).setup().get();
		waitFor(receiver::isFinishing);
		Intent main = shadowOf(receiver).getNextStartedActivity();
		assertEquals(((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_MAIN_SERVICE_PANE).getName(), main.getComponent().getClassName());
		// the recorded action: search 00010001 with the link's parameters
		SPActionManager am = SPActionManager.getInstance();
		assertEquals(SPActionManager.TYPE_SEARCH, am.getActionType(app));
		assertEquals("00010001", am.getActionNodeId());
		// The link's query is kept as the nearby search's extra query string.
		assertEquals("keyword=noodle", SPNearbySearch.getInstance().getExtraQueryString());

		// with a fix, the main pane opens service 0001 and runs the search: one food place has "noodle"
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0463);
		here.setLongitude(121.5174);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Automatic location makes the main pane use the simulated fix instead of stored
		// coordinates.
		SPConfig.setPreferenceInt(app, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_AUTO);
		// The main pane is built from the intent the receiver started, with its class loaded by
		// name.
		Activity mainPane = Robolectric.buildActivity(classOf(main), main).setup().get();
		waitFor(() -> shadowOf(mainPane).peekNextStartedActivity() != null);
		assertEquals("0001", SPConfig.getPreferenceString(app, "pref_main_serv_id"));
		assertEquals(((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_NEARBY_SEARCH_PANE).getName(),
				shadowOf(mainPane).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, SPNearbySearch.getInstance().getResultTotal());
	}

	@Test
	public void sosSmsComposesTypeTextAndCoordinates() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.5602);
		here.setLongitude(120.8214);
		shadowOf(lm).simulateLocation(here);
		// the link node titled for it opens SenderSMS
		Intent sos = new Intent(app, SenderSMS.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		SenderSMS pane = Robolectric.buildActivity(SenderSMS.class, sos).setup().get();

		// the notice: "send an SMS", then the type
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("使用須知與限制申告", shadowOf(notice).getTitle().toString());
		// The notice's neutral button leads to the type list. Item 1 picks the type that prefixes
		// the message.
		notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();

		// The content layout's children are positional: child 1 is the message box and child 2 the
		// send button.
		ViewGroup content = (ViewGroup) pane.findViewById(R.id.contentLinLay);
		((EditText) content.getChildAt(1)).setText("求救！受困");
		content.getChildAt(2).performClick();
		Intent sms = shadowOf(pane).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:0911511907", sms.getDataString());
		// The body is the type in brackets, then the typed text, then the coordinates of the
		// latest fix.
		assertEquals("(火災--消防車)求救！受困目前座標：24.5602 120.8214", sms.getStringExtra("sms_body"));

		// a newer fix while the screen is open goes into the next SMS
		Location later = new Location(LocationManager.GPS_PROVIDER);
		later.setLatitude(24.5701);
		later.setLongitude(120.8302);
		// The screen keeps receiving fixes, so after the idle the next send uses the newer
		// coordinates.
		shadowOf(lm).simulateLocation(later);
		idle();
		content.getChildAt(2).performClick();
		assertEquals("(火災--消防車)求救！受困目前座標：24.5701 120.8302",
				shadowOf(pane).getNextStartedActivity().getStringExtra("sms_body"));
	}

	@Test
	public void optionsMenuTwiceSavesAScreenshot() {
		SPPreferencePane pane = Robolectric.buildActivity(SPPreferencePane.class,
				new Intent(app, ((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_PREFERENCE_PANE))).setup().get();
		idle();
		// SCREENSHOT_PATH is the folder where the saved JPEG is looked for.
		File dir = new File(SPEnv.SCREENSHOT_PATH);
		// the menu opened twice within 2 s takes the screenshot
		pressMenu(pane);
		pressMenu(pane);
		File[] shots = dir.listFiles();
		assertTrue(shots.length > 0);
		assertTrue(shots[0].getName().endsWith(".jpg"));
		assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));
		assertEquals("Screen saved to the screenshot folder", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** The window prepares the options menu each time it opens. */
	private static void pressMenu(Activity pane) {
		// Calling onPreparePanel on the window callback plays the part of opening the menu, and
		// each call counts as one opening.
		pane.getWindow().getCallback().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, new RoboMenu(pane));
		idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
		// Loads the named component's class so that Robolectric can build that activity.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}
}
