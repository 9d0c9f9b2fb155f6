package ir.pellavo.event;

/**
 * It has no fields, so listeners cannot tell which item was bought.
 */
public class StoreItemBought {
    // Events for when store items are bought.
}
