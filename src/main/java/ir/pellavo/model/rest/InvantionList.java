/*
 * One list entry holding a user's integer id, name and picture string.
 */
package ir.pellavo.model.rest;

public class InvantionList {
    public int user_id;
    public String user_name;
    public String user_picture;
}
