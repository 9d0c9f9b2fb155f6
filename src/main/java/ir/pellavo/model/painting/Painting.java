/*
 * Captures one drawn stroke as plain data: the points of a SerializablePath with their control
 * offsets zeroed, the paint's color and stroke width, a screen size value and an erasing flag.
 */
package ir.pellavo.model.painting;

import android.graphics.Paint;

import java.util.ArrayList;

public class Painting {
    private ArrayList<SerializablePath.Point> pathPoints;
    private int color;
    private float size;
    /**
     * Stored as given; nothing here scales the points by it.
     */
    private int userScreensize;
    private boolean superErasingMode;


    /**
     * Leaves superErasingMode false and otherwise matches the four-argument constructor.
     */
    public Painting(SerializablePath path, Paint paint, int userScreensize) {
        // getClearedPathPoints zeroes each point's dx and dy and returns the path's own list, so
        // later changes to the path also show up here.
        this.pathPoints = path.getClearedPathPoints();
        this.color = paint.getColor();
        this.size = paint.getStrokeWidth();
        this.userScreensize = userScreensize;
    }

    public Painting(SerializablePath path, Paint paint, int userScreensize, boolean superErasingMode) {
        this.pathPoints = path.getClearedPathPoints();
        this.color = paint.getColor();
        this.size = paint.getStrokeWidth();
        this.userScreensize = userScreensize;
        this.superErasingMode = superErasingMode;
    }

    public int getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    public ArrayList<SerializablePath.Point> getPathPoints() {
        return pathPoints;
    }

    public int getUserScreensize() {
        return userScreensize;
    }

    public boolean isSuperErasingMode() {
        return superErasingMode;
    }
}
