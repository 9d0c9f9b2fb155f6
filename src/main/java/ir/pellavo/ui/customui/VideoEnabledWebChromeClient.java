/*
 * Moves a WebView's full-screen video into a given container and back again. onShowCustomView
 * stores the view it is handed and its callback, hides the normal layout and fills videoLayout.
 * onHideCustomView reverses that, tells the WebView through the stored callback, and clears both
 * fields. isVideoFullscreen guards both directions so each runs once per video, and the optional
 * toggle callback fires after each switch.
 */
package ir.pellavo.ui.customui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video: the video view the WebView hands over goes into videoLayout
 * while nonVideoLayout is hidden, and it all goes back when the video leaves full screen. The
 * callback hears each switch, so the activity can change its window too.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    /**
     * True between a video being shown and hidden; guards against entering twice and leaving
     * twice.
     */
    private boolean isVideoFullscreen;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * loadingView is shown while a video loads; webView is the view this client serves.
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                       VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (isVideoFullscreen) {
            // One video at a time: the new one is refused.
            callback.onCustomViewHidden();
            return;
        }
        isVideoFullscreen = true;
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE keeps the page's layout size while the page is hidden.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads go through one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        // A hide with nothing shown returns here, so a second call changes nothing.
        if (!isVideoFullscreen) return;
        isVideoFullscreen = false;
        videoLayout.setVisibility(View.INVISIBLE);
        // The view is removed before onCustomViewHidden is called, and afterwards both references
        // are dropped so the view is not held.
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        if (videoViewCallback != null) videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
        if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            // It is made visible here on every call, and this class never hides it again.
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        // Without a loading view, WebChromeClient's default is returned.
        return super.getVideoLoadingProgressView();
    }
}
