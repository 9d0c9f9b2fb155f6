package ir.pellavo.event;

/**
 * Marker event with no fields. Listeners react to its type alone.
 */
public class OnTap {
    // this event indicates user has tapped or clicked in game
}
