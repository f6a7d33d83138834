/*
 * Robolectric tests that build MainActivity and check, through the shadow WebView, which URL it
 * loads and how its WebViewClient, back key, progress bar and push registration behave. Each test
 * starts a fresh activity with start, and OAuthActivityTest reuses start and webView. The activity
 * and RegistrationIntentService meet through the LocalBroadcastManager singleton, so the @Before
 * reset must run before any activity is built, or receivers from earlier tests would still be
 * registered. Registration is driven by hand with runRegistration rather than by a running
 * service.
 */
package com.jalvavo.socialondemand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Robolectric keeps a library's static singletons between tests: each test starts a new app. */
    @Before
    public void newLocalBroadcastManager() {
        // Clearing mInstance makes the next getInstance call build a new manager for this test's
        // application; the name is the support library's private field, so this throws if that
        // field is absent.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static MainActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity's first
        // loadUrl and any service start have happened before the test inspects it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity startWithUrl(String url) {
        return start(new Intent(app, MainActivity.class).putExtra("URL", url));
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String loadedUrl(MainActivity activity) {
        // Only the most recent loadUrl call is reported, so each assertion sees the newest
        // navigation.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void launcherStartsMainActivityOnLoginPage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = start(launch);

        // The build's constants are pinned here, and with no URL extra the page is the base plus
        // /login/.
        assertEquals("https://localhost", PCA.DEPLOYMENT_BASE);
        assertTrue(PCA.ENFORCE_TLS);
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(PCA.getUserAgent(), settings.getUserAgentString());
        assertEquals("https://localhost/login/", loadedUrl(activity));
    }

    @Test
    public void urlExtraLoadsOnlyWhenLoadable() {
        // Only a path starting with a slash is accepted and appended to the base; an absolute URL
        // to another host or a path without the slash falls back to the login page.
        assertEquals("https://localhost/deals/", loadedUrl(startWithUrl("/deals/")));
        assertEquals("https://localhost/login/", loadedUrl(startWithUrl("https://example.com/deals/")));
        assertEquals("https://localhost/login/", loadedUrl(startWithUrl("deals/")));
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = start(null);
        ShadowWebView web = shadowOf(webView(activity));
        // setCanGoBack fakes history, and goBack is counted rather than performed.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history the press falls through to the default handling, which finishes the
        // activity.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksStayOpenOutsideOrOpenOAuth() {
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        String authorize = "https://localhost/socialmedia/add/?authorize=twitter";

        // false leaves the verifier URL to the WebView itself and starts nothing;
        // getNextStartedActivity removes each intent it returns, so every check sees only the
        // intent from the call just before it.
        assertFalse(client.shouldOverrideUrlLoading(webView, authorize + "&oauth_verifier=v"));
        assertNull(shadow.getNextStartedActivity());

        // true means the WebView does not load this page; it is handed to another app through an
        // ACTION_VIEW intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost/report.pdf"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://localhost/report.pdf"), view.getData());

        // An authorize link without a verifier opens OAuthActivity and passes the full URL as
        // targetURL.
        assertTrue(client.shouldOverrideUrlLoading(webView, authorize));
        Intent oauth = shadow.getNextStartedActivity();
        assertEquals(OAuthActivity.class.getName(), oauth.getComponent().getClassName());
        assertEquals(authorize, oauth.getStringExtra("targetURL"));
    }

    @Test
    public void progressShowsWhileAPageLoads() {
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // The client callbacks are called directly; no real page load happens here.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
        assertEquals(View.GONE, progress.getVisibility());
    }

    private static String runRegistration(Intent intent) {
        // Only create() is run and onHandleIntent is called directly, so the work happens on the
        // test thread instead of IntentService's worker; idling the main looper then delivers
        // REGISTRATION_COMPLETE before the token is read back, which is null if the fetch failed.
        RegistrationIntentService service =
                Robolectric.buildService(RegistrationIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return PreferenceManager.getDefaultSharedPreferences(service).getString(PCA.TOKEN_FROM_GCM, null);
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void registersPushTokenOnceUnlessLocked() {
        // With the shadow reporting SUCCESS, setup starts RegistrationIntentService, and the test
        // takes that intent to run it by hand.
        ShadowGoogleApiAvailability.result = ConnectionResult.SUCCESS;
        MainActivity activity = start(null);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        String token = runRegistration(service);
        // The token is a random UUID from InstanceID, so the expected register URL is built from
        // the value read back.
        assertEquals("https://localhost/app/android/register_gcm_token/?new=" + token, loadedUrl(activity));
        webView(activity).loadUrl("https://localhost/deals/");
        // The token is stored from the first run, so the second run returns the same value and the
        // page stays on /deals/.
        runRegistration(service);
        assertEquals("https://localhost/deals/", loadedUrl(activity));

        // An activity opened with a URL extra still starts the service but keeps its own page
        // after registration.
        MainActivity locked = startWithUrl("/deals/");
        runRegistration(shadowOf(locked).getNextStartedService());
        assertEquals("https://localhost/deals/", loadedUrl(locked));
    }

    @Test
    public void missingPlayServicesShowsGoogleDialogAndSkipsRegistration() {
        // With no shadow the real availability check runs; the test relies on the result being an
        // error the library offers to fix in a dialog, and then no service is started.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(playStore);
        MainActivity activity = start(null);
        assertNull(shadowOf(activity).getNextStartedService());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts an activity for result, after the looper is idled, with the
        // app's PLAY_SERVICES_RESOLUTION_REQUEST code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PCA.PLAY_SERVICES_RESOLUTION_REQUEST,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void unresolvablePlayServicesErrorShowsNoDialog() {
        // An error the library does not offer to resolve gives neither a dialog nor a registration
        // service.
        ShadowGoogleApiAvailability.result = ConnectionResult.INTERNAL_ERROR;
        MainActivity activity = start(null);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void manifestDeclaresAndUsesSignaturePushPermission() throws Exception {
        PackageManager pm = app.getPackageManager();
        // Manifest here is the app's own generated class, not android.Manifest; protectionLevel
        // packs the base level with flag bits, so it is masked before comparing.
        PermissionInfo declared = pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                declared.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE);
        String[] used = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions;
        // Declaring a permission and requesting it are separate manifest entries, so the request
        // is checked on its own.
        assertTrue(Arrays.asList(used).contains(Manifest.permission.C2D_MESSAGE));
    }
}
