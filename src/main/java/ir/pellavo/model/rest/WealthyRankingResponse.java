/*
 * Gson response wrapping the list of top users found under the "tops" key.
 */
package ir.pellavo.model.rest;

import java.util.List;

public class WealthyRankingResponse {
    private List<UserSerializer> tops;

    public List<UserSerializer> getTops() {
        return tops;
    }
}
