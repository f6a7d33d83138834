/*
 * Robolectric tests of OAuthActivity, reached the way the app reaches it: a MainActivity is built
 * before each test, an authorize link is fed to its WebViewClient, and the intent it starts builds
 * the OAuth screen. The tests then drive the OAuth WebViewClient and check when the screen
 * finishes and whether MainActivity's WebView reloads. startMain reuses MainActivityTest's
 * broadcast-manager reset, which must come before the activity is built.
 */
package com.jalvavo.socialondemand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class OAuthActivityTest {
    private static final String AUTHORIZE = "https://localhost/socialmedia/add/?authorize=twitter";
    private MainActivity main;
    /**
     * Holds the OAuth screen's view from the latest openAuthorizeLink call, so a second call
     * overwrites it.
     */
    private WebView webView;

    @Before
    public void startMain() {
        new MainActivityTest().newLocalBroadcastManager();
        main = MainActivityTest.start(null);
    }

    /** Opens the OAuth screen the way MainActivity does, from an authorize link in its WebView. */
    private OAuthActivity openAuthorizeLink() {
        WebView mainWebView = MainActivityTest.webView(main);
        shadowOf(mainWebView).getWebViewClient().shouldOverrideUrlLoading(mainWebView, AUTHORIZE);
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        webView = oauth.findViewById(R.id.oauthWebView);
        return oauth;
    }

    private int mainReloads() {
        // Idling first lets work posted to the main thread run before the reload count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivityTest.webView(main)).getReloadInvocations();
    }

    @Test
    public void accountCreatedClosesAndReloadsMainPage() {
        // A second MainActivity is built and destroyed first; its WebView must see no reload, so
        // only a live activity reacts to a new account.
        WebView destroyedMain = MainActivityTest.webView(
                Robolectric.buildActivity(MainActivity.class).setup().destroy().get());
        OAuthActivity oauth = openAuthorizeLink();
        assertEquals(AUTHORIZE, shadowOf(webView).getLastLoadedUrl());
        ActionBar bar = oauth.getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit among the display options, so it is masked out rather than
        // compared.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // onPageFinished copies the WebView's title into the action bar.
        client.onPageFinished(webView, AUTHORIZE);
        assertEquals(webView.getTitle(), bar.getTitle());

        // A page on another host returns false, so it loads inside the OAuth WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/oauth/authorize"));
        // A base URL with account_created is intercepted: the screen finishes and the live
        // MainActivity reloads exactly once.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost/?account_created=1"));
        assertTrue(oauth.isFinishing());
        assertEquals(1, mainReloads());
        assertEquals(0, shadowOf(destroyedMain).getReloadInvocations());
    }

    @Test
    public void cancelOrUpClosesWithoutReload() {
        OAuthActivity cancelled = openAuthorizeLink();
        // The base's /socialmedia/ page is taken as a cancel: the screen finishes without a
        // reload.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost/socialmedia/"));
        assertTrue(cancelled.isFinishing());
        OAuthActivity up = openAuthorizeLink();
        // android.R.id.home is the id the up arrow sends.
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(up.isFinishing());
        assertEquals(0, mainReloads());

        PCA.DEPLOYMENT_BASE = null; // the process was killed and only this screen is restored
        // With no base set, the rebuilt screen still recognises the /socialmedia/ URL and
        // finishes.
        OAuthActivity restored = Robolectric.buildActivity(OAuthActivity.class,
                new Intent().putExtra("targetURL", AUTHORIZE)).setup().get();
        WebView restoredView = restored.findViewById(R.id.oauthWebView);
        assertTrue(shadowOf(restoredView).getWebViewClient().shouldOverrideUrlLoading(restoredView, "https://localhost/socialmedia/"));
        assertTrue(restored.isFinishing());
    }

    @Test
    public void noTargetClosesAtOnce() {
        // Built with create() only and no targetURL extra, the activity finishes during onCreate.
        assertTrue(Robolectric.buildActivity(OAuthActivity.class).create().get().isFinishing());
    }
}
