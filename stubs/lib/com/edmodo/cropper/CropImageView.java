// Stand-in for the cropper library's CropImageView (the served 1.0.1 lacks hasImageResized and
// setImageCropSize): shows a bitmap with a crop window that is moved by dragging inside it and
// sized by dragging a corner, optionally at a fixed aspect ratio, and cuts the window's part out
// of the bitmap at the set crop size.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Extends ImageView and draws its own crop window, whereas the library's CropImageView is a
 * FrameLayout holding an image view and a separate crop overlay view.
 */
public class CropImageView extends ImageView {

    private static final int GUIDELINES_ON_TOUCH = 1;
    private static final int GUIDELINES_ON = 2;

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int CORNER = 2;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final float touchRadius;
    private final float minWindowSize;

    private Bitmap bitmap;
    private final RectF imageRect = new RectF();
    private final RectF window = new RectF();
    private int guidelines = GUIDELINES_ON_TOUCH;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private int cropWidth;
    private int cropHeight;
    private boolean imageResized;

    private int touchMode = NONE;
    /** The window corner that stays put while the other one is dragged. */
    private float anchorX, anchorY;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minWindowSize = 40 * density;
        setScaleType(ScaleType.FIT_CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(0xFFFFFFFF);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setStrokeWidth(density);
        guidelinePaint.setColor(0xAAFFFFFF);
        shadePaint.setColor(0x99000000);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        resetWindow();
    }

    /**
     * Turns the image clockwise by the given degrees.
     */
    public void rotateImage(int degrees) {
        if (bitmap == null)
            return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * 0: no guidelines, 1: while the window is touched, 2: always.
     */
    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetWindow();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0)
            throw new IllegalArgumentException("aspect ratio must be positive");
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetWindow();
    }

    /**
     * The size in pixels of the cropped image; a crop larger than it is scaled down to it.
     */
    public void setImageCropSize(int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
    }

    /**
     * Tells that the bitmap shown is a scaled-down copy of the picture. Its crop is then also
     * scaled up to the crop size, so the result is as large as a crop of the full picture.
     */
    public void hasImageResized(boolean imageResized) {
        this.imageResized = imageResized;
    }

    /**
     * The part of the bitmap under the crop window, at the crop size where one is set.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null || window.isEmpty() || imageRect.isEmpty())
            return null;
        float scale = bitmap.getWidth() / imageRect.width();
        int x = clamp(Math.round((window.left - imageRect.left) * scale), 0, bitmap.getWidth() - 1);
        int y = clamp(Math.round((window.top - imageRect.top) * scale), 0, bitmap.getHeight() - 1);
        int width = clamp(Math.round(window.width() * scale), 1, bitmap.getWidth() - x);
        int height = clamp(Math.round(window.height() * scale), 1, bitmap.getHeight() - y);
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
        if (cropWidth > 0 && cropHeight > 0 && (imageResized || width > cropWidth || height > cropHeight))
            cropped = Bitmap.createScaledBitmap(cropped, cropWidth, cropHeight, true);
        return cropped;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
            resetWindow();
    }

    /**
     * The window becomes the largest one of the aspect ratio that fits the image, centred.
     */
    private void resetWindow() {
        imageRect.setEmpty();
        window.setEmpty();
        if (bitmap != null && getWidth() > 0) {
            imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(imageRect);
            imageRect.offset(getPaddingLeft(), getPaddingTop());
            window.set(imageRect);
            if (fixedAspectRatio) {
                float ratio = (float) aspectRatioX / aspectRatioY;
                float width = Math.min(imageRect.width(), imageRect.height() * ratio);
                float height = width / ratio;
                window.set(imageRect.centerX() - width / 2, imageRect.centerY() - height / 2,
                        imageRect.centerX() + width / 2, imageRect.centerY() + height / 2);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (window.isEmpty())
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = startTouch(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return touchMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MOVE)
                    moveWindow(x - lastX, y - lastY);
                else if (touchMode == CORNER)
                    dragCorner(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                invalidate();
                return true;
        }
        return false;
    }

    /**
     * A touch near a corner drags that corner against the opposite one; a touch inside moves the
     * window.
     */
    private int startTouch(float x, float y) {
        // Only the four corners and the inside can be grabbed here, whereas the library also lets
        // each of the four edges be dragged on its own.
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.left, window.bottom}, {window.right, window.bottom}};
        for (float[] corner : corners) {
            if (Math.hypot(x - corner[0], y - corner[1]) <= touchRadius) {
                anchorX = corner[0] == window.left ? window.right : window.left;
                anchorY = corner[1] == window.top ? window.bottom : window.top;
                return CORNER;
            }
        }
        return window.contains(x, y) ? MOVE : NONE;
    }

    private void moveWindow(float dx, float dy) {
        dx = Math.max(imageRect.left - window.left, Math.min(imageRect.right - window.right, dx));
        dy = Math.max(imageRect.top - window.top, Math.min(imageRect.bottom - window.bottom, dy));
        window.offset(dx, dy);
    }

    private void dragCorner(float x, float y) {
        boolean right = x >= anchorX;
        boolean down = y >= anchorY;
        float roomX = right ? imageRect.right - anchorX : anchorX - imageRect.left;
        float roomY = down ? imageRect.bottom - anchorY : anchorY - imageRect.top;
        float width = Math.min(Math.abs(x - anchorX), roomX);
        float height = Math.min(Math.abs(y - anchorY), roomY);
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            width = Math.min(Math.max(width, height * ratio), roomY * ratio);
            width = Math.min(width, roomX);
            width = Math.max(width, Math.min(minWindowSize, Math.min(roomX, roomY * ratio)));
            height = width / ratio;
        } else {
            width = Math.max(width, Math.min(minWindowSize, roomX));
            height = Math.max(height, Math.min(minWindowSize, roomY));
        }
        window.set(right ? anchorX : anchorX - width, down ? anchorY : anchorY - height,
                right ? anchorX + width : anchorX, down ? anchorY + height : anchorY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (window.isEmpty())
            return;
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, shadePaint);
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, shadePaint);
        if (guidelines == GUIDELINES_ON || (guidelines == GUIDELINES_ON_TOUCH && touchMode != NONE)) {
            for (int i = 1; i < 3; i++) {
                float gx = window.left + window.width() * i / 3;
                float gy = window.top + window.height() * i / 3;
                canvas.drawLine(gx, window.top, gx, window.bottom, guidelinePaint);
                canvas.drawLine(window.left, gy, window.right, gy, guidelinePaint);
            }
        }
        // Only the border is drawn around the window, whereas the library also draws thicker
        // corner marks on it.
        canvas.drawRect(window, borderPaint);
    }
}
