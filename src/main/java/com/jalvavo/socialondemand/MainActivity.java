/*
 * Hosts the web app in a WebView with JavaScript on and file access off. It first loads either a
 * URL passed as the "URL" extra or the deployment's login path. onCreate sets the deployment base
 * and TLS flag in PCA before anything calls PCA's URL helpers. The WebView client keeps disallowed
 * URLs out by handing them to another app, and it sends social-media authorization links to
 * OAuthActivity; when that screen broadcasts completion, the page reloads. A local registration
 * broadcast can navigate once to a token-registration page, and the registration service starts
 * only when Play Services is available.
 */
package com.jalvavo.socialondemand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class MainActivity extends AppCompatActivity {
    /**
     * Set on the first registration broadcast, before the token is read, so later broadcasts to
     * this instance do nothing even if no token was stored yet.
     */
    private boolean isGcmTokenSynced;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private BroadcastReceiver mOAuthCompleteBroadcastReceiver;
    /**
     * Guards only the registration receiver; the OAuth receiver is registered on each
     * registerReceiver call.
     */
    private boolean isReceiverRegistered;
    private WebView mWebView;
    private ProgressBar progress;
    private PCAWebViewClient webViewClient;
    /**
     * True whenever the launching intent carried any extras, even if its URL was missing or
     * rejected; it then suppresses the token-registration navigation.
     */
    private boolean urlIsLocked = false;

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is none.
        if ( mWebView.canGoBack() ) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PCA.DEPLOYMENT_BASE = getResources().getString(R.string.deployment_base);
        PCA.ENFORCE_TLS = PCA.DEPLOYMENT_BASE.startsWith("https://");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progress = findViewById(R.id.progressBar);
        webViewClient = new PCAWebViewClient(progress);

        String targetUrl = null;
        Bundle sourceIntentData = this.getIntent().getExtras();
        if (sourceIntentData != null) {
            targetUrl = sourceIntentData.getString("URL");
            // A rejected URL is dropped, so the login path loads instead.
            if (targetUrl != null && !isLoadableTarget(targetUrl)) {
                targetUrl = null;
            }
            urlIsLocked = true;
        }

        mWebView = findViewById(R.id.webView);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(webViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setUserAgentString(PCA.getUserAgent());
        // "/login/" is relative; navigate prefixes it with the deployment base.
        if (targetUrl == null) {
            navigate("/login/");
        } else {
            navigate(targetUrl);
        }

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isGcmTokenSynced) {
                    isGcmTokenSynced = true;
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    String tokenFromGCM = sharedPreferences.getString(PCA.TOKEN_FROM_GCM, null);
                    if (tokenFromGCM != null) {
                        // Only when the screen was not opened with extras, so a URL supplied by
                        // the intent is not replaced.
                        if (!urlIsLocked) {
                            // Passes the stored token as the "new" query parameter of a relative
                            // path.
                            navigate("/app/android/register_gcm_token/?new=" + tokenFromGCM);
                        }
                    }
                }
            }
        };

        mOAuthCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    // OAuthActivity sends this broadcast only after a URL containing
                    // "account_created=" appears.
                    mWebView.reload();
            }
        };

        // Receivers are registered before the service starts, because a local broadcast sent
        // before registration would not reach this instance.
        registerReceiver();
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate registered, so a destroyed instance no longer reacts to broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOAuthCompleteBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * The scheme and path are checked for null first because isUrlBanned calls methods on both.
     * For example, "/dashboard/" becomes the base plus "/dashboard/" and is then tested.
     */
    private boolean isLoadableTarget(String url) {
        final Uri uri = Uri.parse(PCA.normalizeUrl(url));
        return uri.getScheme() != null && uri.getPath() != null && !PCA.isUrlBanned(uri);
    }

    private void navigate(String url) {
        // Relative paths get the deployment base; absolute URLs pass through unchanged.
        final String normalizedUrl = PCA.normalizeUrl(url);
        mWebView.loadUrl(normalizedUrl);
    }

    private void registerReceiver() {
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(PCA.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mOAuthCompleteBroadcastReceiver,
                new IntentFilter(PCA.OAUTH_COMPLETE));
    }

    /**
     * Returns true only on SUCCESS. A user-resolvable problem shows Google's error dialog and an
     * unresolvable one is logged; both return false, so no registration service is started.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PCA.PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                System.err.println("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the progress bar while a page loads and intercepts navigations that must not stay in
     * this WebView.
     */
    public class PCAWebViewClient extends WebViewClient {
        private ProgressBar progress;

        public PCAWebViewClient(ProgressBar _progress) {
            progress = _progress;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Uri uri = Uri.parse(url);
            // A banned URL is opened through ACTION_VIEW by another app, and returning true stops
            // this WebView from loading it.
            if (PCA.isUrlBanned(uri)) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
            // A missing query becomes "" so the contains checks below do not fail on null.
            String query = (uri.getQuery() == null) ? "" : uri.getQuery();
            // For example, a path with "/socialmedia/add" and the query "authorize=x" opens
            // OAuthActivity; a URL whose query also has "oauth_verifier" stays here.
            if (uri.getPath().contains("/socialmedia/add") && query.contains("authorize=")
                && !query.contains("oauth_verifier")
            ) {
                Intent oAuthIntent = new Intent(MainActivity.this, OAuthActivity.class);
                // OAuthActivity reads this extra and closes at once without it.
                oAuthIntent.putExtra("targetURL", url);
                MainActivity.this.startActivity(oAuthIntent);
                return true;
            }
            // False lets the WebView load the URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progress.setVisibility(View.VISIBLE);
            // The bar is shown at 0 and only hidden again in onPageFinished; nothing here reports
            // intermediate progress.
            progress.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
            progress.setProgress(100);
            super.onPageFinished(view, url);
        }
    }
}
