/*
 * Plain holder for an integer position, a starting multiplier and a duration; the no-argument
 * constructor leaves all four at zero.
 */
package ir.pellavo.model.painting;

public class Point {
    public int x;
    public int y;
    public float startingMultiplier;
    public int duration;

    public Point(int x, int y, float startingMultiplier, int duration) {
        this.x = x;
        this.y = y;
        this.startingMultiplier = startingMultiplier;
        this.duration = duration;
    }

    public Point() {
    }
}
