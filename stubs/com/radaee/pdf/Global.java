/*
 * Stand-in for the Radaee PDF SDK's Global settings; it holds the view mode and has nothing to
 * set up or clean.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {
    public static int def_view = 0;

    public static boolean Init(Activity activity) {
        return true;
    }

    public static void RemoveTmp() {
    }
}
