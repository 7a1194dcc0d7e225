/*
 * Sends the device's push registration to the app's own server over a plain HttpURLConnection;
 * every failure, whether a refused status or an IOException, is logged and reported as false
 * rather than thrown.
 */
package com.garmerio.ukipmedia.mag1.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class ServerUtilities {

    /**
     * POSTs the params, form-encoded, to url. A 2xx answer marks the device as registered on the
     * server and gives true; anything else gives false.
     */
    public static boolean register(Context context, String url, Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The & goes before every pair but the first, so {a=1, b=x y} becomes a=1&b=x+y;
                // only values are encoded, in the map's iteration order.
                if (body.length() > 0)
                    body.append('&');
                body.append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), "utf-8"));
            }
            // The bytes are built first so their exact count can go to
            // setFixedLengthStreamingMode, which streams the body without buffering and must be
            // set before the output stream is opened.
            byte[] bytes = body.toString().getBytes("utf-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // getResponseCode waits for the answer; for example, 201 passes the check below, while
            // 301 or 500 fails it.
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                Log.e("UKIPMedia", "GCM registration refused by " + url + ": " + status);
                return false;
            }
            GCMRegistrar.setRegisteredOnServer(context, true);
            return true;
        } catch (IOException e) {
            Log.e("UKIPMedia", "Failed to register on " + url, e);
            return false;
        } finally {
            // disconnect runs on every path, including the early false return and a caught
            // IOException.
            if (conn != null)
                conn.disconnect();
        }
    }
}
