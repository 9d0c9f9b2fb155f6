/*
 * Builds the store screen: it loads store packages from a cache or the server, turns reward
 * entries with point -2 into coin packages, and after a delayed slide-in of a strip of circles
 * (parde) fills one grid with coin packages followed by store packages. Buying coins runs as a
 * chain of calls, sendOdCharging, an OTP dialog, confirmOdCharging, checkInvite and
 * updateUserData, which ends by saving the new coin count, redrawing the toolbar counter and
 * posting CoinCountUpdated. The charge button claims rewards with point 1 and joins the same
 * checkInvite and updateUserData tail. Delayed work goes through one main-looper handler whose
 * pending callbacks are dropped in onPause and onDestroyView, and the fragment listens on the
 * default EventBus between onCreateView and onDestroyView.
 */
package ir.pellavo.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.zalsavik.vas3gapi.callback.CheckInviteCallback;
import com.zalsavik.vas3gapi.callback.ClaimRewardCallback;
import com.zalsavik.vas3gapi.callback.ConfirmOdChargingCallback;
import com.zalsavik.vas3gapi.callback.RewardListCallback;
import com.zalsavik.vas3gapi.callback.SendOdChargingCallback;
import com.zalsavik.vas3gapi.entity.CheckInvite;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.entity.Reward;
import com.zalsavik.vas3gapi.entity.RewardList;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.BuyItem;
import ir.pellavo.event.CoinCountUpdated;
import ir.pellavo.event.StoreItemBought;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.model.store.CoinStorePackage;
import ir.pellavo.model.store.StoreItemsResponse;
import ir.pellavo.model.store.StorePackage;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.activity.SplashActivity;
import ir.pellavo.ui.adapter.StoreAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.ValidateCodeListener;
import ir.pellavo.ui.customui.ObservableScrollView;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.WrapGridView;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StoreFragment extends Fragment {

    public static final int STORE_TYPE = 0;
    public static final int COIN_TYPE = 1;
    private final int PARDE_CIRCLE_COUNT_TABLET_LARGE = 10;
    private final int PARDE_CIRCLE_COUNT_TABLET_MEDIUM = 8;
    private final int PARDE_CIRCLE_COUNT_PHONE_MEDIUM = 6;
    private final int PARDE_CIRCLE_COUNT_PHONE_SMALL = 4;
    public static final int CHECK_PURCHASE_STEP = 11;
    public static final int CONSUME_PURCHASE_STEP = 12;
    public static final int MAX_RETRY_COUNT = 5;
    private String TAG = "StoreFragment";
    private StoreAdapter storeAdapter;
    private WrapGridView storeGrid;
    private ProgressView progressView;
    private LinearLayout gridContainer;
    private LinearLayout parde;
    /**
     * Loading dialog of the purchase request in flight; each sendOdCharging or confirmOdCharging
     * call overwrites it, so dismissLoadingDialog closes the one shown most recently.
     */
    private DialogFragment loadingDialog;
    /**
     * Tracks menu visibility so runPardeAnimation plays the store sound only while this fragment's
     * page is the one showing.
     */
    private boolean isFragmentVisible;
    private RelativeLayout coinContainer;
    private TextView btnGetCharge;
    private TextView btnInviteFriend;
    private RelativeLayout getChargeContainer;
    private RelativeLayout inviteFriendsContainer;
    private android.widget.TextView coinNumber;
    private android.widget.TextView inviteText;
    private android.widget.TextView chargeText;
    private android.widget.TextView chargeIcon;
    private FrameLayout imgCoin;
    private ObservableScrollView scrollView;
    private DialogFragment retryDialog;
    private int checkPurchaseRetry = 0;
    /**
     * Written by getRewardList on success and read by findChargeInRewardList; it stays empty when
     * packages come from the cache, and becomes null if the server's reward list is null.
     */
    private List<Reward> rewardsList = new ArrayList<>();
    /**
     * Shared by every delayed step (parde slide, grid bounce, coin width fix), so clearing it in
     * onPause cancels all of them at once.
     */
    private Handler handler;
    private int packageType;
    private int packageId;
    /**
     * Read only by getPackages to choose between server and cache.
     */
    private boolean updatePackage;

    /**
     * When true, getPackages skips the cache and always asks the server; it has to be set before
     * the view is created, because getPackages runs from onViewCreated.
     */
    public void setUpdatePackage(boolean updatePackage) {
        this.updatePackage = updatePackage;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public StoreFragment() {
        // Bound to the main looper so the delayed runnables touch views on the UI thread; -1 marks
        // package type and id as not set.
        handler = new Handler(Looper.getMainLooper());
        packageType = -1;
        packageId = -1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_store, container, false);
        initToolbar(root);
        initViews(root);

        // The isRegistered check stops a second registration from throwing when the view is
        // rebuilt for the same instance; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts here, after initViews has bound the progress view, parde and grid that
        // the loading callbacks and animations use.
        getPackages();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        this.isFragmentVisible = menuVisible;
        super.setMenuVisibility(menuVisible);
    }

    private void initViews(View root) {

        scrollView = (ObservableScrollView) root.findViewById(R.id.scrollView);
        gridContainer = (LinearLayout) root.findViewById(R.id.gridContainer);
        storeGrid = (WrapGridView) root.findViewById(R.id.storeGrid);
        // Column count comes from ViewUtils for the current device, set before the adapter is
        // attached.
        storeGrid.setNumColumns(ViewUtils.getPackageGridNumColumns(getActivity()));
        storeAdapter = new StoreAdapter(getActivity(), getFragmentManager());
        storeGrid.setAdapter(storeAdapter);

        inviteFriendsContainer = (RelativeLayout) root.findViewById(R.id.inviteFriendsContainer);
        getChargeContainer = (RelativeLayout) root.findViewById(R.id.getChargeContainer);
        btnInviteFriend = (TextView) root.findViewById(R.id.btnInviteFriendsContainer);
        btnGetCharge = (TextView) root.findViewById(R.id.btnGetChargeContainer);
        inviteText = (android.widget.TextView) root.findViewById(R.id.inviteFriendText);
        chargeText = (android.widget.TextView) root.findViewById(R.id.getChargeText);
        chargeIcon = (android.widget.TextView) root.findViewById(R.id.getChargeIcon);
        progressView = (ProgressView) root.findViewById(R.id.progressView);
        // Keeps spinning until stopProgress, which runs when the parde slide starts or when the
        // server request fails.
        progressView.start();

        parde = (LinearLayout) root.findViewById(R.id.parde);
        // Must run after gridContainer is found, because buildParde also sets the grid's top
        // padding from the circle height.
        buildParde(parde);
        btnInviteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).shareWithFriends();
            }
        });

        btnGetCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Claims the charge reward; this only works after getRewardList has filled
                // rewardsList.
                findChargeInRewardList();
            }
        });
    }

    /**
     * Claims every reward whose point is 1, so two such entries mean two claim requests; on the
     * cached path rewardsList is still empty and nothing is sent.
     */
    private void findChargeInRewardList(){
        if (rewardsList == null) {
            return;
        }
        for (Reward r : rewardsList) {
            if (r.getPoint() == 1) {
                claimReward(r.getCode());
            }
        }
    }

    private void initToolbar(View root) {
        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.mainToolbar);
        // Zero insets let the custom title and coin counter use the toolbar's full width.
        toolbar.setContentInsetsAbsolute(0, 0);
        android.widget.TextView tvTitle = (android.widget.TextView) toolbar.findViewById(R.id.toolbarTitle);
        tvTitle.setText(getString(R.string.store));

        android.widget.TextView questionBtn = (android.widget.TextView) toolbar.findViewById(R.id.questionBtn);
        // Shows a one-button help dialog with no listener, so tapping its button only closes it.
        questionBtn.setOnClickListener(view -> DialogHelper.showDialog(getFragmentManager(),
                R.string.helpDialogTitle,
                R.string.store_help_dialog,
                R.string.getit,
                null,
                false,
                false,
                null));

        coinContainer = (RelativeLayout) toolbar.findViewById(R.id.coinNumberContainer);
        coinNumber = (android.widget.TextView) toolbar.findViewById(R.id.coinNumber);
        imgCoin = (FrameLayout) toolbar.findViewById(R.id.imgCoin);
        // Coin counter stays hidden in layout until here; updateCoinCount later fills and animates
        // it.
        coinContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Splits the screen width into equal circles and hangs the strip half a circle above its place
     * under the toolbar. Example: width 1080 px and 6 circles give cWidth 180; if the max-height
     * dimen is larger, cHeight is 180, the top margin is -90 and the grid gets 10dp + 108 px top
     * padding. Integer division drops the remainder, so 1000 px over 6 circles gives 166 px each
     * with 4 px unused.
     */
    private void buildParde(LinearLayout pParde) {
        try {
            int totalWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            int circleCount = getPardeCircleCount();
            int cWidth = totalWidth / circleCount;
            int cHeight = Math.min(cWidth, getResources().getDimensionPixelSize(R.dimen.store_parde_max_circle_height));
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) pParde.getLayoutParams();
            // Negative top margin of half a circle width pulls the strip up so only its lower half
            // shows under the toolbar.
            rlp.setMargins(0, -cWidth / 2, 0, 0);
            rlp.addRule(RelativeLayout.BELOW, R.id.mainToolbar);
            pParde.setLayoutParams(rlp);

            for (int i = 0; i < circleCount; i++) {
                View cView = new View(getActivity());
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(cWidth, cHeight);
                // Even indexes get the red circle and odd ones the white, so the strip alternates
                // starting with red.
                if (i % 2 == 0) {
                    cView.setBackgroundResource(R.drawable.circle_red_parde);
                } else {
                    cView.setBackgroundResource(R.drawable.circle_white_parde);
                }
                pParde.addView(cView, llp);
            }

            // Top padding is 10dp plus 0.6 of a circle height, which keeps the grid's first row
            // clear of the circles that hang down over it.
            gridContainer.setPadding(gridContainer.getPaddingLeft(),
                    GeneralHelper.dipToPx(getResources(), 10) + (int) (1.2f * cHeight / 2f),
                    gridContainer.getPaddingRight(),
                    gridContainer.getPaddingBottom());
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the device size category to a circle count: 1 gives 4, 2 and 3 give 6, 4 gives 8, 5
     * gives 10. Any other category, or an exception from ViewUtils, falls through to 6.
     */
    private int getPardeCircleCount() {
        try {
            switch (ViewUtils.getDeviceSizeCategory(getActivity())) {
                case 1:
                    return PARDE_CIRCLE_COUNT_PHONE_SMALL;
                case 2:
                case 3:
                    return PARDE_CIRCLE_COUNT_PHONE_MEDIUM;
                case 4:
                    return PARDE_CIRCLE_COUNT_TABLET_MEDIUM;
                case 5:
                    return PARDE_CIRCLE_COUNT_TABLET_LARGE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PARDE_CIRCLE_COUNT_PHONE_MEDIUM;
    }

    /**
     * Waits 600 ms, then slides the parde from one full height above its place down to 0 over 500
     * ms with overshoot. The grid is filled only when the slide ends, so packages never show
     * before the strip is in place; pending runs are dropped by onPause.
     */
    private void runPardeAnimation(List<StorePackage> storePackages, List<CoinPackage> coinPackages) {
        handler.postDelayed(() -> {
            try {
                // parde.getHeight() is read when the runnable fires, after layout, so the start
                // offset is the strip's real height.
                ObjectAnimator downToUp = ObjectAnimator.ofFloat(parde, "translationY", -parde.getHeight(), 0);
                downToUp.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            stopProgress();
                            parde.setVisibility(View.VISIBLE);
                            if (getActivity() != null) {
                                // Sound plays only when the fragment is still attached and its
                                // page is visible.
                                if (isFragmentVisible) {
                                    MediaHelper.getInstance().playSoundEffect(R.raw.store_activity, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // Grid content and coin counter are filled at the end of the slide,
                            // from the same lists passed to runPardeAnimation.
                            setValue(storePackages, coinPackages);
                            updateCoinCount(new CoinCountUpdated(DataBaseManager.getInstance().getCoinNum()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                downToUp.setInterpolator(new OvershootInterpolator());
                downToUp.setDuration(500).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 600);
    }

    /**
     * Chooses the data source: updatePackage forces the server; otherwise both cached lists must
     * be non-empty to use the cache, and a missing or empty one, or any exception while reading,
     * falls back to the server.
     */
    private void getPackages() {
        try {
            if (updatePackage) {
                getPackagesFromServer();
            } else {
                List<StorePackage> storePackages = CacheHelper.getInstance().getAllStoreItems(getActivity());
                List<CoinPackage> coinPackages = CacheHelper.getInstance().getZarrabKhuneItems(getActivity());
                // Coin packages are cached only by getRewardList, so an empty coin cache sends the
                // request to the server even when store items are cached.
                if (coinPackages == null || coinPackages.size() == 0) {
                    getPackagesFromServer();
                } else if (storePackages == null || storePackages.size() == 0) {
                    getPackagesFromServer();
                } else {
                    runPardeAnimation(storePackages, coinPackages);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            getPackagesFromServer();
        }
    }

    /**
     * On success caches the store items and then fetches the reward list, which supplies the coin
     * packages; the parde animation starts only after that second call. On failure it stops the
     * spinner and offers a retry dialog.
     */
    private void getPackagesFromServer() {
        ServiceHelper.getInstance().getStoreItems(new Callback<StoreItemsResponse>() {
            @Override
            public void success(StoreItemsResponse itemsResponse, Response response) {
                try {
                    CacheHelper.getInstance().cacheStoreItems(getActivity(), itemsResponse.getStore());
                    // Store items are cached before the reward call, so a later cached load finds
                    // them even if the reward call never succeeds.
                    getRewardList(itemsResponse.getStore());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                stopProgress();
                try {
                    DialogHelper.showDialog(getFragmentManager(),
                            getString(R.string.error),
                            getString(R.string.server_connecting_failed),
                            getString(R.string.retry),
                            null, true, false,
                            new DialogButtonsClickListenerAdapter() {
                                @Override
                                public void onLeftButtonClick() {
                                    // Retry goes back through getPackages, so with updatePackage
                                    // false the cache is checked again before the server.
                                    getPackages();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches rewards for this device key, keeps the whole list for the charge button, and
     * converts point -2 rewards into coin packages. Of its callbacks, only success and
     * campaignFinished contain code, and only success starts the parde animation.
     */
    private void getRewardList(List<StorePackage> storePackages) {

        ((MainActivity) getActivity()).getVas3G().api().getRewardList(GeneralHelper.createPhoneUniqueKey(), null, new RewardListCallback() {
            @Override
            public void success(RewardList rewardList) {

                Logger.d("RewardList", "success");
                // Saved before the size check so findChargeInRewardList sees the same list, null
                // included.
                rewardsList = rewardList.getRewardDTOList();

                if (rewardList.getRewardDTOList() != null && rewardList.getRewardDTOList().size() > 0) {

                    List<CoinPackage> coinPackages = new ArrayList<>();

                    // rewards with point -2 are turned into coin packages
                    for (Reward reward : rewardList.getRewardDTOList()) {
                        // Only point -2 rewards become coin packages; the point 1 reward used by
                        // the charge button stays out of the grid.
                        if (reward.getPoint() == -2) {
                            // Integer division by 1000 gives the item type: code "2045" gives 2
                            // and the second image, "1500" gives 1, "3000" or "999" fall to the
                            // default image. Code and text must both be numeric for parseInt.
                            int itemType = Integer.parseInt(reward.getCode()) / 1000;
                            String imageAddress;
                            switch (itemType) {
                                case 1:
                                    imageAddress = "/media/zarrabkhone_images/coins2.svg";
                                    break;
                                case 2:
                                    imageAddress = "/media/zarrabkhone_images/koochik.svg";
                                    break;
                                default:
                                    imageAddress = "/media/zarrabkhone_images/coins5.svg";
                            }
                            // Reward text is parsed as the package's integer value, and the code
                            // doubles as its identifier.
                            coinPackages.add(new CoinPackage(reward.getCode(), Integer.parseInt(reward.getText()), itemType, imageAddress));
                        }
                    }
                    try {
                        // Application context is used for caching, so the write doesn't depend on
                        // the activity still being attached.
                        CacheHelper.getInstance().cacheZarrabkhuneItems(NinjaApp.getAppContext(), coinPackages);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runPardeAnimation(storePackages, coinPackages);
                } else {
                    // With no rewards the grid still shows store packages, just without coin
                    // packages; the coin cache is left as it was.
                    runPardeAnimation(storePackages, new ArrayList<>());
                }
            }

            @Override
            public void unknownService(RewardList rewardList) {

            }

            @Override
            public void permissionDenied(RewardList rewardList) {

            }

            @Override
            public void connectionFailed() {

            }

            @Override
            public void nullResponse() {

            }

            @Override
            public void unExpectedError(String s, RewardList rewardList) {

            }

            @Override
            public void campaignFinished(RewardList rewardList) {
                Logger.d("RewardList", "campaignFinished");
            }
        });
    }

    /**
     * Claims one reward for this device and the stored user phone. Each error outcome toasts the
     * server's message, falling back to the generic connection error if that toast throws; success
     * toasts and then refreshes the coin count through checkInvite.
     */
    private void claimReward(String code){

        ((MainActivity) getActivity()).getVas3G().api().claimReward(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(getActivity()), code, null, new ClaimRewardCallback() {
            @Override
            public void wrongCode(Result result) {
                // Logged message comes from the server result, so it is whatever text the claim
                // service returned.
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void invalidPhoneIdentifier(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void invalidReward(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void multipleRequest(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void insufficientBalance(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void topUpFailed(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void notSubscribed(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void campaignFinished(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void permissionDenied(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void unknownService(Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), result.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }
            }

            @Override
            public void nullResponse() {
                Logger.d("ClaimReward", "null response");

                try {
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void connectionFailed() {
                Logger.d("ClaimReward", "null response");

                try {
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void unExpectedError(String s, Result result) {
                Logger.d("ClaimReward", result.getMessage());

                try {
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void success(String s, Result result) {
                try {
                    Logger.d("ClaimReward", result.getMessage());
                    Toaster.toast(getActivity(), result.getMessage());
                    // On success the coin total is refreshed through checkInvite and
                    // updateUserData rather than updated locally.
                    checkInvite();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Falls back to the raw string the callback received if the result message
                    // cannot be shown.
                    Toaster.toast(getActivity(), s);
                }
            }
        });
    }

    /**
     * Builds one list for the adapter, coin packages first and store packages after, so coins
     * always fill the top of the grid. The two loops use different CoinStorePackage constructors,
     * one per package kind.
     */
    private void setValue(List<StorePackage> storePackages, List<CoinPackage> coinPackages) {

        List<CoinStorePackage> packages = new ArrayList<>();

        for (CoinPackage cp : coinPackages) {

            packages.add(new CoinStorePackage(
                    cp.getSku(),
                    cp.getTitle(),
                    cp.getDescription(),
                    cp.getCoinCount(),
                    cp.getGiftCoinCount(),
                    cp.getCost(),
                    cp.getDiscountPercent(),
                    cp.getImage()));
        }

        for (StorePackage sp : storePackages) {
            packages.add(new CoinStorePackage(
                    sp.getId(),
                    sp.isShuffle(),
                    sp.getType(),
                    sp.getTitle(),
                    sp.getDescription(),
                    sp.getDetail(),
                    sp.getImage(),
                    sp.getIconFontCharacter(),
                    sp.getColor(),
                    sp.getItems()));
        }

        // Adapter gets its items before the bounce starts, so the grid already has content when it
        // becomes visible.
        storeAdapter.setItems(packages);

        // After 100 ms the grid bounces in for 800 ms; it is made visible only at the animation's
        // start so it never appears in place before bouncing.
        handler.postDelayed(() -> YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                gridContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        }).

                duration(800).

                playOn(gridContainer)

        , 100);
    }

    /**
     * Stops the spinner, swallowing any exception, since it can run from network callbacks after
     * the view has changed.
     */
    private void stopProgress() {
        try {
            progressView.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus subscriber for BuyItem events; it hands the event's coin package to the private
     * buyCoin overload, which starts the purchase chain.
     */
    @Subscribe
    public void buyCoin(BuyItem buyItem) {
        Logger.d(TAG, "Buy Coin Event Received");
        buyCoin(buyItem.getCoinPackage());
    }

    /**
     * After another screen reports a bought item, the counter is redrawn from the database's coin
     * count.
     */
    @Subscribe
    public void storeItemBought(StoreItemBought storeItemBought) {
        updateCoinCount(new CoinCountUpdated(DataBaseManager.getInstance().getCoinNum()));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (storeAdapter != null) {
                // Rebinds the grid on return so adapter rows reflect any change made while the
                // fragment was paused.
                storeAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            // Passing null removes every pending runnable and message, which cancels the delayed
            // parde slide, grid bounce and coin width fix.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cleanup runs in order inside one try: toolbar button, media release, handler callbacks,
        // then EventBus unregistering to match the register in onCreateView.
        try {
            ((MainActivity) getActivity()).hideToolbarQuestionBtn();
            MediaHelper.getInstance().release();
            handler.removeCallbacksAndMessages(null);
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    private void buyCoin(final CoinPackage cp) {

        // Purchase begins with the charge request; the rest of the chain continues from its
        // callbacks.
        sendOdCharging(cp);
    }

    /**
     * Asks the Vas3G API to start a charge for this phone and device at cost times 10000, e.g.
     * cost 5 sends "50000". Every outcome dismisses the loading dialog; success opens the OTP
     * dialog and a missing subscription sends the user back to SplashActivity.
     */
    private void sendOdCharging(CoinPackage coinPackage) {

        loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ((MainActivity) getActivity()).getVas3G().api().sendOdCharging(
                PreferenceHandler.getUserPhone(getActivity()),
                GeneralHelper.createPhoneUniqueKey(),
                String.valueOf(coinPackage.getCost() * 10000),
                null,
                new SendOdChargingCallback() {
                    @Override
                    public void subscriptionDoesNotExist(Result result) {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), result.getMessage());
                        // With no subscription the activity is replaced by SplashActivity and
                        // finished, so the user leaves the store.
                        getActivity().startActivity(new Intent(getActivity(), SplashActivity.class));
                        getActivity().finish();
                    }

                    @Override
                    public void unknownService(Result result) {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), result.getMessage());
                    }

                    @Override
                    public void permissionDenied(Result result) {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), result.getMessage());
                    }

                    @Override
                    public void connectionFailed() {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), getString(R.string.check_internet));
                    }

                    @Override
                    public void nullResponse() {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                    }

                    @Override
                    public void unExpectedError(String s, Result result) {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), result.getMessage());
                    }

                    @Override
                    public void success(Result result) {

                        dismissLoadingDialog();
                        // Same cost times 10000 string is passed on so the confirm step sends the
                        // identical amount.
                        showEnterOtpCodePopup(coinPackage.getSku(), String.valueOf(coinPackage.getCost() * 10000));
                    }
                });
    }

    /**
     * Opens the code-entry dialog; the entered code, with the same price, goes to
     * confirmOdCharging.
     */
    private void showEnterOtpCodePopup(final String sku, final String price) {

        DialogHelper.showValidateCodeDialog(getFragmentManager(), "", false, new ValidateCodeListener() {
            @Override
            public void onValidateCode(String code) {
                confirmOdCharging(sku, price, code);
            }
        });
    }

    /**
     * Confirms the charge with the entered OTP and price. The error outcomes dismiss the loading
     * dialog themselves, but on success it stays open until updateUserData succeeds after
     * checkInvite.
     */
    private void confirmOdCharging(String sku, String price, String otpCode) {

        loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ((MainActivity) getActivity()).getVas3G().api().confirmOdCharging(
                PreferenceHandler.getUserPhone(getActivity()),
                GeneralHelper.createPhoneUniqueKey(),
                otpCode,
                price,
                null,
                new ConfirmOdChargingCallback() {
                    @Override
                    public void subscriptionDoesNotExist(Result result) {
                        try {
                            dismissLoadingDialog();
                            Toaster.toast(getActivity(), result.getMessage());
                            getActivity().startActivity(new Intent(getActivity(), SplashActivity.class));
                            getActivity().finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void unknownService(Result result) {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), result.getMessage());
                    }

                    @Override
                    public void permissionDenied(Result result) {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), result.getMessage());
                    }

                    @Override
                    public void connectionFailed() {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), getString(R.string.check_internet));
                    }

                    @Override
                    public void nullResponse() {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                    }

                    @Override
                    public void unExpectedError(String s, Result result) {
                        dismissLoadingDialog();
                        Toaster.toast(getActivity(), result.getMessage());
                    }

                    @Override
                    public void success(Result result) {
                        try {
                            // checkInvite fetches the new point balance, which updateUserData then
                            // stores and displays.
                            checkInvite();
                            Toaster.toast(getActivity(), result.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Reads the user's rank, score and remaining points from the Vas3G service, writes rank and
     * score into the local profile, then pushes the remaining points as the coin count through
     * updateUserData. Its callbacks other than success have empty bodies.
     */
    private void checkInvite() {
        ((MainActivity) getActivity()).getVas3G().api().checkInvite(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(getActivity()), null, new CheckInviteCallback() {
            @Override
            public void success(CheckInvite result) {
                Profile profile = DataBaseManager.getInstance().getProfile();
                try {
                    // A non-numeric rank leaves the stored rank unchanged while the score and
                    // coins are still updated.
                    profile.setRank(Integer.parseInt(result.getRank()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                profile.setRate(result.getScore());

                DataBaseManager.getInstance().updateProfile(profile);
                // Remaining points become the new coin total.
                updateUserData(result.getRemainedPoint(), result.getScore());
            }

            @Override
            public void unknownService(CheckInvite result) {

            }

            @Override
            public void permissionDenied(CheckInvite result) {

            }

            @Override
            public void invalidPhoneIdentifier(CheckInvite result) {

            }

            @Override
            public void connectionFailed() {

            }

            @Override
            public void nullResponse() {

            }

            @Override
            public void unExpectedError(String message, CheckInvite result) {

            }

            @Override
            public void campaignFinished(CheckInvite result) {

            }
        });
    }

    /**
     * Sends the coin count and score to the app server; only after the server accepts them is the
     * coin count stored locally, redrawn and broadcast, and the loading dialog closed.
     */
    private void updateUserData(final int coin, final int score) {

        ServiceHelper.getInstance().updateUserData(coin, score, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                try {
                    // Local coin count is written before updateCoinCount so its equality check
                    // compares against the new value.
                    DataBaseManager.getInstance().setCoinNum(coin, 0);
                    updateCoinCount(new CoinCountUpdated(coin));
                    // Broadcast lets other listeners of CoinCountUpdated refresh their own
                    // counters.
                    EventBus.getDefault().post(new CoinCountUpdated(coin));
                    // This is where a successful purchase or claim finally closes the loading
                    // dialog.
                    dismissLoadingDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Null check covers the claim path, which never creates a loading dialog.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set in updateCoinCount and reused by startCoinAnimation's final width fix, so
     * updateCoinCount must run first; both read the same dimen.
     */
    private int paddingRight;
    private int paddingLeft;

    /**
     * Redraws the toolbar coin counter and sizes it to its text. It returns early when the shown
     * number already equals the database count; an empty or unparsable text throws inside the try
     * and the redraw goes ahead. Guests see their stored guest coin count instead of the event's
     * value.
     */
    public void updateCoinCount(CoinCountUpdated coinCountUpdated) {
        try {
            // Integer.parseInt accepts Unicode decimal digits, so the Persian digits set below
            // parse back to the number.
            if (coinNumber != null &&
                    Integer.parseInt(coinNumber.getText().toString()) == DataBaseManager.getInstance().getCoinNum()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DataBaseManager.getInstance().getProfile().isGuest()) {
            coinCountUpdated.setCoinCount(PreferenceHandler.getGuestCoin(getActivity()));
        }
        // Icon and number are hidden here and shown again one after the other by
        // startCoinAnimation.
        imgCoin.setVisibility(View.INVISIBLE);
        coinNumber.setVisibility(View.INVISIBLE);
        paddingRight = getResources().getDimensionPixelSize(R.dimen.coin_padding_left);
        paddingLeft = getResources().getDimensionPixelSize(R.dimen.coin_padding_left);
        coinNumber.setPadding(paddingLeft, 0, paddingRight, 0);
        // Five or more digits shrink the text to 15dp, e.g. 9999 keeps the default size while
        // 12000 is drawn at 15dp.
        if (coinCountUpdated.getCoinCount() < 10000) {
            coinNumber.setText(FontUtils.toPersianNumber(String.valueOf(coinCountUpdated.getCoinCount())));
        } else {
            coinNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            coinNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            coinNumber.setText(FontUtils.toPersianNumber(String.valueOf(coinCountUpdated.getCoinCount())));
        }
        // More than three characters first gets a fixed 200 px width, which the measured width
        // below then overrides.
        if (coinNumber.getText().toString().length() > 3) {
            coinNumber.setWidth(200);
            coinNumber.requestLayout();
        }
        TextPaint textPaint = coinNumber.getPaint();
        Rect bounds = new Rect();
        // End index is the length of the same Persian-number string just set as text, so the whole
        // text is measured.
        textPaint.getTextBounds(coinNumber.getText().toString(), 0, FontUtils.toPersianNumber(String.valueOf(coinCountUpdated.getCoinCount())).length(), bounds);
        // Width is the text's measured width plus both paddings plus one radius_tiny, giving the
        // pill room around the digits.
        coinNumber.getLayoutParams().width = bounds.width() + paddingLeft + paddingRight
                + getResources().

                getDimensionPixelSize(R.dimen.radius_tiny);

        coinNumber.requestLayout();
        coinContainer.requestLayout();
        // 200 ms delay lets the width request lay out before startCoinAnimation reads
        // coinNumber.getWidth().
        coinNumber.postDelayed(this::startCoinAnimation, 200);
    }

    /**
     * Fades and scales the coin icon in over 250 ms, then grows the number's width from 0 to its
     * laid-out width over 400 ms with overshoot after a 200 ms delay. When that ends it sets the
     * last animated width and, 100 ms later, remeasures the text to set the final width and shows
     * the container.
     */
    public void startCoinAnimation() {
        // One-element array so the lambda can record the last animated width.
        final int[] maxValue = {0};
        AnimatorSet animatorSet = AnimationHelper.fadeInWithScaleAnimator(imgCoin);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                imgCoin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Target is the width already laid out from updateCoinCount's request, so the
                // number grows to its final size.
                ValueAnimator va = ValueAnimator.ofInt(0, coinNumber.getWidth());
                va.addUpdateListener(animation2 -> {
                    int mValue = (Integer) animation2.getAnimatedValue();
                    // Overshoot pushes values past the target mid-way, but the last update is the
                    // end value, which is what onAnimationEnd reapplies.
                    maxValue[0] = mValue;
                    coinNumber.getLayoutParams().width = mValue;
                    coinNumber.requestLayout();
                });
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        coinNumber.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            coinNumber.setVisibility(View.VISIBLE);
                            imgCoin.setVisibility(View.VISIBLE);
                            coinNumber.getLayoutParams().width = maxValue[0];
                            coinNumber.requestLayout();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (handler == null) {
                            handler = new Handler();
                        }
                        // After 100 ms the width is measured again from the text, using the
                        // paddings saved by updateCoinCount, so the counter ends at the same size
                        // rule as updateCoinCount.
                        handler.postDelayed(() -> {
                            try {
                                TextPaint textPaint = coinNumber.getPaint();
                                Rect bounds = new Rect();
                                textPaint.getTextBounds(coinNumber.getText().toString(), 0, coinNumber.getText().toString().length(), bounds);
                                coinNumber.getLayoutParams().width = bounds.width() + paddingLeft + paddingRight
                                        + getResources().getDimensionPixelSize(R.dimen.radius_tiny);
                                coinNumber.requestLayout();
                                coinContainer.requestLayout();
                                coinContainer.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }, 100);

                    }
                });

                va.setInterpolator(new OvershootInterpolator());
                va.setStartDelay(200);
                va.setDuration(400).start();
            }
        });
        // Icon animation comes first; the width animation starts only from its end listener.
        animatorSet.setDuration(250).start();
    }
}
