/*
 * Read-only message record whose title, body, read flag, creation time and extra payload are all
 * kept as strings; the package-private fields are filled by deserialization and exposed through
 * getters.
 */
package ir.pellavo.model.rest;

import java.io.Serializable;

public class PulledMessage implements Serializable{

    String title;
    String body;
    String read;
    String created_time;
    String extra;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getRead() {
        return read;
    }

    public String getCreated_time() {
        return created_time;
    }

    public String getExtra() {
        return extra;
    }
}
