package ir.pellavo.ui.customui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalsavik.vas3gapi.Vas3G;
import com.zalsavik.vas3gapi.entity.Reward;

import ir.pellavo.R;
import ir.pellavo.event.DialogLostEvent;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.ChooseDialogItem;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.store.CoinPackage;
import ir.pellavo.model.store.StorePackage;
import ir.pellavo.ui.Listener.CategorySelectedListener;
import ir.pellavo.ui.Listener.DialogDismissListener;
import ir.pellavo.ui.Listener.LuckyWheelResultListener;
import ir.pellavo.ui.customui.Listeners.CompleteInfoDialogListener;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.DialogHorizontalButtonClickListener;
import ir.pellavo.ui.customui.Listeners.InvitationMessageClickListener;
import ir.pellavo.ui.customui.Listeners.ThreeButtonClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.ValidateCodeListener;
import ir.pellavo.ui.customui.dialogs.AchievementDialogFragment;
import ir.pellavo.ui.customui.dialogs.AvatarDialogFragment;
import ir.pellavo.ui.customui.dialogs.BigIconDialogFragment;
import ir.pellavo.ui.customui.dialogs.BuyCoinDialog;
import ir.pellavo.ui.customui.dialogs.ChangeLogDialog;
import ir.pellavo.ui.customui.dialogs.CheckListDialogFragment;
import ir.pellavo.ui.customui.dialogs.ChooseDialogFragment;
import ir.pellavo.ui.customui.dialogs.CoinDialogFragment;
import ir.pellavo.ui.customui.dialogs.CompleteInfoDialogFragment;
import ir.pellavo.ui.customui.dialogs.DoubleScoreDialogFragment;
import ir.pellavo.ui.customui.dialogs.EnergyDialogFragment;
import ir.pellavo.ui.customui.dialogs.EnterConfirmCodeDialog;
import ir.pellavo.ui.customui.dialogs.FriendRequestLimitDialog;
import ir.pellavo.ui.customui.dialogs.GridChooseDialogFragment;
import ir.pellavo.ui.customui.dialogs.InviteFriendsDialogFragment;
import ir.pellavo.ui.customui.dialogs.LuckyWheelDialog;
import ir.pellavo.ui.customui.dialogs.PlayInviteDialogFragment;
import ir.pellavo.ui.customui.dialogs.PopupMessageDialogFragment;
import ir.pellavo.ui.customui.dialogs.SelectCategoryDialogFragment;
import ir.pellavo.ui.customui.dialogs.SendFriendRequestDialog;
import ir.pellavo.ui.customui.dialogs.SingleButtonDialogFragment;
import ir.pellavo.ui.customui.dialogs.SpecialPackageDialog;
import ir.pellavo.ui.customui.dialogs.StoreItemListDialogFragment;
import ir.pellavo.ui.customui.dialogs.ThreeBigHorizontalButtonFragment;
import ir.pellavo.ui.customui.dialogs.TimerDialogFragment;
import ir.pellavo.ui.customui.dialogs.TwoBigHorizontalButtonDialogFragment;
import ir.pellavo.ui.customui.dialogs.VasSubscribeDialogFragment;
import ir.pellavo.util.Logger;
import ir.pellavo.util.PreferenceHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Static factories for the app's dialogs. Each one builds the fragment, configures it and hands it
 * to show(), which silently skips a null FragmentManager and turns a failed show into a
 * DialogLostEvent instead of throwing. Most factories return the fragment even when it was never
 * shown.
 */
public class DialogHelper {

    public static final int ANIMATION_DURATION = 350;

    /**
     * A null or empty icon leaves the fragment's default icon untouched. The button backgrounds
     * are applied after init.
     */
    public static DialogFragment showDialog(FragmentManager fragmentManager, String title, Object message, Object positiveButton, String icon, Object negativeButton, int leftButtonBackground, Object neutralButton, int rightButtonBackground, boolean cancelable, boolean dismissable, DialogButtonsClickListener listener) {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
        if (!TextUtils.isEmpty(icon))
            popup.setPopupIcon(icon);
        popup.init(title, message, positiveButton, negativeButton, neutralButton, cancelable, dismissable, listener);
        popup.setRightButtonBackground(rightButtonBackground);
        popup.setLeftButtonBackground(leftButtonBackground);
        show(popup, fragmentManager, positiveButton);
        return popup;
    }

