/*
 * Tests the parsing and network rules with no UI: timestamp conversion, standard cover names,
 * populating and repopulating a Magazine from the sample feed on disk, and the connection-type
 * helpers. The populate tests call Magazine.init first. The feed path is relative to the working
 * directory, so the tests must run from the project root.
 */
package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garmerio.ukipmedia.mag1.util.CommonUtilities;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static String sampleFeed() throws Exception {
        // This is the same file the CMS serves at /api/magazines/1 from its data folder.
        return new String(Files.readAllBytes(new File("stubs/cms/data/api/magazines/1").toPath()));
    }

    @Test
    public void feedTimesAndImageNames() {
        // A Z-suffixed ISO timestamp becomes epoch milliseconds; text in any other form gives 0
        // rather than throwing.
        assertEquals(1369237563000L, CommonUtilities.dateStringToNumber("2013-05-22T15:46:03Z"));
        assertEquals(0L, CommonUtilities.dateStringToNumber("22 May 2013"));

        ClientServer cs = new ClientServer();
        // cover.png becomes standard_cover.png in the same folder, and the text null gives null.
        assertEquals("http://magazines.example/images/standard_cover.png",
                cs.imageStandard("http://magazines.example/images/cover.png"));
        assertNull(cs.imageStandard("null"));
    }

    @Test
    public void populateSortsNewestFirstAndSinglePdfIssuesNeverCountAsDownloaded() throws Exception {
        Context app = AppTestSupport.app();
        Magazine.init(app);
        Magazine magazine = new Magazine();
        // Magazine.name is static, so populating any instance sets it; after the newest-first
        // sort, 201 is first and 101 is last.
        assertTrue(new ClientServer().populateMagazine(app, sampleFeed(), magazine));
        assertEquals("Sample Magazine", Magazine.name);
        assertEquals(201, magazine.issues.get(0).id);
        assertEquals("Sample Extra", magazine.issues.get(0).mag_name);
        assertEquals(101, magazine.issues.get(3).id);
        assertEquals(1, magazine.issues.get(2).PDFs.size());
        // The third issue has a single PDF and counts as not downloaded, and so no issue counts as
        // downloaded.
        assertFalse(magazine.isDownloaded(2));
        assertFalse(magazine.hasAnIssueDownloaded());

        // An object without the feed's other keys makes populateMagazine return false.
        assertFalse(new ClientServer().populateMagazine(app, "{\"id\": 1}", new Magazine()));
    }

    @Test
    public void repopulateReportsOnlyRealChanges() throws Exception {
        Context app = AppTestSupport.app();
        Magazine.init(app);
        Magazine magazine = new Magazine();
        ClientServer cs = new ClientServer();
        cs.populateMagazine(app, sampleFeed(), magazine);
        // Identical text reports no change, and unparsable text reports false and leaves the four
        // issues in place.
        assertFalse(cs.repopulateMagazine(app, sampleFeed(), magazine));
        assertFalse(cs.repopulateMagazine(app, "not json", magazine));
        assertEquals(4, magazine.issues.size());
        JSONObject changed = new JSONObject(sampleFeed());
        // Changing one issue's updated_at is enough to report a change.
        changed.getJSONArray("issues").getJSONObject(0).put("updated_at", "2014-01-01T09:00:00Z");
        assertTrue(cs.repopulateMagazine(app, changed.toString(), magazine));
    }

    @Test
    public void connectionKinds() {
        Context app = AppTestSupport.app();
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(CommonUtilities.isActiveWifiConnection(app));
        assertFalse(CommonUtilities.isActiveMobileConnection(app));
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(CommonUtilities.isActiveMobileConnection(app));
        assertFalse(CommonUtilities.isActiveWifiConnection(app));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isNetworkAvailable returns false instead of failing on the null
        // NetworkInfo.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(CommonUtilities.isNetworkAvailable(app));
    }
}
