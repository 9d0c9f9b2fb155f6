/*
 * Checks the output size and pixel format of two Glide bitmap transformations on an 80×40 RGB_565
 * source. The circle crop gives a 40×40 square, the length of the shorter side, while rounded
 * corners keep 80×40. Both results come back as ARGB_8888.
 */
package ir.pellavo.helper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransformationsTest {

    @Test
    public void circleIsSquareOfShorterSideAndRoundedCornersKeepSize() {
        Bitmap wide = Bitmap.createBitmap(80, 40, Bitmap.Config.RGB_565);

        // Each transformation gets its own resource wrapping the same source bitmap, and the
        // requested 80×40 matches the source's size.
        Bitmap circle = new CropCircleTransformation(new BitmapPoolAdapter())
                .transform(BitmapResource.obtain(wide, new BitmapPoolAdapter()), 80, 40).get();
        assertEquals(40, circle.getWidth());
        assertEquals(40, circle.getHeight());
        // Outside the circle (and the rounded corners) stays transparent, so the result has alpha.
        assertEquals(Bitmap.Config.ARGB_8888, circle.getConfig());

        Resource<Bitmap> rounded = new RoundedCornersTransformations(RuntimeEnvironment.getApplication(), 10, 0)
                .transform(BitmapResource.obtain(wide, new BitmapPoolAdapter()), 80, 40);
        // The width and height are unchanged because rounding only paints the corners and crops
        // nothing.
        assertEquals(80, rounded.get().getWidth());
        assertEquals(40, rounded.get().getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, rounded.get().getConfig());
    }
}