    public static DialogFragment showDialog(FragmentManager fragmentManager, String title, Object message, Object positiveButton, String icon, Object negativeButton, Object neutralButton, boolean cancelable, boolean dismissable, DialogButtonsClickListener listener) {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
        if (!TextUtils.isEmpty(icon))
            popup.setPopupIcon(icon);
        popup.init(title, message, positiveButton, negativeButton, neutralButton, cancelable, dismissable, listener);
        show(popup, fragmentManager, positiveButton);
        return popup;
    }

    /**
     * Passes "" as the icon, so the default icon is kept, and null as the title.
     */
    public static DialogFragment showDialog(FragmentManager fragmentManager, Object message, Object positiveButton, Object negativeButton, Object neutralButton, boolean cancelable, boolean dismissable, DialogButtonsClickListener listener) {
        return showDialog(fragmentManager, null, message, positiveButton, "", negativeButton, neutralButton, cancelable, dismissable, listener);
    }

    public static DialogFragment showDialog(FragmentManager fragmentManager, Object message, Object positiveButton, String icon, Object negativeButton, Object neutralButton, boolean cancelable, boolean dismissable, DialogButtonsClickListener listener) {
        return showDialog(fragmentManager, null, message, positiveButton, icon, negativeButton, neutralButton, cancelable, dismissable, listener);
    }

    public static DialogFragment showDialog(FragmentManager fragmentManager, Object message, Object positiveButton, String icon, Object negativeButton, int leftButtonBackground, Object neutralButton, int rightButtonBackground, boolean cancelable, boolean dismissable, DialogButtonsClickListener listener) {
        return showDialog(fragmentManager, null, message, positiveButton, icon, negativeButton, leftButtonBackground, neutralButton, rightButtonBackground, cancelable, dismissable, listener);
    }

    public static DialogFragment showOneBigButtonDialog(FragmentManager fragmentManager, String title, String message, String buttonText, String buttonTextBelow, int vipIcon, boolean canCancel, DialogButtonsClickListener listener) {
        SingleButtonDialogFragment bigOneButtonDialog = new SingleButtonDialogFragment();
        bigOneButtonDialog.init(title, message, buttonText, buttonTextBelow, vipIcon, canCancel, listener);
        show(bigOneButtonDialog, fragmentManager);
        return bigOneButtonDialog;
    }

    /**
     * Passes 0 to init in the vipIcon position, then sets the icon count on the button separately
     * after init.
     */
    public static DialogFragment showOneBigButtonDialog(FragmentManager fragmentManager, String title, String message, String buttonText, int buttonIconCount, String buttonTextBelow, boolean canCancel, DialogButtonsClickListener listener) {
        SingleButtonDialogFragment bigOneButtonDialog = new SingleButtonDialogFragment();
        bigOneButtonDialog.init(title, message, buttonText, buttonTextBelow, 0, canCancel, listener);
        bigOneButtonDialog.setButtonIconCount(buttonIconCount);
        show(bigOneButtonDialog, fragmentManager);
        return bigOneButtonDialog;
    }

    /**
     * Each string becomes a ChooseDialogItem with 0 as its second argument. A null list throws at
     * the loop.
     */
    public static DialogFragment showChooseDialog(FragmentManager fragmentManager, Object title,
                                                  List<String> items, AdapterView.OnItemClickListener listener) {
        List<ChooseDialogItem> dialogItems = new ArrayList<>();
        for (String item : items) {
            dialogItems.add(new ChooseDialogItem(item, 0));
        }
        ChooseDialogFragment dialog = new ChooseDialogFragment()
                .setTitles(title, dialogItems)
                .setOnItemClickListener(listener);
        show(dialog, fragmentManager);
        return dialog;
    }

    public static void showBuyCoinDialog(FragmentManager fragmentManager, List<CoinPackage> packages) {
        BuyCoinDialog buyCoin = new BuyCoinDialog();
        buyCoin.setCoinPackages(packages);
        show(buyCoin, fragmentManager);
    }

