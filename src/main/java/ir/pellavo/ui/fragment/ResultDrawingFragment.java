/*
 * Shows a drawing screenshot. The host sets the path and ids through the setters before the view
 * is created. initViews then starts a progress spinner and asks ImageLoaderHelper to load the path
 * with disk caching off. The Glide listener stops the spinner, showing the placeholder on failure,
 * or hiding both spinner and placeholder on success. Private helpers turn a bitmap or a file path
 * into a compressed JPEG file, scaling the image so its longer side is at most 400 px.
 */
package ir.pellavo.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.util.Logger;
import ir.pellavo.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ResultDrawingFragment extends Fragment {


    /**
     * Limit in pixels for the longer side of an image passed through resizeImage.
     */
    private static final int REPORT_DRAWING_SIZE = 400;

    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
     */
    public static final int REPORT_DRAWING_TIME_LIMIT = 1 * 60 * 60 * 1000;
    private ImageView imgDrawing;
    private DialogFragment dialog;
    private RelativeLayout drawingContainer;
    private LinearLayout placeHolder;
    private TextView placeHolderTitle;
    private ProgressView prgLoading;
    private View rootView;
    private int glideRetryCounter = 0;
    private List<String> reportTitles;
    private int catId;
    private int enemyId;
    private String screenshotPath;

    /**
     * Both callbacks return false, so Glide still applies its own default handling to the target
     * after these UI updates.
     */
    private RequestListener<String, GlideDrawable> imageLoadingListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
            Logger.d("glide", "drawing resource not ready");
            try {
                prgLoading.stop();
                // On failure the spinner is stopped but stays visible next to the placeholder;
                // only the success path sets it to GONE.
                placeHolder.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
            Logger.d("glide", "drawing resource ready");
            try {
                prgLoading.stop();
                prgLoading.setVisibility(View.GONE);
                placeHolder.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    public ResultDrawingFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_result_drawing, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        drawingContainer = (RelativeLayout) rootView.findViewById(R.id.result_drawing_container);
        placeHolder = (LinearLayout) rootView.findViewById(R.id.result_drawing_placeHolder);
        placeHolderTitle = (TextView) rootView.findViewById(R.id.result_drawing_placeHolder_title);
        imgDrawing = (ImageView) rootView.findViewById(R.id.result_drawing);
        prgLoading = (ProgressView) rootView.findViewById(R.id.result_drawing_loader);
        try {
            prgLoading.start();
            // The load starts only if screenshotPath was set before onCreateView. A path set later
            // is stored but not loaded by this class.
            if (isAdded() && !TextUtils.isEmpty(screenshotPath)) {
                ImageLoaderHelper.load(getActivity(), screenshotPath, imgDrawing, 7, imageLoadingListener, DiskCacheStrategy.NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnemyId(int id) {
        this.enemyId = id;
    }

    public void setCatId(int catId) {
        this.catId = catId;
    }

    public void setScreenshotPath(String screenshotPath) {
        this.screenshotPath = screenshotPath;
    }

    /**
     * Writes the bitmap as a JPEG at quality 75 into the cache directory, using a timestamped name
     * so repeated calls do not collide. The file is then made readable by everyone. Any exception
     * yields null.
     */
    private File createFile(Bitmap bmp) {
        File temp = null;
        try {
            temp = new File(getActivity().getCacheDir(), "boom" + "_" + System.currentTimeMillis() + ".jpeg");
            FileOutputStream fos = new FileOutputStream(temp);
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
            fos.close();
            temp.setReadable(true, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return temp;
    }

    private File createFileFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Uri imageUri = Uri.parse("file://" + path);
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap;
        try {
            Bitmap originalBitmap = ViewUtils.getBitmapFromUri(getActivity(), imageUri);
            bitmap = resizeImage(originalBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (bitmap != null) {
            File resultFile = ViewUtils.writeBitmapToFile(getActivity(), bitmap, 75);
            return resultFile;
        }
        return null;
    }

    private Bitmap resizeImage(Bitmap image) {
        FileOutputStream fOut = null;
        try {
            float maxWidth = REPORT_DRAWING_SIZE;
            float ratio = 1;
            float imageWidth = image.getWidth();
            float imageHeight = image.getHeight();

            // The ratio is taken from the longer side. For example, 1200×800 gives 400 / 1200 ≈
            // 0.333, producing 400×266 after int truncation. Images whose longer side is already
            // at most 400 keep a ratio of 1.
            if (imageWidth >= imageHeight) {
                if (imageWidth > maxWidth) {
                    ratio = maxWidth / imageWidth;
                }
            } else {
                if (imageHeight > maxWidth) {
                    ratio = maxWidth / imageHeight;
                }
            }
            Bitmap avatar = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio), false);

            // The scaled bitmap is written at quality 100 to the private file "avatar", which is
            // overwritten on every call. It is then recycled and decoded back from that file, so
            // the caller gets a fresh bitmap, or null if any step throws.
            fOut = getActivity().openFileOutput("avatar", Context.MODE_PRIVATE);
            avatar.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            avatar.recycle();
            return BitmapFactory.decodeStream(getActivity().openFileInput("avatar"));
        } catch (Exception e) {
            Logger.e("Error in founding file", e.getMessage());
            return null;
        }
    }
}
