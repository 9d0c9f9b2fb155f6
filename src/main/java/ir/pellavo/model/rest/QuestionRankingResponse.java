/*
 * Wraps the list of top-ranked users read from a ranking reply.
 */
package ir.pellavo.model.rest;

import java.util.List;

public class QuestionRankingResponse {

    private List<UserSerializer> tops;

    public List<UserSerializer> getTops() {
        return tops;
    }

}
