package com.galvonex.lab.ar.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvonex.lab.ar.SPActionManager;
import com.galvonex.lab.ar.SPActionReceiverPane;
import com.galvonex.lab.ar.SPApp;
import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPFile;
import com.galvonex.lab.ar.SPServiceManager;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.search.SPHintWordSearch;
import com.galvonex.lab.ar.search.SPJSONSearch;
import com.galvonex.lab.ar.search.SPLocationSearch;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPPostTransaction;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PushServer;
import stubserver.StubServer;

/**
 * The push (C2DM) jobs. The C2DM device service is played by sending its REGISTRATION and RECEIVE
 * intents to SPC2DMReceiver; the push server is the stand-in server's /c2dm.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private Application app;
	private ActivityController<SPConfigC2DMPane> pushTab;

	@Before
	public void setUp() throws Exception {
		app = start();
	}

	@After
	public void tearDown() {
		stop(app);
	}

	/** The installed data as the splash leaves it, and the stand-in server (also for LinkSmsScreenshotTest). */
	public static Application start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SPServiceManager.getInstance().initDataFile();
		assertTrue(((SPApp) app).initDb());
		StubServer.start(StubServer.DEFAULT_PORT);
		// the app's proxy setting is static: point it at the stand-in server, whatever ran before
		SPEnv.setProxy("127.0.0.1", StubServer.DEFAULT_PORT);
		return app;
	}

	public static void stop(Application app) {
		StubServer.stop();
		// the action and its query live in singletons: leave none for the next test
		SPActionManager.getInstance().clearAction(app);
		SPNearbySearch.getInstance().setExtraQueryString(null);
		// the main pane makes this test's Application the searches' URL rewriter: drop it
		for (SPJSONSearch search : new SPJSONSearch[] { SPNearbySearch.getInstance(), SPPostTransaction.getInstance(),
				SPLocationSearch.getInstance(), SPHintWordSearch.getInstance(), SPPOISearch.getInstance() })
			search.setUrlRewrite(null);
	}

	@Test
	public void settingsRegisterSavePreferencesAndUnregister() throws Exception {
		SPConfigC2DMPane pane = openPushTab();
		// The first visit switches push on: the pane asks the C2DM service to register
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(string("c2dm_sender_id"), register.getStringExtra("sender"));

		// the user leaves the tab; the service answers with a registration id: the token goes to the push server
		pushTab.pause().stop();
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("registration_id", "token-1"));
		TextView status = (TextView) view(pane, "status");
		waitFor(() -> string("config_c2dm_status_on").equals(status.getText().toString()));
		pushTab.start().resume();
		assertTrue(PushServer.tokens().containsKey("token-1"));
		assertEquals(View.GONE, view(pane, "disable_frame").getVisibility());

		// sex, age, two counties and two interests, then save
		pane.findViewById(SPConfigC2DMPane.BUTTON_SEX_WOMAN).performClick();
		((android.widget.Spinner) view(pane, "years")).setSelection(2);
		for (String layout : new String[] { "county_layout", "checkbox_layout" })
			for (int i = 0; i <= 2; i += 2) // a check box and its label each
				((CheckBox) ((ViewGroup) ((TableLayout) view(pane, layout)).getChildAt(0)).getChildAt(i)).setChecked(true);
		view(pane, "btn_save").performClick();
		waitFor(() -> !PushServer.tokens().get("token-1").isEmpty());
		Map<String, String> prefs = PushServer.tokens().get("token-1");
		assertEquals("F", prefs.get("sex"));
		assertEquals("3", prefs.get("oldyear"));
		assertEquals("food^shopping", prefs.get("otherclass"));
		assertEquals("1^2", prefs.get("county"));

		// switching off deletes the token on the server, then unregisters
		ToggleButton on = (ToggleButton) view(pane, "on");
		on.performClick();
		waitFor(() -> !PushServer.tokens().containsKey("token-1"));
		// the worker that deleted the token then asks the C2DM service to unregister
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("unregistered", "com.telrilin.travel"));
		idle();
		assertEquals(string("config_c2dm_status_off"), status.getText().toString());
		assertFalse(on.isChecked());
	}

	@Test
	public void registrationErrorShowsTheErrorStatus() throws Exception {
		SPConfigC2DMPane pane = openPushTab();
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
		idle();
		assertEquals(string("config_c2dm_error_account_missing"), ((TextView) view(pane, "status")).getText().toString());
		assertFalse(((ToggleButton) view(pane, "on")).isChecked());
		assertEquals(string("config_c2dm_error_message_account_missing"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void serviceNotAvailableRetriesTheRegistrationLater() throws Exception {
		SPConfigC2DMPane pane = openPushTab();
		shadowOf(app).getNextStartedService();
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		idle();
		// the switch is back off and the status and the dialog say why
		assertFalse(((ToggleButton) view(pane, "on")).isChecked());
		assertEquals(string("config_c2dm_error_message_service_not_available"), ((TextView) view(pane, "status")).getText().toString());
		assertEquals(string("config_c2dm_error_message_service_not_available"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm retry = shadowOf(am).getNextScheduledAlarm();
		assertNotNull(retry);
		assertEquals(60000, SPC2DMessaging.getBackoff(app));
		retry.operation.send();
		idle();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());

		// a later error in the same visit: the status and the dialog both say this one
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("error", "INVALID_SENDER"));
		idle();
		assertEquals(string("config_c2dm_error_invalid_sender"), ((TextView) view(pane, "status")).getText().toString());
		assertEquals(string("config_c2dm_error_message_invalid_sender"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pushedMessageNotificationOpensTheMainPaneOnItsService() throws Exception {
		openPushTab();
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("registration_id", "token-2"));
		waitFor(() -> SPConfig.getPreferenceBoolean(app, "pref_c2dm_switcher"));

		// the server pushes a message about service 0002, with a link-style uri
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New sights nearby")
				.putExtra("uri", "link/node/0002").putExtra("mid", "m7").putExtra("uid", "u9"));
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("New sights nearby", n.tickerText.toString());
		assertNotNull(app.getDrawable(n.icon)); // a device shows no notification without its icon

		// tapping it opens the receiver pane, which opens the main pane on the service
		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(SPActionReceiverPane.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		SPActionReceiverPane receiver = Robolectric.buildActivity(SPActionReceiverPane.class, tap).setup().get();
		waitFor(receiver::isFinishing);
		Intent main = shadowOf(receiver).getNextStartedActivity();
		assertEquals(((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_MAIN_SERVICE_PANE).getName(), main.getComponent().getClassName());
		assertEquals(SPActionManager.TYPE_NODE, SPActionManager.getInstance().getActionType(app));
		assertEquals("0002", SPActionManager.getInstance().getActionNodeId());
		// the tap's source replaces the uri's host
		assertEquals("c2dm", SPActionManager.getInstance().getActionSource());
		android.app.Activity mainPane = Robolectric.buildActivity(classOf(main), main).setup().get();
		idle();
		assertEquals("0002", SPConfig.getPreferenceString(app, "pref_main_serv_id"));
		assertEquals(1, ((android.widget.AdapterView<?>) view(mainPane, "gallery")).getSelectedItemPosition());
		assertFalse(SPActionManager.getInstance().hasPendingAction(app));
		// the tap is logged for the push server
		assertTrue(new String(SPFile.readData(SPEnv.APP_DATA_FILES_PATH + "/push_click.log")).contains("m7,u9"));
	}

	@Test
	public void pushedMessageWithoutLinkStillShowsItsNotification() throws Exception {
		SPConfig.setPreferenceBoolean(app, "pref_c2dm_switcher", true);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Museum open late"));
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("Museum open late", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
	}

	@Test
	public void pushTabWithOnlyAnOldIdAndAFailedSaveSaysThereIsNoId() throws Exception {
		// token-3 is replaced by token-4 (token-3 kept as the old id), then an error clears the new id
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("registration_id", "token-3"));
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("registration_id", "token-4"));
		app.sendBroadcast(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
		idle();
		// the token save had failed: opening the tab saves the token again
		SPConfig.setPreferenceBoolean(app, "status_save_token_fail", true);
		openPushTab();
		assertEquals(string("config_c2dm_message_no_id"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void messageWhilePushIsOffDeletesItsUidOnTheServer() throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello").putExtra("uid", "u5"));
		waitFor(() -> !StubServer.received().isEmpty());
		StubServer.Received request = StubServer.received().get(0);
		assertEquals("/c2dm/deletetokenuid", request.path);
		assertEquals("u5", request.fields.get("uid"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/** The push pane as pane 7's push tab starts it (pane 101). */
	private SPConfigC2DMPane openPushTab() {
		Intent tab = new Intent(app, ((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_CONFIG_C2DM_PANE));
		pushTab = Robolectric.buildActivity(SPConfigC2DMPane.class, tab).setup();
		idle();
		return pushTab.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends android.app.Activity> classOf(Intent intent) throws ClassNotFoundException {
		return (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private View view(android.app.Activity pane, String id) {
		View v = pane.findViewById(SPEnv.getResourceId(app, "id", id));
		assertNotNull(id, v);
		return v;
	}

	private String string(String name) {
		return app.getString(SPEnv.getResourceId(app, "string", name));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, up to 10 s (the server answers on a worker). */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
