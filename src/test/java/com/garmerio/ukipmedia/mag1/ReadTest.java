package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.radaee.pdf.Document;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFViewThumb;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {
    @Rule
    public final AppTestSupport support = new AppTestSupport();

    /**
     * Looks only at fields declared on the object's own class; a superclass field throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void readCoverAndPageLinkOpenTheViewer() throws Exception {
        MainActivity activity = support.launch();
        // Only one issue gets a file here, and the first tile is not that issue, so tapping its
        // cover still warns.
        File file = AppTestSupport.markDownloaded(1);
        LinearLayout gallery = activity.findViewById(R.id.galleryBox);
        gallery.getChildAt(0).performClick();
        AppTestSupport.settle();
        activity.findViewById(R.id.issue_image).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please download the issue before viewing",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // After galleryButton1 the first tile is the issue with the file, so read opens ShowPDF
        // with its path and page 0.
        activity.findViewById(R.id.galleryButton1).performClick();
        AppTestSupport.settle();
        gallery.getChildAt(0).performClick();
        AppTestSupport.settle();
        activity.findViewById(R.id.read_button).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowPDF.class.getName(), read.getComponent().getClassName());
        assertEquals(file.getPath(), read.getStringExtra("FILE"));
        assertEquals(0, read.getIntExtra("PAGE", -1));

        WebView blurb = activity.findViewById(R.id.issue_blurb_text);
        shadowOf(blurb).getWebViewClient().shouldOverrideUrlLoading(blurb, "page://5");
        assertEquals(5, shadowOf(activity).getNextStartedActivity().getIntExtra("PAGE", -1));
    }

    @Test
    public void viewerKeepsReaderAndThumbnailsTogether() throws Exception {
        // Starts ShowPDF directly with the sample PDF at page 3 to test the viewer on its own.
        Intent intent = new Intent(AppTestSupport.app(), ShowPDF.class)
                .putExtra("FILE", AppTestSupport.SAMPLE_PDF.getPath()).putExtra("PAGE", 3);
        ActivityController<ShowPDF> controller = Robolectric.buildActivity(ShowPDF.class, intent).setup();
        ShowPDF viewer = controller.get();
        PDFReader reader = viewer.findViewById(R.id.PDFView);
        PDFThumbView thumbs = viewer.findViewById(R.id.PDFThumbView);
        Document document = (Document) field(viewer, "document");
        // Document keeps path only when Open succeeded, so a non-null path means ShowPDF opened
        // the file.
        assertNotNull(field(document, "path"));
        assertEquals(3, field(reader, "page"));
        assertEquals(3, field(thumbs, "page"));

        ((PDFViewThumb.PDFThumbListener) field(thumbs, "listener")).OnPageClicked(7);
        assertEquals(7, field(reader, "page"));
        assertEquals(7, field(thumbs, "page"));

        ((PDFReader.PDFReaderListener) field(reader, "listener")).OnOpenURI("example.com/news");
        assertEquals("http://example.com/news", shadowOf(viewer).getNextStartedActivity().getDataString());

        // Destroying the activity must close both views and the document, which nulls their
        // listeners and the path.
        controller.pause().stop().destroy();
        assertNull(field(reader, "listener"));
        assertNull(field(thumbs, "listener"));
        assertNull(field(document, "path"));
    }
}
