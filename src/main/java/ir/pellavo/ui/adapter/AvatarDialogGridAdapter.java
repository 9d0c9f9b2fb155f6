/*
 * Shows store avatar items in a grid, with a badge on each cell: current avatar, bought, priced in
 * coins, or no badge. The constructor reads the bought items and the profile's avatar link from
 * DataBaseManager once. Later purchases or avatar changes therefore show only in a newly created
 * adapter. Tapping an image runs a click animation on the cell, then posts an AvatarSelected event
 * carrying the item on the default EventBus.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.AvatarSelected;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AvatarDialogGridAdapter extends BaseAdapter {
    private Context context;
    private List<StoreItem> items;
    private List<BoughtItem> boughtItems = new ArrayList<>();
    private String avatarImage = "";
    public AvatarDialogGridAdapter(Context context, List<StoreItem> items) {
        this.context = context;
        this.items = items;
        // Snapshot used by isBoughtItemAvailable; it is not reloaded while the adapter lives.
        boughtItems = DataBaseManager.getInstance().getBoughtItems();
        // Compared with each item's image URL to find the current avatar.
        avatarImage = DataBaseManager.getInstance().getProfile().getAvatarLink();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Any exception during binding is printed, and the view is returned in whatever state it
        // reached.
        try {
            ViewHolder viewHolder;
            if (view != null)
                viewHolder = (ViewHolder) view.getTag();
            else {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.row_avatar_grid, null);

                viewHolder.parent = (RelativeLayout) view.findViewById(R.id.parent);
                viewHolder.imgSticker = (ImageView) view
                        .findViewById(R.id.imgStickerBackground);
                viewHolder.txtStickerLock = (TextView) view
                        .findViewById(R.id.imgStickerItem);

                viewHolder.coinCount = (TextView) view.findViewById(R.id.coinCount);
                viewHolder.coinIcon = (TextView) view.findViewById(R.id.CoinIcon);
                viewHolder.coinCountContainer = (LinearLayout) view.findViewById(R.id.coinCountCointainer);
                view.setTag(viewHolder);
            }

            final StoreItem item = (StoreItem) getItem(position);

            if (item != null) {
                try {
                    // The context must be an Activity; image loading is skipped once that Activity
                    // is finishing.
                    if (!((Activity) context).isFinishing())
                        ImageLoaderHelper.loadSvgImage((Activity) context, item.getImageUrl(), viewHolder.imgSticker);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The current-avatar check wins over price, and both strings must be non-empty, so
                // an empty link never matches. Next, items with a nonzero cost that are not free
                // show a check on a bought background if bought, or else their cost in Persian
                // digits with a coin icon.
                if (!TextUtils.isEmpty(avatarImage) && !TextUtils.isEmpty(item.getImageUrl()) && avatarImage.equals(item.getImageUrl())) {
                    viewHolder.coinCountContainer.setBackgroundResource(R.drawable.select_avatar_bg);
                    viewHolder.coinCount.setVisibility(View.GONE);
                    viewHolder.coinIcon.setText(context.getString(R.string.icon_cartooni_checked));
                    viewHolder.coinIcon.setTextColor(ContextCompat.getColor(context, R.color.white));
                    viewHolder.coinCountContainer.setVisibility(View.VISIBLE);
                } else if (item.getCost() != 0 && !item.isFree()) {
                    if (isBoughtItemAvailable(item.getId())) {
                        viewHolder.coinCountContainer.setBackgroundResource(R.drawable.bought_avatar_bg);
                        viewHolder.coinCount.setVisibility(View.GONE);
                        viewHolder.coinIcon.setText(context.getString(R.string.icon_cartooni_checked));
                        viewHolder.coinIcon.setTextColor(ContextCompat.getColor(context, R.color.white));
                        viewHolder.coinCountContainer.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.coinCount.setVisibility(View.VISIBLE);
                        viewHolder.coinCount.setText(FontUtils.toPersianNumber(item.getCost()));
                        viewHolder.coinCountContainer.setBackgroundResource(R.drawable.avatar_coin_bg);
                        viewHolder.coinIcon.setText(context.getString(R.string.icon_cartooni_coins));
                        viewHolder.coinIcon.setTextColor(ContextCompat.getColor(context, R.color.black_transparent_50));
                        viewHolder.coinCountContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space in the layout.
                    viewHolder.coinCountContainer.setVisibility(View.INVISIBLE);
                }

                viewHolder.imgSticker.setVisibility(View.VISIBLE);
                viewHolder.imgSticker.setClickable(true);

                ViewHolder finalViewHolder = viewHolder;
                // The listener is set again on every bind, so a recycled cell posts the item now
                // at its position.
                viewHolder.imgSticker.setOnClickListener(v -> {
                        AnimationHelper.clickAnimation(finalViewHolder.parent, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new AvatarSelected(item));
                            }
                        });
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }

    class ViewHolder {
        RelativeLayout parent;
        ImageView imgSticker;
        TextView txtStickerLock;
        TextView coinCount;
        TextView coinIcon;
        LinearLayout coinCountContainer;
    }

    /**
     * Linear scan of the bought items by item id; an empty list returns false at once.
     */
    private boolean isBoughtItemAvailable(int id) {
        if (boughtItems.size() == 0) return false;

        for (BoughtItem item : boughtItems) {
            if (item.getItemId() == id)
                return true;
        }
        return false;
    }


}
