/*
 * Gson target for a response with two lists: store packages under the key store and coin packages
 * under the key zarrabkhune. Either list is null when its key is absent.
 */
package ir.pellavo.model.store;

import java.io.Serializable;
import java.util.List;

public class StoreItemsResponse implements Serializable {
    private List<StorePackage> store;
    private List<CoinPackage> zarrabkhune;

    public List<StorePackage> getStore() {
        return store;
    }

    public List<CoinPackage> getZarrabkhune() {
        return zarrabkhune;
    }
}
