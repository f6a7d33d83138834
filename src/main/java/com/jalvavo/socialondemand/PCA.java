/*
 * Holds shared constants and URL rules for the app's WebViews: broadcast action names, a
 * preference key, the deployment base, the TLS flag and the user agent. normalizeUrl turns
 * relative paths into absolute URLs. isUrlBanned tests, in order, the scheme, then an exact origin
 * match with the base, then path prefixes and suffixes, then one path-and-query pair.
 */
package com.jalvavo.socialondemand;

import android.net.Uri;
import android.os.Build;

/**
 * DEPLOYMENT_BASE and ENFORCE_TLS stay unset until MainActivity.onCreate fills them (OAuthActivity
 * fills DEPLOYMENT_BASE too), and every helper here reads them.
 */
public class PCA {
    /**
     * Used as the action names for LocalBroadcastManager filters and as the SharedPreferences key
     * for the token.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String TOKEN_FROM_GCM = "tokenFromGCM";
    public static final String OAUTH_COMPLETE = "oauthComplete";
    public static String DEPLOYMENT_BASE;
    public static boolean ENFORCE_TLS;

    /**
     * Request code passed to the Play Services error dialog.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Matched only against the start of the URL path.
     */
    public static final String BANNED_PREFIXES[] = {"/images/", "/assets/", "/alertdl/"};
    /**
     * Matched only against the end of the path; "/reports/q1.pdf" is banned by ".pdf", and
     * "/certificates/" matches only paths that end with it.
     */
    public static final String BANNED_SUFFIXES[] = {
            "/socialmedia/reviewpost/download.php",
            "/socialleads/socialleads_preview.php",
            "/deals/viewfile.php",
            "/deals/products/excel.php",
            "/resource_library/file.php",
            ".xls", ".xlsx", ".pdf",
            "/certificates/"
    };

    public static String getUserAgent() {
        final String osVersion = Build.VERSION.RELEASE;
        final String device = Build.MODEL;
        // Gives "socialondemand/1.0 (Android/<release>; <model>)".
        return "socialondemand/1.0 (Android/" + osVersion + "; " + device + ")";
    }

    public static String normalizeUrl(String url) {
        // Only a leading slash triggers the prefix; "login/" stays unchanged.
        if (url.startsWith("/")) {
            url = PCA.DEPLOYMENT_BASE + url;
        }
        return url;
    }

    // True when the URL must not be loaded inside the app's WebView.
    public static boolean isUrlBanned(Uri uri) {
        String base;
        final String path = uri.getPath();
        final String query = uri.getQuery();
        if (PCA.ENFORCE_TLS && !uri.getScheme().equals("https")) {
            System.err.println("Warn: Rejecting URL: Insecure");
            return true;
        }
        // A port of -1 means none was written, so the origin is rebuilt without one. It must equal
        // DEPLOYMENT_BASE exactly, so an explicit ":443" against a base without a port is banned.
        if (uri.getPort() == -1) {
            base = uri.getScheme() + "://" + uri.getHost();
            if (!base.equals(PCA.DEPLOYMENT_BASE)) {
                return true;
            }
        } else {
            base = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
            if (!base.equals(PCA.DEPLOYMENT_BASE)) {
                return true;
            }
        }
        for ( String prefix: PCA.BANNED_PREFIXES ) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        for ( String suffix: PCA.BANNED_SUFFIXES ) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        if (query != null) {
            // The query must be exactly "download"; "download=1" does not match.
            if (path.contains("/reseller/socialleads/") && query.equals("download")) {
                return true;
            }
        }
        return false;
    }
}
