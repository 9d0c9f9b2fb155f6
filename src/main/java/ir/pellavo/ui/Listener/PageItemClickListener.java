/*
 * Single callback reporting a clicked item's page name and page id.
 */
package ir.pellavo.ui.Listener;

public interface PageItemClickListener {
    public void onPageItemClicked(String itemPageName, int itemPageId);
}
