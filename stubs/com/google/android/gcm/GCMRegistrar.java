/*
 * Stand-in for the GCM client library's GCMRegistrar, which also plays the push service on this
 * host: register issues a fresh registration id and broadcasts it to the app as REGISTRATION,
 * unregister forgets it. The id and the on-server flag live in SharedPreferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    /** Nothing to check on this host. */
    public static void checkDevice(Context context) {
    }

    /** Nothing to check on this host. */
    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Unlike GCM, the id is a random UUID made here and broadcast at once, and senderIds is
     * ignored.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("registration_id", UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
    }

    /**
     * This flag never expires, unlike the library's on-server lifespan.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
