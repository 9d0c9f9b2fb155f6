/*
 * Single callback reporting the integer id of a selected category.
 */
package ir.pellavo.ui.Listener;

public interface CategorySelectedListener {
    public void onCategorySelected(int id);
}
