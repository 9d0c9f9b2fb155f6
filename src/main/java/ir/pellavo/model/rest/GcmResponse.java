/*
 * Holds success and failure counts and a list of results, each carrying an error string.
 */
package ir.pellavo.model.rest;

import java.io.Serializable;
import java.util.List;

public class GcmResponse implements Serializable {

    public int success;
    public int failure;
    public List<Results> results;

    class Results {
        public String error;
    }

}
