/*
 * Drives the periodic feed update through a launched MainActivity. Two issues have files and the
 * second tile is selected. The feed then loses an issue, gains a newer one and changes one PDF's
 * updated_at. The check must redraw the gallery, keep the same issue selected, store the new feed,
 * delete both files, broadcast UPDATE_UI and request downloads. A second check with nothing new
 * must request nothing and keep the selection.
 */
package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();

    private void letUpdateCheckRun() {
        // The scheduled check fires only once the main looper has advanced a full
        // Build.JSON_UPDATE_PERIOD; runTasks and settle then finish its work and redraw the UI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Build.JSON_UPDATE_PERIOD));
        support.runTasks();
        AppTestSupport.settle();
    }

    @Test
    public void changedFeedIsShownKeepingSelectionAndRefreshingPdfs() throws Exception {
        MainActivity activity = support.launch();
        File extra = AppTestSupport.markDownloaded(0);
        File first = AppTestSupport.markDownloaded(3);
        ((LinearLayout) activity.findViewById(R.id.galleryBox)).getChildAt(1).performClick();
        AppTestSupport.settle();
        // currentIssue is an index into the sorted list, so it moves when issues are added ahead
        // of it.
        assertEquals(1, MainActivity.currentIssue);

        // One issue added, one gone, and the downloaded PDF of the extra edition updated.
        JSONObject feed = support.readFeed();
        JSONArray issues = feed.getJSONArray("issues");
        // Copies the third entry into a new issue 104 by replacing its id, date and title text, so
        // it sorts first.
        issues.put(new JSONObject(issues.getJSONObject(2).toString().replace("103", "104")
                .replace("2013-07", "2014-01").replace("July 2013", "January 2014")));
        // Drops the oldest issue; with 104 added ahead, the selection moves from index 1 to 2, and
        // the title check confirms it is the same issue.
        issues.remove(0);
        // The extra edition's PDFs live under the magazines array; changing one PDF's updated_at
        // makes its downloaded file outdated.
        feed.getJSONArray("magazines").getJSONObject(0).getJSONArray("issues").getJSONObject(0)
                .getJSONArray("pdfs").getJSONObject(1).put("updated_at", "2014-01-02T09:00:00Z");
        support.writeFeed(feed);
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        letUpdateCheckRun();

        assertEquals(2, MainActivity.currentIssue);
        assertEquals("July 2013", ((TextView) activity.findViewById(R.id.issue_title_text)).getText().toString());
        assertEquals(104, MainActivity.magazine.issues.get(0).id);
        // The new feed text is saved in default preferences under the key JSON.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("JSON", "").contains("January 2014"));
        assertFalse(first.exists());
        assertFalse(extra.exists());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals(activity.getPackageName() + ".UPDATE_UI")));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A download was requested for the new issue 104 at its -high PDF.
        assertEquals("http://magazines.example/pdfs/104-high.pdf",
                shadowOf(shadowOf(dm).getRequest(AppTestSupport.downloadId(104))).getUri().toString());
        // The request count is saved to prove that the next check requests nothing.
        int requests = shadowOf(dm).getRequestCount();

        // Finishing 201's download brings its file back and posts the update notification.
        AppTestSupport.finishDownload(201, DownloadManager.STATUS_SUCCESSFUL);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Issue update downloaded", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(extra.exists());

        // The feed is unchanged now, so this check must request no download and keep the
        // selection.
        letUpdateCheckRun();
        assertEquals(requests, shadowOf(dm).getRequestCount());
        assertEquals(2, MainActivity.currentIssue);
    }
}
