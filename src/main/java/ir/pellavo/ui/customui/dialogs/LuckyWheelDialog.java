/*
 * Shows a prize wheel built from a server-supplied reward list and, on a tap, asks the activity's
 * VAS-3G API to claim a reward, then spins the wheel to the slice whose code matches the reward
 * the server returned. When the wheel stops, the slice's type picks the result dialog, and some
 * types also activate a store item through ServiceHelper. After that, checkInvite refreshes rank,
 * score and coins in the local database and broadcasts the new coin count on EventBus. The shared
 * flags isItemClicked and wheelSpining block repeated taps while a claim is pending and block
 * dismissal mid-spin. setRewardList has to be called before the view is created, because the wheel
 * slices are built from rewardList during onCreateView.
 */
package ir.pellavo.ui.customui.dialogs;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.zalsavik.vas3gapi.callback.CheckInviteCallback;
import com.zalsavik.vas3gapi.callback.ClaimRewardCallback;
import com.zalsavik.vas3gapi.entity.CheckInvite;
import com.zalsavik.vas3gapi.entity.Result;
import com.zalsavik.vas3gapi.entity.Reward;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.CoinCountUpdated;
import ir.pellavo.event.StoreItemBought;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.store.PurchaseItem;
import ir.pellavo.model.store.StoreResponse;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.Listener.LuckyWheelResultListener;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogHorizontalButtonClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rubikstudio.library.LuckyWheelView;
import rubikstudio.library.model.LuckyItem;

public class LuckyWheelDialog extends BaseDialog {

    /**
     * Created with the dialog and used only by updateTimer, which re-posts itself on it once a
     * second.
     */
    private Handler handler = new Handler();
    private FrameLayout luckyWheelContainer;
    private LuckyWheelView luckyWheelView;
    private LinearLayout popupButton;
    private TextView popupButtonText;
    /**
     * Kept so a new loading dialog can dismiss the previous one before replacing it.
     */
    private DialogFragment loadingDialog;
    /**
     * True from the moment a claim is requested until the wheel reports where it stopped or the
     * claim fails; while true, taps are ignored and the button pulse stops looping.
     */
    private boolean isItemClicked;
    /**
     * Wheel slices in the same order as rewardList, so data position i is wheel index i + 1, the
     * 1-based numbering used by findWheelIndex and handleWheelResponse.
     */
    private List<LuckyItem> data = new ArrayList<>();
    private LinearLayout timerContainer;
    private TextView txtHour, txtMin;
    /**
     * Absolute time in epoch milliseconds that the countdown runs toward; with the default 0 the
     * countdown is already past and the timer hides.
     */
    private long prizeTime = 0;
    private boolean isPermium = false;
    private PurchaseItem purchaseItem;
    /**
     * True from a successful claim until the wheel reports its stopping slice; while true, the
     * overridden dismiss() does nothing, so the dialog cannot close mid-spin.
     */
    private boolean wheelSpining = false;
    private boolean isBazaarConnected = false;
    private View rootView;
    /**
     * Each Reward's getPoint() selects the slice type and icon, and its getCode() must parse as an
     * int for findWheelIndex to locate the prize.
     */
    private List<Reward> rewardList = new ArrayList<>();
    /**
     * Once set to false by spinTheWheel, the pulse loop ends, and nothing in this class sets it
     * back to true.
     */
    private boolean animateButton = true;
    private Profile profile;
    /**
     * Server message from the successful claim, stored before the spin so the prize dialog can
     * show it once the wheel stops.
     */
    private String prizeDescription;
    private LuckyWheelResultListener luckyWheelResultListener;

    public LuckyWheelDialog() {
    }

    /**
     * This is the notification listener in activity or fragment.
     */
    public void setLuckyWheelResultListener(LuckyWheelResultListener luckyWheelResultListener) {
        this.luckyWheelResultListener = luckyWheelResultListener;
    }