    /**
     * A null or empty reward list shows nothing and never calls the listener.
     */
    public static void showLuckyWheelDialog(FragmentManager fragmentManager, List<Reward> packages,
                                            LuckyWheelResultListener luckyWheelResultListener) {

        if (packages == null || packages.size() == 0) {
            return;
        }
        LuckyWheelDialog buyCoin = new LuckyWheelDialog();
        buyCoin.setRewardList(packages);
        buyCoin.setLuckyWheelResultListener(luckyWheelResultListener);
        show(buyCoin, fragmentManager);
    }

    public static DialogFragment showChooseDialog(FragmentManager fragmentManager, String title,
                                                  List<ChooseDialogItem> items, AdapterView.OnItemClickListener listener) {
        ChooseDialogFragment dialog = new ChooseDialogFragment()
                .setTitles(title, items)
                .setOnItemClickListener(listener);
        show(dialog, fragmentManager);
        return dialog;
    }

    /**
     * Same conversion as above, with a cancel listener attached as well.
     */
    public static DialogFragment showChooseDialog(FragmentManager fragmentManager, Object title,
                                                  List<String> items, AdapterView.OnItemClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        List<ChooseDialogItem> dialogItems = new ArrayList<>();
        for (String item : items) {
            dialogItems.add(new ChooseDialogItem(item, 0));
        }
        ChooseDialogFragment dialog = new ChooseDialogFragment()
                .setTitles(title, dialogItems)
                .setOnCancelListener(cancelListener)
                .setOnItemClickListener(listener);
        show(dialog, fragmentManager);
        return dialog;
    }

    /**
     * The three colours map to the top, middle and bottom button backgrounds in that order. They
     * are applied after init.
     */
    public static DialogFragment showUpdateDialogFragment(FragmentManager fragmentManager,
                                                          String title, String body, String updateBtn, int updateBtnColor, int downloadBtnColor,
                                                          int remindMeLaterBtnColor, boolean changeLog, String[] persianMessages, boolean canceledOnTouchOutside, ThreeButtonClickListenerAdapter listener) {
        ChangeLogDialog changeLogDialog = new ChangeLogDialog();
        changeLogDialog.init(title, body, updateBtn, canceledOnTouchOutside, listener);
        changeLogDialog.setTopButtonBackground(updateBtnColor);
        changeLogDialog.setMiddleButtonBackground(downloadBtnColor);
        changeLogDialog.setDownButtonBackground(remindMeLaterBtnColor);
        changeLogDialog.setShowChangeLog(changeLog);
        changeLogDialog.setChangeLogs(persianMessages);
        show(changeLogDialog, fragmentManager);
        return changeLogDialog;
    }

    public static DialogFragment showInviteDialog(FragmentManager fragmentManager, String title, String body, String positiveButton, String negativeButton, boolean cancelable, boolean autoClose, View.OnClickListener onOkButtonClicked) {
        InviteFriendsDialogFragment inviteFriendsDialog = new InviteFriendsDialogFragment();
        inviteFriendsDialog.init(title, body, positiveButton, negativeButton, cancelable, autoClose, onOkButtonClicked);
        show(inviteFriendsDialog, fragmentManager);
        return inviteFriendsDialog;
    }

    public static DialogFragment showTwoBigButtonDialog(FragmentManager fragmentManager, String title, String message, String firstButtonText, boolean canCancel, DialogHorizontalButtonClickListener listener) {
        TwoBigHorizontalButtonDialogFragment bigHorizontalButtonDialog = new TwoBigHorizontalButtonDialogFragment();
        bigHorizontalButtonDialog.init(title, message, firstButtonText, canCancel, listener);
        show(bigHorizontalButtonDialog, fragmentManager);
        return bigHorizontalButtonDialog;
    }

    /**
     * The arguments shift on the way through. Here, "" becomes the target's buttonBottomText,
     * which goes to setIcon. This method's buttonBottomText becomes the target's init button text.
     * This method's buttonText becomes the top-button text, and the coin count is 0.
     */
    public static DialogFragment showTwoBigButtonDialog(FragmentManager fragmentManager, String title, String message, String buttonBottomText, String buttonText, boolean canCancel, int downbuttonBackground, int topbuttonBackground, DialogHorizontalButtonClickListener listener) {
        return showTwoBigButtonDialog(fragmentManager, title, message, "", buttonBottomText, 0, buttonText, canCancel, downbuttonBackground, topbuttonBackground, listener);
    }

