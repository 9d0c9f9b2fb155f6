/*
 * Shows a full-screen avatar picker with the user's profile header and coin count, and lets a
 * signed-in user set an avatar from the store's avatar package, paying with coins when the item is
 * not free, has a non-zero cost and is not already owned. onCreateView loads the owned items from
 * the database, optionally shuffles the package, and posts initViews to run later. initViews fills
 * the grid from the given package or fetches it through getAvatarsListFromServer. Picks from the
 * grid arrive as AvatarSelected events on EventBus; onItemChanged sends them either through
 * showConfirmDialog and buyAndSetItem or straight to uploadPicture. A payment-required failure
 * leads to showZarrabkhune, which offers coin packages from the cache or from getCoinsFromServer.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.zalsavik.vas3gapi.callback.RewardListCallback;
import com.zalsavik.vas3gapi.entity.Reward;
import com.zalsavik.vas3gapi.entity.RewardList;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.AvatarChanged;
import ir.pellavo.event.AvatarSelected;
import ir.pellavo.event.CoinCountUpdated;
import ir.pellavo.event.StoreItemBought;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.model.store.StoreItemsResponse;
import ir.pellavo.model.store.StorePackage;
import ir.pellavo.model.store.StoreResponse;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.ui.activity.LoginActivity;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.AvatarDialogGridAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callers set the package, listener and context before showing it; a null package is allowed, and
 * then the list is fetched from the server.
 */
public class AvatarDialogFragment extends BaseDialog {
    /**
     * Avatar package shown in the grid; the shuffle in onCreateView reorders it, and
     * getAvatarsListFromServer replaces it with the server's avatar package.
     */
    private StorePackage storePackage;
    /**
     * Only notified on dismissal, through onDismissed.
     */
    private DialogButtonsClickListener listener;
    private PicHolder userAvatar;
    private GridView avatarList;
    /**
     * Latest pick. showConfirmDialog and buyAndSetItem read this field when they run rather than
     * capturing it, so a newer pick changes which image is bought and uploaded.
     */
    private AvatarSelected selectedAvatar;
    private TextView txtCoin;
    /**
     * Read only by showZarrabkhune for its toast and cache lookup, so setContext must have been
     * called before that runs; every other path uses getActivity.
     */
    private Context context;
    private RelativeLayout header;
    /**
     * Snapshot taken in onCreateView and not reloaded after a purchase here, so ownership checks
     * reflect the items owned when the dialog opened.
     */
    private List<BoughtItem> boughtItems = new ArrayList<>();
    /**
     * Runs the delayed login launch started by isNotGuest.
     */
    private Handler handler = new Handler();
    /**
     * Holds whichever loading dialog getAvatarsListFromServer or getCoinsFromServer showed last;
     * dismissLoadingDialog closes it.
     */
    private DialogFragment loadingDialog;

    public void setContext(Context context){
        this.context = context;
    }

    public void setStorePackage(StorePackage storePackage) {
        this.storePackage = storePackage;
    }

