/*
 * It has one method with no arguments, so it can be a lambda target.
 */
package ir.pellavo.ui.customui.Listeners;

/**
 * Told when an animation has ended.
 */
public interface IEndAnimationLister {

    void endAnimation();
}
