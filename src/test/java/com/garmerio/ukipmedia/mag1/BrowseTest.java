/*
 * Robolectric tests of browsing: selecting issues, the pointer's position, the library and
 * download modes, the help panel, external links, collapsing the gallery, rotation and
 * notification intents. Each test launches MainActivity on the sample feed through AppTestSupport,
 * acts through clicks or touches, then calls settle so animations end before the view state is
 * checked. The positions passed to getChildAt follow the feed's order, with December 2013 first
 * and July 2013 second.
 */
package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static LinearLayout gallery(MainActivity activity) {
        return activity.findViewById(R.id.galleryBox);
    }

    /**
     * The pointer's horizontal position, read as the left margin in its RelativeLayout parameters
     * rather than from where it is drawn.
     */
    private static int pointerMargin(MainActivity activity) {
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.pointer).getLayoutParams()).leftMargin;
    }

    private static String nextBrowserUrl(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next link
        // opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void touch(View view) {
        // A down and an up event at the origin, with no pause between them, go through the view's
        // touch handling rather than its click listener.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppTestSupport.settle();
    }

    @Test
    public void tapSelectsIssueAndLaterLaunchPointsAtIt() {
        MainActivity activity = support.launch();
        AppTestSupport.settle();
        gallery(activity).getChildAt(1).performClick();
        AppTestSupport.settle();

        assertEquals("July 2013", text(activity, R.id.issue_title_text));
        WebView blurb = activity.findViewById(R.id.issue_blurb_text);
        // Selecting fills the title and loads the blurb as HTML into the WebView; an issue with no
        // PDF in place offers download, not read.
        assertTrue(shadowOf(blurb).getLastLoadDataWithBaseURL().data.contains("The third issue."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.read_button).getVisibility());
        // FIRST_LOADED defaults to true here, so reading false proves the app has written it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("FIRST_LOADED", true));
        int half = activity.findViewById(R.id.pointer).getWidth() / 2;
        // The second item's expected margin exceeds the first item's (97 - half) by 195, one
        // gallery step.
        assertEquals(195 + 97 - half, pointerMargin(activity));

        // A second activity built in the same process opens on the first issue, with the pointer
        // back over the first item.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
        assertEquals("December 2013", text(later, R.id.issue_title_text));
        assertEquals(97 - half, pointerMargin(later));
    }

    @Test
    public void feedLongerThanTheGalleryItemsStillSelects() throws Exception {
        JSONObject feed = support.readFeed();
        JSONArray issues = feed.getJSONArray("issues");
        // Adds 62 entries, ids 104 to 165, each a copy of the third entry with every occurrence of
        // the text 103 replaced, so the gallery holds 64 items and the click on the second must
        // still select July 2013.
        for (int id = 104; id < 166; id++)
            issues.put(new JSONObject(issues.getJSONObject(2).toString().replace("103", String.valueOf(id))));
        support.writeFeed(feed);
        MainActivity activity = support.launch();
        assertEquals(64, gallery(activity).getChildCount());

        gallery(activity).getChildAt(1).performClick();
        AppTestSupport.settle();
        assertEquals("July 2013", text(activity, R.id.issue_title_text));
    }

    @Test
    public void modeButtonFlipsBetweenLibraryAndDownloadList() throws Exception {
        MainActivity activity = support.launch();
        // The PDF is placed after launch, so the library finds it only when the mode changes, not
        // at start-up.
        AppTestSupport.markDownloaded(1);
        Button mode = activity.findViewById(R.id.galleryButton1);
        // The button names the mode it switches to, so it reads Library while the download list is
        // showing.
        assertEquals("Library", mode.getText().toString());

        mode.performClick();
        AppTestSupport.settle();
        assertEquals("Download Issues", mode.getText().toString());
        // The library lists only the issue whose PDF is in place.
        assertEquals(1, gallery(activity).getChildCount());
        assertEquals("July 2013", ((TextView) gallery(activity).getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.libraryText).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.downloadissuesText).getVisibility());

        mode.performClick();
        AppTestSupport.settle();
        assertEquals("Library", mode.getText().toString());
        assertEquals(3, gallery(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadissuesText).getVisibility());
    }

    @Test
    public void helpPanelPicksFirstIssueAndOpensNews() {
        MainActivity activity = support.launch();
        gallery(activity).getChildAt(1).performClick();
        AppTestSupport.settle();

        activity.findViewById(R.id.galleryButton2).performClick();
        AppTestSupport.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instructions).getVisibility());
        // Opening the help panel clears the selection to -1.
        assertEquals(-1, MainActivity.currentIssue);

        // Touching the panel's first view selects the first issue and shows its title.
        touch(activity.findViewById(R.id.ins_view1));
        assertEquals(0, MainActivity.currentIssue);
        assertEquals("December 2013", text(activity, R.id.issue_title_text));

        touch(activity.findViewById(R.id.ins_view2));
        // The panel's second view opens the same news link as the first item's news image in
        // newsAndAdvertOpenTheMagazinesLinks.
        assertEquals("http://magazines.example/extra/news", nextBrowserUrl(activity));
    }

    @Test
    public void newsAndAdvertOpenTheMagazinesLinks() {
        MainActivity activity = support.launch();
        gallery(activity).getChildAt(0).performClick();
        AppTestSupport.settle();
        activity.findViewById(R.id.latest_news_image).performClick();
        assertEquals("http://magazines.example/extra/news", nextBrowserUrl(activity));
        // The nested magazine's advert link is empty: the magazine's own is opened.
        activity.findViewById(R.id.advert).performClick();
        assertEquals("http://magazines.example/advert", nextBrowserUrl(activity));

        // The second item opens the magazine's own news link, unlike the first item.
        gallery(activity).getChildAt(1).performClick();
        AppTestSupport.settle();
        activity.findViewById(R.id.latest_news_image).performClick();
        assertEquals("http://magazines.example/news", nextBrowserUrl(activity));
    }

    @Test
    public void scrollButtonCollapsesAndRestoresGallery() {
        MainActivity activity = support.launch();
        View frame = activity.findViewById(R.id.galleryFrame);
        View arrow = activity.findViewById(R.id.button_image);

        activity.findViewById(R.id.scroll_button).performClick();
        // One click hides the gallery frame and turns the arrow up; a second click restores both.
        assertEquals(View.GONE, frame.getVisibility());
        // getCreatedFromResId tells which drawable resource the background was made from.
        assertEquals(R.drawable.arrow_up, shadowOf(arrow.getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.scroll_button).performClick();
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(R.drawable.arrow_down, shadowOf(arrow.getBackground()).getCreatedFromResId());
    }

    @Test
    public void rotationKeepsModeScrollAndSelection() throws Exception {
        // Built here rather than through launch, so the test holds the controller it needs for the
        // configuration change.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        support.runTasks();
        MainActivity activity = controller.get();
        // With a PDF in place, switching to the library leaves July 2013 as its only item, which
        // is then selected before the gallery is collapsed.
        AppTestSupport.markDownloaded(1);
        activity.findViewById(R.id.galleryButton1).performClick();
        AppTestSupport.settle();
        gallery(activity).getChildAt(0).performClick();
        AppTestSupport.settle();
        activity.findViewById(R.id.scroll_button).performClick();
        AppTestSupport.settle();

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change comes with library mode, the selection and the collapsed gallery all set, and
        // each is checked afterwards through the same activity reference.
        controller.configurationChange(landscape);
        AppTestSupport.settle();

        assertEquals("Download Issues", ((Button) activity.findViewById(R.id.galleryButton1)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.galleryFrame).getVisibility());
        assertEquals("July 2013", text(activity, R.id.issue_title_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.read_button).getVisibility());
    }

    @Test
    public void notificationIntentSelectsItsIssue() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        support.runTasks();
        // newIntent delivers the extra to the running activity; issue id 101 sits at gallery
        // position 3.
        controller.newIntent(new Intent().putExtra("ISSUE_ID", 101));
        AppTestSupport.settle();
        assertEquals(3, MainActivity.currentIssue);
        assertEquals("January 2013", text(controller.get(), R.id.issue_title_text));
    }
}
