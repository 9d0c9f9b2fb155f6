/*
 * Callback fired on each countdown frame once few seconds remain.
 */
package ir.pellavo.anim;

public interface IMidTimeListener {
    void  midTime();
}
