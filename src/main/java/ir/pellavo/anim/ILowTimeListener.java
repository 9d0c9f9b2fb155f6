/*
 * Callback fired once when a countdown reaches its last few seconds.
 */
package ir.pellavo.anim;

public interface ILowTimeListener {
    void lowTime();
}
