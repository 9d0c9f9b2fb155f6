/*
 * Read-only pair of an integer id and a description string.
 */
package ir.pellavo.model.rest;

public class Hint {

    private int id;
    private String description;

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

}
