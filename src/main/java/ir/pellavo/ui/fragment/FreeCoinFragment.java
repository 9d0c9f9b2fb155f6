/*
 * Shows a list of free-coin rows and acts on a click according to the row's position: sharing with
 * friends, claiming the daily prize, or entering a gift code. A daily claim passes through
 * addDailyCoin, which checks the stored profile's remaining time, and then addUserCoin.
 * addUserCoin sends the request, writes the returned coin, timed coin, chat and timer values into
 * the profile, refreshes the adapter timer and posts CoinCountUpdated. A gift code goes to
 * checkCodeWithServer, which stores the returned coin counts or marks the code dialog with an
 * error. The isItemClicked flag and a single tracked loading dialog are shared by these request
 * paths. setFreeCoinItemId, when called before the view is created, schedules an automatic
 * daily-prize click.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.plattysoft.leonids.ParticleSystem;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.CoinCountUpdated;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.DailyPrizeResponse;
import ir.pellavo.model.rest.GiftCodeResponse;
import ir.pellavo.model.store.FreeCoinItem;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.FreeCoinAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.dialogs.InviteFriendsDialogFragment;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.MediaHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FreeCoinFragment extends SwitchableFragment {
    /**
     * Row indices that the click listener switches on; a click on any other position does nothing.
     */
    public static final int INVITE_FRIEND_POSITION = 0;
    public static final int DAILY_FREE_COIN_POSITION = 1;
    public static final int SET_GIFT_CODE_POSITION = 2;

    private ListView itemsList;
    private View rootView;

    /**
     * Built by playConfetti; onDestroyView cancels both inside a try, so any exception there is
     * caught and printed.
     */
    private ParticleSystem leftConfetti, rightConfetti;

    /**
     * dialog holds the ad-failure dialog so its own button can dismiss it; giftCodeDialog is cast
     * to InviteFriendsDialogFragment on failure; showLoadingDialog replaces loadingDialog on every
     * call.
     */
    private DialogFragment dialog, giftCodeDialog, loadingDialog;

    /**
     * While true, row clicks only show a "be patient" toast. addUserCoin sets it before its
     * request. Its answer and the offline, failure and remaining-time paths clear it. It is saved
     * across recreation under "itemClicked".
     */
    private boolean isItemClicked;

    private FreeCoinAdapter adapter;

    /**
     * Taken when the fragment object is built and handed to the adapter; recreating the view
     * reuses the same value.
     */
    private long currentTime = System.currentTimeMillis();
    private int freeCoinItemId = -1;//position of the free coin item to click automatically once the view is created

    /**
     * Runs the delayed confetti stop and the delayed gift-code coin dialog.
     */
    private Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_free_coin, container, false);

        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).showCoinContainer();
        ((MainActivity) getActivity()).hideToolbarQuestionBtn();

        if (savedInstanceState != null) {
            // A request pending before recreation answers the previous instance, so the guard
            // starts released here.
            isItemClicked = false;
        }

        itemsList = (ListView) rootView.findViewById(R.id.freeCoinItemsList);
        adapter = new FreeCoinAdapter(FreeCoinItem.getFreeCoinItems(), getActivity(), currentTime);
        itemsList.setAdapter(adapter);

        itemsList.setOnItemClickListener(itemClickListener);

        // After 1500 ms, plays the click animation on the visible list child at freeCoinItemId and
        // then claims the daily coin, but only for a non-guest profile. For a guest the id stays
        // set, so the next view creation tries again.
        if (freeCoinItemId != -1) {
            new Handler().postDelayed(() -> {
                try {
                    AnimationHelper.clickAnimation(itemsList.getChildAt(freeCoinItemId), () -> {
                        try {
                            Profile profile = DataBaseManager.getInstance().getProfile();
                            if (!profile.isGuest()) {
                                addDailyCoin();
                                // Cleared after a claim so that a recreated view does not repeat
                                // the automatic click.
                                freeCoinItemId = -1;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 1500);
        }
        return rootView;
    }

    /**
     * The action runs when the click animation finishes. Rows 0 and 2 need a non-guest profile,
     * while row 1 goes straight to addDailyCoin, which does its own time and network checks.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            AnimationHelper.clickAnimation(view, () -> {
                try {
                    if (isItemClicked) {
                        Toaster.toast(getActivity(), getString(R.string.please_be_patient));
                        return;
                    }

                    switch (position) {
                        case INVITE_FRIEND_POSITION:
                            if (isNotGuest())
                                ((MainActivity) getActivity()).shareWithFriends();
                            break;
                        case DAILY_FREE_COIN_POSITION:
                            addDailyCoin();
                            break;
                        case SET_GIFT_CODE_POSITION:
                            if (isNotGuest())
                                showGiftCodeDialog();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    };

    private boolean isNotGuest() {
        return ((MainActivity) getActivity()).isNotGuest();
    }

    /**
     * When the stored time left is above zero, this shows the hours and minutes toast and clears
     * the guard. Otherwise it sends the daily coin value from FreeCoinItem if the device is
     * online, and shows the offline toast if it is not.
     */
    private void addDailyCoin() {
        Profile profile = DataBaseManager.getInstance().getProfile();
        if (profile.getDailyPrizeTimeLeft() > 0) {
            showRemainingTimeToast();
            isItemClicked = false;
            return;
        }

        if (GeneralHelper.isOnline(getActivity()))
            addUserCoin(FreeCoinItem.getDailyCoin());
        else
            handleOfflineStatus();
    }

    /**
     * Builds two systems of 120 particles with a 5000 ms lifetime, each emitting 30 per second
     * from its anchor view. The right one uses angles 90–160 and the left one 30–100, and emission
     * stops after 5000 ms through handler.
     */
    private void playConfetti() {
        try {
            rightConfetti = new ParticleSystem(getActivity(), 120, R.mipmap.confeti2, 5000);
            rightConfetti.setSpeedModuleAndAngleRange(0.11f, 0.52f, 90, 160);
            rightConfetti.setAcceleration(0.000017f, 89);
            rightConfetti.setRotationSpeed(144);
            rightConfetti.emit(rootView.findViewById(R.id.conffiti_right), 30);

            leftConfetti = new ParticleSystem(getActivity(), 120, R.mipmap.confeti3, 5000);
            leftConfetti.setSpeedModuleAndAngleRange(0.11f, 0.52f, 30, 100);
            leftConfetti.setAcceleration(0.000017f, 89);
            leftConfetti.setRotationSpeed(144);
            leftConfetti.setFadeOut(200, new AccelerateDecelerateInterpolator());
            leftConfetti.emit(rootView.findViewById(R.id.conffiti_left), 30);

            handler.postDelayed(() -> stopConfettiAnimation(), 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopEmitting halts new particles only; onDestroyView uses cancel to end them.
     */
    private void stopConfettiAnimation() {
        try {
            rightConfetti.stopEmitting();
            leftConfetti.stopEmitting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAdFaildDialog() {
        try {
            dialog = DialogHelper.showDialog(getFragmentManager(), null, getString(R.string.notConnectToVideo),
                    getString(R.string.cant_connect_to_video), getString(R.string.icon_cartooni_video),
                    getString(R.string.ok), null, true, false, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback receives the dialog's input view as an EditText; empty text sends nothing and
     * leaves the dialog open.
     */
    private void showGiftCodeDialog() {
        try {
            giftCodeDialog = DialogHelper.showInviteDialog(getFragmentManager(), getString(R.string.gift_code),
                    getString(R.string.gift_code_dialog_description), getString(R.string.icon_gift),
                    getString(R.string.set_gift_code), true, true, view -> {
                        String code = ((EditText) view).getText().toString();
                        if (!TextUtils.isEmpty(code))
                            checkCodeWithServer(code);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The code dialog cannot be cancelled while the request is in flight; both callbacks make it
     * cancelable again.
     */
    private void checkCodeWithServer(String code) {
        showLoadingDialog();
        giftCodeDialog.setCancelable(false);
        ServiceHelper.getInstance().giftCode(code, new Callback<GiftCodeResponse>() {
            @Override
            public void success(GiftCodeResponse giftCodeResponse, Response response) {
                isItemClicked = false;
                try {
                    dismissLoadingDialog();
                    DataBaseManager dataBaseManager = DataBaseManager.getInstance();
                    // addedCoins is computed before setCoinNum overwrites the stored count. For
                    // example, with 40 stored and a response of 50 coin and 20 timed coin, the
                    // total is 70 and addedCoins is 30.
                    int coinNum = giftCodeResponse.getCoin() + giftCodeResponse.getTimedCoin();
                    int addedCoins = coinNum - dataBaseManager.getCoinNum();
                    dataBaseManager.setCoinNum(giftCodeResponse.getCoin(), giftCodeResponse.getTimedCoin());

                    Toaster.toast(getActivity(), getString(R.string.gift_code_set));
                    // After 800 ms this shows the added amount together with the total, which is
                    // read again after the update; both are shown in Persian digits.
                    handler.postDelayed(() -> {
                        try {
                            String notificationText = getString(R.string.coin_dialog_title) + System.getProperty("line.separator") + getString(R.string.coin_dialog_description,
                                    FontUtils.toPersianNumber(String.valueOf(addedCoins)), FontUtils.toPersianNumber(String.valueOf(DataBaseManager.getInstance().getCoinNum())));

                            DialogHelper.showCoinDialog(getFragmentManager(), notificationText, 6, 5000, true, true, null);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }, 800);
                    giftCodeDialog.setCancelable(true);
                    dismissDialog(giftCodeDialog);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isItemClicked = false;
                dismissLoadingDialog();
                try {
                    giftCodeDialog.setCancelable(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A forbidden error marks the code as already used and a not-found error marks
                    // it as fake, both shown on the dialog's border and title; any other error
                    // shows a long toast.
                    if (RetrofitErrorHandler.isForbiddenError(error)) {
                        ((InviteFriendsDialogFragment)giftCodeDialog).changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
                        ((InviteFriendsDialogFragment)giftCodeDialog).changeWrongTitleText(getString(R.string.gift_code_used_already));
                    } else if (RetrofitErrorHandler.isNotFoundError(error)) {
                        ((InviteFriendsDialogFragment)giftCodeDialog).changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
                        ((InviteFriendsDialogFragment)giftCodeDialog).changeWrongTitleText(getString(R.string.fake_gift_code));
                    } else {
                        Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the guard before sending, so further row clicks only show the patience toast until a
     * callback clears it. numToAdd goes to the server unchanged with type "COIN" and is decoded
     * with EncodeUtils only for the coin dialog.
     */
    private void addUserCoin(final String numToAdd) {
        if (!GeneralHelper.isOnline(getActivity())) {
            handleOfflineStatus();
        }
        showLoadingDialog();
        // Sent to the server and to the coin dialog as false on this path.
        final boolean isSkipAds = false;
        isItemClicked = true;
        ServiceHelper.getInstance().updateDailyPrize("COIN", numToAdd, isSkipAds, new Callback<DailyPrizeResponse>() {

            @Override
            public void success(final DailyPrizeResponse dailyPrizeResponse, Response response) {
                isItemClicked = false;
                dismissLoadingDialog();

                // The profile is stored and the event posted before the isAdded check, so a
                // detached fragment still records the result.
                final Profile profile = DataBaseManager.getInstance().getProfile();
                profile.setDailyPrizeTimeLeft(dailyPrizeResponse.getDailyPrizeTime());
                profile.setCoin(dailyPrizeResponse.getCoin());
                profile.setTimedCoin(dailyPrizeResponse.getTimedCoin());
                profile.setChatCount(dailyPrizeResponse.getChat());
                DataBaseManager.getInstance().updateProfile(profile, profile.getId());
                adapter.updateTimer();
                EventBus.getDefault().post(new CoinCountUpdated(dailyPrizeResponse.getCoin()));

                // Stops here before the steps that need the activity and fragment manager.
                if (!isAdded())
                    return;
                ((MainActivity) getActivity()).showCoinContainer();
                MediaHelper.getInstance().playSoundEffect(R.raw.get_coin, false);

                DialogHelper.showCoinDialog(getFragmentManager(), EncodeUtils.decodeNumber(numToAdd), 5000, isSkipAds, true, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onDismissed() {
                        super.onDismissed();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                dismissLoadingDialog();
                handleServerFailedStatus();
            }
        });
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getAppContext().getString(R.string.free_coin);
    }

    /**
     * Clears the guard and dismisses the loading dialog before the toast; the try catches
     * getString and activity failures when the fragment is detached.
     */
    private void handleOfflineStatus() {
        try {
            isItemClicked = false;
            dismissLoadingDialog();
            Toaster.toast(getActivity(), getString(R.string.checkInternetConnection));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same clean-up as the offline path, with the server-failure message.
     */
    private void handleServerFailedStatus() {
        try {
            isItemClicked = false;
            dismissLoadingDialog();
            Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLuckyWheelDialog() {

    }

    /**
     * Dismisses any earlier loading dialog first, so the field always refers to the most recent
     * one.
     */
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

    /**
     * Skips null and catches and prints any failure from dismiss.
     */
    private void dismissDialog(DialogFragment dialogFragment) {
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats the remaining time as seconds. For example, 5000 gives hour 1 (5000/3600) and minute
     * 23 (1400/60). Nothing is shown when the adapter is null or the fragment is detached.
     */
    private void showRemainingTimeToast() {
        try {
            if (adapter != null && isAdded()) {
                long timeLeft = adapter.getRemainingTime();
                int hour = (int) (timeLeft / 3600);
                int minute = (int) ((timeLeft % 3600) / 60);
                Toaster.toast(getActivity(), getString(R.string.getTodayFreeCoinBefore,
                        FontUtils.toPersianNumber(String.valueOf(hour)), FontUtils.toPersianNumber(String.valueOf(minute))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows so their timer text is redrawn on return.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The adapter is created in onCreateView, so stopTimer runs outside the try; hiding the coin
     * container and cancelling the confetti run inside it.
     */
    @Override
    public void onDestroyView() {
        MediaHelper.getInstance().release();
        adapter.stopTimer();
        try {
            ((MainActivity) getActivity()).hideCoinContainer();
            leftConfetti.cancel();
            rightConfetti.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Saves a pending request's guard under "itemClicked".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("itemClicked", isItemClicked);
    }

    /**
     * Returns this for chaining. It must be set before onCreateView for the automatic click to
     * run, and -1 turns that click off.
     */
    public FreeCoinFragment setFreeCoinItemId(int freeCoinItemId) {
        this.freeCoinItemId = freeCoinItemId;
        return this;
    }
}
