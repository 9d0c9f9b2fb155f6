/*
 * Shows the non-free items of a store package as list rows and sends taps on available items to a
 * click listener. The constructor drops free items and reorders the rest by
 * DataBaseManager.checkForItemsLockState, so rows that report false come first. getView binds one
 * recycled row through a ViewHolder. For each row and again at tap time, it queries the same lock
 * state. A row reporting true is dimmed, shows its check mark and strike line, and hides its cost.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.model.store.StorePackage;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.dialogs.StoreItemListDialogFragment;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreItemsComplexAdapter extends BaseAdapter {

    private int subItemSize;
    private Context context;
    private StoreItem[] storeItems;
    private LayoutInflater layoutInflater;
    private StoreItemListDialogFragment.ClickListener clickListener;
    private int globalPaddingSmall;

    /**
     * Resources and the inflater are read once here so that getView does not look them up per row.
     * The item array is fixed at construction, so a lock state that changes later moves no row
     * until a new adapter is built.
     */
    public StoreItemsComplexAdapter(StorePackage storePackage, Context context, StoreItemListDialogFragment.ClickListener listener) {
        this.context = context;
        clickListener = listener;
        layoutInflater = LayoutInflater.from(context);
        subItemSize = (context.getResources().getDimensionPixelSize(R.dimen.store_sub_item_size));
        globalPaddingSmall = context.getResources().getDimensionPixelSize(R.dimen.global_padding_small);
        this.storeItems = sortByLockItem(storePackage.getItems());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_store_item_complex, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The item is captured as final so the click lambda below acts on this position's item
        // even after the row view is recycled.
        final StoreItem item = getItem(position);
        try {
            viewHolder.title.setText(item.getTitle());
            viewHolder.description.setText(item.getDescription());

            viewHolder.cost.setText(FontUtils.toPersianNumber(item.getCost()));
            // This clears any child views that a recycled row still holds from its earlier item.
            // Nothing is added back here.
            viewHolder.iconsLayout.removeAllViews();
            if (DataBaseManager.getInstance().checkForItemsLockState(item.getId())) {
                viewHolder.packageNameContainer.setAlpha(0.5f);
                viewHolder.iconsLayout.setAlpha(0.5f);
                viewHolder.itemContainer.setClickable(false);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.line.setVisibility(View.VISIBLE);
                viewHolder.cost.setVisibility(View.INVISIBLE);

            } else {
                viewHolder.packageNameContainer.setAlpha(1f);
                viewHolder.iconsLayout.setAlpha(1f);
                viewHolder.itemContainer.setClickable(true);
                viewHolder.line.setVisibility(View.INVISIBLE);
                viewHolder.cost.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            // The lock state is queried again when the row is tapped rather than taken from the
            // bind above, so the tap uses the database state at that moment.
            viewHolder.itemContainer.setOnClickListener(v -> {
                if (!DataBaseManager.getInstance().checkForItemsLockState(item.getId())) {
                    AnimationHelper.clickAnimation(v, () -> {
                        clickListener.onItemClicked(item.getId(), position, item);
                    });
                } else {
                    Toaster.toast(context, context.getString(R.string.alreadyBoughtFromStore));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return storeItems.length;
    }

    @Override
    public StoreItem getItem(int position) {
        return storeItems[position];
    }

    /**
     * This returns the adapter's own array, not a copy, in the sorted display order.
     */
    public StoreItem[] getItems() {
        return storeItems;
    }

    /**
     * Free items are dropped. Items reporting false are each inserted at index 0, so they end up
     * in reverse input order. Items reporting true are appended in input order. For example, input
     * A(false), B(true), C(false) gives [C, A, B], and an all-free package gives an empty array
     * and zero rows.
     */
    private StoreItem[] sortByLockItem(StoreItem[] storeItems) {
        List<StoreItem> items = new ArrayList<>();
        for (StoreItem item : storeItems) {
            if (!item.isFree()) {
                if (!DataBaseManager.getInstance().checkForItemsLockState(item.getId())) {
                    items.add(0, item);
                } else {
                    items.add(item);
                }
            }
        }
        StoreItem[] newItems = new StoreItem[items.size()];
        items.toArray(newItems);
        return newItems;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    /**
     * This holds the row's child views so recycled rows skip findViewById. Each cast must match
     * the view type in row_store_item_complex, or a ClassCastException is thrown on inflation.
     */
    class ViewHolder {

        private LinearLayout iconsLayout;
        private RelativeLayout packageNameContainer;
        private TextView cost;
        private TextView description;
        private TextView title;
        private RelativeLayout itemContainer;
        private RelativeLayout checkBox;
        private View line;

        public ViewHolder(View view) {
            itemContainer = (RelativeLayout) view.findViewById(R.id.parent);
            iconsLayout = (LinearLayout) view.findViewById(R.id.iconsLayout);
            title = (TextView) view.findViewById(R.id.itemTitle);
            description = (TextView) view.findViewById(R.id.itemDescription);
            cost = (TextView) view.findViewById(R.id.cost);
            line = view.findViewById(R.id.boughtLine);
            checkBox = (RelativeLayout) view.findViewById(R.id.checkbox);
            packageNameContainer = (RelativeLayout) view.findViewById(R.id.packageNameContainer);
        }
    }
}
