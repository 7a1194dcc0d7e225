/*
 * Stand-in for the BugSense crash reporter: a session is only logged, no report leaves the device.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    /**
     * Unlike BugSense, no crash handler is installed.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSense", "session started");
    }

    public static void closeSession(Context context) {
        Log.i("BugSense", "session closed");
    }
}
