/*
 * Binds a grid of sticker store items to cells, each showing the sticker image and a badge for the
 * current avatar, a bought item or a coin price. Tapping a usable sticker sends it into the chat
 * through the hosting ChatDetailActivity, or opens the chat-package store when no chats remain.
 * Tapping an unpaid sticker opens a purchase confirmation, and a confirmed purchase calls the
 * store service. On success the adapter saves counts and bought items to DataBaseManager, reloads
 * its boughtItems list and sends the sticker. When the server asks for payment, it shows coin
 * packages from the cache, or else fetches them from the reward-list API and caches them.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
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

import com.zalsavik.vas3gapi.Vas3gApplication;
import com.zalsavik.vas3gapi.callback.RewardListCallback;
import com.zalsavik.vas3gapi.entity.Reward;
import com.zalsavik.vas3gapi.entity.RewardList;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.StoreItemBought;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.model.store.StoreResponse;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.fragment.StickerFragment;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StickerGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Set by getCoinsFromServer just before the reward-list request, and closed by every outcome
     * of that request through dismissLoadingDialog.
     */
    private DialogFragment loadingDialog;
    private FragmentManager fragmentManager;
    private List<StoreItem> items;
    /**
     * Replaced in the constructor and again after each successful purchase, so badge and click
     * decisions follow the database's bought items as of the last reload.
     */
    private List<BoughtItem> boughtItems = new ArrayList<>();
    /**
     * Compared by string equality with each item's image URL to mark the sticker that is the
     * profile's current avatar.
     */
    private String avatarImage = "";
    /**
     * One LayoutParams instance of the stickerSize resource in pixels, centred in the parent,
     * shared by the image view of every inflated cell.
     */
    private RelativeLayout.LayoutParams params;

    public StickerGridAdapter(Context context, FragmentManager fragmentManager, List<StoreItem> items, StickerFragment.LockStateChangedListener listener) {
        this.context = context;
        this.items = items;
        this.fragmentManager = fragmentManager;
        this.boughtItems = DataBaseManager.getInstance().getBoughtItems();
        // The integer resource is treated as dp and converted to pixels for the current screen
        // density before both sides of the square are sized.
        int size = GeneralHelper.dipToPx(context.getResources(), context.getResources().getInteger(
                R.integer.stickerSize));
        params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Requires a stored profile, since getProfile() is dereferenced here during construction.
        avatarImage = DataBaseManager.getInstance().getProfile().getAvatarLink();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot be used to tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new cell is inflated only when there is no recycled view, and its holder is stored in
        // the tag so later binds skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.component_sticker_gridview_item, null);
            holder.imgSticker = (ImageView) convertView
                    .findViewById(R.id.imgStickerBackground);
            holder.coinCount = (TextView) convertView.findViewById(R.id.coinCount);
            holder.coinIcon = (TextView) convertView.findViewById(R.id.CoinIcon);
            holder.coinCountContainer = (LinearLayout) convertView.findViewById(R.id.coinCountCointainer);
            holder.imgSticker.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final StoreItem item = items.get(position);

        // Null entries in the list are allowed and render as empty, non-clickable cells in the
        // else branch.
        if (item != null) {
            try {
                // The context must be an Activity here. Loading is skipped once it is finishing,
                // and any load exception is printed so that binding of the badge still goes on.
                if (!((Activity) context).isFinishing()) {
                    ImageLoaderHelper.load(context, holder.imgSticker , item.getImageUrl());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.imgSticker.setVisibility(View.VISIBLE);
            holder.imgSticker.setClickable(true);
            // An effectively final copy of the holder so the click lambda can animate this cell's
            // image.
            final ViewHolder finalHolder = holder;
            holder.imgSticker.setOnClickListener(view -> {
                // A sticker can be used directly when it is in the bought list, flagged free, or
                // costs 0 coins. Any other sticker goes through the paid confirmation path.
                if (isBoughtItemAvailable(item.getId()) || item.isFree() || item.getCost() == 0) {
                    AnimationHelper.clickAnimation(finalHolder.imgSticker,()-> {
                            // The context is cast to ChatDetailActivity, so clicks only work in
                            // that activity. With zero chats left, the store's chat packages are
                            // shown instead of sending.
                            if (DataBaseManager.getInstance().getChatNum() > 0) {
                                ((ChatDetailActivity) context).sendChat(item.getImageUrl());
                            } else {
                                ((ChatDetailActivity) context).showChatPackageInStore();
                            }
                    });

                } else {
                    showConfirmDialog(item.getId(), item.getCost(), item.getImageUrl());
                }
            });

            // The avatar check runs first, so a sticker that is the current avatar gets the
            // selected badge even if it is also bought or priced.
            if (!TextUtils.isEmpty(avatarImage)
                    && !TextUtils.isEmpty(item.getImageUrl())
                    && avatarImage.equals(item.getImageUrl())) {
                holder.coinCountContainer.setBackgroundResource(R.drawable.select_avatar_bg);
                holder.coinCount.setVisibility(View.GONE);
                holder.coinIcon.setText(context.getString(R.string.icon_cartooni_checked));
                holder.coinIcon.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.coinCountContainer.setVisibility(View.VISIBLE);

            } else {

                // Only paid, non-free items get a bought or price badge. Free or zero-cost items
                // leave the badge invisible.
                if (item.getCost() != 0 && !item.isFree()) {

                    if (isBoughtItemAvailable(item.getId())) {
                        holder.coinCountContainer.setBackgroundResource(R.drawable.bought_avatar_bg);
                        holder.coinCount.setVisibility(View.GONE);
                        holder.coinIcon.setText(context.getString(R.string.icon_cartooni_checked));
                        holder.coinIcon.setTextColor(ContextCompat.getColor(context, R.color.white));
                        holder.coinCountContainer.setVisibility(View.VISIBLE);
                    } else {
                        // The cost is shown in Persian digits, so a cost of 30 appears as the two
                        // Persian digits for 3 and 0 beside the coins icon.
                        holder.coinCount.setVisibility(View.VISIBLE);
                        holder.coinCount.setText(FontUtils.toPersianNumber(item.getCost()));
                        holder.coinCountContainer.setBackgroundResource(R.drawable.avatar_coin_bg);
                        holder.coinIcon.setText(context.getString(R.string.icon_cartooni_coins));
                        holder.coinIcon.setTextColor(ContextCompat.getColor(context, R.color.black_transparent_50));
                        holder.coinCountContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space, so free cells line up
                    // with priced ones.
                    holder.coinCountContainer.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // A recycled cell may still hold the previous item's image and listener state, so both
            // the drawable and the bitmap are cleared and clicks are disabled.
            holder.imgSticker.setImageDrawable(null);
            holder.imgSticker.setImageBitmap(null);
            holder.imgSticker.setVisibility(View.INVISIBLE);
            holder.imgSticker.setClickable(false);
            holder.coinCountContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {

        ImageView imgSticker;
        TextView coinIcon;
        TextView coinCount;
        LinearLayout coinCountContainer;
    }

    /**
     * Shows a one-button dialog with the cost in Persian digits. Any exception while building or
     * showing it is printed and no purchase starts.
     */
    private void showConfirmDialog(int id, int cost, String imageUrl) {

        try {
            DialogHelper.showOneBigButtonDialog(fragmentManager,
                    context.getString(R.string.avatar_confirm_dialog_buy_title),
                    context.getString(R.string.avatar_confirm_dialog_buy_coin_description, FontUtils.toPersianNumber(cost)),
                    context.getString(R.string.icon_cartooni_coins),
                    context.getString(R.string.avatar_buy_coin),
                    R.drawable.popup_green_gr_bg,
                    false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            // The dialog's single button reports through onLeftButtonClick. Only
                            // that callback starts the purchase, and dismissing the dialog does
                            // nothing.
                            buyAndSetItem(id, imageUrl);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the store service to buy the item by id. On success it updates local counters and
     * bought items, refreshes the grid and sends the sticker given by imageUrl.
     */
    private void buyAndSetItem(int id, String imageUrl) {

        ServiceHelper.getInstance().buyStoreItem(id, new Callback<StoreResponse>() {
            @Override
            public void success(StoreResponse storeResponse, Response response) {

                // set coin's num
                DataBaseManager.getInstance().setCoinNum(storeResponse.getCoin(), storeResponse.getTimedCoin());

                // set chat's num
                if (storeResponse.getChatCount() > 0) {
                    // Chat and help counts are written only when positive, so a zero or missing
                    // count in the response leaves the stored value as it was.
                    DataBaseManager.getInstance().setChatNum(storeResponse.getChatCount());
                }

                // set help's num
                if (storeResponse.getHelpCount() > 0) {
                    DataBaseManager.getInstance().setHelpNum(storeResponse.getHelpCount());
                }

                if (storeResponse.getBoughtItems() != null) {
                    // The server's expiry is treated as seconds from now and turned into absolute
                    // epoch milliseconds, and the L suffix makes the product a long. For example,
                    // 3600 becomes now plus 3,600,000 ms.
                    storeResponse.getBoughtItems().setExpireTime(System.currentTimeMillis() + (storeResponse.getBoughtItems().getExpireTime() * 1000L));
                    DataBaseManager.getInstance().insertBoughtItem(storeResponse.getBoughtItems());
                }

                // reload bought items from the database
                boughtItems = DataBaseManager.getInstance().getBoughtItems();

                // Runs after boughtItems is reloaded, so the rebound cells show the new bought
                // badge.
                notifyDataSetChanged();
                // Announces the purchase on the default EventBus for any subscribers outside this
                // adapter.
                EventBus.getDefault().post(new StoreItemBought());

                // The chat count is read back after the update above, so a purchase that also
                // granted chats can send the sticker right away.
                if (DataBaseManager.getInstance().getChatNum() > 0) {
                    ((ChatDetailActivity) context).sendChat(imageUrl);
                } else {
                    ((ChatDetailActivity) context).showChatPackageInStore();
                }

                // A failure to play the coin sound is printed and does not affect the completed
                // purchase.
                try {
                    MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // Payment required leads to the coin-package flow, forbidden only rebinds the
                    // grid, and any other error shows a generic buying-problem toast.
                    if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                        showZarrabkhune();

                    } else if (RetrofitErrorHandler.isForbiddenError(error)) {
                        notifyDataSetChanged();
                    } else {
                        Toaster.toast(context, context.getString(R.string.thereIsProblemInBuying));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //region method for loading items from server and showing it
    public void showZarrabkhune() {
        // Shows a toast saying more coins are needed, then after 500 ms shows the coin packages.
        // Any exception while scheduling is printed.
        try {
            Toaster.toast(context, context.getString(R.string.youNeedMoreCoin), 1);

            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(() -> {

                try {
                    // Cached packages are used when the cache returns a non-empty list. A null or
                    // empty list, or an exception while reading, falls through to the server
                    // request.
                    List<CoinPackage> items = CacheHelper.getInstance().getZarrabKhuneItems(context);

                    // check if there is valid items, then show them
                    if (items != null && items.size() != 0) {
                        DialogHelper.showBuyCoinDialog(fragmentManager, items);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached only when the cached list was missing, empty or unreadable, because the
                // dialog branch returns early.
                getCoinsFromServer();
            }, 500);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a loading dialog, requests the reward list from the application's reward API keyed by
     * this phone's unique key, and turns qualifying rewards into coin packages that are cached and
     * offered in the buy-coin dialog.
     */
    private void getCoinsFromServer() {
        // Kept in a field so the callbacks can dismiss it.
        loadingDialog = DialogHelper.showLoadingDialog(fragmentManager);

        ((Vas3gApplication) ((Activity) context).getApplication()).vas3G().api().getRewardList(
                GeneralHelper.createPhoneUniqueKey(),
                null,
                new RewardListCallback() {

                    @Override
                    public void success(RewardList rewardList) {
                        dismissLoadingDialog();
                        Logger.d("RewardList", "success");

                        // A null or empty reward list closes the loading dialog without showing
                        // any coin dialog.
                        if (rewardList.getRewardDTOList() != null && rewardList.getRewardDTOList().size() > 0) {
                            List<CoinPackage> items = new ArrayList<>();

                            for (Reward item : rewardList.getRewardDTOList()) {
                                // Only rewards whose point equals -2 become packages. If none
                                // match, the buy-coin dialog still opens with an empty list.
                                if (item.getPoint() == -2) {
                                    // The package type is the integer division of the code by
                                    // 1000. For example, code "2350" gives type 2 and the second
                                    // icon path below, while code "1200" gives type 1. Both code
                                    // and text must be decimal integer strings, since
                                    // Integer.parseInt throws otherwise.
                                    int type = Integer.parseInt(item.getCode()) / 1000;

                                    // The default path applies to any type other than 1 or 2.
                                    String iconPath = "/media/zarrabkhone_images/coins5.svg";
                                    switch (type) {
                                        case 1:
                                            iconPath = "/media/zarrabkhone_images/coins2.svg";
                                            break;
                                        case 2:
                                            iconPath = "/media/zarrabkhone_images/koochik.svg";
                                            break;
                                    }

                                    items.add(new CoinPackage(item.getCode(),
                                            Integer.parseInt(item.getText()),
                                            type,
                                            iconPath));
                                }
                            }

                            try {
                                // The cache is written with the application context, and a cache
                                // failure is printed without stopping the dialog from showing.
                                CacheHelper.getInstance().cacheZarrabkhuneItems(NinjaApp.getAppContext(), items);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            DialogHelper.showBuyCoinDialog(fragmentManager, items);
                        }
                    }

                    @Override
                    public void nullResponse() {
                        // This and the remaining outcomes only close the loading dialog, so the
                        // user sees no coin dialog in those cases.
                        dismissLoadingDialog();

                    }

                    @Override
                    public void connectionFailed() {
                        dismissLoadingDialog();

                    }

                    @Override
                    public void permissionDenied(RewardList result) {
                        dismissLoadingDialog();

                    }

                    @Override
                    public void unExpectedError(String message, RewardList rewardList) {
                        dismissLoadingDialog();

                    }

                    @Override
                    public void unknownService(RewardList result) {
                        dismissLoadingDialog();

                    }

                    @Override
                    public void campaignFinished(RewardList result) {
                        dismissLoadingDialog();
                        Logger.d("RewardList", "campaignFinished");
                    }
                }
        );
    }

    /**
     * Any exception from dismiss is printed and swallowed, including the one raised when no
     * loading dialog was ever assigned.
     */
    private void dismissLoadingDialog() {
        try {
            loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    private boolean isBoughtItemAvailable(int itemId) {

        // With an empty list the method returns false without scanning.
        if (boughtItems.size() == 0) {
            return false;
        }

        // A linear scan of boughtItems by item id. Duplicate entries for one id still give true on
        // the first match.
        for (BoughtItem boughtItem : boughtItems) {
            if (boughtItem.getItemId() == itemId) {
                return true;
            }
        }
        return false;
    }

}