    public void setListener(DialogButtonsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // getDialog is null when the fragment is embedded instead of shown as a dialog.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);

        }
        // Loaded before sorting so that sortFreeItems and isBoughtItemAvailable can see the owned
        // items.
        boughtItems = DataBaseManager.getInstance().getBoughtItems();
        try {
            // The shuffle replaces the package's item list and runs on each view creation. A null
            // package throws here; the exception is caught, and initViews then takes the server
            // path.
            if(storePackage.isShuffle())
                storePackage.setItems(GeneralHelper.shuffleStoreItems(storePackage.getItems()));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        View view = inflater.inflate(R.layout.dialog_avatar, container);
        try {
            // Posted, so initViews runs after onCreateView has returned and the view is attached.
            view.post(() -> {
                initViews(view);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        view.post(() -> {
            // The bounce-in animation is also posted so that it plays on the attached view.
            YoYo.with(Techniques.BounceInUp).playOn(view);
        });
        // The isRegistered check prevents a second register call for the same object, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismissed();
    }

    private void initViews(View view) {
        Profile profile = DataBaseManager.getInstance().getProfile();
        //set background based on gender
        header = (RelativeLayout) view.findViewById(R.id.header);
        // The default branch covers any sex value other than the two constants.
        int resourceId = 0;
        switch (profile.getSex()) {
            case Profile.SEX_TYPE_MALE:
                resourceId = R.drawable.gradient_blue;
                break;
            case Profile.SEX_TYPE_FEMALE:
                resourceId = R.drawable.gradient_pink;
                break;
            default:
                resourceId = R.drawable.gradiant_unknown;
                break;
        }
        header.setBackgroundResource(resourceId);

        userAvatar = (PicHolder) view.findViewById(R.id.userAvatar);
        ImageLoaderHelper.load(getActivity(), userAvatar, profile.getAvatarLink(), profile.getSex());
        TextView name = (TextView) view.findViewById(R.id.profileName);
        TextView detail = (TextView) view.findViewById(R.id.userDetail);
        name.setText(profile.getDisplayName());
        // Guests get no age and location line, so the detail text keeps its layout default.
        if (!profile.isGuest())
            detail.setText(getString(R.string.avatar_user_detail, FontUtils.toPersianNumber(profile.getAge()), profile.getStateAndTownName()));
        txtCoin = (TextView) view.findViewById(R.id.coinNumber);
        // A guest's coin count comes from preferences instead of the profile; later
        // CoinCountUpdated events overwrite either value.
        if(!profile.isGuest())
            txtCoin.setText(FontUtils.toPersianNumber(profile.getCoin()));
        else
            txtCoin.setText(FontUtils.toPersianNumber(PreferenceHandler.getGuestCoin(getActivity())));

        avatarList = (GridView) view.findViewById(R.id.avatarGridView);
        View closeButton = view.findViewById(R.id.closeButton);
        // The given package is used only when its sorted list is non-empty; a missing or empty
        // package falls back to fetching from the server.
        if (storePackage != null && storePackage.getItems() != null) {
            List<StoreItem> sortedItem = sortFreeItems();
            if (sortedItem != null && sortedItem.size() > 0) {
                AvatarDialogGridAdapter adapter = new AvatarDialogGridAdapter(getActivity(), sortFreeItems());
                avatarList.setAdapter(adapter);
            } else {
                getAvatarsListFromServer();
            }

        } else {
            getAvatarsListFromServer();
        }

        // Order on close: the click animation, then a 350 ms slide-out, then dismiss in
        // onAnimationEnd, so the dialog stays up until the slide finishes.
        closeButton.setOnClickListener(v -> {
            try {
                AnimationHelper.clickAnimation(closeButton, () -> {
                    try {
                        YoYo.with(Techniques.SlideOutDown)
                                .duration(350)
                                .withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            AvatarDialogFragment.this.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .playOn(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Guests stop here and are sent to login. Anyone else gets a purchase confirmation when the
     * item is paid and unowned, and otherwise an immediate upload. Either way the header preview
     * changes before the server answers.
     */
    @Subscribe
    public void onItemChanged(final AvatarSelected avatarSelected) {

        if (!isNotGuest())
            return;
        selectedAvatar = avatarSelected;
        // All three conditions must hold to ask for payment. For example, isFree false, cost 50
        // and not owned shows the confirmation, while cost 0 uploads directly even when isFree is
        // false.
        if (!avatarSelected.getStoreItem().isFree() && avatarSelected.getStoreItem().getCost() != 0 && !isBoughtItemAvailable(avatarSelected.getStoreItem().getId())) {

            showConfirmDialog();
        } else {
            uploadPicture(avatarSelected.getStoreItem().getImageUrl());
        }
        // The preview changes right away, even while the confirmation is pending or if the
        // purchase then fails.
        userAvatar.clearPhoto();
        userAvatar.gonePlaceHolder();
        Logger.d("IMAGE", avatarSelected.getStoreItem().getImageUrl());

        // Posted to the avatar view's queue, so the SVG load runs after this handler returns.
        userAvatar.post(new Runnable() {
            @Override
            public void run() {
                ImageLoaderHelper.loadSvgImage(getActivity(), avatarSelected.getStoreItem().getImageUrl(), userAvatar.getImageView());
            }
        });

    }

    @Subscribe
    public void onCoinCountChanged(CoinCountUpdated data) {
        try {
            txtCoin.setText(FontUtils.toPersianNumber(data.getCoinCount()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showConfirmDialog() {
        try {
            // Only onLeftButtonClick is overridden, so only that button starts buyAndSetItem.
            DialogHelper.showOneBigButtonDialog(getFragmentManager(),
                    getString(R.string.avatar_confirm_dialog_buy_title),
                    getString(R.string.avatar_confirm_dialog_buy_coin_description, FontUtils.toPersianNumber(selectedAvatar.getStoreItem().getCost())),
                    getString(R.string.icon_cartooni_coins),
                    getString(R.string.avatar_buy_coin),
                    R.drawable.popup_green_gr_bg,
                    false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            buyAndSetItem();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buyAndSetItem() {
        // Buys the selected item on the server. On success it updates local counts and owned
        // items, uploads the avatar, then closes the dialog.
        ServiceHelper.getInstance().buyStoreItem(selectedAvatar.getStoreItem().getId(), new Callback<StoreResponse>() {
            @Override
            public void success(StoreResponse storeResponse, Response response) {
                // The coin counts are replaced with the server's values, not reduced locally.
                DataBaseManager.getInstance().setCoinNum(storeResponse.getCoin(), storeResponse.getTimedCoin());
                //update chat/help
                if (storeResponse.getChatCount() > 0)
                    DataBaseManager.getInstance().setChatNum(storeResponse.getChatCount());

                if (storeResponse.getHelpCount() > 0)
                    DataBaseManager.getInstance().setHelpNum(storeResponse.getHelpCount());

                if (storeResponse.getBoughtItems() != null) {
                    // The server's expire time is a duration in seconds, stored as an absolute
                    // time in milliseconds. For example, 3600 becomes now + 3,600,000.
                    storeResponse.getBoughtItems().setExpireTime(System.currentTimeMillis() + storeResponse.getBoughtItems().getExpireTime() * 1000L);
                    DataBaseManager.getInstance().insertBoughtItem(storeResponse.getBoughtItems());
                }

                // The upload is started before dismissDialog, so its callback usually finishes
                // after the dialog is gone; it checks isAdded before touching the UI.
                uploadPicture(selectedAvatar.getStoreItem().getImageUrl());

                EventBus.getDefault().post(new StoreItemBought());

                try {
                    MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                    if (getActivity() instanceof ChatDetailActivity) {
                        ((ChatDetailActivity) getActivity()).setChatCount();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismissDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // There are three outcomes. Payment required offers coins and keeps this
                    // dialog open; forbidden still uploads the avatar and closes the dialog; any
                    // other error shows a toast and closes it.
                    if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                        showZarrabkhune();
                    } else if (RetrofitErrorHandler.isForbiddenError(error)) {
                        dismissDialog();
                        uploadPicture(selectedAvatar.getStoreItem().getImageUrl());
                        AvatarDialogFragment.this.dismiss();
                    } else {
                        Toaster.toast(getActivity(), getString(R.string.thereIsProblemInBuying));
                        AvatarDialogFragment.this.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Has a side effect for guests: it shows a toast and, 500 ms later, starts the login activity
     * with request code 10. Returns true only for a non-guest profile.
     */
    private boolean isNotGuest() {
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            try {
                Toaster.toast(getActivity(), getString(R.string.required_login), 1500);
                handler.postDelayed(() -> {
                    try {
                        startActivityForResult(LoginActivity.createIntent(getActivity()), 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The server receives the link with UserPicture.PREFIX removed, while the profile and the
     * AvatarChanged event keep the full link. The profile is read when the call is made, and the
     * success handler saves that whole object.
     */
    private void uploadPicture(String avatarLink) {
        final Profile profile = DataBaseManager.getInstance().getProfile();


        ServiceHelper.getInstance().updateAvatar(profile.id, avatarLink.replace(UserPicture.PREFIX,""), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                try {
                    profile.setAvatarLink(avatarLink);
                    //add to db
                    DataBaseManager.getInstance().updateProfile(profile);
                    EventBus.getDefault().post(new AvatarChanged(avatarLink));
                    // The database and event updates happen even after dismissal; only the toast
                    // and dismiss need the fragment to still be added.
                    if (isAdded()) {
                        Toaster.toast(getActivity(), getString(R.string.saving_image_successful));
                        dismissDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    Toaster.toast(getActivity(), getString(R.string.saving_image_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Swallows exceptions from dismiss, such as the IllegalStateException raised after the
     * activity's state has been saved.
     */
    private void dismissDialog() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts free, zero-cost or owned items first and paid items after them. Free items go in at
     * index 0, so they come out reversed. For example, [A paid, B free, C paid, D free] gives [D,
     * B, A, C]. With no package or no items the result is an empty list.
     */
    private List<StoreItem> sortFreeItems() {

        List<StoreItem> coinItems = new ArrayList<>();
        List<StoreItem> freeItems = new ArrayList<>();

        if (storePackage == null || storePackage.getItems() == null) return freeItems;

        for (StoreItem item : storePackage.getItems()) {
            if (item.isFree() || item.getCost() == 0 || isBoughtItemAvailable(item.getId())) {
                freeItems.add(0, item);
            } else {
                coinItems.add(item);
            }
        }
        freeItems.addAll(coinItems);
        return freeItems;
    }

    private boolean isBoughtItemAvailable(int itemId) {
        // Matches on item id only; the stored expire time is not checked here.
        if (boughtItems.size() == 0) {
            return false;
        } else {
            for (BoughtItem item : boughtItems) {
                if (item.getItemId() == itemId) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * After a 500 ms delay it shows the cached coin packages. An empty cache, a null cache or any
     * exception on that path fetches them from the server instead.
     */
    public void showZarrabkhune() {
        try {
            Toaster.toast(context, context.getString(R.string.youNeedMoreCoin), Toast.LENGTH_LONG);
            new Handler().postDelayed(() -> {
                try {
                    List<CoinPackage> zarrabItems = CacheHelper.getInstance().getZarrabKhuneItems(context);
                    if (zarrabItems == null || zarrabItems.size() == 0) {
                        getCoinsFromServer();
                    } else {
                        DialogHelper.showBuyCoinDialog(getFragmentManager(), zarrabItems);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getCoinsFromServer();
                }

            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCoinsFromServer() {
        // Only MainActivity provides the reward API; under any other activity this returns without
        // showing a loading dialog or a message.
        if (!(getActivity() instanceof MainActivity))
            return;
        loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ((MainActivity) getActivity()).getVas3G().api().getRewardList(GeneralHelper.createPhoneUniqueKey(),
                null, new RewardListCallback() {
                    @Override
                    public void success(RewardList rewardList) {
                        dismissLoadingDialog();
                        Logger.d("RewardList", "success");
                        // A null or empty reward list closes the loading dialog and shows nothing
                        // else.
                        if (rewardList.getRewardDTOList() != null && rewardList.getRewardDTOList().size() > 0) {

                            List<CoinPackage> list = new ArrayList<>();
                            for (Reward r : rewardList.getRewardDTOList()) {
                                // Only rewards with point -2 become packages. The level is the
                                // numeric code divided by 1000 using integer division: code "2500"
                                // gives 2 and the koochik image, "1999" gives 1 and coins2, and
                                // any other level keeps coins5. Integer.parseInt throws for a
                                // non-numeric code or text, and this method does not catch it.
                                if (r.getPoint() == -2) {
                                    int coinLevel = Integer.parseInt(r.getCode()) / 1000;
                                    String avatarName = "/media/zarrabkhone_images/coins5.svg";

                                    switch (coinLevel) {
                                        case 1:
                                            avatarName = "/media/zarrabkhone_images/coins2.svg";
                                            break;
                                        case 2:
                                            avatarName = "/media/zarrabkhone_images/koochik.svg";
                                            break;
                                        default:
                                            avatarName = "/media/zarrabkhone_images/coins5.svg";

                                    }

                                    list.add(new CoinPackage(r.getCode(), Integer.parseInt(r.getText()), coinLevel, avatarName));
                                }
                            }
                            try {
                                // Cached with the application context so the next showZarrabkhune
                                // can skip the request. A cache failure does not stop the offer
                                // from being shown.
                                CacheHelper.getInstance().cacheZarrabkhuneItems(NinjaApp.getAppContext(), list);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            DialogHelper.showBuyCoinDialog(getFragmentManager(), list);

                        }
                    }

                    // Every non-success callback goes to onRewardListFailed; campaignFinished also
                    // logs first.
                    @Override
                    public void unExpectedError(String s, RewardList rewardList) {
                        onRewardListFailed();
                    }

                    @Override
                    public void permissionDenied(RewardList rewardList) {
                        onRewardListFailed();
                    }

                    @Override
                    public void connectionFailed() {
                        onRewardListFailed();
                    }

                    @Override
                    public void nullResponse() {
                        onRewardListFailed();
                    }

                    @Override
                    public void unknownService(RewardList rewardList) {
                        onRewardListFailed();
                    }

                    @Override
                    public void campaignFinished(RewardList rewardList) {
                        Logger.d("RewardList", "campaignFinished");
                        onRewardListFailed();
                    }
                });
    }

    /**
     * Closes the loading dialog and shows a connection-failure toast; the avatar dialog itself
     * stays open.
     */
    private void onRewardListFailed() {
        dismissLoadingDialog();
        try {
            Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches all store packages, caches the store and zarrabkhune lists, and fills the grid from
     * the first package whose type equals AVATAR_PACKAGE_ID. A null response or no avatar package
     * shows a toast and closes the dialog.
     */
    private void getAvatarsListFromServer() {

        loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());

        ServiceHelper.getInstance().getStoreItems(new Callback<StoreItemsResponse>() {
            @Override
            public void success(StoreItemsResponse storePackages, Response response) {
                dismissLoadingDialog();
                try {
                    // Caching runs before the null check; with a null response it throws, the
                    // exception is caught, and the check below handles it.
                    CacheHelper.getInstance().cacheStoreItems(NinjaApp.getAppContext(), storePackages.getStore());
                    CacheHelper.getInstance().cacheZarrabkhuneItems(NinjaApp.getAppContext(), storePackages.getZarrabkhune());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (storePackages != null && storePackages.getStore() != null) {

                    for (StorePackage storePackage : storePackages.getStore()) {
                        // type 2 is the avatar package
                        if (storePackage.getType() == StoreItem.AVATAR_PACKAGE_ID) {
                            // Setting the field lets sortFreeItems read the package. The shuffle
                            // from onCreateView is not applied to a package fetched here.
                            AvatarDialogFragment.this.storePackage = storePackage;

                            List<StoreItem> sortedItem = sortFreeItems();
                            // An avatar package with no items leaves the grid empty and the dialog
                            // open, because the return is reached either way.
                            if (sortedItem != null && sortedItem.size() > 0) {
                                AvatarDialogGridAdapter adapter = new AvatarDialogGridAdapter(getActivity(), sortFreeItems());
                                avatarList.setAdapter(adapter);
                            }
                            return;
                        }
                    }
                }

                Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                AvatarDialogFragment.this.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissLoadingDialog();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                    AvatarDialogFragment.this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The catch also covers loadingDialog being null when no loading dialog was ever shown.
     */
    private void dismissLoadingDialog() {
        try {
            loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView, so events stop reaching the dialog once its
        // view is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
