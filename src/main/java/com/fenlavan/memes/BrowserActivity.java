/*
 * Shows one web page, passed in the GOURL extra, inside a WebView, and closes at once when none is
 * given. The client takes over every navigation the page starts: URLs containing the
 * '#action.finish' marker close the activity, '#action.feedback' opens ReportsActivity, and
 * anything else is loaded again through openUrl. openUrl sends the app's request headers only to
 * URLs whose scheme, host and port match AppHelper.baseUrl.
 */
package com.fenlavan.memes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class BrowserActivity extends AppCompatActivity {

    String url;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        url = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                url = bundle.getString("GOURL");
            }
        }

        // Returning right after finish stops the WebView setup from running with no URL.
        if (url == null) { finish(); return; }

        webView = findViewById(R.id.wbContent);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);

        WebViewClient client = new WebViewClient() {

            // The markers are matched anywhere in the URL text, not only in its fragment.
            private void handleUrl(String url) {
                if (url.contains("#action.finish")) {
                    BrowserActivity.this.finish();
                } else if (url.contains("#action.feedback")) {
                    Intent feedbackIntent = new Intent(BrowserActivity.this, ReportsActivity.class);
                    startActivity(feedbackIntent);
                } else {
                    openUrl(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                handleUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                return true;
            }
        };

        webView.setWebViewClient(client);

        openUrl(url);
    }

    private void openUrl(String target) {
        if (isAppUrl(target)) {
            webView.loadUrl(target, AppHelper.getRequestHeaders(this));
        } else {
            webView.loadUrl(target);
        }
    }

    private static boolean isAppUrl(String target) {
        try {
            Uri base = Uri.parse(String.valueOf(AppHelper.baseUrl));
            Uri uri = Uri.parse(target);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            return host != null && scheme != null
                    && host.equalsIgnoreCase(base.getHost())
                    && scheme.equalsIgnoreCase(base.getScheme())
                    && uri.getPort() == base.getPort();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home arrow acts like the back button and closes the page.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
