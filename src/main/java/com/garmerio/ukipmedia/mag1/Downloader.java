/*
 * Wraps Android's DownloadManager for issue PDFs and handles its completion broadcast.
 * startDownload queues a PDF and records the issue id, display name and update flag in default
 * SharedPreferences, keyed both by download id and by the hash of the expected local file URI.
 * onReceive reads those keys back when the download finishes, posts a notification, moves the file
 * into a pdf subfolder and broadcasts a package-prefixed DOWNLOAD_COMPLETE intent.
 * cleanDownloadList deletes PDFs in the magazine's files directory that no active download is
 * writing.
 */
package com.garmerio.ukipmedia.mag1;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class Downloader extends BroadcastReceiver {
    /**
     * Holds the id of the most recently queued download. Only startDownload writes it, and it uses
     * the id in its preference keys.
     */
    private static long enqueue;

    /**
     * Deletes any .pdf or .PDF file in Magazine.externalFilesDir whose path is not the destination
     * of a pending or running download; other files are left alone. The same cursor is rewound for
     * each file.
     */
    static public void cleanDownloadList(Context c) {
        File f = new File(Magazine.externalFilesDir);

        File file[] = f.listFiles();

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(q);

        for (int i = 0; i < file.length; i++) {
            boolean foundInDownloads = false;
            String f_path = file[i].getPath();
            if (f_path.endsWith(".pdf") || f_path.endsWith(".PDF") == true) {
                if (cursor.moveToFirst()) {
                    do {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        if (status == DownloadManager.STATUS_FAILED)
                            Log.e("UKIPMedia", "Download manager - status failed");
                        String dl_path = cursor.getString(
                                cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).substring(
                                7);

                        if (f_path.equals(dl_path)) {
                            foundInDownloads = true;
                            break;
                        }
                    } while (cursor.moveToNext());
                }

                if (false == foundInDownloads) {
                    File f2 = new File(f_path);
                    f2.delete();
                }
            }
        }
        cursor.close();
    }

    /**
     * Handles only ACTION_DOWNLOAD_COMPLETE. Success and failure look up the issue id differently:
     * success uses the hash of the local URI and defaults to 0, while failure uses the download id
     * and defaults to -1.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String downloadPath = null;

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            DownloadManager.Query query = new DownloadManager.Query();

            query.setFilterById(downloadId);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                downloadPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (c.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
                    int codeindex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                    // 1009 files exists now
                    // 1001 file doesn't exist
                    // 1000 unknown error
                    Log.e(
                            "UKIPMedia",
                            "Download failed: " + c.getInt(codeindex) + " " + DownloadManager.ERROR_FILE_ALREADY_EXISTS
                                    + " "
                                    + DownloadManager.ERROR_FILE_ERROR
                                    + " " + DownloadManager.ERROR_UNKNOWN);
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Any status other than successful, including failed, goes to the else branch.
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    Intent intent2 = new Intent(context, MainActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    int i = prefs.getInt("ISSUEID_" + downloadPath.hashCode(), 0);
                    intent2.putExtra("ISSUE_ID", i);
                    // With request code 0 and ONE_SHOT|UPDATE_CURRENT, the intent fires once, and
                    // a later notification replaces its ISSUE_ID extra.
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent2,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    boolean isUpdate = prefs.getBoolean("ISUPDATE_" + downloadId, false);
                    String issuename = prefs.getString("ISSUENAME_" + downloadPath.hashCode(),
                            "NOT FOUND");
                    String ticker = "New issue downloaded";
                    if (isUpdate)
                        ticker = "Issue update downloaded";

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Sets an ID for the notification, so it can be updated
                    int notifyID = 0;
                    int icon = R.drawable.ic_launcher; // icon from resources
                    long when = System.currentTimeMillis(); // notification time

                    CharSequence contentTitle = issuename;
                    CharSequence contentText = issuename; // message text

                    // the next two lines initialize the Notification, using
                    // the configurations above
                    Notification notification = new Notification(icon, contentTitle, when);
                    // The expanded view shows the ticker text, "New issue downloaded" or the
                    // update text, as its title and the issue name as its body. The constructor
                    // also uses the issue name as the status-bar ticker.
                    notification.setLatestEventInfo(context, ticker, contentText, pIntent);
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    // The fixed id 0 makes each completed download replace the previous
                    // notification rather than stack.
                    mNotificationManager.notify(notifyID, notification);

                    // move the file to /pdf dir in external storage.
                    int pos = downloadPath.length() - 1;
                    while (pos > 0 && downloadPath.charAt(pos) != '/') {
                        pos--;
                    }

                    String output = downloadPath;

                    output = output.substring(0, pos) + "/pdf" + output.substring(pos);

                    String s1_old = downloadPath.substring(7);
                    String s1_new = output.substring(7);
                    File f1 = new File(s1_old);
                    File f2 = new File(s1_new);

                    f1.renameTo(f2);

                    Intent j = new Intent(context.getPackageName() + ".DOWNLOAD_COMPLETE");
                    // PATH carries the URI from before the move.
                    j.putExtra("PATH", downloadPath);
                    j.putExtra("ID", i);
                    context.sendBroadcast(j);

                } else {
                    int i = prefs.getInt("ISSUEID_" + downloadId, -1);
                    Intent j = new Intent(context.getPackageName() + ".DOWNLOAD_COMPLETE");
                    j.putExtra("PATH", downloadPath);
                    j.putExtra("FAILED", true);
                    j.putExtra("FAILED_ID", i);
                    context.sendBroadcast(j);
                }
            }
            c.close();
        }

    }

    /**
     * Returns true once startDownload has recorded this issue; no method in this class clears the
     * flag.
     */
    public static boolean hasPreviouslyStartedDownload(Context c, int issueID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        boolean prev = prefs.getBoolean("ISSUE_STARTED_DOWNLOAD_" + issueID,
                false);
        if (prev) {
            return true;
        }
        return false;
    }

    /**
     * If the file name resolves outside the app's external downloads directory, it only logs and
     * returns, so nothing is queued or recorded. When that directory is unavailable, the check is
     * skipped.
     */
    public static void startDownload(Context c, String url, String date_from_to, int issueID,
            boolean isUpdate, boolean onlyOverWifi) {
        String fileName = Magazine.getPDFFilenameFromUrlShort(url, false);
        File downloadDir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir != null && !isInsideDirectory(downloadDir, new File(downloadDir, fileName))) {
            Log.e("UKIPMedia", "Download destination outside downloads directory: " + fileName);
            return;
        }
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(c, Environment.DIRECTORY_DOWNLOADS,
                fileName);
        request.setTitle(date_from_to);
        if (onlyOverWifi)
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = prefs.edit();

        // This is the expected local URI of the finished file; onReceive recomputes the same hash
        // from the URI that DownloadManager reports.
        String new_url = "file://" + Magazine.getPDFFilenameFromUrl(url, false);
        ed.putString("ISSUENAME_" + new_url.hashCode(), date_from_to);

        // The download-id keys are written after enqueue because the id comes from it. All keys
        // are saved together by commit.
        enqueue = dm.enqueue(request);
        ed.putInt("ISSUEID_" + new_url.hashCode(), issueID);
        ed.putInt("ISSUEID_" + enqueue, issueID);
        ed.putBoolean("ISUPDATE_" + enqueue, isUpdate);
        ed.putBoolean("ISSUE_STARTED_DOWNLOAD_" + issueID, true);
        ed.putLong("DOWNLOAD_ID_" + issueID, enqueue);
        ed.commit();

    }

    /**
     * Canonical paths resolve ".." and links, so "../x.pdf" under /d/Download becomes /d/x.pdf and
     * fails the check. The trailing separator stops /d/Download from matching a sibling such as
     * /d/Downloads2. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

}
