/*
 * A count plus a list of InvantionList entries; the count is stored separately from the list's
 * size.
 */
package ir.pellavo.model.rest;

import java.util.List;

public class InvantionSerializer {
    public int count;
    public List<InvantionList> list;
}
