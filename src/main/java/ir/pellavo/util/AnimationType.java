/*
 * Four slide directions plus an option that skips animation.
 */
package ir.pellavo.util;

public enum AnimationType {
    BOTTOM,
    LEFT,
    RIGHT,
    TOP,
    WITHOUT_ANIMATION
}
