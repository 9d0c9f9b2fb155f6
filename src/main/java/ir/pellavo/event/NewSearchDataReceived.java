/*
 * Event for paged search results, holding a type (GET_NEW_DATA or NEW_DATA_RECEIVED), a list of
 * SearchUserSerializer and a current page number.
 */
package ir.pellavo.event;

import ir.pellavo.model.rest.SearchUserSerializer;

import java.util.List;

public class NewSearchDataReceived {

    public static final int GET_NEW_DATA = 1;
    public static final int NEW_DATA_RECEIVED = 2;

    private int type;
    private List<SearchUserSerializer> data;
    private int currentPage;

    public NewSearchDataReceived(int type, List<SearchUserSerializer> data, int currentPage) {
        this.type = type;
        this.data = data;
        this.currentPage = currentPage;
    }

    public int getType() {
        return type;
    }

    public List<SearchUserSerializer> getData() {
        return data;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Leaves data null and currentPage 0, so handlers must not read the list from this form.
     */
    public NewSearchDataReceived(int type) {
        this.type = type;
    }

    /**
     * Leaves type 0, which matches neither constant, so handlers that branch on type treat it as
     * neither kind.
     */
    public NewSearchDataReceived(List<SearchUserSerializer> data, int currentPage) {
        this.data = data;
        this.currentPage = currentPage;
    }
}
