// Stand-in for the SVG loader library's SvgLoader (not served): fetches an SVG from a URL or a
// file path on a background thread, renders it with the served AndroidSVG, and sets it on the
// image view, with optional loading and error placeholders.
package com.ahmadrosid.svgloader;

import android.app.Activity;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class SvgLoader {

    private static SvgLoader instance;

    private Activity activity;
    private int loadingPlaceHolder;
    private int errorPlaceHolder;

    private SvgLoader() {
    }

    public static synchronized SvgLoader pluck() {
        if (instance == null)
            instance = new SvgLoader();
        return instance;
    }

    public SvgLoader with(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Drawable resources shown while loading and after a failure; 0 for none.
     */
    public SvgLoader setPlaceHolder(int loading, int error) {
        this.loadingPlaceHolder = loading;
        this.errorPlaceHolder = error;
        return this;
    }

    public void load(final String url, final ImageView imageView) {
        final Activity activity = this.activity;
        final int errorPlaceHolder = this.errorPlaceHolder;
        if (loadingPlaceHolder != 0)
            imageView.setImageResource(loadingPlaceHolder);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            PictureDrawable drawable = null;
            try (InputStream in = url.startsWith("http") ? new URL(url).openStream() : new FileInputStream(url)) {
                drawable = new PictureDrawable(SVG.getFromInputStream(in).renderToPicture());
            } catch (Exception e) {
                e.printStackTrace();
            }
            final PictureDrawable result = drawable;
            activity.runOnUiThread(() -> {
                if (result != null) {
                    // A Picture is drawn only by the software renderer.
                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    imageView.setImageDrawable(result);
                } else if (errorPlaceHolder != 0) {
                    imageView.setImageResource(errorPlaceHolder);
                }
            });
        });
    }
}
