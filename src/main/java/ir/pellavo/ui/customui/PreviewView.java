/*
 * Draws a short sample stroke in a chosen color and width, for example to preview a brush.
 * createPreview stores the color and size, fills a fixed list of pixel points if empty, clears the
 * drawing flag and asks for a redraw. onDraw then strokes a rounded path through those points once
 * and sets the flag again, so later redraws draw nothing until createPreview runs again.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ir.pellavo.model.painting.SerializablePath;
import ir.pellavo.util.Logger;

import java.util.ArrayList;

public class PreviewView extends RelativeLayout {

	private int size;
	private Context mContext;
	private int color;
	private ArrayList<float[]> pathPoints = new ArrayList<float[]>();
	/**
	 * True means no preview is pending; onDraw draws only while it is false.
	 */
	private boolean isDrawing = true;

	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// A layout skips onDraw unless told that it draws.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Only createPreview clears this flag, and it fills pathPoints first, so get(0) below has
		// a point to read.
		if (!isDrawing) {
			Paint mPaint = new Paint();
			mPaint.setColor(color);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(size);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			// Rounds corners between path segments with a 10 px radius so the stroke looks smooth.
			PathEffect pe = new CornerPathEffect(10);
			mPaint.setPathEffect(pe);
			mPaint.setAntiAlias(true);
			SerializablePath myPath = new SerializablePath(false);
			myPath.startWith(pathPoints.get(0)[0], pathPoints.get(0)[1]);
			for (float[] points : pathPoints) {
				Logger.d("Preview rootView", "point is x,y (" + points[0]
						+ "," + points[1] + ")");
				myPath.addPoint(points[0], points[1]);
				canvas.drawPath(myPath, mPaint);

			}
			// Setting the flag here makes each createPreview call produce a single drawn pass.
			isDrawing = true;
		}
	}



	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	private int addOpacity(int color){
		// Keeps the red, green and blue bytes and replaces alpha with 90; for 0xFF336699 the
		// result is argb(90, 0x33, 0x66, 0x99).
		int R = (color >> 16) & 0xFF;
		int G = (color >> 8) & 0xFF;
		int B = (color >> 0) & 0xFF;
		int A = 90;
		return Color.argb(A, R, G, B);
	}


	public void createPreview(int color, int size){
		this.color = color;
		this.size = size;
		isDrawing = false;
		initilizePoints();
		invalidate();
	}

	public void initilizePoints(){
		// The points are added only once, so repeated previews reuse the same shape in fixed pixel
		// coordinates.
		if (pathPoints.isEmpty()){

			pathPoints.add(new float[]{30  , 51});
			pathPoints.add(new float[]{50  , 45});
			pathPoints.add(new float[]{60  , 48});
			pathPoints.add(new float[]{70  , 56});
			pathPoints.add(new float[]{87  , 72});
			pathPoints.add(new float[]{96  , 80});
			pathPoints.add(new float[]{110 , 80});
			pathPoints.add(new float[]{118 , 74});
			pathPoints.add(new float[]{129 , 63});
			pathPoints.add(new float[]{135 , 55});
			pathPoints.add(new float[]{136 , 54});
		}


	}

}
