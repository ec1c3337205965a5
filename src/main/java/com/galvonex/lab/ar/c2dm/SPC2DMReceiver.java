/*
 * Handles three C2DM broadcasts: registration results, incoming messages and the retry alarm.
 * Registration results update the stored registration ids, a status preference and a backoff delay
 * through SPC2DMessaging and SPConfig. Each outcome is then broadcast again as a plain action for
 * other parts of the app. Incoming messages become a status-bar notification only while the C2DM
 * switch preference is on; otherwise another broadcast asks for the sender's uid to be deleted on
 * the server. The retry alarm scheduled after SERVICE_NOT_AVAILABLE leads back into a fresh
 * registration.
 */
package com.galvonex.lab.ar.c2dm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.galvonex.lab.ar.SPActionConst;
import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.config.SPConfig;

import java.util.Calendar;

/**
 * Receives C2DM registration results and messages, and shows messages as notifications.
 */
public class SPC2DMReceiver extends BroadcastReceiver implements SPActionConst {
    private static final String TAG = SPC2DMReceiver.class.getSimpleName();

    /**
     * Used both as the action of the retry alarm's broadcast and as the action matched in
     * onReceive, so the two uses must stay equal.
     */
    private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";

    /**
     * Payload may contain the following data, in a text format.
     */
    public final static String TAG_PAYLOAD_MESSAGE = "message";
    public final static String TAG_PAYLOAD_URI = "uri";
    public final static String TAG_PAYLOAD_MID = "mid";
    public final static String TAG_PAYLOAD_UID = "uid";
    
    public static final String EXTRA_UNREGISTERED = "unregistered";

    public static final String EXTRA_ERROR = "error";

    /**
     * When false, messages arriving from 23:00 to 07:59 notify with lights and vibration only.
     */
    private boolean isSoundEnabled = true;

    /** Specific C2DM notfication id, shouldn't be clashing with other ids. */
    private final static int HELLO_ID = 1;

