/*
 * Shows the non-free items of a store package as list rows. It marks items that have a bought
 * entry whose expireTime is later than currentTime. Such rows are dimmed, show a check mark, and
 * show the time left instead of the cost. currentTime starts as the device clock, and a server
 * timestamp request started in the constructor replaces it and redraws the list when it succeeds.
 * The bought entries are loaded once from DataBaseManager at construction. disableAll is shared
 * state set during binding: once true, every row is drawn dimmed. Taps on rows without a live
 * bought entry go to the click listener through a click animation.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.rest.ServerTime;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.model.store.StorePackage;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.dialogs.StoreItemListDialogFragment;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StoreItemsSimpleAdapter extends BaseAdapter {

    private StorePackage storePackage;
    private StoreItem[] storeItems;
    private Context context;
    /**
     * This is the reference time for expiry checks. It starts as the device clock and is replaced
     * only when the server timestamp arrives. Until then, rows are judged against local time.
     */
    private long currentTime = System.currentTimeMillis();
    private List<BoughtItem> boughtItems = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private StoreItemListDialogFragment.ClickListener clickListener;
    /**
     * This is set to true only inside isBoughtItemAvailable. It affects both how every row is
     * drawn and how multiplier-package taps are answered.
     */
    private boolean disableAll;

    /**
     * The timestamp request is started first. Its callback may come after construction and then
     * redraws the list. Sorting uses checkForItemsLockState, while row state uses the bought
     * entries, so the order and the dimming come from two separate sources.
     */
    public StoreItemsSimpleAdapter(StorePackage storePackage, Context context, StoreItemListDialogFragment.ClickListener listener) {
        getTimeStamp();
        boughtItems = DataBaseManager.getInstance().getBoughtItems();
        this.storePackage = storePackage;
        this.storeItems = sortByLockItem(storePackage.getItems());
        this.context = context;
        this.clickListener = listener;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_store_item_simple, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final StoreItem item = getItem(position);
        try {
            viewHolder.title.setText(item.getTitle());
            viewHolder.description.setText(item.getDescription());

            // Icon and multiplier are set only for items without sub items. The multiplier is made
            // visible when it is above 0 and is hidden otherwise.
            viewHolder.multiplier.setVisibility(View.GONE);
            if (!item.hasSubItems()) {
                // The item's own icon character wins. Otherwise the package icon is used, and both
                // are tinted with the package color. If parseColor is given an unparseable color
                // string, it throws IllegalArgumentException, which the catch below swallows,
                // leaving the rest of the row unbound. For example, a multiplier of 3 shows as "x"
                // followed by 3 in Persian digits.
                String iconCharacter = item.hasIconFontCharacter() ? item.getIcon() : storePackage.getIconFontCharacter();
                viewHolder.icon.setText(iconCharacter);
                viewHolder.icon.setTextColor(Color.parseColor(storePackage.getColor()));
                if (item.getIconFontMultiplier() > 0) {
                    viewHolder.multiplier.setText("x" + FontUtils.toPersianNumber(item.getIconFontMultiplier()));
                    viewHolder.multiplier.setTextColor(Color.parseColor(storePackage.getColor()));
                    viewHolder.multiplier.setVisibility(View.VISIBLE);
                }
            }
            viewHolder.cost.setText(FontUtils.toPersianNumber(item.getCost()));
            // The time background is reset on every bind because recycled rows may carry any
            // earlier state.
            ViewUtils.setBackground(context.getResources(), viewHolder.timeContainer, R.color.app_blue, R.drawable.result_score_purple_bg);

            // With disableAll set, even rows with no bought entry are dimmed. setTime then leaves
            // their time difference at 0 and hides the time container again.
            if (isBoughtItemAvailable(item.getId()) || disableAll) {
                viewHolder.detailContainer.setAlpha(0.5f);
                viewHolder.multiplier.setAlpha(0.5f);
                viewHolder.icon.setAlpha(0.5f);
                viewHolder.cost.setVisibility(View.INVISIBLE);
                viewHolder.timeLeft.setVisibility(View.VISIBLE);
                viewHolder.timeContainer.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                setTime(item.getId(), viewHolder.timeLeft, viewHolder.timeContainer);
            } else {
                viewHolder.detailContainer.setAlpha(1f);
                viewHolder.multiplier.setAlpha(1f);
                viewHolder.icon.setAlpha(1f);
                viewHolder.cost.setVisibility(View.VISIBLE);
                viewHolder.timeLeft.setVisibility(View.INVISIBLE);
                viewHolder.timeContainer.setVisibility(View.INVISIBLE);
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            // The checks run at tap time. While disableAll is set, a multiplier-package item only
            // shows the hasMultiplier message. Any other item without a live bought entry still
            // reaches the listener after the animation.
            viewHolder.parent.setOnClickListener(v -> {
                if (item.getPackageId() == StoreItem.MULTIPLIER_PACKAGE_ID && disableAll) {
                    Toaster.toast(context, context.getString(R.string.hasMultiplier));
                } else if (!isBoughtItemAvailable(item.getId())) {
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

    public StoreItem[] getItems() {
        return storeItems;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The remaining time is measured against System.currentTimeMillis(), not currentTime, and
     * converted to whole seconds. If several entries match the id, the last one wins, because the
     * loop does not stop. It shows the largest unit that is at least 1. For example, 90,000 s
     * gives 1 day, 5,400 s gives 1 hour, 1,800 s gives 30 minutes, and 59 s gives 0 minutes. With
     * no matching entry, or with a difference of 0 or less, the container is hidden.
     */
    private void setTime(int id, TextView timeLeft, View timeContainer) {

        long timeDiff = 0;
        for (BoughtItem item : boughtItems) {
            if (item.getItemId() == id) {
                long expireTime = item.getExpireTime();
                timeDiff = (expireTime - System.currentTimeMillis()) / 1000;
            }
        }

        if (timeDiff > 0) {
            long days = timeDiff / (24 * 60 * 60);
            if (days >= 1) {
                // The number and the unit string are concatenated first, and the whole string then
                // goes through toPersianNumber.
                timeLeft.setText(FontUtils.toPersianNumber(days + context
                        .getString(R.string.day)));
            } else {
                long hours = timeDiff / (60 * 60);
                if (hours >= 1) {
                    timeLeft.setText(FontUtils.toPersianNumber(hours + context
                            .getString(R.string.hour)));
                } else {
                    long min = timeDiff / 60;
                    timeLeft.setText(FontUtils.toPersianNumber(min + context
                            .getString(R.string.min)));
                }
            }
        } else {
            timeContainer.setVisibility(View.INVISIBLE);
        }
    }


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

    private void getTimeStamp() {

        // On success, the server timestamp replaces currentTime and the list is redrawn, so rows
        // are checked again against the new time. On failure, the device clock value stays in use.
        ServiceHelper.getInstance().getTimeStamp(new Callback<ServerTime>() {
            @Override
            public void success(ServerTime serverTime, Response response) {
                currentTime = serverTime.getTimestamp();
                notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

    }

    /**
     * True only when a bought entry with this id has expireTime (ms) later than currentTime.
     * Side effect: a matching type 4 entry sets disableAll and triggers a redraw. Nothing in this
     * class sets disableAll back to false.
     */
    private boolean isBoughtItemAvailable(int id) {

        // This shortcut gives the same false result the loop would give for an empty list. An
        // expired entry with a matching id does not end the search, so a later live entry with the
        // same id still counts.
        if (boughtItems.size() == 0) {
            return false;
        }

        for (BoughtItem item : boughtItems) {
            if (item.getItemId() == id) {
                if (item.getExpireTime() > currentTime) {
                    if (item.getType() == 4) {
                        disableAll = true;
                        notifyDataSetChanged();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This holds the row's child views so recycled rows skip findViewById. Each cast must match
     * the view type in row_store_item_simple.
     */
    class ViewHolder {

        private RelativeLayout parent;
        private TextView icon;
        private TextView title;
        private LinearLayout detailContainer;
        private TextView description;
        private TextView cost;
        private LinearLayout timeContainer;
        private TextView timeLeft;
        private TextView multiplier;
        private RelativeLayout checkBox;

        public ViewHolder(View view) {
            parent = (RelativeLayout) view.findViewById(R.id.parent);
            checkBox = (RelativeLayout) view.findViewById(R.id.checkbox);
            icon = (TextView) view.findViewById(R.id.itemIcon);
            multiplier = (TextView) view.findViewById(R.id.multiplier);
            title = (TextView) view.findViewById(R.id.itemTitle);
            detailContainer = (LinearLayout) view.findViewById(R.id.detailContainer);
            description = (TextView) view.findViewById(R.id.itemDescription);
            cost = (TextView) view.findViewById(R.id.cost);
            timeContainer = (LinearLayout) view.findViewById(R.id.timeContainer);
            timeLeft = (TextView) view.findViewById(R.id.timeLeft);
        }
    }
}
