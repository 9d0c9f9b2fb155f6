/*
 * Reply shape whose errors map each key to a list of message strings, beside plain status, message
 * and sent strings.
 */
package ir.pellavo.model.rest;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;
import java.util.Map;

public class LostPasswordResponse {

    public LinkedTreeMap<String, List<String>> errors;
    public Map<String, Object> additionalProperties;
    public String message;
    public String status;
    public List<Object> error_data;
    public String sent;
}
