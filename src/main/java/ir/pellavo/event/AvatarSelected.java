/*
 * Event wrapping the StoreItem chosen in an avatar selection.
 */
package ir.pellavo.event;

import ir.pellavo.model.store.StoreItem;

public class AvatarSelected {

    private StoreItem storeItem;

    public AvatarSelected(StoreItem storeItem) {
        this.storeItem = storeItem;
    }

    public StoreItem getStoreItem() {
        return storeItem;
    }
}
