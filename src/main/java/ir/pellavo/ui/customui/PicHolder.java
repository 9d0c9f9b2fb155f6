/*
 * Shows a round photo slot built from an inflated layout: an inner layout whose background and
 * padding form the circle and its border, an image view for the photo, a loading bar, a
 * placeholder image and a text icon. The loading, placeholder and custom-icon methods switch among
 * these children by changing their visibility, and the placeholder methods call endLoading first
 * so the bar stops. Background calls are sent to the inner layout rather than this frame. The
 * bitmap helpers cut a decoded image into a circle before it is put into the image view.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.ColorRes;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.ProgressView;

import ir.pellavo.R;

public class PicHolder extends FrameLayout {
    private RelativeLayout flayout;
    private AppCompatImageView imageView;
    private AppCompatImageView placeHolder;
    private TextView icon;
    private ProgressView progressView;

    public PicHolder(Context context) {
        super(context);
        init();
    }

    public PicHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PicHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // No parent is passed, so layout_ attributes on the inflated root are not applied, and
        // addView gives it this FrameLayout's default parameters.
        View customView = inflate(getContext(), R.layout.custom_pic_holder, null);
        flayout = (RelativeLayout) customView.findViewById(R.id.picHolder_layout);
        imageView = (AppCompatImageView) customView.findViewById(R.id.picHolder_imageView);
        progressView = (ProgressView) customView.findViewById(R.id.picHolder_loadingbar);
        placeHolder = (AppCompatImageView) customView.findViewById(R.id.replace_icon);
        icon = (TextView) customView.findViewById(R.id.icon);
        addView(customView);
    }

    /**
     * An overload taking a resource id, not an override of View.setBackground(Drawable), so it
     * only changes the inner layout.
     */
    public void setBackground(int resorce) {
        flayout.setBackgroundResource(resorce);
    }

    @Override
    public Drawable getBackground() {
        return flayout.getBackground();
    }

    /**
     * Removes the padding around the circle outline.
     */
    public void clearPadding() {
        flayout.setPadding(0, 0, 0, 0);
    }

    public void clearPhoto() {
        // Clears the drawable, the bitmap, the view background and the resource id in turn, so no
        // earlier photo or background stays visible.
        imageView.setImageDrawable(null);
        imageView.setImageBitmap(null);
        imageView.setBackgroundDrawable(null);
        imageView.setImageResource(0);
    }

    @Override
    public void setBackgroundColor(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        flayout.setBackgroundDrawable(circle);
    }

    /**
     * If the layout's background is a transition drawable, start the
     * transition.
     */
    public void startBackgroundTransition(final int duration) {
        // Does nothing unless the current background is a TransitionDrawable, for example one set
        // through setBackground with a transition resource.
        if (flayout.getBackground() instanceof TransitionDrawable) {
            TransitionDrawable background = (TransitionDrawable) flayout
                    .getBackground();
            background.startTransition(duration);
        }
    }

    private void changeBackgroundcolor(final int color) {
        // Expects the inner layout's background to be a GradientDrawable, since the cast throws
        // ClassCastException for any other drawable.
        GradientDrawable background = (GradientDrawable) flayout.getBackground();
        background.setColor(color);

    }

    public void reverseBackgroundTransition(final int duration) {
        if (flayout.getBackground() instanceof TransitionDrawable) {
            TransitionDrawable background = (TransitionDrawable) flayout
                    .getBackground();
            background.reverseTransition(duration);
        }
    }

    public void setCircleImage(Drawable bitmap) {
        // A null drawable clears the image instead of being passed on.
        if (bitmap != null)
            imageView.setImageDrawable(bitmap);
        else
            imageView.setImageBitmap(null);
    }

    public void setCircleImage(int id) {
        // The decoded resource bitmap is recycled inside transform, and only the circular copy
        // reaches the image view.
        imageView.setImageBitmap(transform(BitmapFactory.decodeResource(getResources(), id), 0, 100));
    }

    /**
     * transform a image to a circle view
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        // The output is the same size as the input. The circle's radius is half the width, so a
        // 200x100 bitmap gets a circle of radius 100 centered at (100,50), and its top and bottom
        // are cut off.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas, so pixels outside the circle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setColor(getResources().getColor(R.color.black_transparent_22));
        // With SRC_IN, the bitmap drawn next keeps only the pixels where the circle was already
        // painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public Bitmap transform(Bitmap source, int width, int height) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLAMP repeats the edge pixels if the drawn circle reaches past the bitmap's bounds.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // The width and height arguments are not read here; the output always takes the source's
        // size, at 4444 color depth.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        // Painting a circle with the bitmap shader fills it with the source image, which gives a
        // round crop centered on the image.
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);

        if (source != output) {
            // The source is recycled, so callers must not use the bitmap they passed in after this
            // returns.
            source.recycle();
        }
        return output;
    }

    public AppCompatImageView getImageView() {
        return imageView;
    }

    public void onLoading() {

        // The icon is hidden while loading, and endLoading does not show it again.
        placeHolder.setVisibility(GONE);
        icon.setVisibility(GONE);
        progressView.start();
        progressView.setVisibility(VISIBLE);
    }

    public void endLoading() {

        // Ending a load brings back the placeholder image but not the text icon.
        placeHolder.setVisibility(VISIBLE);
        progressView.stop();
        progressView.setVisibility(GONE);
    }

    public void gonePlaceHolder() {
        placeHolder.setVisibility(GONE);
        icon.setVisibility(GONE);
    }

    public void visiblePlaceHolder() {
        icon.setVisibility(GONE);
        if (placeHolder.getVisibility() != VISIBLE)
            placeHolder.setVisibility(VISIBLE);
    }

    /**
     * The girl, boy and monster variants share one order: stop loading, make sure the placeholder
     * shows, swap its image, and hide the text icon.
     */
    public void girlPlaceHolder() {
        endLoading();
        if (placeHolder.getVisibility() == GONE)
            placeHolder.setVisibility(VISIBLE);
        placeHolder.setImageResource(R.drawable.ic_girl_new);
        icon.setVisibility(GONE);
    }

    public void boyPlaceHolder() {
        endLoading();
        if (placeHolder.getVisibility() == GONE)
            placeHolder.setVisibility(VISIBLE);
        placeHolder.setImageResource(R.drawable.ic_boy_new);
        icon.setVisibility(GONE);
    }

    public void monsterPlaceHolder() {
        endLoading();
        if (placeHolder.getVisibility() == GONE)
            placeHolder.setVisibility(VISIBLE);
        placeHolder.setImageResource(R.drawable.ic_ninja_new);
        icon.setVisibility(GONE);
    }

    /**
     * color is a color resource id, not a color value, because it is resolved through
     * getResources().getColor. The placeholder image's visibility is left as it is.
     */
    public void customPlaceHolder(String iconName, @ColorRes int color) {
        if (icon.getVisibility() == GONE)
            icon.setVisibility(VISIBLE);
        // A null or empty name falls back to the default avatar icon string.
        if (!TextUtils.isEmpty(iconName)) {
            icon.setText(iconName);
        } else {
            icon.setText(getResources().getString(R.string.icon_cartooni_default_avatar));
        }
        icon.setTextColor(getResources().getColor(color));
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the density ratio: at 320 dpi, 100 px becomes 100 / 2 = 50 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }


    /**
     * Set the amount of padding in px around the circle outline.
     */
    public void setBorderWidth(final int width) {
        // The padding on the inner layout sets the ring width between the background circle and
        // the photo.
        flayout.setPadding(width, width, width, width);
    }

    public void setCustomBackground(int background) {
        flayout.setBackgroundResource(background);
    }

    public void hideProgressBar() {
        // INVISIBLE still takes up layout space and does not call stop on the bar, unlike
        // endLoading.
        progressView.setVisibility(View.INVISIBLE);
    }
}
