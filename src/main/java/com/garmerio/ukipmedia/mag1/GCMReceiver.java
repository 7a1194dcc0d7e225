/*
 * Routes GCM broadcasts through the library receiver to GCMIntentService by returning that class's
 * name.
 */
package com.garmerio.ukipmedia.mag1;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }

}
