package ir.pellavo.model.painting;

import android.graphics.Path;

import ir.pellavo.core.NinjaApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SerializablePath extends Path implements Serializable {
    static final long serialVersionUID = 727632232983L; // the ID assigned to this class of objects
    /**
     * Shared by all instances and computed on the first construction only. 0 means not yet
     * computed.
     */
    private static float optimizeThreshold = 0.0f;
    private final float MINIMUM_OPTIMIZE_THRESHOLD_PX = 10.0f;
    private final int SMOOTHING_BUFFER_SIZE = 4;
    private int bufferCounter = 0;
    private boolean optimizeEnabled; //do I want to optimize the path when it's being drawn?
    private ArrayList<Point> pathPoints = new ArrayList<>();

    public SerializablePath(boolean optimizeEnabled) {
        this.optimizeEnabled = optimizeEnabled;

        if (SerializablePath.optimizeThreshold == 0.0f) {
            SerializablePath.optimizeThreshold = calculateOptimizeThreshold();
        }


    }

    public ArrayList<Point> getPathPoints() {
        return pathPoints;
    }

    /**
     * We should massage the path resolution depending on screen density
     */
    private float calculateOptimizeThreshold() {
        // Needs the application context to be available whenever the first path is built.
        float density = NinjaApp.getAppContext().getResources().getDisplayMetrics().density;

        // Density 3.0 gives 10 * 3 / 1.19 ≈ 25.2 px. Density 2.0 gives 10 * 2 / 1.4 ≈ 14.3 px.
        // Below 1.75 the threshold stays 10 px.
        if (density >= 2.5) {
            return MINIMUM_OPTIMIZE_THRESHOLD_PX * (density / 1.19f);
        } else if (density >= 1.75) {
            return MINIMUM_OPTIMIZE_THRESHOLD_PX * (density / 1.4f);
        } else {
            return MINIMUM_OPTIMIZE_THRESHOLD_PX;
        }
    }

    private void addPathPoint(Point p) {
        pathPoints.add(p);
    }

    public void startWith(float x, float y) {
        this.moveTo(x, y);
        addPathPoint(new Point(x, y));
    }

    /**
     * Adds a point to the path, smoothing the curve once enough points are buffered
     */
    public void addPoint(float x, float y) {
        Point newP = new Point(x, y);
        // Before startWith nothing is stored, so the point is dropped and nothing is drawn.
        if (pathPoints != null && pathPoints.size() > 0) {
            Point previousPoint = pathPoints.get(pathPoints.size() - 1);

            float dx = Math.abs(x - previousPoint.x);
            float dy = Math.abs(y - previousPoint.y);

            //save the point to path if we're not using optimization or if it's far from the previous point in the array
            if (!optimizeEnabled || pointsAreNotClose(dx, dy)) {
                this.addPathPoint(newP);
                // Only points that are kept advance the counter.
                bufferCounter++;
            }

            //when we have enough points, construct the curve
            if (bufferCounter >= SMOOTHING_BUFFER_SIZE) {
                smoothPath();
                bufferCounter = 0;
            } else {
                // This runs even when the point was not stored, so the drawn path can reach
                // positions missing from pathPoints until the next rebuild.
                lineTo(x, y);
            }
        }
    }

    public void finishWith(float x, float y) {
        Point newP = new Point(x, y);
        // A single stored point means a tap.
        if (pathPoints.size() == 1) {
            //this is a dot; shift the end point so start and end are not equal
            Point firstPoint = pathPoints.get(0);
            if (newP.x == firstPoint.x && newP.y == firstPoint.y) {
                newP.x = newP.x + 1;
            }

            addPathPoint(newP);
            this.lineTo(newP.x, newP.y);
        } else {
            //this is a line and we need to finish it with a point.
            addPathPoint(new Point(x, y));
            smoothPath();
        }
    }

    /**
     * Requires 1 <= i < size. Uses the previous point as the control and the midpoint of the two
     * points as the end, both scaled. Example: p2 (0,0), p1 (10,20), multiplier 2 gives control
     * (0,0) and end (10,20).
     */
    public void drawPoint(int i, List<Point> pointBuffer, float multiplier) {
        Point p1 = pointBuffer.get(i);
        Point p2 = pointBuffer.get(i - 1);

        float dx = Math.abs(p1.x - p2.x);
        float dy = Math.abs(p1.y - p2.y);

        //check if we need to draw a line or not
        if (!optimizeEnabled || pointsAreNotClose(dx, dy)) {
            this.quadTo(p2.x * multiplier, p2.y * multiplier, ((p1.x + p2.x) / 2) * multiplier, ((p1.y + p2.y) / 2) * multiplier);
        }
    }

    public void drawPoint(int i, List<Point> pointBuffer) {
        drawPoint(i, pointBuffer, 1.0f);
    }

    /**
     * Throws IndexOutOfBoundsException when no points are stored. reset discards everything drawn
     * so far, so the curve is rebuilt from scratch.
     */
    public void smoothPath() {
        this.reset();
        Point firstPoint = pathPoints.get(0);

        this.moveTo(firstPoint.x, firstPoint.y);
        //create the curve

        for (int i = 1; i < pathPoints.size(); i++) {
            drawPoint(i, pathPoints);
        }
    }

    /**
     * One axis reaching the threshold is enough. Movement along a single axis still counts.
     */
    public boolean pointsAreNotClose(float dx, float dy) {
        return dx >= optimizeThreshold || dy >= optimizeThreshold;
    }

    /**
     * Clears both the drawing and the stored points. bufferCounter keeps its value.
     */
    public void saveReset() {
        super.reset();
        pathPoints.clear();
    }

    /**
     * Zeroes the offsets in place and returns the live list, not a copy.
     */
    public ArrayList<Point> getClearedPathPoints() {
        clearUnwantedData();
        return pathPoints;
    }

    private void clearUnwantedData() {
        for (Point point : pathPoints) {
            point.dx = 0;
            point.dy = 0;
        }
    }

    public static class Point implements Serializable {
        public float x;
        public float y;
        /**
         * Offset of the control point from this point
         */
        public float dx;
        public float dy;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Position plus offset. For example, x 10 with dx 3 gives 13.
         */
        public float getControlPointX() {
            return x + dx;
        }

        public float getControlPointY() {
            return y + dy;
        }
    }
}
