/*
 * Stand-in for the GCM client library's GCMBaseIntentService: a REGISTRATION intent stores its
 * registration_id and calls onRegistered, a RECEIVE intent calls onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        // Unlike GCM, a null registration_id is still stored and passed to onRegistered; error or
        // unregistered replies get no callback.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            GCMRegistrar.prefs(context).edit()
                    .putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();
            onRegistered(context, registrationId);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);
}
