package com.galvonex.lab.ar.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvonex.lab.ar.config.SPConfig;

/**
 * C2DM registration: sends the register/unregister requests to the C2DM service and keeps the
 * registration ids and the retry backoff in the app's preferences. Results come back to
 * SPC2DMReceiver.
 */
public class SPC2DMessaging {

    private static final String C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    /** The package of the service that answers C2DM requests. */
    private static final String C2DM_SERVICE_PACKAGE = "com.google.android.gsf";

    private static final String EXTRA_APP = "app";
    private static final String EXTRA_SENDER = "sender";

    private static final String PREF_C2DM_BACKOFF = "pref_c2dm_backoff";
    /** First retry delay in milliseconds; SPC2DMReceiver doubles it after each retry. */
    private static final long DEFAULT_BACKOFF = 30000;

    public static void register(Context context, String senderId) {
        final Intent intent = new Intent(C2DM_REGISTER);
        intent.setPackage(C2DM_SERVICE_PACKAGE);
        // The pending intent tells the service which application asks.
        intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra(EXTRA_SENDER, senderId);
        context.startService(intent);
    }

    public static void unregister(Context context) {
        final Intent intent = new Intent(C2DM_UNREGISTER);
        intent.setPackage(C2DM_SERVICE_PACKAGE);
        intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        context.startService(intent);
    }

    /**
     * The current registration id, null when none.
     */
    public static String getNewRegistrationId(Context context) {
        return SPConfig.getPreferenceString(context, SPConfig.PREF_C2DM_ID_NEW);
    }

    public static void setNewRegistrationId(Context context, String registrationId) {
        SPConfig.setPreferenceString(context, SPConfig.PREF_C2DM_ID_NEW, registrationId);
    }

    /**
     * The registration id last saved on the push server, null when none.
     */
    public static String getOldRegistrationId(Context context) {
        return SPConfig.getPreferenceString(context, SPConfig.PREF_C2DM_ID_OLD);
    }

    public static void setOldRegistrationId(Context context, String registrationId) {
        SPConfig.setPreferenceString(context, SPConfig.PREF_C2DM_ID_OLD, registrationId);
    }

    /**
     * Drops the current registration id; the old one stays for the next update on the server.
     */
    public static void clearRegistrationId(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(SPConfig.PREFERENCE_NAME, 0);
        settings.edit().remove(SPConfig.PREF_C2DM_ID_NEW).commit();
    }

    public static long getBackoff(Context context) {
        final SharedPreferences settings = context.getSharedPreferences(SPConfig.PREFERENCE_NAME, 0);
        return settings.getLong(PREF_C2DM_BACKOFF, DEFAULT_BACKOFF);
    }

    public static void setBackoff(Context context, long backoff) {
        SPConfig.setPreferenceLong(context, PREF_C2DM_BACKOFF, backoff);
    }
}