    public void setRewardList(List<Reward> rewardList) {
        this.rewardList = rewardList;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // initViews runs only while the fragment is attached; any exception there is printed and
        // the partly wired view is still returned.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_lucky_wheel, container, false);
        if (isAdded()) {
            try {
                profile = DataBaseManager.getInstance().getProfile();
                initViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Posting defers the bounce-in animation until rootView has been attached and laid out, so
        // the animation has real dimensions to work with.
        rootView.post(() -> {
            YoYo.with(Techniques.BounceInUp)
                    .playOn(rootView);
        });
        return rootView;
    }

    private void initViews(View view) {
        timerContainer = (LinearLayout) view.findViewById(R.id.timerContainer);
        txtHour = (TextView) view.findViewById(R.id.txtHour);
        txtMin = (TextView) view.findViewById(R.id.txtMin);

        popupButton = (LinearLayout) view.findViewById(R.id.popup_down_button);
        popupButtonText = (TextView) view.findViewById(R.id.popup_button_text);
        // Posted so the first pulse runs after layout; animatePopupButton then reschedules itself
        // through the pulse's completion callback.
        popupButton.post(this::animatePopupButton);
        // The slide-out plays first and dismiss runs only when it ends; isAdded is checked because
        // the fragment may have been detached during the 350 ms animation, and the overridden
        // dismiss still ignores the call while the wheel spins.
        view.findViewById(R.id.popup_closeButton).setOnClickListener(v -> {
            YoYo.with(Techniques.SlideOutDown)
                    .duration(350)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (isAdded()) {
                                dismiss();
                            }
                        }
                    })
                    .playOn(view);
        });

        luckyWheelView = (LuckyWheelView) view.findViewById(R.id.luckyWheel);
        // The wheel calls back with the 1-based index of the slice it stopped on, which
        // handleWheelResponse turns into a data position.
        luckyWheelView.setLuckyRoundItemSelectedListener(this::handleWheelResponse);
        luckyWheelContainer = (FrameLayout) view.findViewById(R.id.luckyWheelContainer);