    /**
     * All setters run before init, so init sees them already applied. buttonBottomText is used as
     * the icon, and vipLevel is used as the coin count.
     */
    public static DialogFragment showTwoBigButtonDialog(FragmentManager fragmentManager, String title, String message, String buttonBottomText, String buttonText, int vipLevel, String topbuttonText, boolean canCancel, int downbuttonBackground, int topbuttonBackground, DialogHorizontalButtonClickListener listener) {
        TwoBigHorizontalButtonDialogFragment bigHorizontalButtonDialog = new TwoBigHorizontalButtonDialogFragment();
        bigHorizontalButtonDialog.setDownButtonBackground(downbuttonBackground);
        bigHorizontalButtonDialog.setTopButtonBackground(topbuttonBackground);
        bigHorizontalButtonDialog.setTopButtonText(topbuttonText);
        bigHorizontalButtonDialog.setTopButtonText(topbuttonText);
        bigHorizontalButtonDialog.setIcon(buttonBottomText);
        bigHorizontalButtonDialog.setCoinCount(vipLevel);
        bigHorizontalButtonDialog.init(title, message, buttonText, canCancel, listener);
        show(bigHorizontalButtonDialog, fragmentManager);
        return bigHorizontalButtonDialog;
    }

    /**
     * Colours map top, middle and bottom in argument order, the same as the update dialog.
     */
    public static DialogFragment showThreeBigDialogFragment(FragmentManager fragmentManager, String title, String body, String upButton, String downButton, String stayInProfileBtn, int updateBtnColor, int downloadBtnColor, int remindMeLaterBtnColor, boolean canceledOnTouchOutside, ThreeButtonClickListenerAdapter listener) {
        ThreeBigHorizontalButtonFragment bigHorizontalButtonDialog = new ThreeBigHorizontalButtonFragment();
        bigHorizontalButtonDialog.init(title, body, upButton, downButton, stayInProfileBtn, canceledOnTouchOutside, listener);
        bigHorizontalButtonDialog.setTopButtonBackground(updateBtnColor);
        bigHorizontalButtonDialog.setMiddleButtonBackground(downloadBtnColor);
        bigHorizontalButtonDialog.setDownButtonBackground(remindMeLaterBtnColor);
        show(bigHorizontalButtonDialog, fragmentManager);
        return bigHorizontalButtonDialog;
    }

    public static DialogFragment showCheckNotificationDialog(Object data, FragmentManager fragmentManager) {
        CheckListDialogFragment checkList = new CheckListDialogFragment();
        checkList.setTitle(data);
        show(checkList, fragmentManager);
        return checkList;
    }

    public static DialogFragment showCompleteInfoDialog(FragmentManager fragmentManager, int selectedDialogButtonToShow, CompleteInfoDialogListener onClickListener) {
        CompleteInfoDialogFragment completeInfoDialogFragment = new CompleteInfoDialogFragment();
        completeInfoDialogFragment.init(selectedDialogButtonToShow, onClickListener);
        show(completeInfoDialogFragment, fragmentManager);
        return completeInfoDialogFragment;
    }

    public static DialogFragment showCoinDialog(final FragmentManager fragmentManager, int coin, int coinBackground, boolean canceledOnTouchOutside, boolean autocloseOnButtonClicked, DialogButtonsClickListener listener) {
        CoinDialogFragment coinDialog = new CoinDialogFragment();
        coinDialog.init(coin, coinBackground, canceledOnTouchOutside, autocloseOnButtonClicked, listener);
        show(coinDialog, fragmentManager);
        return coinDialog;
    }

    /**
     * The description is set after init, so the description given here is the one the dialog
     * keeps.
     */
    public static DialogFragment showCoinDialog(FragmentManager fragmentManager, String finalAchievementTitle, int coin, int coinBackground, boolean canceledOnTouchOutside, boolean autocloseOnButtonClicked, DialogButtonsClickListener listener) {
        CoinDialogFragment coinDialog = new CoinDialogFragment();
        coinDialog.init(coin, coinBackground, canceledOnTouchOutside, autocloseOnButtonClicked, listener);
        coinDialog.setDescription(finalAchievementTitle);
        show(coinDialog, fragmentManager);
        return coinDialog;
    }

