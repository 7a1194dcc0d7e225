/*
 * Robolectric tests of how MainActivity gets its feed at launch: the first launch shows a progress
 * dialog while fetching and caches the JSON in preferences, and later launches use the cache.
 * Network, content and server errors each give their own dialog. Requests reach CmsServer only
 * through the proxy port in the system properties, so the tests repoint that port to make the
 * network fail.
 */
package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Test
    public void firstLaunchLoadsFeedAndLaterLaunchUsesCache() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        // The dialog stays up while the fetch waits in the AsyncTask queue.
        assertTrue(wait.isShowing());

        support.runTasks();
        assertFalse(wait.isShowing());
        LinearLayout box = activity.findViewById(R.id.galleryBox);
        assertEquals(4, box.getChildCount());
        assertEquals("December 2013", ((TextView) box.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("The sample magazine of the CMS stand-in.",
                ((TextView) activity.findViewById(R.id.magazine_name)).getText().toString());
        // The help panel opens on its own after the first load.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instructions).getVisibility());
        String cached = PreferenceManager.getDefaultSharedPreferences(activity).getString("JSON", "");
        assertTrue(cached.contains("\"Sample Magazine\""));

        // With the server stopped, a second launch still fills the gallery and shows no new
        // progress dialog, so it reads the cached JSON.
        support.cms.stop();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(wait, ShadowDialog.getLatestDialog());
        assertEquals(4, ((LinearLayout) second.findViewById(R.id.galleryBox)).getChildCount());
    }

    @Test
    public void feedErrorsOfferRetryAndQuit() throws Exception {
        // Binding a socket and closing it gives a port nothing listens on, so the connection is
        // refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        MainActivity activity = support.launch();
        AlertDialog network = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to connect to the network right now. Please make sure your connection is working.",
                shadowOf(network).getMessage().toString());

        System.setProperty("http.proxyPort", String.valueOf(support.cms.getPort()));
        // Retrying after the proxy points back at the server reloads the feed.
        network.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.runTasks();
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.galleryBox)).getChildCount());

        Files.writeString(support.feed().toPath(), "<html>not a feed</html>");
        // The cached JSON is removed so the broken feed is fetched rather than skipped in favour
        // of the cache.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("JSON").commit();
        MainActivity broken = support.launch();
        AlertDialog content = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There is a problem communicating with the server right now, please try again later.",
                shadowOf(content).getMessage().toString());
        // Quitting from the content error finishes the activity.
        content.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(broken.isFinishing());

        // A refusing server leaves the choice to the user, with no request running meanwhile.
        Files.delete(support.feed().toPath());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly one queued task, the feed fetch, is run, and nothing new is queued after it.
        support.tasks.poll().run();
        AppTestSupport.idle();
        assertTrue(support.tasks.isEmpty());
        assertEquals("Sorry", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
