/*
 * Holds only a status string from an upload reply.
 */
package ir.pellavo.model.rest;

public class UploadSerializer {

    public String status;
}