    private static final boolean LOCAL_LOGD = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
        	// C2DM switcher
        	boolean switcher = SPConfig.getPreferenceBoolean(context, "pref_c2dm_switcher", false);
        	// The switch defaults to off, so until the user enables it, every message leads to a
        	// uid deletion request instead of a notification.
        	if (switcher)
        	{
        		handleMessage(context, intent);
        	} else {
        		// Since switcher to off represents user wants to forbid the C2DM service, the C2DM uid of this user in
        		// server side should be deleted.
        		handleDeleteUid(context, intent);
        	}
        } else if (intent.getAction().equals(C2DM_RETRY)) {
            // The retry alarm set after SERVICE_NOT_AVAILABLE: register again
            SPC2DMessaging.register(context, context.getString(SPEnv.getResourceId(context, "string", "c2dm_sender_id")));
        }
    }

    private void handleRegistration(final Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra(EXTRA_ERROR);
        String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
        // The error extra is checked first, so an intent carrying both an error and a registration
        // id is handled as a failure.
        if (error != null) {
            // we are not registered, can try again
            SPC2DMessaging.clearRegistrationId(context);
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                SPConfig.setPreferenceString(context, "pref_c2dm_error_msg", error);
                // Example: with a stored backoff of 30000 ms the alarm fires 30 s from now and
                // 60000 ms is saved, so repeated failures wait 30, 60, 120 seconds and so on.
                long backoff = SPC2DMessaging.getBackoff(context);

                Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);

                Intent retryIntent = new Intent(C2DM_RETRY);
                // With the same action, request code 0 and no flags, the same PendingIntent comes
                // back, so a new alarm replaces any pending retry.
                PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
                        0,
                        retryIntent,
                        0);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);

                // Next retry should wait longer.
                backoff *= 2;
                SPC2DMessaging.setBackoff(context, backoff);

            } else if (
                   "ACCOUNT_MISSING".equals(error) ||
                   "AUTHENTICATION_FAILED".equals(error) ||
                   "TOO_MANY_REGISTRATIONS".equals(error) ||
                   "PHONE_REGISTRATION_ERROR".equals(error) ||
                   "INVALID_SENDER".equals(error)) {
                // Unrecoverable error
            	SPConfig.setPreferenceString(context, "pref_c2dm_error_msg", error);
            	// These errors set status -1 and schedule no retry; any other error string only
            	// clears the id and reports.
            	SPConfig.setPreferenceInt(context, "pref_c2dm_status", -1);
            }
            // Every error path, retried or not, ends in this broadcast.
            Intent responseIntent = new Intent("c2dm_response_error");
            context.sendBroadcast(responseIntent);
        } else if (unregistered != null) {
            // Unregistration done
            SPC2DMessaging.clearRegistrationId(context);
            // The status preference is 3 here, 1 after a new registration and -1 after an
            // unrecoverable error.
            SPConfig.setPreferenceInt(context, "pref_c2dm_status", 3);
            Intent responseIntent = new Intent("c2dm_response_unregistered");
            context.sendBroadcast(responseIntent);
        } else if (registrationId != null) {
        	// backup old registration id
            final String old_token = SPC2DMessaging.getNewRegistrationId(context);
            // The current id becomes the old one only if non-empty, so a first registration leaves
            // any stored old id as it was.
            if ((old_token != null) && (old_token.length() > 0)) {
            	SPC2DMessaging.setOldRegistrationId(context, old_token);
            }

            SPC2DMessaging.setNewRegistrationId(context, registrationId);

        	SPConfig.setPreferenceInt(context, "pref_c2dm_status", 1);
            Intent responseIntent = new Intent("c2dm_response_registered");
            context.sendBroadcast(responseIntent);
        }
    }
    
    private void handleDeleteUid(final Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        final String uid = extras.getString(TAG_PAYLOAD_UID);

        // Without a non-empty uid in the payload nothing is broadcast.
        if ((uid == null) || (uid.length() == 0)) {
        	return;
        }

        // Send a broadcast requesting the deletion of this C2DM uid on the server
        Intent updateIntent = new Intent("com.galvonex.lab.ar.c2dm.intent.DELETE_TOKEN_UID");
        updateIntent.putExtra(SPC2DMReceiver.TAG_PAYLOAD_UID, uid);
        context.sendBroadcast(updateIntent);
    }
    

    private void handleMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // When a message is received, display the tickertext
        // in the notification bar, with the title and
        // detailed message you specified on your server.
        String ticker = extras.getString(TAG_PAYLOAD_MESSAGE);

    	// A null message, or one equal to the last shown message, is dropped, so a resent payload
    	// with the same text gives no second notification.
    	if ((ticker == null) || ticker.equals(SPConfig.getPreferenceString(context, "pref_c2dm_pre_payload_message")))
    	{
    		return;
    	}

    	SPConfig.setPreferenceString(context, "pref_c2dm_pre_payload_message", ticker);

        String payload = extras.getString(TAG_PAYLOAD_URI);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);  
        builder.setMessage(ticker);  
        builder.setTitle(SPEnv.getResourceId(context, "string", "app_name"));  
        builder.setPositiveButton(android.R.string.ok, null);  
        builder.create();

    	
        // A uri without a scheme separator gets the configured prefix, e.g. item/42 becomes the
        // prefix followed by item/42; a uri already containing :// or an empty prefix leaves it
        // unchanged.
        if ((payload != null) && (payload.length() > 0) && !payload.contains("://"))
        {
	        final String PAYLOAD_PREFIX = context.getString(SPEnv.getResourceId(context, "string", "c2dm_uri_prefix"));
	        if ((PAYLOAD_PREFIX != null) && (PAYLOAD_PREFIX.length() > 0)) {
	        	payload = PAYLOAD_PREFIX + payload;
	        }
        }
        
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(ns);

        int icon = SPEnv.getResourceId(context, "drawable", "icon");
        CharSequence tickerText = ticker;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.defaults = Notification.DEFAULT_ALL;

        if (!isSoundEnabled)
        {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // Hour above 22 or below 8 covers 23 and 0 to 7, that is 23:00 through 07:59 local
            // time.
            if (hour > 22 || hour < 8) {
            	notification.defaults = 0;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
        
        
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        Context home = context;
        CharSequence contentTitle = context.getString(SPEnv.getResourceId(context, "string", "app_name"));
        CharSequence contentText = ticker;
        // Without a uri the view intent gets an empty Uri; all message extras plus source=c2dm go
        // with it to the opened activity.
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload != null ? payload : ""));
        
        Bundle bundle = new Bundle();
        bundle.putAll(extras);
        notificationIntent.putExtras(extras);
        notificationIntent.putExtra("source", "c2dm");
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and overwrites its
        // extras, so a tap delivers the latest message's data.
        PendingIntent contentIntent = PendingIntent.getActivity(home, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(home, contentTitle, contentText, contentIntent);

       // The fixed id makes each new message replace the previous notification instead of adding
       // another.
       mNotificationManager.notify(HELLO_ID, notification);
    }
    
}
