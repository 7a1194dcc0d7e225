/*
 * Robolectric tests of the download flow: queuing an issue's PDF with DownloadManager, following
 * its progress, the mobile-data warning, completion, failure and retry, deletion and start-up
 * cleanup. Robolectric's DownloadManager only records requests, so AppTestSupport plays the device
 * by setting a request's status and sizes, copying the PDF to its destination and broadcasting
 * completion. Each test starts from a launched activity with the feed loaded and a mobile
 * connection, and switches to Wi-Fi first when it must skip the warning. Requests are found by
 * issue id through the download id the app keeps in preferences.
 */
package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();
    private MainActivity activity;
    private DownloadManager dm;

    @Before
    public void setUp() throws Exception {
        activity = support.launch();
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void select(int galleryPos) {
        ((LinearLayout) activity.findViewById(R.id.galleryBox)).getChildAt(galleryPos).performClick();
        AppTestSupport.settle();
    }

    /**
     * The lookup goes through the DOWNLOAD_ID_ preference, so it follows whichever request the app
     * stored last for that issue.
     */
    private ShadowDownloadManager.ShadowRequest request(int issueId) {
        return shadowOf(shadowOf(dm).getRequest(AppTestSupport.downloadId(issueId)));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppTestSupport.settle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppTestSupport.settle();
    }

    /** Robolectric's cursor reads the byte counts only as longs; a device's reads them as ints too. */
    @Implements(DownloadManager.class)
    public static class DeviceCursorShadow extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only the status column is read as an int directly; the others are read as longs and
            // narrowed by the cast, so a size above Integer.MAX_VALUE would wrap.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    @Test
    @Config(shadows = DeviceCursorShadow.class)
    public void downloadQueuesThePdfAndFollowsItsProgress() {
        // Wi-Fi avoids the mobile warning, so the click queues the request at once.
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        select(1);
        click(R.id.download_button);

        ShadowDownloadManager.ShadowRequest request = request(103);
        assertEquals("http://magazines.example/pdfs/103-high.pdf", request.getUri().toString());
        // The PDF's destination is the app's external downloads directory.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                new File(request.getDestination().getPath()).getParentFile());
        assertEquals("Sample Magazine: July 2013", request.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_cancel_button).getVisibility());

        // With 250 of 1000 bytes, the bar should read 250 * 100 / 1000 = 25; idling 300 ms gives
        // the progress update time to run.
        request.setTotalSize(1000);
        request.setBytesSoFar(250);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(25, bar.getProgress());

        click(R.id.download_cancel_button);
        // Cancelling removes the request from DownloadManager, not only from the screen.
        assertNull(shadowOf(dm).getRequest(AppTestSupport.downloadId(103)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_button).getVisibility());

        click(R.id.download_button);
        // Destroying the activity while a download runs must leave progressHandler with no pending
        // what-0 messages, so no update outlives the activity.
        support.controller.pause().stop().destroy();
        assertFalse(activity.progressHandler.hasMessages(0));
    }

    @Test
    public void mobileWarningAndMissingPdf() {
        select(1);
        // On a mobile connection the click asks first; the negative answer still queues the
        // request, but only for Wi-Fi.
        click(R.id.download_button);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request(103).getAllowedNetworkTypes());

        select(0);
        click(R.id.download_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer allows every network type, since ~0 has all bits set.
        assertEquals(~0, request(201).getAllowedNetworkTypes());

        // The third issue gives a toast instead of a new request.
        select(2);
        int before = shadowOf(dm).getRequestCount();
        // Wi-Fi is set so that no warning dialog comes before the toast.
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        click(R.id.download_button);
        assertEquals("Issue not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, shadowOf(dm).getRequestCount());
    }

    @Test
    public void completedDownloadNotifiesMovesFileAndShowsRead() throws Exception {
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        select(1);
        click(R.id.download_button);
        AppTestSupport.finishDownload(103, DownloadManager.STATUS_SUCCESSFUL);

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the download's; its title and text name the issue.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New issue downloaded", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sample Magazine: July 2013", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The magazine now counts the issue as downloaded and no longer downloading, and Download
        // Issues on the mode button shows the screen has moved to the library.
        assertTrue(MainActivity.magazine.isDownloaded(1));
        assertFalse(MainActivity.magazine.isDownloading(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.read_button).getVisibility());
        assertEquals("Download Issues", ((Button) activity.findViewById(R.id.galleryButton1)).getText().toString());
    }

    @Test
    public void eachFinishedDownloadOfAnotherIssueAsksToFollowIt() throws Exception {
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        select(0);
        click(R.id.download_button);
        select(1);
        click(R.id.download_button);
        // Selecting a third issue means both finished downloads belong to an issue other than the
        // one on screen.
        select(3);

        AppTestSupport.finishDownload(201, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Issue December 2013 has finished downloading.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Declining leaves the selection as it was.
        answer(DialogInterface.BUTTON_NEGATIVE);

        AppTestSupport.finishDownload(103, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Issue July 2013 has finished downloading.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting selects the finished issue, position 1, and switches to the library.
        assertEquals(1, MainActivity.currentIssue);
        assertEquals("Download Issues", ((Button) activity.findViewById(R.id.galleryButton1)).getText().toString());
    }

    @Test
    public void failedDownloadRefetchesFeedAndQueuesAgain() throws Exception {
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        select(1);
        click(R.id.download_button);
        long first = AppTestSupport.downloadId(103);
        // A failed end makes the app fetch the feed again; runTasks runs that fetch, after which a
        // new request is queued under a new id.
        AppTestSupport.finishDownload(103, DownloadManager.STATUS_FAILED);
        support.runTasks();

        assertNotNull(shadowOf(dm).getRequest(AppTestSupport.downloadId(103)));
        assertTrue(AppTestSupport.downloadId(103) != first);
    }

    @Test
    public void deleteRemovesTheFileAfterConfirmation() throws Exception {
        File file = AppTestSupport.markDownloaded(1);
        // The library lists only the downloaded issue, at position 0.
        click(R.id.galleryButton1);
        select(0);
        click(R.id.delete_button);
        assertEquals("Delete issue?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes the file and offers the download button again.
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_button).getVisibility());
    }

    @Test
    public void startUpDeletesStrayPdfsOnly() throws Exception {
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File stray = new File(downloads, "stray.pdf");
        File fetching = new File(downloads, "fetching.pdf");
        assertTrue(stray.createNewFile());
        assertTrue(fetching.createNewFile());
        // The request for fetching.pdf makes it a download in progress.
        dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://magazines.example/pdfs/101-high.pdf"))
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "fetching.pdf"));

        // A second launch does the start-up cleanup: the PDF with no request is deleted, and the
        // one still being fetched is kept.
        support.launch();
        assertFalse(stray.exists());
        assertTrue(fetching.exists());
    }
}
