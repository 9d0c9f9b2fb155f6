/*
 * Two callbacks with no arguments, one for success and one for failure.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Told whether an image load ended with the image shown or failed.
 */
public interface ImageLoadingListener {

    void onImageLoaded();

    void onLoadingFailed();
}
