/*
 * Lists more-option rows, setting each item's icon and text into two TextViews and reusing
 * recycled rows through a ViewHolder tag.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.model.MoreOptionItem;

import java.util.ArrayList;
import java.util.List;

public class MoreOptionListAdapter extends BaseAdapter {

    /**
     * The empty default is always replaced by the constructor argument, so a null argument leaves
     * the list null.
     */
    private List<MoreOptionItem> moreOptionItems = new ArrayList<>();
    private Context context;

    public MoreOptionListAdapter(Context context, List<MoreOptionItem> moreOptionItems) {
        this.context = context;
        this.moreOptionItems = moreOptionItems;
    }

    @Override
    public int getCount() {
        return moreOptionItems.size();
    }

    @Override
    public MoreOptionItem getItem(int i) {
        return moreOptionItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            // The context must be an Activity, since its inflater is reached by a cast. Inflating
            // against parent without attaching keeps the row's layout params.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.row_more_option, parent, false);
            holder = new ViewHolder();
            holder.icon = (TextView) view.findViewById(R.id.icon);
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Both views are set on every bind, so a recycled row never keeps a previous item's icon
        // or text.
        holder.icon.setText(moreOptionItems.get(i).getIcon());
        holder.title.setText(moreOptionItems.get(i).getText());

        return view;
    }

    private class ViewHolder {
        TextView title;
        TextView icon;
    }

}
