/*
 * Runs an authorization flow in its own WebView screen, started with a "targetURL" extra, and
 * closes itself when the flow ends. Its client watches navigations: a URL containing
 * "account_created=" closes the screen and broadcasts OAUTH_COMPLETE, which MainActivity answers
 * by reloading; any URL containing the deployment base and ending in "/" closes it without a
 * broadcast. The Up button also closes it without a broadcast. The toolbar shows each finished
 * page's title.
 */
package com.jalvavo.socialondemand;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OAuthActivity extends AppCompatActivity {

    private WebView oauthWebView;
    private OAuthWebViewClient oAuthWebViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set here too: the system may restore this screen without MainActivity.
        PCA.DEPLOYMENT_BASE = getResources().getString(R.string.deployment_base);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Empty until the first page finishes and onPageFinished sets its title.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        oAuthWebViewClient = new OAuthWebViewClient();
        oauthWebView = findViewById(R.id.oauthWebView);
        oauthWebView.setWebChromeClient(new WebChromeClient());
        oauthWebView.setWebViewClient(oAuthWebViewClient);
        String targetUrl = getIntent().getStringExtra("targetURL");
        // Without the extra there is nothing to load, so the screen closes at once.
        if (targetUrl == null) {
            this.finish();
        } else {
            oauthWebView.loadUrl(targetUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up counts as cancelling, so MainActivity gets no reload.
                this.dismiss(false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * finish() only schedules the close, so the broadcast sent right after still goes out from
     * this context.
     */
    void dismiss(boolean reload) {
        finish();
        if (reload) {
            final Intent complete = new Intent(PCA.OAUTH_COMPLETE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(complete);
        }
    }

    class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checked first, so a URL matching both rules counts as success.
            if (url.contains("account_created=")) {
                OAuthActivity.this.dismiss(true);
            } else if (url.contains(PCA.DEPLOYMENT_BASE) && url.endsWith("/")) { //cancelled auth
                OAuthActivity.this.dismiss(false);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // True keeps the WebView from loading the URL that ended the flow.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            OAuthActivity.this.getSupportActionBar().setTitle(view.getTitle());
        }
    }
}
