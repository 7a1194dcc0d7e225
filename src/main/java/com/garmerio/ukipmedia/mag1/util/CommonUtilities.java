/*
 * Static helpers: one turns feed timestamps into epoch milliseconds, and the others read the
 * ConnectivityManager's active network to tell whether any connection, a Wi-Fi one or a mobile one
 * is up.
 */
package com.garmerio.ukipmedia.mag1.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class CommonUtilities {

    /**
     * Turns the feed's ISO-8601 times (e.g. 2013-05-22T15:46:03Z) into milliseconds since the
     * epoch. Text that does not parse is logged and gives 0.
     */
    public static long dateStringToNumber(String date) {
        // A new format per call means no SimpleDateFormat instance is shared between threads;
        // Locale.US keeps the digits ASCII whatever the device's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The Z is a quoted literal, not a zone field, so UTC must be set here; otherwise
        // 1970-01-01T00:00:01Z would be read in the device's zone instead of giving 1000.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            Log.e("UKIPMedia", "Failed to parse date " + date, e);
            // 0 is also the value of the epoch itself, so a caller cannot tell it apart from a
            // failure.
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline here.
        return info != null && info.isConnected();
    }

    public static boolean isActiveWifiConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A connected network of any other type, such as Ethernet, is neither Wi-Fi nor mobile for
        // these checks.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isActiveMobileConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
