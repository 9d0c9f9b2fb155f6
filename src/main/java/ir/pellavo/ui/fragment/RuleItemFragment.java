/*
 * Shows a titled block of HTML text inside a web view and adjusts the host activity's toolbar
 * while the fragment is visible. Callers set the title and the HTML body through the setters
 * before the view is created. onCreateView then configures the web view and loads the body wrapped
 * in a styled right-to-left page. onDestroyView hides the toolbar back button again when the host
 * is a MainActivity.
 */
package ir.pellavo.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.ui.activity.BlockActivity;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.VideoEnabledWebView;
import ir.pellavo.util.ViewUtils;

public class RuleItemFragment extends SwitchableFragment {

    private String title;
    private String description;

    private VideoEnabledWebView webView;


    /**
     * Empty public constructor, the form the framework uses when it re-creates a fragment.
     */
    public RuleItemFragment() {
    }

    /**
     * Takes an HTML fragment that loadWebView inserts as-is inside the page body. It must be set
     * before onCreateView.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rule_item, container, false);

        // Each host activity exposes a different toolbar API, so the back control is enabled
        // through whichever one is attached.
        if (getActivity() instanceof BlockActivity) {
            ((BlockActivity) getActivity()).setToolbarBackButton();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showToolbar();
            ((MainActivity) getActivity()).showToolbarBackBtn();
            ((MainActivity) getActivity()).hideToolbarQuestionBtn();
        }

        ((TextView)view.findViewById(R.id.title)).setText(title);
        webView = (VideoEnabledWebView) view.findViewById(R.id.webView);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Renders the web view in software, without hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Uses a default text size of 16 on tablets and 14 elsewhere.
        if (ViewUtils.isTablet(getActivity()))
            webView.getSettings().setDefaultFontSize(16);
        else {
            webView.getSettings().setDefaultFontSize(14);
        }

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Clears the cache on every view creation, so content is not served from earlier loads.
        webView.clearCache(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error only shows a long toast, and the partly loaded page stays on
                // screen.
                Toaster.toast(getActivity(), getString(R.string.problemInLoadingPage), Toast.LENGTH_LONG);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        loadWebView(description);

        return view;
    }

    private void loadWebView(String desc) {
        // Wraps the body in a full UTF-8 document that uses a bundled asset font, right-to-left
        // text and images and video scaled to 99% of the width.
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><style>" +
                "@font-face {" +
                "     font-family: MyFont;" +
                "     src: url('file:///android_asset/fonts/iran_sans.ttf')" +
                " } " +
                "body {font-family: MyFont; width:98%; direction:rtl;} " +
                "body p, body a, body span{font-size: 100% !important; text-align:justify;  line-height:2; margin;0; padding:0;}" +
                "img, video{ width:99% !important; height:auto !important; margin:0 auto;} " +
                "a{ color: #337ab7; text-decoration: none;} " +
                "</style></head><body>" + desc +
                "</body>\n" +
                "</html>";

        // Loads the markup directly with a null base URL, so no remote page is fetched for the
        // document itself.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public String getNameRes() {
        // Reads the label through the NinjaApp instance rather than the fragment's context.
        return NinjaApp.getInstance().getString(R.string.descriptions);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ((MainActivity) getActivity()).hideToolbarBackBtn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return null;
    }
}
