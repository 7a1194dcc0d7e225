/*
 * Checks that an issue whose feed entry lacks the PDF type the app uses still behaves: it can top
 * the gallery, stays unopenable, leaves another issue's download alone, and is removed cleanly by
 * a later feed update. The test edits the sample feed through AppTestSupport before launching. It
 * then drives gallery taps and buttons, calling settle after each tap so posted UI work is done
 * before asserting.
 */
package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.LinearLayout;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sample's "April 2013" (id 102) has no PDF at Build.getPDFType(). */
@RunWith(RobolectricTestRunner.class)
public class MissingPdfTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();

    /**
     * Casts the latest dialog to AlertDialog, so call it only after an AlertDialog has been shown.
     */
    private static String dialogTitle() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void issueWithoutThePdfTypeLaunchesReadsCompletesAndUpdates() throws Exception {
        // Issue 102 made the newest, so the Wi-Fi launch reaches it first.
        JSONObject feed = support.readFeed();
        JSONArray issues = feed.getJSONArray("issues");
        // Feed index 1 is issue 102; giving it the latest published_at moves it to the front,
        // because issues are sorted newest first.
        issues.getJSONObject(1).put("published_at", "2014-02-01T09:00:00Z");
        support.writeFeed(feed);
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = support.launch();
        LinearLayout gallery = activity.findViewById(R.id.galleryBox);
        // The count is unchanged at four, and only the order shows the edit.
        assertEquals(4, gallery.getChildCount());
        assertEquals(102, MainActivity.magazine.issues.get(0).id);
        // The Wi-Fi launch queued no download for 102.
        assertEquals(-1, AppTestSupport.downloadId(102));

        // The second tile is now 201; its download is started before going back to 102 on the
        // first tile.
        gallery.getChildAt(1).performClick();
        AppTestSupport.settle();
        activity.findViewById(R.id.download_button).performClick();
        gallery.getChildAt(0).performClick();
        AppTestSupport.settle();
        activity.findViewById(R.id.issue_image).performClick();
        // Tapping the cover of an issue without a file must start no activity and only warn.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please download the issue before viewing", dialogTitle());

        // 201 still completes and reports by name while 102 is selected.
        AppTestSupport.finishDownload(201, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Issue December 2013 has finished downloading.", dialogTitle());

        // Drops 102, then strips the pdfs key from 101, the remaining first entry.
        issues.remove(1);
        issues.getJSONObject(0).remove("pdfs");
        support.writeFeed(feed);
        // Advancing the main looper by Build.JSON_UPDATE_PERIOD lets the scheduled update check
        // fire; without it the edited feed is never read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Build.JSON_UPDATE_PERIOD));
        support.runTasks();
        // A removed issue is gone from the model, and a missing pdfs key ends as an empty list,
        // not null.
        assertNull(MainActivity.magazine.getIssueById(102));
        assertEquals(3, MainActivity.magazine.issues.size());
        assertEquals(0, MainActivity.magazine.getIssueById(101).PDFs.size());
    }
}
