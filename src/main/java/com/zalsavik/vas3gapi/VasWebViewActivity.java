/*
 * Shows a single page in an in-app WebView. The caller passes a Gson-serialized DeepLinkObject
 * under the WebViewObject extra, and its link is loaded. The WebView is configured before the
 * extra is read, so the view exists even when parsing fails. A missing extra closes the activity
 * at once, while bad JSON only logs and leaves a blank page.
 */
package com.zalsavik.vas3gapi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.zalsavik.vas3gapi.entity.DeepLinkObject;
import com.zalsavik.vas3gapi.util.TagLogger;

public class VasWebViewActivity extends AppCompatActivity {

    private TagLogger logger = new TagLogger("VasWebViewActivity");
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vas_web_view);

        setupActionBar();
        setupWebView();

        // The key must match the one the launching code uses, or the activity finishes
        // immediately.
        String json = getIntent().getStringExtra("WebViewObject");
        if (json == null) {
            finish();
            return;
        }
        try {
            Gson gson = new Gson();
            // Malformed JSON, or a null object returned by fromJson, ends in the catch below and
            // leaves the page blank.
            DeepLinkObject deepLinkObject = gson.fromJson(json, DeepLinkObject.class);
            String url = deepLinkObject.getLink();

            logger.error("onCreate", "link<" + url + ">");
            webView.loadUrl(url);
        } catch (Exception e) {
            logger.error("onCreate", "error<" + e + ">");
            e.printStackTrace();
        }
    }

    /**
     * getSupportActionBar returns null when the theme has no action bar. The catch absorbs the
     * resulting NullPointerException, so the screen still opens.
     */
    private void setupActionBar() {
        try {
            getSupportActionBar().setTitle("Web View");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView, because findViewById needs the inflated layout; otherwise
     * webView stays null.
     */
    private void setupWebView() {
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        configureZoom(webSettings);
        configureViewport(webSettings);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebViewClient());
    }

    /**
     * Pinch zoom stays available while the on-screen zoom buttons are hidden.
     */
    private void configureZoom(WebSettings webSettings) {
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    /**
     * The wide viewport honours the page's viewport width, and overview mode starts zoomed out to
     * fit the screen width.
     */
    private void configureViewport(WebSettings webSettings) {
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        };
    }

}