    /**
     * The decrease flag is set before init, so init already sees the decreasing variant.
     */
    public static DialogFragment showDecreaseCoinDialog(FragmentManager fragmentManager, int coin, int coinBackground, boolean canceledOnTouchOutside, boolean autocloseOnButtonClicked, DialogButtonsClickListener listener) {
        CoinDialogFragment coinDialog = new CoinDialogFragment();
        coinDialog.setDecreaseAnimation(true);
        coinDialog.init(coin, coinBackground, canceledOnTouchOutside, autocloseOnButtonClicked, listener);
        show(coinDialog, fragmentManager);
        return coinDialog;
    }

    public static DialogFragment showFriendRequestLimitDialog(FragmentManager fragmentManager, String title, String body, String buttonBottomText, int limit, long time, boolean showCloseButton, DialogButtonsClickListener listener) {
        FriendRequestLimitDialog friendRequestLimitDialog = new FriendRequestLimitDialog();
        friendRequestLimitDialog.init(title, body, buttonBottomText, limit, time, showCloseButton, listener);
        show(friendRequestLimitDialog, fragmentManager);
        return friendRequestLimitDialog;
    }

    public static DialogFragment showEnergyDialog(FragmentManager fragmentManager, String title, String body, int energy, long remindMe, long showInFilteredRequest,
                                                  boolean neverRemindAgain, DialogButtonsClickListener listener) {
        EnergyDialogFragment energyDialog = new EnergyDialogFragment();
        energyDialog.init(title, body, energy, remindMe, showInFilteredRequest, neverRemindAgain, listener);
        show(energyDialog, fragmentManager);
        return energyDialog;
    }

