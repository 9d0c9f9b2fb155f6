/*
 * Stateless static helpers, each acting only on the view, activity or context passed in.
 * getDeviceSizeCategory underlies isSmallPhone, isTablet and getPackageGridNumColumns.
 * setBackground resolves a colour and hands over to setBackgroundWithColor, and getStyledText
 * builds its text through append, one styled part at a time. The system UI helpers work on the
 * window's decor view, and HideSystemUiOnVisibilityChange reuses hideSystemUi.
 */
package ir.pellavo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * View helpers: the device size classes that layouts adapt to, tinted backgrounds, text with an
 * icon-font icon, bitmaps read from and written to files, and the full-screen system UI.
 */
public class ViewUtils {

    /**
     * Ordered by size so that isTablet can test with >= TABLET.
     */
    private static final int SMALL_PHONE = 1;
    private static final int PHONE = 2;
    private static final int LARGE_PHONE = 3;
    private static final int TABLET = 4;
    private static final int LARGE_TABLET = 5;

    /**
     * 1 small phone, 2 phone, 3 large phone, 4 tablet, 5 large tablet. The screen size class gives
     * the first three; a large screen at least 600 dp wide both ways is a tablet, an extra-large
     * one a large tablet.
     */
    public static int getDeviceSizeCategory(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        // The mask keeps only the size bits of screenLayout; normal and undefined sizes fall to
        // PHONE.
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return SMALL_PHONE;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // Example: a large screen whose smallest width is 540 dp is a large phone, and one
                // of 720 dp is a tablet.
                return configuration.smallestScreenWidthDp >= 600 ? TABLET : LARGE_PHONE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return LARGE_TABLET;
            default:
                return PHONE;
        }
    }

    public static boolean isSmallPhone(Activity activity) {
        return getDeviceSizeCategory(activity) == SMALL_PHONE;
    }

    public static boolean isTablet(Activity activity) {
        return getDeviceSizeCategory(activity) >= TABLET;
    }

    /**
     * Store packages per row: two on a phone, three on a tablet.
     */
    public static int getPackageGridNumColumns(Activity activity) {
        return isTablet(activity) ? 3 : 2;
    }

    /**
     * The drawable, tinted with the colour resource, as the view's background.
     */
    public static void setBackground(Resources resources, View view, int colorRes, int drawableRes) {
        setBackgroundWithColor(resources, view, resources.getColor(colorRes), drawableRes);
    }

    /**
     * The drawable, tinted with the colour value, as the view's background.
     */
    public static void setBackgroundWithColor(Resources resources, View view, int color, int drawableRes) {
        // mutate gives this drawable its own state, so the tint does not show on other views that
        // use the same resource.
        Drawable drawable = resources.getDrawable(drawableRes).mutate();
        // A GradientDrawable gets a new fill and keeps its shape and stroke; any other drawable is
        // painted over with SRC_IN, which keeps its opaque shape and replaces its colours.
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        view.setBackgroundDrawable(drawable);
    }

    /**
     * A rectangle filled with one colour resource and edged, borderWidth dp wide, with another.
     */
    public static void setBackgroundAndBorder(Resources resources, View view, int fillColorRes, int borderColorRes, int borderWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(resources.getColor(fillColorRes));
        // borderWidth is in dp and rounded to whole pixels, so 2 dp at a density of 1.5 gives a 3
        // px stroke.
        drawable.setStroke(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth,
                resources.getDisplayMetrics())), resources.getColor(borderColorRes));
        view.setBackgroundDrawable(drawable);
    }

    /**
     * The text in one font and size, a space, then the icon in an icon font and size. The fonts
     * are asset paths held in string resources; sizes are pixels. Null if a font can't be read.
     */
    public static SpannableStringBuilder getStyledText(Context context, String text, int fontRes, float textSize,
                                                       String icon, int iconFontRes, float iconSize) {
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The space belongs to the text part, so it takes the text's font and size.
            append(builder, text + " ", Typeface.createFromAsset(context.getAssets(), context.getString(fontRes)), textSize);
            append(builder, icon, Typeface.createFromAsset(context.getAssets(), context.getString(iconFontRes)), iconSize);
            return builder;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void append(SpannableStringBuilder builder, String part, final Typeface typeface, float size) {
        // Each span covers only the part just appended, from start to the new end;
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from taking this style.
        int start = builder.length();
        builder.append(part);
        // The typeface is set both for measuring and for drawing, so the measured width matches
        // the glyphs drawn.
        builder.setSpan(new MetricAffectingSpan() {
            @Override
            public void updateMeasureState(TextPaint paint) {
                paint.setTypeface(typeface);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setTypeface(typeface);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan takes whole pixels here, so size is rounded; 14.6 becomes 15.
        builder.setSpan(new AbsoluteSizeSpan(Math.round(size)), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Whether dark text reads better on the colour than white, by its perceived brightness.
     */
    public static boolean isColorBright(int color) {
        // The weights are per thousand for red, green and blue. Pure yellow gives (255·299 +
        // 255·587) / 1000 = 225, which is bright, while pure red gives 76, which is not; the
        // cut-off is 160.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 160;
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null, which is turned into an IOException so that callers
        // deal with a single failure path.
        if (in == null) throw new IOException("Cannot open " + uri);
        try {
            // The stream is closed even when decoding throws; data that can't be decoded gives a
            // null bitmap.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bitmap as a JPEG at the given quality to a new file in the cache directory.
     * Null if it could not be written.
     */
    public static File writeBitmapToFile(Context context, Bitmap bitmap, int quality) {
        // Each call makes a new file named by the current time in milliseconds; nothing here
        // deletes it.
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Full screen: status and navigation bars hidden until the user swipes them back for a
     * moment.
     */
    public static void hideSystemUi(Activity activity) {
        // The layout flags keep content laid out as if the bars were gone, so it does not jump
        // when they show; the sticky immersive flag makes bars brought back by a swipe hide again
        // on their own.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showSystemUi(Activity activity) {
        // Clears every flag that hideSystemUi set, all at once.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Hides the bars again whenever they come back.
     */
    public static void HideSystemUiOnVisibilityChange(final Activity activity) {
        // This replaces any listener the decor view already had.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // A cleared FULLSCREEN bit means the bars are visible again.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemUi(activity);
            }
        });
    }

    public static void setKeyboardVisibility(Activity activity, boolean visible) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Without a focused view the decor view stands in, so hiding still has a window token.
        if (view == null) view = activity.getWindow().getDecorView();
        if (visible) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
