// Stand-in for the pinned-header list library's SectionedBaseAdapter (not served): lays sections
// out over a flat list, each section's header row followed by its item rows.
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {

    private static final int ITEM_VIEW_TYPE = 0;
    private static final int HEADER_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++)
            count += 1 + getCountForSection(section);
        return count;
    }

    /**
     * The section of a flat position, and the place in it: -1 for the section's header.
     */
    private int[] locate(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int size = 1 + getCountForSection(section);
            if (position < start + size)
                return new int[]{section, position - start - 1};
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + start);
    }

    /**
     * The item at a flat position; null for a header row.
     */
    @Override
    public Object getItem(int position) {
        int[] place = locate(position);
        return place[1] < 0 ? null : getItem(place[0], place[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] place = locate(position);
        return place[1] < 0 ? -1 : getItemId(place[0], place[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] place = locate(position);
        if (place[1] < 0)
            return getSectionHeaderView(place[0], convertView, parent);
        return getItemView(place[0], place[1], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        // Always two here, one item type and one header type; the library's sums
        // getItemViewTypeCount() and getSectionHeaderViewTypeCount(), which a subclass can
        // override.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Header rows can't be tapped.
     */
    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }
}
