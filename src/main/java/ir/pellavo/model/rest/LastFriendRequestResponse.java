/*
 * Gson-bound holder for a single name string read from a REST reply.
 */
package ir.pellavo.model.rest;

public class LastFriendRequestResponse {
    public String name;
}
