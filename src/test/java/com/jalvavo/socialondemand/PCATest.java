/*
 * Tests PCA.isUrlBanned by setting the static base and TLS flag before each check, since the
 * method reads both.
 */
package com.jalvavo.socialondemand;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PCATest {

    private static boolean banned(String base, String url) {
        PCA.DEPLOYMENT_BASE = base;
        // TLS is enforced exactly when the base is https, so an http base allows http pages.
        PCA.ENFORCE_TLS = base.startsWith("https://");
        return PCA.isUrlBanned(Uri.parse(url));
    }

    @Test
    public void originSchemeAndPortMustMatchBase() {
        assertFalse(banned("https://localhost", "https://localhost/deals/"));
        assertTrue(banned("https://localhost", "https://example.com/deals/"));
        // A different port counts as a different origin on the same host and scheme.
        assertTrue(banned("https://localhost", "https://localhost:8443/deals/"));
        assertFalse(banned("http://localhost:8080", "http://localhost:8080/deals/"));
        // With TLS enforced, plain http to the same host is banned.
        assertTrue(banned("https://localhost", "http://localhost/deals/"));
        assertFalse(banned("http://localhost", "http://localhost/deals/"));
    }

    @Test
    public void downloadPathsAreBanned() {
        assertTrue(banned("https://localhost", "https://localhost/images/logo.png"));
        assertTrue(banned("https://localhost", "https://localhost/deals/viewfile.php?id=3"));
        // A bare download query is banned, but adding another parameter lifts the ban, so the
        // match is on the whole query string.
        assertTrue(banned("https://localhost", "https://localhost/reseller/socialleads/list?download"));
        assertFalse(banned("https://localhost", "https://localhost/reseller/socialleads/list?download&page=2"));
    }
}
