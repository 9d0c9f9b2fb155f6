/*
 * Binds a list of CoinPackage entries to row_coin_package rows, each showing an icon, a coin
 * count, a price and, for discounted packages, the old price and the discount percent. The row
 * whose index equals failedPurchasePosition shows a retry label on a different background in place
 * of the price. Tapping any row passes a callback to AnimationHelper.clickAnimation, and that
 * callback posts a BuyItem with the row's position and package on the default EventBus. setItems
 * and setFailedPurchasePosition both call notifyDataSetChanged, so each change redraws every
 * visible row.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.event.BuyItem;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CoinPackageAdapter extends BaseAdapter {

    /**
     * Starts as an empty list, so getCount returns 0 until setItems is called. setItems stores the
     * caller's list itself rather than a copy.
     */
    private List<CoinPackage> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts at -1, which matches no row index, so no row is drawn in the retry state until
     * setFailedPurchasePosition is called.
     */
    private int failedPurchasePosition = -1;

    public CoinPackageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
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
    public View getView(final int position, View v, ViewGroup parent) {
        CoinViewHolder holder;
        // A recycled row normally carries its holder as the tag. If the tag cast throws, a fresh
        // row is inflated and tagged, so the binding below always has a valid holder.
        if (v == null) {
            v = inflater.inflate(R.layout.row_coin_package, null);
            holder = new CoinViewHolder(v);
            v.setTag(holder);
        } else {
            try {
                holder = (CoinViewHolder) v.getTag();
            } catch (Exception e) {
                e.printStackTrace();
                v = inflater.inflate(R.layout.row_coin_package, null);
                holder = new CoinViewHolder(v);
                v.setTag(holder);
            }
        }
        final CoinPackage item = (CoinPackage) getItem(position);
        ImageLoaderHelper.loadCircleImage(context, item.getImageLink(), holder.icon);
        // An empty count clears the field, so a recycled row cannot keep the previous package's
        // count.
        if (!item.getCoinCountText(context).equals("")) {
            holder.coinCount.setText(FontUtils.toPersianNumber(item.getCoinCountText(context)));
        } else holder.coinCount.setText("");
        // The price is always written first. The failed-purchase branch below may then overwrite
        // it with the retry label.
        holder.packageCost.setText(item.getCostString(context));
        // Both branches set visibility because recycled rows keep their earlier state. INVISIBLE
        // still reserves the space, so rows with and without a discount keep the same layout.
        if (item.hasDiscount()) {
            holder.oldCostContainer.setVisibility(View.VISIBLE);
            holder.packageOldCost.setText(item.getOldCostString(context));
            holder.discountContainer.setVisibility(View.VISIBLE);
            holder.discountPercent.setText(item.getDiscountPercentText(context));
        } else {
            holder.oldCostContainer.setVisibility(View.INVISIBLE);
            holder.discountContainer.setVisibility(View.INVISIBLE);
        }
        // The failed row gets a 2dp top padding and a retry text styled with an icon glyph. It
        // falls back to the plain retry string when the builder is null or building it throws.
        if (position == failedPurchasePosition) {
            holder.packageCost.setPadding(0, GeneralHelper.dipToPx(context.getResources(), 2), 0, 0);
            try {
                SpannableStringBuilder builder = ViewUtils.getStyledText(context, context.getString(R.string.retry),
                        R.string.font_iransans, context.getResources().getDimension(R.dimen.textsize_small),
                        context.getString(R.string.icon_material_refresh), R.string.font_icon_material,
                        context.getResources().getDimension(R.dimen.textsize_medium));
                if (builder != null) {
                    holder.packageCost.setText(builder);
                } else holder.packageCost.setText(context.getString(R.string.retry));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    holder.packageCost.setText(context.getString(R.string.retry));

                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
            ViewUtils.setBackground(context.getResources(), holder.packageCost, R.color.app_blue_medium,
                    R.drawable.result_score_purple_bg);
        } else {
            // Resets the padding and background that an earlier retry-state binding may have left
            // on this recycled view.
            holder.packageCost.setPadding(0, 0, 0, 0);
            holder.packageCost.setBackgroundResource(R.drawable.btn_green_selector);
        }
        // The listener is set on every bind, so it captures this call's position and item rather
        // than those of whatever the view showed before.
        v.setOnClickListener((View clicked) ->
                AnimationHelper.clickAnimation(clicked, () -> {
                    Logger.d("StoreFragment", "Buy Coin Event Sent");
                    EventBus.getDefault().post(new BuyItem(position, item));
                }));
        return v;
    }

    /**
     * Keeps the caller's list by reference, so later changes made to that list affect getCount and
     * getItem.
     */
    public void setItems(List<CoinPackage> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Passing -1, or any index outside the list, leaves no row in the retry state.
     */
    public void setFailedPurchasePosition(int position) {
        this.failedPurchasePosition = position;
        notifyDataSetChanged();
    }

    /**
     * Holds the row's child views, looked up once at inflation, so that binding does not repeat
     * findViewById.
     */
    public class CoinViewHolder {
        private ImageView icon;
        private TextView coinCount;
        private TextView packageCost;
        private TextView packageOldCost;
        private TextView discountPercent;
        private View oldCostContainer;
        private View discountContainer;

        private CoinViewHolder(View v) {
            coinCount = (TextView) v.findViewById(R.id.coinCount);
            packageCost = (TextView) v.findViewById(R.id.packageCost);
            packageOldCost = (TextView) v.findViewById(R.id.packageOldCost);
            discountPercent = (TextView) v.findViewById(R.id.discountPercent);
            icon = (ImageView) v.findViewById(R.id.coinIcon);
            oldCostContainer = v.findViewById(R.id.oldCostContainer);
            discountContainer = v.findViewById(R.id.discountPercentContainer);
        }
    }
}
