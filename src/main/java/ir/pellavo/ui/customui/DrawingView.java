/*
 * A square drawing surface that records finger strokes and shows movable text shapes as child
 * views. Each stroke is a path kept in one list, with the Paint used to draw it at the same index
 * in a second list, and onDraw replays both lists in order. onTouchEvent routes each gesture by
 * the current Mode: a handler starts a path on touch-down, extends it on move, and on touch-up
 * wraps it with its paint and the measured width into a Painting for the DrawingListener. Undo
 * moves the newest path and paint pair onto redo stacks, and the next touch after an undo empties
 * those stacks. Tapping a text shape moves it into an inflated transform wrapper for multi-touch
 * editing and moves it back out when it is deselected; each placement is then reported as a
 * UserShapeDrawing. The listener is called on every touch, so it must be set before the view gets
 * input.
 */
package ir.pellavo.ui.customui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.thuytrinh.android.collageviews.MultiTouchListener;

import ir.pellavo.R;
import ir.pellavo.anim.AnimUtils;
import ir.pellavo.model.painting.Painting;
import ir.pellavo.model.painting.SerializablePath;
import ir.pellavo.model.websocket.UserShapeDrawing;
import ir.pellavo.ui.Listener.DrawingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DrawingView extends RelativeLayout {

    //constants
    public static final int UNDO_MAXIMUM_COUNT = 20;//number of possible undo/redo actions
    /**
     * Height-to-width ratio used by onMeasure; at 1 the view is measured as a square.
     */
    private static final float SIZERATIO = 1f;
    //drawing path
    private SerializablePath currentPath;
    //drawing and canvas paint
    private Paint canvasPaint, currentPaint, simplErasePaint, superErasePaint;
    //canvas
    private Canvas drawCanvas;
    //brush sizes
    private float brushSize, lastBrushSize;
    //erase flag
    private boolean erase = false;
    //store Paths for undo:
    private List<SerializablePath> mPaths;
    /**
     * Parallel to mPaths: index i of both lists describes one stroke, so every add or remove has
     * to touch both lists together (see addPath and removePath).
     */
    private List<Paint> mPaints;
    //store undone Paths for redo:
    private List<SerializablePath> unDonePaths;
    /**
     * Parallel to unDonePaths, so undo and redo always move a path and its paint as a pair.
     */
    private List<Paint> unDonePaints;
    private Random random;
    /**
     * Width chosen in onMeasure, sent with every Painting and UserShapeDrawing and also used as
     * the center point when placing new shapes.
     */
    private int screenWidth;
    /**
     * Touch-down point of the current ruler line; each move redraws the segment from here.
     */
    private float lineOriginX, lineOriginY;

    //drawing mode
    private Mode mMode;
    /**
     * Base stroke color; resetPaint applies it to each new stroke's paint, adding reduced opacity
     * in some modes.
     */
    private int paintColor;
    private boolean allowDrawing = true;
    private boolean optimizePathsEnabled = true;
    private Context mContext;
    /**
     * When true, ruler lines get the same reduced opacity as marker strokes.
     */
    private boolean rulerHasOppocity = false;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        //get drawing area setup for interaction
        mPaths = new ArrayList<>();
        mPaints = new ArrayList<>();
        unDonePaths = new ArrayList<>();
        unDonePaints = new ArrayList<>();
        random = new Random();

        setupDrawing();
    }

    public List<SerializablePath> getMPaths() {
        return mPaths;
    }

    public void setOptimizePathsEnabled(boolean optimizePathsEnabled) {
        this.optimizePathsEnabled = optimizePathsEnabled;
    }

    public void setRulerHasOppocity(boolean hasOpacity) {
        this.rulerHasOppocity = hasOpacity;
    }


    public void setBoundingBoxListener(BoundingBoxListener boundingBoxListener) {
        this.boundingBoxListener = boundingBoxListener;
    }

    private BoundingBoxListener boundingBoxListener;


    public void setDrawingListener(DrawingListener drawingListener) {
        this.drawingListener = drawingListener;
    }

    private DrawingListener drawingListener;

    /**
     * Builds the initial paints. brushSize is still 0 when the constructor calls this, so the
     * first paint has a zero (hairline) stroke width until setBrushSize runs. mMode is still null
     * here, so onTouchEvent ignores touches until setMode is called.
     */
    private void setupDrawing() {
        lastBrushSize = brushSize;
        paintColor = getResources().getColor(R.color.color_default);

        currentPath = new SerializablePath(optimizePathsEnabled);
        //set up drawing
        currentPaint = new Paint();
        currentPaint.setColor(paintColor);
        currentPaint.setStrokeWidth(brushSize);
        currentPaint.setStyle(Paint.Style.STROKE);
        currentPaint.setStrokeJoin(Paint.Join.ROUND);
        currentPaint.setStrokeCap(Paint.Cap.ROUND);
        CornerPathEffect corEffect = new CornerPathEffect(10);
        currentPaint.setPathEffect(corEffect);
        currentPaint.setAntiAlias(true);


        // Simple erasing draws over strokes in the eraser color rather than clearing pixels; it is
        // stored as a normal path and paint pair, so undo can remove it.
        simplErasePaint = new Paint();
        simplErasePaint.setColor(getResources().getColor(R.color.white_eraser_color));
        simplErasePaint.setAntiAlias(true);
        simplErasePaint.setStrokeWidth(getResources().getInteger(R.integer.eraser_brush_size));
        simplErasePaint.setStyle(Paint.Style.STROKE);
        simplErasePaint.setStrokeJoin(Paint.Join.ROUND);
        simplErasePaint.setStrokeCap(Paint.Cap.ROUND);
        CornerPathEffect corEraserEffect = new CornerPathEffect(10);
        simplErasePaint.setPathEffect(corEraserEffect);
        simplErasePaint.setAntiAlias(true);


        // Same setup as the simple eraser but without the corner effect; used by the region-based
        // super eraser.
        superErasePaint = new Paint();
        superErasePaint.setColor(getResources().getColor(R.color.eraser_color));
        superErasePaint.setAntiAlias(true);
        superErasePaint.setStrokeWidth(getResources().getInteger(R.integer.eraser_brush_size));
        superErasePaint.setStyle(Paint.Style.STROKE);
        superErasePaint.setStrokeJoin(Paint.Join.ROUND);
        superErasePaint.setStrokeCap(Paint.Cap.ROUND);

        //set up canvas paint
        canvasPaint = new Paint(Paint.DITHER_FLAG);

        drawCanvas = new Canvas();

        //start off in draw mode
        allowDrawing = true;

    }

    /**
     * Builds a new Paint for each stroke instead of changing the shared one. Strokes already in
     * mPaints keep their own Paint objects, so color or size changes affect only later strokes.
     */
    private Paint resetPaint() {
        currentPaint = new Paint();
        /**
         * add alpha
         * and change size
         */
        if (mMode == Mode.MARKER) {
            currentPaint.setColor(addOpacity(paintColor));
        } else if (mMode == Mode.LINE_DRAWING) {
            if (rulerHasOppocity) {
                currentPaint.setColor(addOpacity(paintColor));
            } else {
                currentPaint.setColor(paintColor);
            }
        } else {
            currentPaint.setColor(paintColor);
        }

        currentPaint.setAntiAlias(true);
        currentPaint.setStrokeWidth(brushSize);
        currentPaint.setStyle(Paint.Style.STROKE);
        currentPaint.setStrokeJoin(Paint.Join.ROUND);
        currentPaint.setStrokeCap(Paint.Cap.ROUND);
        CornerPathEffect corEraserEffect = new CornerPathEffect(10);
        currentPaint.setPathEffect(corEraserEffect);
        currentPaint.setAntiAlias(true);

        return currentPaint;
    }

    /**
     * Keeps the RGB channels and sets alpha to 90 of 255. For example, 0xFF112233 becomes
     * 0x5A112233.
     */
    private int addOpacity(int color) {
        int transparentColor = Color.argb(90, Color.red(color), Color.green(color), Color.blue(color));
        return transparentColor;
    }

    //size assigned to view
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Draws every stored stroke with the paint at the same index; a stroke in progress is already
     * in the lists, so it shows while being drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mPaths.size(); i++) {
            canvas.drawPath(mPaths.get(i), mPaints.get(i));
        }
    }

    /**
     * Fits a square inside the measured space after padding is taken out. For example, with
     * 1080x1920 and no padding, 1080 > 1920 is false, so the result is 1080x1080; with 1920x1080
     * the first branch also gives 1080x1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measureWidth = getMeasuredWidth();
        int measureHeight = getMeasuredHeight();

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        int widthWithoutPadding = measureWidth - paddingWidth;
        int heightWithoutPadding = measureHeight - paddingHeight;

        int heightWithRatio = (int) (heightWithoutPadding * SIZERATIO);
        int widthWithRatio = (int) (widthWithoutPadding / SIZERATIO);

        int widthSize;
        int heightSize;


        if (widthWithoutPadding > heightWithRatio) {
            widthSize = heightWithRatio + paddingWidth;
            heightSize = measureHeight;
        } else {
            widthSize = measureWidth;
            heightSize = widthWithRatio + paddingHeight;
        }


        // Recorded here because outgoing drawings carry this width alongside their coordinates.
        screenWidth = widthSize;

        setMeasuredDimension(widthSize, heightSize);
    }

    //respond to touch interaction
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The listener is told a drawing started before allowDrawing is checked, so it hears about
        // touches even when drawing is disabled.
        drawingListener.onDrawingStart();

        // Any touch on the canvas first deselects the shape in the transform wrapper, putting it
        // back as a plain child.
        if (previousSelectedSticker != null) {
            removeShapeFromTransformLayout((RelativeLayout) previousSelectedSticker);
        }

        if (!allowDrawing) return false;

        // After an undo, a new touch starts a new branch of history, so the redo stacks are
        // emptied.
        if (undone) clearUndoStack();

        // Only four modes are routed here; SUPER_ERASING or a null mode returns false, so the
        // gesture is not consumed.
        if (mMode == Mode.PAINTING) {
            return onTouchPaintingMode(event);
        } else if (mMode == Mode.LINE_DRAWING) {
            return onTouchLineMode(event);
        } else if (mMode == Mode.SIMPLE_ERASING) {
            return onTouchSimpleErasingMode(event);
        } else if (mMode == Mode.MARKER) {
            return onTouchMarkerMode(event);
        }
        return false;
    }

    /**
     * getAction is not masked, so secondary-pointer events fall to default and return false; only
     * single-pointer down, move and up are handled.
     */
    private boolean onTouchPaintingMode(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        //respond to down, move and up events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The path is added to the lists at touch-down so onDraw shows it while the finger
                // moves; it is sent to the listener only at touch-up.
                currentPath = new SerializablePath(optimizePathsEnabled);
                currentPaint = resetPaint();

                this.addPath(currentPath, currentPaint);
                //start new line & add handle point
                currentPath.startWith(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                //add touch line
                currentPath.addPoint(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                Painting painting = new Painting(currentPath, currentPaint, screenWidth);
                drawingListener.onDrawingRoundEnd(painting);

                break;
            default:
                return false;
        }
        //redraw
        invalidate();
        return true;
    }

    /**
     * Same flow as painting mode, but every stroke shares the single simplErasePaint object
     * instead of getting a fresh paint.
     */
    private boolean onTouchSimpleErasingMode(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        //respond to down, move and up events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new SerializablePath(optimizePathsEnabled);
                this.addPath(currentPath, simplErasePaint);
                //start new line & add handle point
                currentPath.startWith(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                //add touch line
                currentPath.addPoint(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                Painting painting = new Painting(currentPath, simplErasePaint, screenWidth);
                drawingListener.onDrawingRoundEnd(painting);
                break;
            default:
                return false;
        }
        //redraw
        invalidate();
        return true;
    }

    /**
     * Same down, move and up flow as painting mode; resetPaint gives marker strokes the reduced
     * alpha from addOpacity.
     */
    private boolean onTouchMarkerMode(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        //respond to down, move and up events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new SerializablePath(optimizePathsEnabled);
                currentPaint = resetPaint();

                this.addPath(currentPath, currentPaint);
                //start new line & add handle point
                currentPath.startWith(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                //add touch line
                currentPath.addPoint(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                Painting painting = new Painting(currentPath, currentPaint, screenWidth);
                drawingListener.onDrawingRoundEnd(painting);
                break;
            default:
                return false;
        }

        //redraw
        invalidate();
        return true;
    }

    /**
     * Ruler mode: the path always holds one straight segment from the touch-down point to the
     * current finger position.
     */
    private boolean onTouchLineMode(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        //respond to down, move and up events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lineOriginX = touchX;
                lineOriginY = touchY;
                currentPath = new SerializablePath(optimizePathsEnabled);
                currentPaint = resetPaint();

                this.addPath(currentPath, currentPaint);
                break;
            case MotionEvent.ACTION_MOVE:
                // Clearing before each move keeps only the latest segment instead of adding a new
                // line for every move event.
                currentPath.saveReset();
                currentPath.moveTo(lineOriginX, lineOriginY);
                currentPath.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                // The final segment is rebuilt through startWith and finishWith before the
                // Painting is made, so the sent path ends exactly at the lift point.
                currentPath.saveReset();
                currentPath.startWith(lineOriginX, lineOriginY);
                currentPath.finishWith(touchX, touchY);
                Painting painting = new Painting(currentPath, currentPaint, screenWidth);
                drawingListener.onDrawingRoundEnd(painting);
                break;
            default:
                return false;
        }
        //redraw
        invalidate();
        return true;
    }

    /**
     * Erases by shape overlap: at touch-up the eraser path is compared with every stored path, and
     * those it touches are removed.
     */
    private boolean onTouchSuperErasingMode(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new SerializablePath(optimizePathsEnabled);
                this.addPath(currentPath, superErasePaint);
                //start new line & add handle point
                currentPath.startWith(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                //add touch line
                currentPath.addPoint(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                currentPath.finishWith(touchX, touchY);
                // The extra true argument sets this Painting apart from an ordinary stroke for the
                // listener.
                Painting painting = new Painting(currentPath, superErasePaint, screenWidth, true);
                drawingListener.onDrawingRoundEnd(painting);

                // Both paths are turned into regions clipped to the view bounds; quickReject is a
                // cheap bounds test, and op with INTERSECT returns true only when the overlap is
                // non-empty.
                Region viewRegion = new Region(0, 0, getWidth(), getHeight());
                //indices of the paths that intersect the eraser path
                ArrayList<Integer> mList = new ArrayList<>();

                for (int i = 0; i < mPaths.size(); i++) {
                    Region r1 = new Region();
                    r1.setPath(currentPath, viewRegion);

                    Region r2 = new Region();
                    r2.setPath(mPaths.get(i), viewRegion);

                    if (!r1.quickReject(r2) && r1.op(r2, Region.Op.INTERSECT)) {
                        // A collision has occurred
                        mList.add(i);
                    }
                }

                for (Integer c : mList) {
                    removePath(c);
                }
                // The eraser path was appended at touch-down, so removing the last entry drops the
                // eraser stroke from the canvas.
                removePath(mPaints.size() - 1);
                break;
            default:
                return false;
        }
        //redraw
        invalidate();
        return true;
    }

    /**
     * Removes the same index from both lists to keep paths and paints aligned.
     */
    private void removePath(int index) {
        mPaths.remove(index);
        mPaints.remove(index);
    }

    /**
     * Appends to both lists together; onDraw relies on the two lists having equal length.
     */
    private void addPath(SerializablePath mPath, Paint paint) {
        mPaths.add(mPath);
        mPaints.add(paint);
    }

    //update color
    public void setColor(String newColor) {
        //set color

        setColor(Color.parseColor(newColor));
    }

    //update color
    public void setColor(int newColor) {
        //set color
        invalidate();
        // Color.parseColor in the String overload throws IllegalArgumentException for strings it
        // cannot parse, such as a malformed hex value.
        paintColor = newColor;
        // The explicit setColor after resetPaint leaves this paint at full paintColor; each later
        // stroke gets its paint from resetPaint again at touch-down.
        currentPaint = resetPaint();
        currentPaint.setColor(paintColor);
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mMode) {
        this.mMode = mMode;
    }

    public boolean isInPaintingMode() {
        return mMode == Mode.PAINTING;
    }

    public int getPaintColor() {
        return paintColor;
    }

    //update size
    public void setBrushSize(float newSize) {
        // Converts density-independent pixels to screen pixels; for example, 5 dp on a display
        // with density 2.0 gives a 10 px stroke.
        float pixelAmount =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize,
                        getResources().getDisplayMetrics());
        brushSize = pixelAmount;
        currentPaint = resetPaint();
        currentPaint.setStrokeWidth(brushSize);

    }

    //get and set last size
    public void setLastBrushSize(float lastSize) {
        lastBrushSize = lastSize;
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    //set erase true or false
    public void setErase(boolean isErase) {
        erase = isErase;
        // The transfer mode is set only on the Paint held right now; resetPaint builds new paints
        // without one, so later strokes do not carry it.
        if (erase) currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        else currentPaint.setXfermode(null);
    }

    //allow drawing
    public void setAllowDrawing(boolean allowDraw) {
        allowDrawing = allowDraw;
    }


    /**
     * =============undo and redo functionality=============
     **/

    public void undo() {
        // Moves the newest stroke to the redo stacks; once 20 strokes are waiting for redo, or
        // nothing is left to undo, a toast is shown instead.
        try {
            if (mPaths.size() > 0 && unDonePaths.size() < UNDO_MAXIMUM_COUNT) {
                unDonePaths.add(mPaths.remove(mPaths.size() - 1));
                unDonePaints.add(mPaints.remove(mPaints.size() - 1));
                // Tells onTouchEvent that the next touch must clear the redo stacks.
                undone = true;
                invalidate();
            } else {
                Toaster.toast(getContext(), getContext().getString(R.string.undoLimitReachToast), Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void redo() {
        //redo
        try {
            // Takes from the end of the redo stacks, so strokes come back in reverse order of
            // their undo.
            if (unDonePaths.size() > 0) {
                mPaths.add(unDonePaths.remove(unDonePaths.size() - 1));
                mPaints.add(unDonePaints.remove(unDonePaints.size() - 1));
                invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by undo and cleared by clearUndoStack; it lets redo keep working until the next touch on
     * the canvas.
     */
    private boolean undone;

    private void clearUndoStack() {
        unDonePaths.clear();
        unDonePaints.clear();
        undone = false;
    }

    /**
     *===================bounding box===================
     */
    private SparseArray<ShapeView> shapes = new SparseArray<>();
    private ImageView dragHandle;

    /**
     * The transform wrapper that holds the selected shape, or null before any selection; it holds
     * the wrapper, not the shape itself.
     */
    private View previousSelectedSticker;

    /**
     * The id comes from Random in [0, 1000000) and is the key in shapes and the tag id sent with
     * the shape. The shape is added invisible and set up in post(), after layout, so its measured
     * size is known when it is centered.
     */
    public void drawShape(String text) {
        final int id = random.nextInt(1000000);
        final float combinedPosition = screenWidth / 2f;

        final ShapeView shape = new ShapeView(mContext);
        addView(shape);
        shapes.put(id, shape);
        shape.setVisibility(INVISIBLE);
        post(() -> {
            shape.setText(text);
            shape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ShapeView.DEFAULT_TEXT_SIZE);

            // This also replaces paintColor, so strokes drawn afterwards use this color until
            // setColor is called again.
            paintColor = getResources().getColor(R.color.black_gray);
            shape.setTextColor(paintColor);

            // Both axes use half of screenWidth because the view is square. For example, width
            // 1080 and a 200x80 shape give a translation of (440, 500).
            shape.setTranslationX(combinedPosition - shape.getWidth() / 2f);
            shape.setTranslationY(combinedPosition - shape.getHeight() / 2f);

            shape.setShadowLayer(3.0f, 0, 3.0f, getResources().getColor(R.color.app_shadow));

            shape.setOnClickListener(shapeOnClickListener);
            shape.setId(R.id.drawingShapes);

            shape.setTagId(id);

            shape.setVisibility(VISIBLE);
            AnimUtils.animateJumpIn(shape);
            // The new shape's first placement is sent as soon as it appears.
            sendShape(shape);
        });

    }

    /**
     * The color sent is the shape's current text color, together with screenWidth.
     */
    public void sendShape(ShapeView shape) {
        UserShapeDrawing userShapeDrawing = new UserShapeDrawing(
                shape.getTagId(),
                shape.getPivotX(),
                shape.getPivotY(),
                shape.getTranslationX(),
                shape.getTranslationY(),
                shape.getScaleX(),
                shape.getScaleY(),
                shape.getRotation(),
                shape.getText().toString(),
                shape.getTextSize(),
                shape.getCurrentTextColor(),
                screenWidth);
        drawingListener.onDrawingShapeEnd(userShapeDrawing);
    }

    /**
     * Toggles selection. A tap with nothing selected wraps the shape; a tap on the current wrapper
     * unwraps it; a tap on another shape unwraps the old one and wraps the new one.
     */
    private OnClickListener shapeOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (previousSelectedSticker == null) {
                addShapeToTransformLayout(view);
            } else {
                if (previousSelectedSticker == view) {
                    removeShapeFromTransformLayout((RelativeLayout) view);
                } else {
                    removeShapeFromTransformLayout((RelativeLayout) previousSelectedSticker);
                    addShapeToTransformLayout(view);
                }
            }
        }
    };

    /**
     * The wrapper is sized to the shape plus padding on each side and takes the shape's transform,
     * shifted back by the padding so the shape stays in place. For example, a 200x80 shape with 16
     * px padding gets a 232x112 wrapper. The shape is then moved inside it with an identity
     * transform.
     */
    private void addShapeToTransformLayout(View shape) {
        if (boundingBoxListener != null) {
            boundingBoxListener.onShapeAddToBoundingBox(shape);
        }
        currentShape = shape;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final int padding = getResources().getDimensionPixelSize(R.dimen.sticker_padding);
        final RelativeLayout transformLayout = (RelativeLayout) inflater.inflate(R.layout.transform_layout, this, false);
        addView(transformLayout, new RelativeLayout.LayoutParams(shape.getWidth() + padding * 2, shape.getHeight() + padding * 2));
        transformLayout.setRotation(shape.getRotation());
        transformLayout.setTranslationX(shape.getTranslationX() - padding);
        transformLayout.setTranslationY(shape.getTranslationY() - padding);
        transformLayout.setScaleX(shape.getScaleX());
        transformLayout.setScaleY(shape.getScaleY());

        View removeBtn = transformLayout.findViewById(R.id.transform_deleteBtn);
        // The listener hears about the removal and the id leaves shapes right away, while the
        // views are detached only when the jump-out animation ends.
        removeBtn.setOnClickListener(view -> {
            Animator animator = AnimUtils.animateJumpOut(transformLayout);

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    transformLayout.removeView(shape);
                    removeView(transformLayout);
                    previousSelectedSticker = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            if (boundingBoxListener != null) {
                boundingBoxListener.onShapeRemovedFromBoundingBox(shape);
            }

            shapes.remove(((ShapeView) shape).getTagId());

        });

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        params.setMargins(padding, padding, padding, padding);

        // The shape has to leave this layout before it can be added to the wrapper, because a view
        // can have only one parent.
        removeView(shape);

        shape.setTranslationX(0);
        shape.setTranslationY(0);
        shape.setScaleX(1);
        shape.setScaleY(1);
        shape.setRotation(0);

        transformLayout.addView(shape, params);

        // Keeps the handles above the shape, which was added after the wrapper was inflated.
        transformLayout.findViewById(R.id.handles).bringToFront();
        infiniteAnimation = AnimUtils.animateFlash(transformLayout.findViewById(R.id.border));

        // Taps now reach the wrapper, which carries shapeOnClickListener, so a second tap
        // deselects.
        shape.setOnClickListener(null);
        shape.setClickable(false);

        // From here on, the MultiTouchListener moves, scales and rotates the wrapper rather than
        // the shape.
        transformLayout.setOnTouchListener(new MultiTouchListener());
        transformLayout.setOnClickListener(shapeOnClickListener);

        previousSelectedSticker = transformLayout;
    }

    /**
     * Reverses addShapeToTransformLayout: the shape is moved back to this layout and takes the
     * wrapper's transform, shifted forward by the padding. Its final placement is then sent, the
     * flashing border stops and the wrapper is removed.
     */
    private void removeShapeFromTransformLayout(RelativeLayout transformLayout) {

        currentShape = null;

        // Remove border and handle
        try {
            View shape = transformLayout.findViewById(R.id.drawingShapes);

            transformLayout.removeView(shape);

            LayoutParams params = new LayoutParams(shape.getWidth(), shape.getHeight());

            params.setMargins(0, 0, 0, 0);
            addView(shape, params);

            final int padding = getResources().getDimensionPixelSize(R.dimen.sticker_padding);
            shape.setTranslationX(transformLayout.getTranslationX() + padding);
            shape.setTranslationY(transformLayout.getTranslationY() + padding);
            shape.setScaleX(transformLayout.getScaleX());
            shape.setScaleY(transformLayout.getScaleY());
            shape.setRotation(transformLayout.getRotation());
            shape.setOnClickListener(shapeOnClickListener);
            sendShape((ShapeView) shape);
            if (infiniteAnimation != null) {
                infiniteAnimation.cancel();
            }

            if (boundingBoxListener != null) {
                boundingBoxListener.onShapeRemovedFromBoundingBox(shape);
            }

            removeView(transformLayout);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void removeTransform() {
        removeShapeFromTransformLayout((RelativeLayout) previousSelectedSticker);
    }

    /**
     * Clears the stroke lists, the redo stacks and the shape map when the view leaves the window;
     * child views are not removed here.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unDonePaints.clear();
        unDonePaths.clear();

        mPaints.clear();
        mPaths.clear();

        shapes.clear();
    }

    public ChangeShapeColor getColorListener() {
        return changeShapeColor;
    }

    public void setOppocityToLineDrawing(boolean val) {
        this.rulerHasOppocity = val;
    }

    /**
     * Flashing border animation of the current wrapper; it is cancelled when the shape is
     * unwrapped.
     */
    private ObjectAnimator infiniteAnimation;
    /**
     * Scales selectedView by how far the finger moves from its center. Touch-down records the
     * center, the start point and the start distance; each move sets scale to current distance /
     * start distance × start scale. For example, 150 / 100 × 1 gives 1.5. The handle is then moved
     * to center plus half the scaled size.
     */
    private View.OnTouchListener handleTouchListener = new View.OnTouchListener() {
        float startR, startX, startY, centerX, centerY, startScale;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                centerX = (selectedView.getLeft() + selectedView.getRight()) / 2f;
                centerY = (selectedView.getTop() + selectedView.getBottom()) / 2f;
                startX = event.getRawX() - dragHandle.getX() + centerX;
                startY = event.getRawY() - dragHandle.getY() + centerY;
                startR = (float) Math.hypot(event.getRawX() - startX, event.getRawY() - startY);
                startScale = selectedView.getScaleX();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float curR = (float) Math.hypot(event.getRawX() - startX, event.getRawY() - startY);
                float scale = curR / startR * startScale;
                selectedView.setScaleX(scale);
                selectedView.setScaleY(scale);
                dragHandle.setX(centerX + selectedView.getWidth() / 2f * scale);
                dragHandle.setY(centerY + selectedView.getHeight() / 2f * scale);
            }
            return true;
        }
    };

    /**
     * Adds a 15x15 scale handle placed below the tapped view and moved to its bottom-right corner,
     * and makes that view the target of handleTouchListener.
     */
    private View.OnClickListener shapeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dragHandle = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.scale_handle, DrawingView.this, false);
            LayoutParams params = new LayoutParams(15, 15);
            params.addRule(BELOW, v.getId());
            addView(dragHandle, params);
            selectedView = (ShapeView) v;
            dragHandle.setLeft(selectedView.getRight());
            dragHandle.setTop(selectedView.getBottom());
        }
    };
    private ShapeView selectedView;
    /**
     * The shape inside the open wrapper; set on wrap and cleared on unwrap, so color changes reach
     * only the selected shape.
     */
    private View currentShape;
    public interface BoundingBoxListener {
        void onShapeAddToBoundingBox(View shape);

        void onShapeRemovedFromBoundingBox(View shape);
    }

    public interface ChangeShapeColor {
        void onColorChanged(int color);
    }

    /**
     * Recolors the text of the selected shape, or does nothing when none is selected; the cast
     * throws ClassCastException if that view is not a TextView.
     */
    public ChangeShapeColor changeShapeColor = new ChangeShapeColor() {
        @Override
        public void onColorChanged(int color) {
            if (currentShape != null) {
                TextView sticker = (TextView) currentShape;
                sticker.setTextColor(color);
            }
        }
    };

    public enum Mode {
        MARKER,
        PAINTING,
        LINE_DRAWING,
        SUPER_ERASING,
        SIMPLE_ERASING
    }
}
