/*
 * Binds a list of store packages where each row's item type picks one of two layouts: type 44 uses
 * a coin package row and every other type uses a store package row. Coin rows show the icon, coin
 * count, price and optional discount, and tapping one posts a BuyItem event on the default
 * EventBus with the row position and converted package. Store rows show a title, either an image
 * or an icon-font glyph on a coloured circle, and a detail text, and tapping one opens the avatars
 * dialog or a store list dialog. setItems replaces the data and triggers a rebind.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.event.BuyItem;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.store.CoinStorePackage;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class StoreAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount is 0 until setItems supplies data.
     */
    private List<CoinStorePackage> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private FragmentManager fragmentManager;

    public StoreAdapter(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's view type is the item's own type value, which getView compares against 44.
        return getItem(position).getItemType();
    }

    @Override
    public CoinStorePackage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each package's id, unlike the fixed 0 used in the sticker grid.
        return getItem(position).getId();
    }

    /**
     * Dispatches purely on the item type, so a package's type decides which layout and holder
     * class it gets.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // item type 44 is a coin package
        if (getItemViewType(position) == 44) {
            return getCoinView(position, convertView, parent);
        } else {
            return getStoreView(position, convertView, parent);
        }
    }

    /**
     * Builds or rebinds a coin package row, reusing convertView only when it carries a
     * CoinViewHolder.
     */
    public View getCoinView(final int position, View convertView, ViewGroup parent) {
        CoinViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.row_coin_package, null);
            holder = new CoinViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled view may carry a StoreViewHolder from the other layout. The cast then
            // throws, and a fresh coin row is inflated instead.
            try {
                holder = (CoinViewHolder) view.getTag();
            } catch (Exception e) {
                e.printStackTrace();
                view = inflater.inflate(R.layout.row_coin_package, null);
                holder = new CoinViewHolder(view);
                view.setTag(holder);
            }
        }

        final CoinStorePackage item = getItem(position);
        ImageLoaderHelper.loadCircleImage(context, item.getImageLink(), holder.icon);
        // An empty coin count text is shown as empty rather than being passed through the
        // Persian-digit conversion.
        if (!item.getCoinCountText(context).equals("")) {
            holder.coinCount.setText(FontUtils.toPersianNumber(item.getCoinCountText(context)));
        } else {
            holder.coinCount.setText("");
        }
        holder.packageCost.setText(item.getCostString(context));

        // Old price and discount appear only for discounted packages. Otherwise they are made
        // INVISIBLE, so the row keeps the same height and alignment.
        if (item.hasDiscount()) {
            holder.oldCostContainer.setVisibility(View.VISIBLE);
            holder.packageOldCost.setText(item.getOldCostString(context));
            holder.discountContainer.setVisibility(View.VISIBLE);
            holder.discountPercent.setText(item.getDiscountPercentText(context));
        } else {
            holder.oldCostContainer.setVisibility(View.INVISIBLE);
            holder.discountContainer.setVisibility(View.INVISIBLE);
        }

        // Padding and background are reset on every bind, so a recycled row shows the same green
        // price button as a new one.
        holder.packageCost.setPadding(0, 0, 0, 0);
        holder.packageCost.setBackgroundResource(R.drawable.btn_green_selector);

        // The click runs the press animation first and posts the BuyItem event only from its
        // completion callback.
        view.setOnClickListener(v -> AnimationHelper.clickAnimation(v, () -> {
            Logger.d("StoreFragment", "Buy Coin Event Sent");
            EventBus.getDefault().post(
                    new BuyItem(position, item.convertToCoinPackage()));
        }));

        return view;
    }

    public class CoinViewHolder {
        private ImageView icon;
        private TextView coinCount;
        private TextView packageCost;
        private TextView packageOldCost;
        private TextView discountPercent;
        private View oldCostContainer;
        private View discountContainer;

        private CoinViewHolder(View view) {
            coinCount = (TextView) view.findViewById(R.id.coinCount);
            packageCost = (TextView) view.findViewById(R.id.packageCost);
            packageOldCost = (TextView) view.findViewById(R.id.packageOldCost);
            discountPercent = (TextView) view.findViewById(R.id.discountPercent);
            icon = (ImageView) view.findViewById(R.id.coinIcon);
            oldCostContainer = view.findViewById(R.id.oldCostContainer);
            discountContainer = view.findViewById(R.id.discountPercentContainer);
        }
    }

    /**
     * Builds or rebinds a store package row, with the same recovery as getCoinView when the
     * recycled tag holds the other holder type.
     */
    public View getStoreView(final int position, View convertView, ViewGroup parent) {

        StoreViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.row_store_package, null);
            holder = new StoreViewHolder(view);
            view.setTag(holder);
        } else {
            try {
                holder = (StoreViewHolder) view.getTag();
            } catch (Exception e) {
                e.printStackTrace();
                view = inflater.inflate(R.layout.row_store_package, null);
                holder = new StoreViewHolder(view);
                view.setTag(holder);
            }
        }

        final CoinStorePackage item = getItem(position);

        holder.title.setText(item.getTitle());

        // An image package shows only the PNG view. Otherwise the glyph and coloured circle are
        // shown and the PNG view is hidden.
        if (item.hasImage()) {

            holder.iconPng.setVisibility(View.VISIBLE);
            holder.iconTxt.setVisibility(View.GONE);
            holder.coloredCircle.setVisibility(View.GONE);

            ImageLoaderHelper.loadCircleImage(context, item.getImageUrl(), holder.iconPng);

        } else {
            holder.iconTxt.setVisibility(View.VISIBLE);
            holder.coloredCircle.setVisibility(View.VISIBLE);
            holder.iconPng.setVisibility(View.GONE);

            holder.iconTxt.setText(item.getIconFontCharacter());
            // Requires the circle's background to be a LayerDrawable whose layer with id color is
            // a GradientDrawable. That layer is tinted from the package's colour string, and
            // Color.parseColor throws IllegalArgumentException for a malformed value.
            GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) holder.coloredCircle
                    .getBackground()).findDrawableByLayerId(R.id.color);
            drawable.setColor(Color.parseColor(item.getColor()));
        }

        holder.cost.setText(item.getDetail());

        // Builds the all-items label with a light text font followed by a back icon in the icon
        // font. A null result or any exception falls back to the plain label string.
        try {
            SpannableStringBuilder textAndIcon = ViewUtils.getStyledText(context,
                    context.getString(R.string.all_items_list),
                    R.string.font_iransans_light,
                    context.getResources().getDimension(R.dimen.textsize_smallMedium),
                    context
                            .getString(R.string.icon_cartooni_back),
                    R.string.font_icon_cartoony,
                    context.getResources().getDimension(R.dimen.textsize_smallMedium));

            if (null != textAndIcon) {
                holder.allItemsText.setText(textAndIcon);
            } else {
                holder.allItemsText.setText(context.getString(R.string.all_items_list));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                holder.allItemsText.setText(context.getString(R.string.all_items_list));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The click animates the row and then chooses the dialog. Exceptions thrown while opening
        // either dialog are printed and swallowed.
        view.setOnClickListener(v -> {
            try {
                AnimationHelper.clickAnimation(v,()->{
                    try {
                        // type 2 is the avatar package
                        if (item.getType() == StoreItem.AVATAR_PACKAGE_ID) {
                            DialogHelper.showAvatarsDialog(context, fragmentManager, new DialogButtonsClickListenerAdapter() {
                                @Override
                                public void onLeftButtonClick() {

                                }
                            });

                        } else {
                            // Non-avatar packages open the store list dialog with the converted
                            // package and true as its flag. Both listener overrides leave their
                            // callbacks empty.
                            DialogHelper.showStoreListDialog(context, fragmentManager, item.convertToStorePackage(), true, new DialogButtonsClickListenerAdapter() {
                                @Override
                                public void onDismissed() {
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        return view;
    }


    public class StoreViewHolder {
        public ImageView background;
        public TextView title;
        public ImageView iconPng;
        public TextView iconTxt;
        public ImageView coloredCircle;
        public TextView cost;
        public TextView allItemsText;

        public StoreViewHolder(View view) {
            background = (ImageView) view.findViewById(R.id.packageBackground);
            title = (TextView) view.findViewById(R.id.title);
            iconPng = (ImageView) view.findViewById(R.id.icon_png);
            iconTxt = (TextView) view.findViewById(R.id.icon_txt);
            coloredCircle = (ImageView) view.findViewById(R.id.coloredCircle);
            cost = (TextView) view.findViewById(R.id.cost);
            allItemsText = (TextView) view.findViewById(R.id.allItemsText);
        }
    }

    /**
     * Keeps the caller's list as given, with no copy, and rebinds all rows.
     */
    public void setItems(List<CoinStorePackage> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
