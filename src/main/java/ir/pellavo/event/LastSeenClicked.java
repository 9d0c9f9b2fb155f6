/*
 * Fieldless marker event; posting it is the whole signal.
 */
package ir.pellavo.event;

public class LastSeenClicked {
}
