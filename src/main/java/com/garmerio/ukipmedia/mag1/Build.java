/*
 * Holds build-wide settings: server URLs, the feed refresh period, the index of the PDF variant to
 * use, and a table that maps the running app's package name to a magazine id. getMagazineId hashes
 * the package name and compares it with hashes of known package names, and getUrl appends the
 * resulting id to the magazine API base.
 */
package com.garmerio.ukipmedia.mag1;

import android.content.Context;

public class Build {
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    public static final int JSON_UPDATE_PERIOD = 5 * 60 * 1000; // milliseconds

    public static String GCM_URL = "http://magazines.example/api/push/google";
    private static String url_base = "http://magazines.example/api/magazines/";
    /**
     * Used as an index into an issue's PDF list. ClientServer reads PDFs.get(PDFType) only when
     * the list has more than PDFType entries, so with 1 it takes the second PDF.
     */
    public static int PDFType = 1;
    /**
     * Package names are kept as String.hashCode values, so getMagazineId compares integers rather
     * than strings.
     */
    public static int magtest2 = "com.garmerio.ukipmedia".hashCode();
    public static int magtest = "com.garmerio.ukipmedia".hashCode();
    public static int mag1 = "com.garmerio.ukipmedia.mag1".hashCode();
    public static int mag2 = "com.garmerio.ukipmedia.mag2".hashCode();
    public static int mag3 = "com.garmerio.ukipmedia.mag3".hashCode();
    public static int mag4 = "com.garmerio.ukipmedia.mag4".hashCode();
    public static int mag5 = "com.garmerio.ukipmedia.mag5".hashCode();
    public static int mag6 = "com.garmerio.ukipmedia.mag6".hashCode();
    public static int mag7 = "com.garmerio.ukipmedia.mag7".hashCode();
    public static int mag8 = "com.garmerio.ukipmedia.mag8".hashCode();
    public static int mag9 = "com.garmerio.ukipmedia.mag9".hashCode();
    public static int mag10 = "com.garmerio.ukipmedia.mag10".hashCode();
    public static int mag11 = "com.garmerio.ukipmedia.mag11".hashCode();
    public static int mag12 = "com.garmerio.ukipmedia.mag12".hashCode();
    public static int mag13 = "com.garmerio.ukipmedia.mag13".hashCode();
    public static int mag14 = "com.garmerio.ukipmedia.mag14".hashCode();

    static public String getGCMServerURL() {
        return GCM_URL;
    }

    // Maps the app's package name to its magazine id; unknown packages return the package name itself.
    static public String getMagazineId(Context c) {
        String appname = c.getPackageName();
        String id = appname;
        // The first matching branch wins. For example, "com.garmerio.ukipmedia.mag3" hashes to
        // mag3, so id becomes "3"; any other package keeps its own name as the id.
        int appnamehash = appname.hashCode();
        if (appnamehash == magtest) // global test app
            id = "1";
        else if (appnamehash == magtest2)
            id = "1";
        else if (appnamehash == mag1)
            id = "1";
        else if (appnamehash == mag2)
            id = "2";
        else if (appnamehash == mag3)
            id = "3";
        else if (appnamehash == mag4)
            id = "4";
        else if (appnamehash == mag5)
            id = "5";
        else if (appnamehash == mag6)
            id = "6";
        else if (appnamehash == mag7)
            id = "7";
        else if (appnamehash == mag8)
            id = "8";
        else if (appnamehash == mag9)
            id = "9";
        else if (appnamehash == mag10)
            id = "10";
        else if (appnamehash == mag11)
            id = "11";
        else if (appnamehash == mag12)
            id = "12";
        else if (appnamehash == mag13)
            id = "13";
        else if (appnamehash == mag14)
            id = "14";
        return id;
    }

    static public String getUrl(Context c) {
        String magazineID = getMagazineId(c);
        if (magazineID == null)
            return null;
        return url_base + magazineID;
    }

    static public int getPDFType() {
        return PDFType;
    }
}
