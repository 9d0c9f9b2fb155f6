/*
 * rate is typed Object, so a JSON number arrives as a Double through Gson.
 */
package ir.pellavo.model.rest;

public class RateResponse {
    public Object rate;

    public Object getRate() {
        return rate;
    }
}