    public static DialogFragment showBigIconDialog(FragmentManager fragmentManager, String title, String message, String upButtonText, String downButtonText, Typeface titleTypeface, int iconDrawable, boolean canceledOnTouchOutside, boolean showOKButton, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.init(title, message, upButtonText, downButtonText, titleTypeface, iconDrawable, canceledOnTouchOutside, showOKButton, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * vipLevel is applied as the coin count before init.
     */
    public static DialogFragment showBigIconDialog(FragmentManager fragmentManager, String title, String message, String upButtonText, int vipLevel, String downButtonText, Typeface titleTypeface, int iconDrawable, boolean canceledOnTouchOutside, boolean showOKButton, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.setCoinCount(vipLevel);
        bigIconDialog.init(title, message, upButtonText, downButtonText, titleTypeface, iconDrawable, canceledOnTouchOutside, showOKButton, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * Uses the init overload that takes explicit icon width and height and no typeface.
     */
    public static DialogFragment showBigSvgIconDialog(FragmentManager fragmentManager, String title, String message, String downButtonText, int iconWidth, int iconHeight, boolean canceledOnTouchOutside, boolean showOKButton, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.init(title, message, downButtonText, iconWidth, iconHeight, canceledOnTouchOutside, showOKButton, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * topButtonText must be set before init. downButtonTexts fills the init slot that
     * showBigIconDialog uses for upButtonText, and extraButtonText fills its downButtonText slot.
     */
    public static DialogFragment showBigIconWithExtraButtonDialog(FragmentManager fragmentManager, String title, String message, String downButtonTexts, String topButtonText, String extraButtonText, Typeface titleTypeface, int iconRes, boolean canceledOnTouchOutside, boolean showOKButton, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.setTopButtonText(topButtonText);
        bigIconDialog.init(title, message, downButtonTexts, extraButtonText, titleTypeface, iconRes, canceledOnTouchOutside, showOKButton, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * Top and middle texts are set before init. The remaining two texts go into the same init
     * slots as in the extra-button variant.
     */
    public static DialogFragment showBigIconWithThreeButtonDialog(FragmentManager fragmentManager, String title, String message, String topButtonText, String midButtonText, String leftButtonTexts, String extraButtonText, Typeface titleTypeface, int iconRes, boolean canceledOnTouchOutside, boolean showOKButton, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.setTopButtonText(topButtonText);
        bigIconDialog.setMidButtonText(midButtonText);
        bigIconDialog.init(title, message, leftButtonTexts, extraButtonText, titleTypeface, iconRes, canceledOnTouchOutside, showOKButton, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * The not-dismiss flag is set before init, so init runs with it in place.
     */
    public static DialogFragment showInvitationMessageDialog(final FragmentManager fragmentManager, String title, boolean canceledOnTouchOutside, InvitationMessageClickListener listener) {
        SendFriendRequestDialog dialog = new SendFriendRequestDialog();
        dialog.setNotDismiss(true);
        dialog.init(title, canceledOnTouchOutside, listener);
        show(dialog, fragmentManager);
        return dialog;
    }

    /**
     * Returns false without showing anything when the context is not an Activity or the Activity
     * is finishing. When offline, it shows a retry dialog and still returns false. The caller
     * should not proceed and should not show its own error.
     */
    public static boolean checkInternetConnection(final Context context, final FragmentManager fragmentManager) {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return false;
            }
        } else {
            return false;
        }
        if (GeneralHelper.isOnline(context)) {
            return true;
        } else {
            // Each left-button press re-runs the whole check, so a device that is still offline
            // gets a fresh retry dialog. There is no retry limit.
            showDialog(fragmentManager, R.string.notOnline, R.string.checkInternetConnectionAndRetry, R.string.retry, null, true, false, new DialogButtonsClickListenerAdapter() {
                @Override
                public void onLeftButtonClick() {
                    checkInternetConnection(context, fragmentManager);
                }
            });
            return false;
        }
    }

    public static DialogFragment showVasSubscribeDialog(FragmentManager fragmentManager, String title, String body, Vas3G vas3G, boolean canceledOnTouchOutside, DialogButtonsClickListener listener) {
        VasSubscribeDialogFragment vasSubscribeDialog = new VasSubscribeDialogFragment();
        vasSubscribeDialog.init(title, body, vas3G, canceledOnTouchOutside, listener);
        show(vasSubscribeDialog, fragmentManager);
        return vasSubscribeDialog;
    }

    public static DialogFragment showValidateCodeDialog(FragmentManager fragmentManager, String phoneNumber, boolean canceledOnTouchOutside, ValidateCodeListener listener) {
        EnterConfirmCodeDialog EnterActivationCodeDialog = new EnterConfirmCodeDialog();
        EnterActivationCodeDialog.init(phoneNumber, canceledOnTouchOutside, listener);
        show(EnterActivationCodeDialog, fragmentManager);
        return EnterActivationCodeDialog;
    }

    /**
     * No buttons, no listener and cancelable false, so the user cannot close it. The caller must
     * keep the returned fragment and dismiss it.
     */
    public static DialogFragment showLoadingDialog(FragmentManager fragmentManager, Object msg) {
        DialogFragment loading = showDialog(fragmentManager, msg, null, null, null, false, true, null);
        return loading;
    }

    public static DialogFragment showLoadingDialog(FragmentManager fragmentManager) {
        return showLoadingDialog(fragmentManager, R.string.loading);
    }

    /**
     * Does nothing unless the fragment is non-null and currently visible. The follow-up message is
     * therefore only shown while the screen that owned the loading dialog is still up.
     */
    public static void showFinishMessage(DialogFragment dialogFragment, String title, String message, final View.OnClickListener clickListener) {
        if (dialogFragment != null && dialogFragment.isVisible()) {
            // The fragment manager is read before dismiss(). The new dialog uses the manager of
            // the fragment being replaced while it is still attached.
            showDialog(dialogFragment.getFragmentManager(), title, message, R.string.ok, null, true, false, new DialogButtonsClickListenerAdapter() {
                @Override
                public void onLeftButtonClick() {
                    if (clickListener != null) {
                        // There is no real view behind this click, so the listener receives null.
                        clickListener.onClick(null);
                    }
                }
            });
            dialogFragment.dismiss();
        }
    }

    public static DialogFragment showAchievementPopup(Context context, FragmentManager fragmentManager, boolean autoClose, Achievements achievements, boolean remindMeLater, boolean vip, boolean autoOpen) {
        return showAchievementPopup(context, fragmentManager, autoClose, achievements, remindMeLater, vip, autoOpen, null);
    }

    /**
     * The fragment is always built and initialised, but it is shown only for a non-finishing
     * Activity that is not in a game. When those checks fail, the returned fragment was never
     * added.
     */
    public static DialogFragment showAchievementPopup(final Context context, FragmentManager fragmentManager, boolean autoClose, Achievements achievements, boolean remindMeLater, boolean vip, boolean autoOpen, DialogDismissListener remindMeLaterListener) {
        final AchievementDialogFragment achievementDialogFragment = new AchievementDialogFragment();
        achievementDialogFragment.init(autoClose, achievements, remindMeLater, vip, autoOpen, remindMeLaterListener);
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing() && !PreferenceHandler.isInGame(context)) {
            show(achievementDialogFragment, fragmentManager);
        }
        return achievementDialogFragment;
    }

    /**
     * The listener adapter is registered as the dismiss listener, not as a button listener.
     * showBuyButton toggles setShowZarrabkhune.
     */
    public static DialogFragment showStoreListDialog(Context context, FragmentManager fragmentManager, StorePackage packageItem, boolean showBuyButton, DialogButtonsClickListenerAdapter listenerAdapter) {
        StoreItemListDialogFragment storeItemListDialogFragment = new StoreItemListDialogFragment();
        storeItemListDialogFragment.setStorePackage(packageItem);
        storeItemListDialogFragment.setContext(context);
        storeItemListDialogFragment.setDismissListener(listenerAdapter);
        storeItemListDialogFragment.setShowZarrabkhune(showBuyButton);
        show(storeItemListDialogFragment, fragmentManager);
        return storeItemListDialogFragment;
    }

    /**
     * shakeItemPosition is passed through as the list's scroll position. Otherwise this is the
     * same as showStoreListDialog.
     */
    public static DialogFragment showStoreListDialogAndShakeItem(Context context, FragmentManager fragmentManager, StorePackage packageItem, int shakeItemPosition, boolean showBuyButton, DialogButtonsClickListenerAdapter listenerAdapter) {
        StoreItemListDialogFragment storeItemListDialogFragment = new StoreItemListDialogFragment();
        storeItemListDialogFragment.setStorePackage(packageItem);
        storeItemListDialogFragment.setContext(context);
        storeItemListDialogFragment.setDismissListener(listenerAdapter);
        storeItemListDialogFragment.setScrollToPosition(shakeItemPosition);
        storeItemListDialogFragment.setShowZarrabkhune(showBuyButton);
        show(storeItemListDialogFragment, fragmentManager);
        return storeItemListDialogFragment;
    }

    /**
     * Returns quietly when the cache holds no package for packageId. Otherwise it toasts the title
     * first and opens the store list 800 ms later. Handler() binds to the calling thread's Looper,
     * so this must be called on a Looper thread such as the main thread.
     */
    public static void showStorePackage(Context context, FragmentManager fragmentManager, String title, int packageId) {
        StorePackage packageItem = CacheHelper.getInstance().getStorePackage(context, packageId);
        if (packageItem == null) return;
        Toaster.toast(context, title, 1000);
        new Handler().postDelayed(() -> showStoreListDialog(context, fragmentManager, packageItem, true, null), 800);
    }

    /**
     * The Activity state is checked only when the work is scheduled. By the time the 400 ms post
     * runs, the Activity may be finishing, and show() then reports a DialogLostEvent. Exceptions
     * from scheduling and from the delayed call are printed and swallowed, never rethrown.
     */
    public static void showStorePackage(Context context, FragmentManager fragmentManager, String title, int packageId, boolean showZarrabkhune, DialogButtonsClickListenerAdapter dialogButtonsClickListenerAdapter) {
        try {
            if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                StorePackage packageItem = CacheHelper.getInstance().getStorePackage(context, packageId);
                if (packageItem == null) return;
                Toaster.toast(context, title);
                new Handler().postDelayed(() -> {
                    try {
                        showStoreListDialog(context, fragmentManager, packageItem, showZarrabkhune, dialogButtonsClickListenerAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 400);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showSpecialPackageDialog(FragmentManager fragmentManager, int type) {
        SpecialPackageDialog specialPackageDialog = new SpecialPackageDialog();
        specialPackageDialog.setMCurrentPageNumber(type);
        show(specialPackageDialog, fragmentManager);
    }

    /**
     * setCancelable(false) runs after init, so back press and outside touch cannot cancel the
     * timer whatever init set.
     */
    public static DialogFragment showTimerDialog(FragmentManager fragmentManager, int timerDialogType, int timeInSec, int timerListType) {
        TimerDialogFragment timerDialog = new TimerDialogFragment();
        timerDialog.init(timerListType, timerDialogType, timeInSec);
        timerDialog.setCancelable(false);
        show(timerDialog, fragmentManager, timeInSec);
        return timerDialog;
    }

    /**
     * Profile fields are set before init, so they are in place when init runs.
     */
    public static DialogFragment showPlayInviteDialog(FragmentManager fragmentManager, Object title, Object message,
                                                      Object positiveButton, Object negativeButton, String icon,
                                                      String address, String name, int age, int sex,
                                                      int themeResourceId, boolean cancelable, DialogButtonsClickListener listener) {
        PlayInviteDialogFragment dialog = new PlayInviteDialogFragment();
        dialog.setLocation(address);
        dialog.setUserName(name);
        dialog.setAge(age);
        dialog.setSex(sex);
        dialog.init(title, message, positiveButton, negativeButton, icon, themeResourceId, cancelable, listener);
        show(dialog, fragmentManager, message);
        return dialog;
    }

    public static DialogFragment showGridChooseDialog(FragmentManager fragmentManager, Object title, Object message,
                                                      String positiveButton, BaseAdapter gridViewAdapter,
                                                      boolean cancelable, AdapterView.OnItemClickListener onItemClickListener,
                                                      DialogButtonsClickListenerAdapter listener) {

        GridChooseDialogFragment gridChooseDialogFragment = new GridChooseDialogFragment();
        gridChooseDialogFragment.init(title, message, positiveButton,
                gridViewAdapter, cancelable, onItemClickListener, listener);
        show(gridChooseDialogFragment, fragmentManager);
        return gridChooseDialogFragment;
    }

    public static DialogFragment showSelectCategoryDialog(FragmentManager fragmentManager, CategorySelectedListener listener) {

        SelectCategoryDialogFragment selectCategoryDialog = new SelectCategoryDialogFragment();
        selectCategoryDialog.setCategorySelectedListener(listener);
        show(selectCategoryDialog, fragmentManager);
        return selectCategoryDialog;
    }

    public static DialogFragment showDoubleScoreDialog(FragmentManager fragmentManager, String title,
                                                       String message, String positiveButton, int topButtonColor,
                                                       int bottomButtonColor, DialogButtonsClickListener dialogButtonsClickListener) {
        DoubleScoreDialogFragment dialog = new DoubleScoreDialogFragment();
        dialog.init(title, message, positiveButton, topButtonColor, bottomButtonColor, dialogButtonsClickListener);
        show(dialog, fragmentManager);
        return dialog;
    }

    /**
     * Returns without showing anything when the cache has no package for this id.
     */
    public static void showAvatarsDialog(Context context, FragmentManager fragmentManager, DialogButtonsClickListener listener) {
        StorePackage packageItem = CacheHelper.getInstance().getStorePackage(context, 2);
        if (packageItem == null) return;
        AvatarDialogFragment dialog = new AvatarDialogFragment();
        dialog.setStorePackage(packageItem);
        dialog.setListener(listener);
        dialog.setContext(context);
        show(dialog, fragmentManager);
    }

    private static void show(DialogFragment dialog, FragmentManager fragmentManager) {
        show(dialog, fragmentManager, null);
    }

    /**
     * The tag carries the show time, so tags differ only per millisecond. On failure, the same tag
     * and time go out in the DialogLostEvent, so a subscriber can match and re-show the exact
     * dialog. With a null manager, nothing is shown and no event is posted. The type argument does
     * not affect the outcome.
     */
    private static void show(DialogFragment dialog, FragmentManager fragmentManager, Object type) {
        long time = System.currentTimeMillis();
        String tag = "showDialog" + time;
        if (fragmentManager != null) {
            // DialogFragment.show commits a transaction. This throws IllegalStateException once
            // the host has saved its state, such as after a delayed post or in the background. The
            // exception is caught here so callers never see it.
            try {
                dialog.show(fragmentManager, tag);
            } catch (Exception e) {
                Logger.e("dialog", "IllegalStateException catched");
                EventBus.getDefault().post(new DialogLostEvent(dialog, tag, time));
            }
        }
    }
}
