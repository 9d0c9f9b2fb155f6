/*
 * Plain WebView subclass with only the three standard constructors, each passing straight to
 * WebView. It adds no behavior of its own, so full-screen video depends on the paired chrome
 * client.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose videos can go full screen: paired with a VideoEnabledWebChromeClient, which puts
 * the video view in the activity's video layout.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
