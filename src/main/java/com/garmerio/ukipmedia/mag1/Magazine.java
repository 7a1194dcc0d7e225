/*
 * Maps each magazine issue's PDF download URL to a file path under one app storage folder, and
 * uses that path to tell whether an issue is downloaded, being downloaded, or present, and to
 * delete it. init must run first, because every full path begins with the static externalFilesDir
 * it sets. A path is built by URL-encoding the payload URL, optionally prefixing "pdf/", and
 * turning every "%" into "_". Finished files live under "pdf/"; the same name without that prefix
 * is what the "downloading" checks look for.
 */
package com.garmerio.ukipmedia.mag1;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Magazine {
    /**
     * Static, so one value is shared by every Magazine instance, unlike the other fields.
     */
    static String name;
    String blurb;
    String image_url;
    String latest_news_url;
    String advert_url;
    String advert_image_url;
    long created_at;
    long updated_at;
    int id;
    ArrayList<Issue> issues;

    /**
     * Linear scan that returns the first issue with a matching id, or null when none matches;
     * issues must already be set.
     */
    Issue getIssueById(int id){
        for (int i = 0; i < issues.size(); i++) {
            if (issues.get(i).id == id) {
                return issues.get(i);
            }
        }
        return null;
    }

    static String externalFilesDir;
    /**
     * Prefers the app's external downloads folder and falls back to internal storage; if both are
     * null, externalFilesDir keeps its previous value. It then creates the "pdf" subfolder where
     * finished files are looked up.
     */
    static void init(Context context){
        // If we have access to SD card, then use it
        File f = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (f != null) {
            externalFilesDir = f.toString();
        } else {
            // use normal device storage
            f = context.getFilesDir();
            if (f != null) {
                externalFilesDir = f.toString();
            }
        }
        File PDFdir = new File(externalFilesDir+"/pdf");
        PDFdir.mkdirs();
    }

    /**
     * Stops at the first issue index that isDownloaded reports as true; an empty list gives false.
     */
    public boolean hasAnIssueDownloaded(){
        for (int i = 0; i < issues.size(); i++) {
            if(isDownloaded(i)){
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the issue has at least two PDF entries and the file for the entry picked by
     * Build.getPDFType() exists under "pdf/". With fewer entries, the result is false without
     * checking the disk.
     */
    public boolean isDownloaded(int issueNum) {
        boolean downloaded = false;
        if (issues.get(issueNum).PDFs.size()>=2) {
            File file = new File(getPDFFilenameFromUrl(issues.get(issueNum).PDFs.get(Build.getPDFType()).payload_url, true));
            downloaded = file.exists();
        }
        return downloaded;
    }

    public boolean isDownloaded(Issue issue) {
        boolean downloaded = false;
        if (issue.PDFs.size()>=2) {
            File file = new File(getPDFFilenameFromUrl(issue.PDFs.get(Build.getPDFType()).payload_url, true));
            downloaded = file.exists();
        }
        return downloaded;
    }

    /**
     * Same test as isDownloaded, but on the path without "pdf/", so it looks for the file in the
     * storage root instead.
     */
    public boolean isDownloading(int issueNum) {
        boolean downloading = false;
        if (issues.get(issueNum).PDFs.size()>=2) {
            File file = new File(getPDFFilenameFromUrl(issues.get(issueNum).PDFs.get(Build.getPDFType()).payload_url, false));
            downloading = file.exists();
        }
        return downloading;
    }

    public boolean isDownloading(Issue issue) {
        boolean downloading = false;
        if (issue.PDFs.size()>=2) {
            File file = new File(getPDFFilenameFromUrl(issue.PDFs.get(Build.getPDFType()).payload_url, false));
            downloading = file.exists();
        }
        return downloading;
    }

    public static String getPDFFilenameFromUrlShort(String payloadUrl, boolean isOnDevice ) {
        String fileName="";
        try {
            fileName = URLEncoder.encode(payloadUrl, "utf-8");
        } catch (UnsupportedEncodingException e) { Log.e("UKIPMedia", "Failed to encode", e); }
        String miniFileName = fileName;
        miniFileName = miniFileName.replaceAll("%", "_");

        if (isOnDevice) {
            miniFileName = "pdf/" + miniFileName;
        }
        return miniFileName;
    }

    /**
     * Builds the same full path as getPDFFilenameFromUrl, deletes that file, and returns the path
     * whether or not the delete succeeded.
     */
    public static String deletePDFFileFromUrl(String payloadUrl, boolean isOnDevice ) {
        String fileName="";
        try {
            fileName = URLEncoder.encode(payloadUrl, "utf-8");
        } catch (UnsupportedEncodingException e) { Log.e("UKIPMedia", "Failed to encode", e); }
        String miniFileName = fileName;

        if (isOnDevice) {
            miniFileName = "pdf/" + miniFileName;
        }

        miniFileName = externalFilesDir + "/" + miniFileName;
        miniFileName = miniFileName.replaceAll("%", "_");
        File file = new File(miniFileName);
        file.delete();
        return miniFileName;
    }


    /**
     * Full path: externalFilesDir + "/" + optional "pdf/" + the encoded URL, with every "%" in the
     * whole string replaced, for example "<dir>/pdf/http_3A_2F_2Fa.b_2Fx.pdf".
     */
    public static String getPDFFilenameFromUrl(String payloadUrl, boolean isOnDevice ) {
        String fileName="";
        try {
            fileName = URLEncoder.encode(payloadUrl, "utf-8");
        } catch (UnsupportedEncodingException e) { Log.e("UKIPMedia", "Failed to encode", e); }
        String miniFileName = fileName;

        if (isOnDevice) {
            miniFileName = "pdf/" + miniFileName;
        }

        miniFileName = externalFilesDir + "/" + miniFileName;
        miniFileName = miniFileName.replaceAll("%", "_");
        return miniFileName;
    }
    /**
     * Rebuilds the getPDFFilenameFromUrl path inline and reports whether a file exists there.
     */
    public static boolean doesPDFExist(String payloadUrl, boolean isOnDevice ) {
        String fileName="";
        try {
            fileName = URLEncoder.encode(payloadUrl, "utf-8");
        } catch (UnsupportedEncodingException e) { Log.e("UKIPMedia", "Failed to encode", e); }
        String miniFileName = fileName;

        if (isOnDevice) {
            miniFileName = "pdf/" + miniFileName;
        }

        miniFileName = externalFilesDir + "/" + miniFileName;
        miniFileName = miniFileName.replaceAll("%", "_");
        File f = new File(miniFileName);
        return f.exists();
    }

    /**
     * Always targets the "pdf/" copy and ignores whether the delete worked.
     */
    public static void deletePDF(String url){
        String file_url="";
        try {
            file_url = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) { Log.e("UKIPMedia", "Failed to encode", e); }
        // The whole encoded URL names the file, as in getPDFFilenameFromUrl and doesPDFExist.
        String sDownloads = file_url;
        sDownloads = "pdf/"+sDownloads;
        sDownloads = externalFilesDir + "/" + sDownloads;
        sDownloads = sDownloads.replaceAll("%", "_");
        File f = new File(sDownloads);
        f.delete();
    }

    /**
     * Inner class, so each Issue belongs to an enclosing Magazine instance.
     */
    public class Issue implements Comparable<Issue> {
        public class PDF {
            String payload_url;
            String name;
            long updated_at;
            long created_at;
        }

        String title;
        String blurb;
        String image_url;
        String mag_image_url;
        String mag_name;
        String mag_blurb;
        String mag_latest_news_url;
        String mag_advert_url;
        String mag_advert_image_url;
        String date_line;
        long updated_at;
        long published_at;
        long created_at;
        int id;
        /**
         * Callers index this list with Build.getPDFType() after checking that it holds at least
         * two entries.
         */
        ArrayList<PDF> PDFs;

        /**
         * Sorts newest first. If this issue has published_at 2000000 and another has 1000000, the
         * result is 1000 - 2000 = -1000, so this issue comes first; both values are divided by
         * 1000 before subtracting.
         */
        @Override
        public int compareTo(Issue another) {
            return (int) (another.published_at / 1000 - published_at / 1000);
        }
    }
}
