/*
 * Checks lookups keyed on the package name: license keys match exact package names only, and Build
 * derives magazine id 1 and its feed URL from the test app.
 */
package com.garmerio.ukipmedia.mag1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telletro.licenses.License;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void licencesAndMagazineIdFollowThePackageName() {
        assertEquals("LICENSE_KEY_BASE_PLACEHOLDER", License.getLicenseForPackage("com.garmerio.ukipmedia"));
        assertEquals("LICENSE_KEY_MAG10_PLACEHOLDER", License.getLicenseForPackage("com.garmerio.ukipmedia.mag10"));
        // A name that only extends a known package gets null, so matching is exact, not by prefix.
        assertNull(License.getLicenseForPackage("com.garmerio.ukipmedia.mag1.extra"));

        assertEquals("1", Build.getMagazineId(AppTestSupport.app()));
        assertEquals("http://magazines.example/api/magazines/1", Build.getUrl(AppTestSupport.app()));
    }
}
