/*
 * Public string fields holding profile values with names such as given_name, family_name and
 * picture.
 */
package ir.pellavo.model.rest;

public class GoogleProfile {
    public String gender;
    public String locale;
    public String name;
    public String given_name;
    public String family_name;
    public String picture;
    public String link;
    public String id;
}
