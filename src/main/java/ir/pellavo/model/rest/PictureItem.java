/*
 * Holds one picture reference string in a public field.
 */
package ir.pellavo.model.rest;

public class PictureItem {
    public String userpicture;
}
