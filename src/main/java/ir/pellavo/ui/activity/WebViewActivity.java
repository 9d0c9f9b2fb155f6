/*
 * Hosts a VideoEnabledWebView for a URL, page title and origin code passed as extras. onCreate
 * reads the extras and normalises the URL. It then configures the web view with a chrome client
 * that switches the window to fullscreen for video, loads the page, and sets up the toolbar back
 * and refresh buttons. Links open in the same view, and a load error closes the activity after a
 * delay with a message chosen by connectivity. The origin code FROM_LEARN_PAINTING_FRAGMENT
 * changes the background and the exit animation, and back press may route to SplashActivity
 * depending on a stored preference.
 */
package ir.pellavo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import ir.pellavo.R;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.VideoEnabledWebChromeClient;
import ir.pellavo.ui.customui.VideoEnabledWebView;
import ir.pellavo.util.PreferenceHandler;

/**
 * Shows a web page in a WebView.
 */

public class WebViewActivity extends BaseAppCompatActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PAGE_TITLE = "pageTitle";
    public static final String URL_PREFIX = "http://";
    public static final String EXTRA_COME_FROM = "comeFrom";
    /**
     * This origin code gives a black page background and an exit with no enter animation.
     */
    public static final int FROM_LEARN_PAINTING_FRAGMENT = 12;
    private TextView title;
    private TextView btnBack;
    private TextView btnRefresh;
    private VideoEnabledWebChromeClient webChromeClient;
    private VideoEnabledWebView webView;
    private String url;
    private String pageTitle;
    private int comeFrom = 0;

    public static Intent createIntent(Context context, String title, String url, int from) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_PAGE_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_COME_FROM, from);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // The extras are read before initViews, which needs url and comeFrom to load the page and
        // pick the background.
        processIntent(getIntent());
        // A failure in view or toolbar setup is logged, and the activity stays open.
        try {
            initViews();
            initToolbar();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void processIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            url = bundle.getString(EXTRA_URL);
            // An empty or missing URL gets no prefix.
            if (!TextUtils.isEmpty(url) && !url.startsWith("http"))
                url = URL_PREFIX + url;
            pageTitle = bundle.getString(EXTRA_PAGE_TITLE);
            if (bundle.containsKey(EXTRA_COME_FROM))
                comeFrom = bundle.getInt(EXTRA_COME_FROM);
        }
    }

    private void initViews() {
        webView = (VideoEnabledWebView) findViewById(R.id.webView);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE sends every load to the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            // Progress updates are ignored by this override.
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        // Entering fullscreen sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON and puts the system
        // bars in low-profile mode; leaving clears both flags and restores normal visibility.
        webChromeClient.setOnToggledFullscreen(fullscreen -> {
            try {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= 14) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= 14) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new InsideWebViewClient());
        if (comeFrom == FROM_LEARN_PAINTING_FRAGMENT)
            webView.setBackgroundColor(getResources().getColor(R.color.black));
        webView.loadUrl(url);
        try {
            // A loading toast appears one second after the load starts, whether or not the page
            // has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toaster.toast(WebViewActivity.this, WebViewActivity.this.getString(R.string.loadingPage), Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) toolbar.findViewById(R.id.activityTitle);
        btnBack = (TextView) toolbar.findViewById(R.id.backBtn);
        btnRefresh = (TextView) toolbar.findViewById(R.id.refreshBtn);
        btnBack.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(null);
        title.setText(pageTitle);
        // The back button goes through onBackPressed so the splash routing applies; refresh
        // reloads only when a URL was given.
        btnBack.setOnClickListener(v -> onBackPressed());
        btnRefresh.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(url))
                webView.reload();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Lifecycle calls are forwarded so the web view pauses and resumes its own processing
            // along with the activity.
            webView.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            webView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the web view once the activity is destroyed; errors are only logged.
            webView.destroy();
            webView.destroyDrawingCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // If the splash has not been marked as viewed, back opens SplashActivity before finishing;
        // otherwise the flag is written as true and the activity finishes.
        if (!PreferenceHandler.getSplashViewedStatus(this)) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            try {
                PreferenceHandler.setSplashViewed(this, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish picks its transition by origin: the learn-painting origin gets no enter
        // animation and others fade in, while both slide this screen out to the bottom.
        if (comeFrom == FROM_LEARN_PAINTING_FRAGMENT) {
            overridePendingTransition(0, R.anim.slide_out_back_to_bottom);
        } else {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
        }
    }

    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            try {
                view.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                if (!GeneralHelper.isOnline(WebViewActivity.this))
                    WebViewActivity.this.back(WebViewActivity.this.getString(R.string.checkInternetConnectionAndRetry));
                else
                    WebViewActivity.this.back(WebViewActivity.this.getString(R.string.problemInLoadingPage));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Waits 2000 ms, finishes with the origin-specific transition, and then shows the message as a
     * toast.
     */
    private void back(String message) {
        try {
            new Handler().postDelayed(() -> {
                try {
                    finish();
                    if (comeFrom == FROM_LEARN_PAINTING_FRAGMENT) {
                        overridePendingTransition(0, R.anim.slide_out_back_to_bottom);
                    } else {
                        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
                    }
                    Toaster.toast(this, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