        luckyWheelView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_iransans_bold)));
        luckyWheelView.setLuckyWheelTextColor(Color.WHITE);
        luckyWheelView.setLuckyWheelBackgrouldDarkColor(ContextCompat.getColor(getActivity(), R.color.bg_dark_color));
        // getRandomRound returns 6, 7 or 8, so the round count given to the wheel varies from spin
        // setup to spin setup.
        luckyWheelView.setRound(getRandomRound());
        popupButtonText.setText(getString(R.string.lucky_wheel_permium_btn_title));
        // Must run after the lookups above, because addWheelItems touches timerContainer,
        // popupButton, popupButtonText and luckyWheelView.
        addWheelItems();
    }

    private void spinTheWheel() {
        try {
            if (!isAdded())
                return;

            // Blocks repeated taps while a claim or spin is in progress. The flag is cleared when
            // the wheel reports a result or when the claim does not succeed.
            if (isItemClicked)
                return;
            // Set before the asynchronous claim so that a second tap during the network wait
            // returns at the check above.
            isItemClicked = true;
            // Clearing this ends the pulse loop on its next completion, so the button stays still
            // from now on.
            animateButton = false;
            claimReward();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the wheel when it stops, with the 1-based slice index chosen by findWheelIndex in
     * claimReward.
     */
    private void handleWheelResponse(int index) {
        try {
            // Both flags are cleared before the attached check, so a detached fragment still
            // leaves them ready for another spin.
            wheelSpining = false;
            isItemClicked = false;
            if (!isAdded())
                return;

            // A 0 index, which findWheelIndex returns when no reward code matched, is mapped to 1
            // so the first slice is used; any other index is kept, so index 3 reads data.get(2).
            index = index - 1 < 0 ? 1 : index;
            // Types come from addWheelItems: -14 and -12 only show the prize dialog, -13 and -10
            // also activate a store item, and -11 shows a fixed empty-box dialog instead of
            // prizeDescription.
            switch (data.get(index - 1).type) {

                //COIN
                case -14:
                    DialogHelper.showBigSvgIconDialog(getFragmentManager(), getString(R.string.lucky_wheel_prize_title),
                            prizeDescription, getString(R.string.ok), R.drawable.ic_coin,
                            R.drawable.circle_white, true, false, new DialogHorizontalButtonClickListenerAdapter() {
                                @Override
                                public void onDownButtonClick() {

                                }
                            });
                    break;

                case -13:
                    DialogHelper.showBigSvgIconDialog(getFragmentManager(), getString(R.string.lucky_wheel_prize_title),
                            prizeDescription, getString(R.string.ok), R.drawable.ic_coin,
                            R.drawable.circle_white, true, false, new DialogHorizontalButtonClickListenerAdapter() {
                                @Override
                                public void onDownButtonClick() {

                                }
                            });
                    // Asks the server to activate store item 6 for this prize; the local counters
                    // change only when that request succeeds.
                    addStoreItem(6);
                    break;
                //COIN
                case -12:
                    DialogHelper.showBigSvgIconDialog(getFragmentManager(), getString(R.string.lucky_wheel_prize_title),
                            prizeDescription, getString(R.string.ok), R.drawable.ic_coin,
                            R.drawable.circle_white, true, false, new DialogHorizontalButtonClickListenerAdapter() {
                                @Override
                                public void onDownButtonClick() {

                                }
                            });
                    break;

                case -11:
                    DialogHelper.showBigSvgIconDialog(getFragmentManager(), getString(R.string.lucky_wheel_empty_title),
                            getString(R.string.lucky_wheel_empty_desc), getString(R.string.ok), R.drawable.ic_box,
                            R.drawable.circle_white, true, false, new DialogHorizontalButtonClickListenerAdapter() {
                                @Override
                                public void onDownButtonClick() {

                                }
                            });
                    break;

                case -10:
                    DialogHelper.showBigSvgIconDialog(getFragmentManager(), getString(R.string.lucky_wheel_prize_title), prizeDescription,
                            getString(R.string.ok), R.drawable.ic_coin,
                            R.drawable.circle_white, true, false, new DialogHorizontalButtonClickListenerAdapter() {
                                @Override
                                public void onDownButtonClick() {
                                }
                            });
                    // Same as case -13 but activates store item 103.
                    addStoreItem(103);
                    break;

                default:
                    break;

            }
            wheelSpining = false;
            // Runs after every stop, including unrecognized types, so the profile and coins are
            // refreshed from the invite check whatever the prize was.
            checkInvite();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the VAS-3G API with the same phone key and stored phone number used by claimReward;
     * only the success callback acts, and every other outcome leaves local data unchanged.
     */
    private void checkInvite() {
        ((MainActivity) getActivity()).getVas3G().api().checkInvite(GeneralHelper.createPhoneUniqueKey(),
                PreferenceHandler.getUserPhone(getActivity()), null, new CheckInviteCallback() {
                    @Override
                    public void success(CheckInvite response) {
                        //Invite was checked successfully
                        Profile profile = DataBaseManager.getInstance().getProfile();
                        try {
                            // The rank arrives as a string; if it is not a number, the stored rank
                            // is left as it was and the score and coin updates below still run.
                            profile.setRank(Integer.parseInt(response.getRank()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        profile.setRate(response.getScore());
                        DataBaseManager.getInstance().updateProfile(profile);
                        // The remaining points from the invite check become the user's coin count,
                        // pushed to the app server before being saved locally.
                        updateUserData(response.getRemainedPoint(), response.getScore());
                    }

                    @Override
                    public void connectionFailed() {
                        //Failed to connect VAS-3G servers
                    }

                    @Override
                    public void nullResponse() {
                        //Received response is null
                    }

                    @Override
                    public void permissionDenied(CheckInvite response) {
                        //Permission denied to access VAS-3G services
                    }

                    @Override
                    public void unknownService(CheckInvite response) {
                        //VAS-3G is not found on user device
                    }

                    @Override
                    public void invalidPhoneIdentifier(CheckInvite response) {
                        //Invalid phone number of user
                    }

                    @Override
                    public void campaignFinished(CheckInvite response) {
                        //Requested campaign has already finished
                    }

                    @Override
                    public void unExpectedError(String errorMessage, CheckInvite checkInvite) {
                        //Some unexpected errors such as Service is already running occurred
                    }
                });
    }

    /**
     * Saves the coin count locally only after the app server accepts the update; on failure
     * nothing changes, so the local and server counts stay as they were.
     */
    private void updateUserData(int coin, int score) {
        ServiceHelper.getInstance().updateUserData(coin, score, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The second argument, the timed-coin count, is reset to 0 here, unlike
                // addStoreItem, which takes it from the server.
                DataBaseManager.getInstance().setCoinNum(coin, 0);
                // Posted so any screen listening for CoinCountUpdated can show the new count.
                EventBus.getDefault().post(new CoinCountUpdated(coin));
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Activates the given store item on the server and copies the returned balances into the local
     * database; a failed request changes nothing locally.
     */
    private void addStoreItem(int item_id) {
        ServiceHelper.getInstance().activateStoreItem(item_id, new Callback<StoreResponse>() {
            @Override
            public void success(StoreResponse storeResponse, Response response) {
                DataBaseManager.getInstance().setCoinNum(storeResponse.getCoin(), storeResponse.getTimedCoin());
                // Chat and help counts are written only when positive, so a response with 0 leaves
                // the stored counts alone rather than clearing them.
                if (storeResponse.getChatCount() > 0) {
                    DataBaseManager.getInstance().setChatNum(storeResponse.getChatCount());
                }
                if (storeResponse.getHelpCount() > 0) {
                    DataBaseManager.getInstance().setHelpNum(storeResponse.getHelpCount());
                }
                if (storeResponse.getBoughtItems() != null) {
                    // The server's expire time is treated as seconds from now and turned into an
                    // absolute time in milliseconds; for example, 3600 becomes the current time
                    // plus 3,600,000 ms.
                    storeResponse.getBoughtItems().setExpireTime(System.currentTimeMillis() + storeResponse.getBoughtItems().getExpireTime() * 1000L);
                    DataBaseManager.getInstance().insertBoughtItem(storeResponse.getBoughtItems());
                }
                // Posted after every local write, so listeners for StoreItemBought read the
                // updated database.
                EventBus.getDefault().post(new StoreItemBought());
                try {
                    // The sound is wrapped in its own try so a playback error is only printed.
                    MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Self-looping pulse: each 1500 ms reverse pulse calls this method again on completion, and
     * the loop ends once a spin starts or animateButton is cleared.
     */
    private void animatePopupButton() {
        try {
            if (animateButton && !isItemClicked) {
                AnimationHelper.reversePulse(popupButton, 1500, () -> animatePopupButton());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every wheel slice from rewardList and wires both tap targets to spinTheWheel; with
     * an empty rewardList the wheel gets no slices.
     */
    private void addWheelItems() {
        timerContainer.setVisibility(View.GONE);
        // A new list replaces any earlier slices, so data always matches the current rewardList
        // one to one.
        data = new ArrayList<>();
        int textSizeMedium = getResources().getDimensionPixelSize(R.dimen.textsize_smallMedium);
        int textSizeNormal = getResources().getDimensionPixelSize(R.dimen.textsize_small);
        // Slice colors are picked by reward position, so rewardList may hold at most eight
        // entries; a ninth would index past this array.
        int[] item_colors = new int[]{R.color.color_1, R.color.color_2, R.color.color_3, R.color.color_4, R.color.color_5,
                R.color.color_6, R.color.color_7, R.color.color_8};
        DataBaseManager.getInstance().getCoinNum();
        for (int i = 0; i < rewardList.size(); i++) {
            Reward reward = rewardList.get(i);
            String rewardText = reward.getText();
            LuckyItem item = null;
            Bitmap drawable = null;
            int textSize = textSizeNormal;
            // Known points -13 to -10 keep their value as the slice type; any other point value
            // becomes type -14 with a coin icon, which is why handleWheelResponse has a -14 case.
            switch (reward.getPoint()) {
                case -13:
                    drawable = getBitmap(R.drawable.ic_rocket_color);
                    item = new LuckyItem(-13, drawable, reward.getCode(), FontUtils.toPersianNumber(rewardText),
                            textSize, ContextCompat.getColor(getActivity(), item_colors[i]));
                    break;
                case -12:
                    drawable = getBitmap(R.drawable.ic_credit_card);
                    item = new LuckyItem(-12, drawable, reward.getCode(), FontUtils.toPersianNumber(rewardText),
                            textSize, ContextCompat.getColor(getActivity(), item_colors[i]));
                    break;
                case -11:
                    // The -11 slice uses the medium text size; every other slice uses the small
                    // size.
                    textSize = textSizeMedium;
                    drawable = getBitmap(R.drawable.ic_box);
                    item = new LuckyItem(-11, drawable, reward.getCode(), FontUtils.toPersianNumber(rewardText),
                            textSize, ContextCompat.getColor(getActivity(), item_colors[i]));
                    break;
                case -10:
                    drawable = getBitmap(R.drawable.ic_app_avatar);
                    item = new LuckyItem(-10, drawable, reward.getCode(), FontUtils.toPersianNumber(rewardText),
                            textSize, ContextCompat.getColor(getActivity(), item_colors[i]));
                    break;
                default:
                    drawable = getBitmap(R.drawable.ic_coin);
                    item = new LuckyItem(-14, drawable, reward.getCode(), FontUtils.toPersianNumber(rewardText),
                            textSize, ContextCompat.getColor(getActivity(), item_colors[i]));
                    break;
            }
            data.add(item);
        }
        // The wheel receives the slices in rewardList order, which findWheelIndex relies on when
        // it maps a reward code to a wheel index.
        luckyWheelView.setData(data);

        isPermium = false;
        popupButtonText.setText(getString(R.string.lucky_wheel_permium_btn_title));
        // Both the button and a tap on the wheel start a spin; the wheel tap plays a click
        // animation first and calls spinTheWheel when that finishes.
        popupButton.setOnClickListener(view -> spinTheWheel());
        luckyWheelContainer.setOnClickListener(view -> AnimationHelper.clickAnimation(luckyWheelContainer, () -> spinTheWheel()));
    }

    /**
     * nextInt(3) yields 0 to 2, so the result is 6, 7 or 8.
     */
    private int getRandomRound() {
        Random rand = new Random();
        int randomNum = rand.nextInt(3) + 6;
        return randomNum;
    }

    /**
     * Renders a platform vector drawable at its intrinsic size into a new ARGB_8888 bitmap; the
     * platform VectorDrawable class requires Lollipop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Same rendering for the support-library vector type.
     */
    private Bitmap getBitmap(VectorDrawableCompat vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * A BitmapDrawable hands back its own bitmap, vector types are drawn into a new bitmap, and
     * any other drawable type throws IllegalArgumentException, which stops wheel setup inside the
     * catch in onCreateView.
     */
    public Bitmap getBitmap(@DrawableRes int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(getActivity(), drawableResId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat) {
            return getBitmap((VectorDrawableCompat) drawable);
        } else if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("Unsupported drawable type");
        }
    }

    /**
     * Requests a reward for this user from the VAS-3G API; only a successful result starts the
     * spin, and each error callback clears isItemClicked so the user can tap again.
     */
    private void claimReward() {
        ((MainActivity) getActivity()).getVas3G().api().claimReward(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(getActivity()), "3301", null, new ClaimRewardCallback() {
            @Override
            public void success(String msisdn, Result response) {
                Logger.d("ClaimReward", response.getMessage());
                if (response.isSuccess()) {
                    // Set before the spin starts, so dismiss is blocked for the whole spin until
                    // handleWheelResponse clears it.
                    wheelSpining = true;
                    // The server's reward code picks the target slice; an unmatched code gives 0,
                    // which handleWheelResponse treats as slice 1.
                    int wheelIndex = findWheelIndex(response.getCode());
                    prizeDescription = response.getMessage();
                    luckyWheelView.startLuckyWheelWithTargetIndex(wheelIndex);
                } else {
                    // An unsuccessful result shows the server message, opens the store screen and
                    // closes this dialog; the try keeps a detached-activity failure from escaping
                    // the callback.
                    try {
                        Toaster.toast(getActivity(), response.getMessage());
                        ((MainActivity) getActivity()).showStoreFragment();
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void wrongCode(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            @Override
            public void invalidPhoneIdentifier(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            @Override
            public void invalidReward(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            @Override
            public void multipleRequest(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            @Override
            public void insufficientBalance(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            @Override
            public void topUpFailed(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            @Override
            public void notSubscribed(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            @Override
            public void campaignFinished(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            // Connection failures and null responses carry no message to show, so they are only
            // logged.
            @Override
            public void connectionFailed() {
                isItemClicked = false;
                Logger.d("ClaimReward", "null response");
            }

            @Override
            public void nullResponse() {
                isItemClicked = false;
                Logger.d("ClaimReward", "null response");
            }

            @Override
            public void permissionDenied(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            @Override
            public void unknownService(Result response) {
                isItemClicked = false;
                Logger.d("ClaimReward", response.getMessage());
                Toaster.toast(getActivity(), response.getMessage());
            }

            // Handled like success because the result can still report success; in that case the
            // spin starts exactly as in the success callback.
            @Override
            public void unExpectedError(String errorMessage, Result result) {
                Logger.d("ClaimReward", result.getMessage());
                if (result.isSuccess()) {
                    wheelSpining = true;
                    int wheelIndex = findWheelIndex(result.getCode());
                    prizeDescription = result.getMessage();
                    luckyWheelView.startLuckyWheelWithTargetIndex(wheelIndex);
                } else {
                    try {
                        Toaster.toast(getActivity(), result.getMessage());
                        ((MainActivity) getActivity()).showStoreFragment();
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Parses each reward code as an int and returns the 1-based position of the first match, or 0
     * if none matches; for example, codes 7, 9 and 12 with rewardCode 9 return 2.
     */
    private int findWheelIndex(int rewardCode) {
        for (int i = 0; i < rewardList.size(); i++) {
            if (Integer.parseInt(rewardList.get(i).getCode()) == rewardCode)
                return i + 1;
        }
        return 0;
    }

    private void showLoadingDialog() {
        try {
            dismissDialog(loadingDialog);
            loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLoadingDialog() {
        dismissDialog(loadingDialog);
    }

    private void dismissDialog(DialogFragment dialog) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleOfflineStatus() {
        try {
            isItemClicked = false;
            dismissLoadingDialog();
            Toaster.toast(getActivity(), getString(R.string.checkInternetConnection));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleServerFailedStatus() {
        try {
            isItemClicked = false;
            dismissLoadingDialog();
            Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            try {
                int seconds = (int) ((prizeTime - System.currentTimeMillis()) / 1000);
                if (seconds > 0) {
                    int hours = seconds / 3600;
                    txtHour.setText(FontUtils.toPersianNumber(String.valueOf(hours)) + ":");
                    int remainder = seconds - hours * 3600;

                    int mins = remainder / 60;
                    txtMin.setText(FontUtils.toPersianNumber(String.valueOf(mins)) + "'");

                    timerContainer.setVisibility(View.VISIBLE);
                    handler.postDelayed(updateTimer, 1000);
                } else {
                    timerContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every dismissal, whether from the close button, claim handling or outside callers, is
     * ignored while the wheel is spinning, so the dialog stays open until the result handler
     * clears wheelSpining.
     */
    @Override
    public void dismiss() {
        if (wheelSpining)
            return;
        super.dismiss();
    }
}
