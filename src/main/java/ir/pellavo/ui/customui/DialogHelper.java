/*
 * Static factory methods that build the app's dialog fragments, configure each one through setters
 * and an init call, and pass it to one private show routine. Most public methods follow the same
 * path: construct the fragment, apply setters (before or after init, depending on the dialog),
 * call show, and return the fragment so the caller can dismiss or inspect it later. The show
 * routine tags each fragment with the current millisecond time and does nothing when no
 * FragmentManager is given. It turns a failed show into a DialogLostEvent on the default EventBus.
 * A few helpers first read shared state: CacheHelper for store packages, PreferenceHandler for
 * in-game status and GeneralHelper for connectivity.
 */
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

public class DialogHelper {

    public static final int ANIMATION_DURATION = 350;

    /**
     * Popup builder that also takes button backgrounds; the backgroundless overload with a null
     * message type delegates here. TextUtils.isEmpty is true for both null and "", so only a
     * non-empty icon calls setPopupIcon. Both backgrounds are applied after init rather than
     * passed into it. descriptionRes is also handed to show as its type argument.
     */
    public static DialogFragment showDialog(FragmentManager fragmentManager, String messageType, Object titleRes, Object descriptionRes, String icon, Object leftButtonTextResId, int leftButtonBackground, Object rightButtonTextResId, int rightButtonBackground, boolean showCloseButton, boolean showLoadingProgress, DialogButtonsClickListener listener) {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
        if (!TextUtils.isEmpty(icon))
            popup.setPopupIcon(icon);
        popup.init(messageType, titleRes, descriptionRes, leftButtonTextResId, rightButtonTextResId, showCloseButton, showLoadingProgress, listener);
        popup.setRightButtonBackground(rightButtonBackground);
        popup.setLeftButtonBackground(leftButtonBackground);
        show(popup, fragmentManager, descriptionRes);
        return popup;
    }

    /**
     * Same as the builder above but no background setter is called. Both shorter showDialog
     * overloads without backgrounds end here, and through them so do the loading dialog, the
     * offline retry popup and the finish message.
     */
    public static DialogFragment showDialog(FragmentManager fragmentManager, String messageType, Object titleRes, Object descriptionRes, String icon, Object leftButtonTextResId, Object rightButtonTextResId, boolean showCloseButton, boolean showLoadingProgress, DialogButtonsClickListener listener) {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
        if (!TextUtils.isEmpty(icon))
            popup.setPopupIcon(icon);
        popup.init(messageType, titleRes, descriptionRes, leftButtonTextResId, rightButtonTextResId, showCloseButton, showLoadingProgress, listener);
        show(popup, fragmentManager, descriptionRes);
        return popup;
    }

    /**
     * Passes "" as the icon, so the default icon is kept, and null as the message type.
     */
    public static DialogFragment showDialog(FragmentManager fragmentManager, Object titleRes, Object descriptionRes, Object leftButtonTextResId, Object rightButtonTextResId, boolean showCloseButton, boolean showLoadingProgress, DialogButtonsClickListener listener) {
        return showDialog(fragmentManager, null, titleRes, descriptionRes, "", leftButtonTextResId, rightButtonTextResId, showCloseButton, showLoadingProgress, listener);
    }

    /**
     * A null icon behaves like the "" passed by the overload above, because TextUtils.isEmpty
     * skips setPopupIcon for both; only the message type is fixed to null here.
     */
    public static DialogFragment showDialog(FragmentManager fragmentManager, Object titleRes, Object descriptionRes, String icon, Object leftButtonTextResId, Object rightButtonTextResId, boolean showCloseButton, boolean showLoadingProgress, DialogButtonsClickListener listener) {
        return showDialog(fragmentManager, null, titleRes, descriptionRes, icon, leftButtonTextResId, rightButtonTextResId, showCloseButton, showLoadingProgress, listener);
    }

    /**
     * Keeps the backgrounds and delegates with a null message type, so it reaches the
     * background-setting builder rather than the plain one.
     */
    public static DialogFragment showDialog(FragmentManager fragmentManager, Object titleRes, Object descriptionRes, String icon, Object leftButtonTextResId, int leftButtonBackground, Object rightButtonTextResId, int rightButtonBackground, boolean showCloseButton, boolean showLoadingProgress, DialogButtonsClickListener listener) {
        return showDialog(fragmentManager, null, titleRes, descriptionRes, icon, leftButtonTextResId, leftButtonBackground, rightButtonTextResId, rightButtonBackground, showCloseButton, showLoadingProgress, listener);
    }

    /**
     * Here the background goes through init. The icon-count overload below passes 0 in that init
     * slot and uses a separate setter.
     */
    public static DialogFragment showOneBigButtonDialog(FragmentManager fragmentManager, String title, String description, String popupIcon, String buttonText, int buttonBackground, boolean showCloseButton, DialogButtonsClickListener listener) {
        SingleButtonDialogFragment bigOneButtonDialog = new SingleButtonDialogFragment();
        bigOneButtonDialog.init(title, description, popupIcon, buttonText, buttonBackground, showCloseButton, listener);
        show(bigOneButtonDialog, fragmentManager);
        return bigOneButtonDialog;
    }

    /**
     * Passes 0 to init in the buttonBackground position, then sets the icon count on the button
     * separately after init.
     */
    public static DialogFragment showOneBigButtonDialog(FragmentManager fragmentManager, String title, String description, String popupIcon, int buttonIconCount, String buttonText, boolean showCloseButton, DialogButtonsClickListener listener) {
        SingleButtonDialogFragment bigOneButtonDialog = new SingleButtonDialogFragment();
        bigOneButtonDialog.init(title, description, popupIcon, buttonText, 0, showCloseButton, listener);
        bigOneButtonDialog.setButtonIconCount(buttonIconCount);
        show(bigOneButtonDialog, fragmentManager);
        return bigOneButtonDialog;
    }

    /**
     * Wraps each plain string in a ChooseDialogItem with 0 as its second value, so every row is
     * built the same way. items must not be null, because the for-each loop dereferences it; an
     * empty list simply hands an empty item list to setTitles. The fragment's setters chain, so
     * title, rows and click listener are set in one expression before show.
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

    /**
     * Hands the coin packages to the dialog with no null or empty check, unlike the lucky wheel
     * helper that follows.
     */
    public static void showBuyCoinDialog(FragmentManager fragmentManager, List<CoinPackage> packages) {
        BuyCoinDialog buyCoin = new BuyCoinDialog();
        buyCoin.setCoinPackages(packages);
        show(buyCoin, fragmentManager);
    }

    public static void showLuckyWheelDialog(FragmentManager fragmentManager, List<Reward> packages,
                                            LuckyWheelResultListener luckyWheelResultListener) {

        // A null or empty reward list returns before any dialog is created, so nothing is shown
        // and the result listener is never attached.
        if (packages == null || packages.size() == 0) {
            return;
        }
        // The variable is named buyCoin but holds a LuckyWheelDialog. The reward list and the
        // result listener are both set before show.
        LuckyWheelDialog buyCoin = new LuckyWheelDialog();
        buyCoin.setRewardList(packages);
        buyCoin.setLuckyWheelResultListener(luckyWheelResultListener);
        show(buyCoin, fragmentManager);
    }

    /**
     * Takes ready-made ChooseDialogItem rows and a String title, so no wrapping loop is needed.
     * Because the list's element type differs, a List<String> argument resolves to the
     * Object-title overloads instead.
     */
    public static DialogFragment showChooseDialog(FragmentManager fragmentManager, String title,
                                                  List<ChooseDialogItem> items, AdapterView.OnItemClickListener listener) {
        ChooseDialogFragment dialog = new ChooseDialogFragment()
                .setTitles(title, items)
                .setOnItemClickListener(listener);
        show(dialog, fragmentManager);
        return dialog;
    }

    /**
     * Wraps the strings the same way as the first choose overload. It also sets the cancel
     * listener on the fragment, in the same chain, before the item click listener.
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
     * init receives only the title, description, bottom button text, close flag and listener. The
     * three button backgrounds, the change-log flag and the persianMessages array are all set
     * after init, so a reorder that moves them before init changes which values init sees.
     */
    public static DialogFragment showUpdateDialogFragment(FragmentManager fragmentManager,
                                                          String pageTitle, String pageDescription, String downButtonText, int topButtonBackground, int middleButtonBackground,
                                                          int downButtonBackground, boolean changeLog, String[] persianMessages, boolean showCloseButton, ThreeButtonClickListenerAdapter listener) {
        ChangeLogDialog changeLogDialog = new ChangeLogDialog();
        changeLogDialog.init(pageTitle, pageDescription, downButtonText, showCloseButton, listener);
        changeLogDialog.setTopButtonBackground(topButtonBackground);
        changeLogDialog.setMiddleButtonBackground(middleButtonBackground);
        changeLogDialog.setDownButtonBackground(downButtonBackground);
        changeLogDialog.setShowChangeLog(changeLog);
        changeLogDialog.setChangeLogs(persianMessages);
        show(changeLogDialog, fragmentManager);
        return changeLogDialog;
    }

    /**
     * Every argument goes straight to init. The OK action is a plain View.OnClickListener rather
     * than one of the dialog listener interfaces used elsewhere.
     */
    public static DialogFragment showInviteDialog(FragmentManager fragmentManager, String title, String description, String icon, String buttonText, boolean isGiftCode, boolean showCloseButton, View.OnClickListener onOkButtonClicked) {
        InviteFriendsDialogFragment inviteFriendsDialog = new InviteFriendsDialogFragment();
        inviteFriendsDialog.init(title, description, icon, buttonText, isGiftCode, showCloseButton, onOkButtonClicked);
        show(inviteFriendsDialog, fragmentManager);
        return inviteFriendsDialog;
    }

    /**
     * Short form: only title, description, bottom text, the top-button flag and the listener reach
     * init, and no setter runs beforehand.
     */
    public static DialogFragment showTwoBigButtonDialog(FragmentManager fragmentManager, String title, String description, String downButtonText, boolean showTopButton, DialogHorizontalButtonClickListener listener) {
        TwoBigHorizontalButtonDialogFragment bigHorizontalButtonDialog = new TwoBigHorizontalButtonDialogFragment();
        bigHorizontalButtonDialog.init(title, description, downButtonText, showTopButton, listener);
        show(bigHorizontalButtonDialog, fragmentManager);
        return bigHorizontalButtonDialog;
    }

    /**
     * Passes "" as the icon and 0 as the coin count.
     */
    public static DialogFragment showTwoBigButtonDialog(FragmentManager fragmentManager, String title, String description, String downButtonText, String topbuttonText, boolean showTopButton, int downbuttonBackground, int topbuttonBackground, DialogHorizontalButtonClickListener listener) {
        // The argument order differs from this method's own: downButtonText moves ahead of the 0
        // coin count, and topbuttonText follows that count, matching the full overload's
        // signature.
        return showTwoBigButtonDialog(fragmentManager, title, description, "", downButtonText, 0, topbuttonText, showTopButton, downbuttonBackground, topbuttonBackground, listener);
    }

    /**
     * All setters run before init, so init sees them already applied.
     */
    public static DialogFragment showTwoBigButtonDialog(FragmentManager fragmentManager, String title, String description, String icon, String downButtonText, int coinCount, String topbuttonText, boolean showTopButton, int downbuttonBackground, int topbuttonBackground, DialogHorizontalButtonClickListener listener) {
        TwoBigHorizontalButtonDialogFragment bigHorizontalButtonDialog = new TwoBigHorizontalButtonDialogFragment();
        bigHorizontalButtonDialog.setDownButtonBackground(downbuttonBackground);
        bigHorizontalButtonDialog.setTopButtonBackground(topbuttonBackground);
        bigHorizontalButtonDialog.setTopButtonText(topbuttonText);
        bigHorizontalButtonDialog.setIcon(icon);
        bigHorizontalButtonDialog.setCoinCount(coinCount);
        bigHorizontalButtonDialog.init(title, description, downButtonText, showTopButton, listener);
        show(bigHorizontalButtonDialog, fragmentManager);
        return bigHorizontalButtonDialog;
    }

    /**
     * Unlike the full two-button overload, init runs first here and the three backgrounds are
     * applied afterwards.
     */
    public static DialogFragment showThreeBigDialogFragment(FragmentManager fragmentManager, String title, String description, String topTextButton, String midButtonText, String downButtonText, int topButtonBackground, int middleButtonBackground, int downButtonBackground, boolean showCloseButton, ThreeButtonClickListenerAdapter listener) {
        ThreeBigHorizontalButtonFragment bigHorizontalButtonDialog = new ThreeBigHorizontalButtonFragment();
        bigHorizontalButtonDialog.init(title, description, topTextButton, midButtonText, downButtonText, showCloseButton, listener);
        bigHorizontalButtonDialog.setTopButtonBackground(topButtonBackground);
        bigHorizontalButtonDialog.setMiddleButtonBackground(middleButtonBackground);
        bigHorizontalButtonDialog.setDownButtonBackground(downButtonBackground);
        show(bigHorizontalButtonDialog, fragmentManager);
        return bigHorizontalButtonDialog;
    }

    /**
     * Takes the title before the FragmentManager, the reverse of the other helpers; the title is
     * the only thing set before show.
     */
    public static DialogFragment showCheckNotificationDialog(Object title, FragmentManager fragmentManager) {
        CheckListDialogFragment checkList = new CheckListDialogFragment();
        checkList.setTitle(title);
        show(checkList, fragmentManager);
        return checkList;
    }

    /**
     * loginType and the listener go to init unchanged.
     */
    public static DialogFragment showCompleteInfoDialog(FragmentManager fragmentManager, int loginType, CompleteInfoDialogListener onClickListener) {
        CompleteInfoDialogFragment completeInfoDialogFragment = new CompleteInfoDialogFragment();
        completeInfoDialogFragment.init(loginType, onClickListener);
        show(completeInfoDialogFragment, fragmentManager);
        return completeInfoDialogFragment;
    }

    /**
     * dismissTime and autoDismiss are forwarded to init together with the coin count. No
     * description is set here, unlike the next overload.
     */
    public static DialogFragment showCoinDialog(final FragmentManager fragmentManager, int coinNumber, int dismissTime, boolean showCloseButton, boolean autoDismiss, DialogButtonsClickListener listener) {
        CoinDialogFragment coinDialog = new CoinDialogFragment();
        coinDialog.init(coinNumber, dismissTime, showCloseButton, autoDismiss, listener);
        show(coinDialog, fragmentManager);
        return coinDialog;
    }

    /**
     * Same as the previous coin dialog, except that the description is set after init.
     */
    public static DialogFragment showCoinDialog(FragmentManager fragmentManager, String description, int coinNumber, int dismissTime, boolean showCloseButton, boolean autoDismiss, DialogButtonsClickListener listener) {
        CoinDialogFragment coinDialog = new CoinDialogFragment();
        coinDialog.init(coinNumber, dismissTime, showCloseButton, autoDismiss, listener);
        coinDialog.setDescription(description);
        show(coinDialog, fragmentManager);
        return coinDialog;
    }

    /**
     * The decrease flag is set before init, the reverse of the description setter above, so the
     * flag is already in place when init runs with the coin count.
     */
    public static DialogFragment showDecreaseCoinDialog(FragmentManager fragmentManager, int coinNumber, int dismissTime, boolean showCloseButton, boolean autoDismiss, DialogButtonsClickListener listener) {
        CoinDialogFragment coinDialog = new CoinDialogFragment();
        coinDialog.setDecreaseAnimation(true);
        coinDialog.init(coinNumber, dismissTime, showCloseButton, autoDismiss, listener);
        show(coinDialog, fragmentManager);
        return coinDialog;
    }

    /**
     * remainingSeconds is a long and goes to init together with the button text, button background
     * and close flag; no setter is used.
     */
    public static DialogFragment showFriendRequestLimitDialog(FragmentManager fragmentManager, String title, String description, String buttonText, int buttonBg, long remainingSeconds, boolean showCloseButton, DialogButtonsClickListener listener) {
        FriendRequestLimitDialog friendRequestLimitDialog = new FriendRequestLimitDialog();
        friendRequestLimitDialog.init(title, description, buttonText, buttonBg, remainingSeconds, showCloseButton, listener);
        show(friendRequestLimitDialog, fragmentManager);
        return friendRequestLimitDialog;
    }

    /**
     * cost, remainingSeconds and totalTime all go to init in one call; no setter runs before or
     * after it.
     */
    public static DialogFragment showEnergyDialog(FragmentManager fragmentManager, String description, String buttonText, int cost, long remainingSeconds, long totalTime,
                                                  boolean showCloseButton, DialogButtonsClickListener listener) {
        EnergyDialogFragment energyDialog = new EnergyDialogFragment();
        energyDialog.init(description, buttonText, cost, remainingSeconds, totalTime, showCloseButton, listener);
        show(energyDialog, fragmentManager);
        return energyDialog;
    }

    /**
     * The icon is given as text plus a Typeface, and both go to init along with the container
     * background and the auto-dismiss flag.
     */
    public static DialogFragment showBigIconDialog(FragmentManager fragmentManager, String title, String description, String downButtonText, String iconText, Typeface iconTypeface, int iconContainerBg, boolean showCloseButton, boolean autoDismiss, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.init(title, description, downButtonText, iconText, iconTypeface, iconContainerBg, showCloseButton, autoDismiss, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * coinCount is applied before init.
     */
    public static DialogFragment showBigIconDialog(FragmentManager fragmentManager, String title, String description, String downButtonText, int coinCount, String iconText, Typeface iconTypeface, int iconContainerBg, boolean showCloseButton, boolean autoDismiss, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.setCoinCount(coinCount);
        bigIconDialog.init(title, description, downButtonText, iconText, iconTypeface, iconContainerBg, showCloseButton, autoDismiss, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * Uses the init overload that takes an svg icon resource and no typeface.
     */
    public static DialogFragment showBigSvgIconDialog(FragmentManager fragmentManager, String title, String description, String downButtonText, int svgIconRes, int iconContainerBg, boolean showCloseButton, boolean autoDismiss, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.init(title, description, downButtonText, svgIconRes, iconContainerBg, showCloseButton, autoDismiss, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * topButtonText must be set before init. The other texts fill the same init slots as in
     * showBigIconDialog.
     */
    public static DialogFragment showBigIconWithExtraButtonDialog(FragmentManager fragmentManager, String title, String description, String downButtonText, String topButtonText, String iconText, Typeface iconTypeface, int iconContainerBg, boolean showCloseButton, boolean autoDismiss, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.setTopButtonText(topButtonText);
        bigIconDialog.init(title, description, downButtonText, iconText, iconTypeface, iconContainerBg, showCloseButton, autoDismiss, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * Both extra button texts are set before init, as in the single-extra-button variant, so init
     * already sees them.
     */
    public static DialogFragment showBigIconWithThreeButtonDialog(FragmentManager fragmentManager, String title, String description, String topButtonText, String midButtonText, String downButtonText, String iconText, Typeface iconTypeface, int iconContainerBg, boolean showCloseButton, boolean autoDismiss, DialogHorizontalButtonClickListener listener) {
        BigIconDialogFragment bigIconDialog = new BigIconDialogFragment();
        bigIconDialog.setTopButtonText(topButtonText);
        bigIconDialog.setMidButtonText(midButtonText);
        bigIconDialog.init(title, description, downButtonText, iconText, iconTypeface, iconContainerBg, showCloseButton, autoDismiss, listener);
        show(bigIconDialog, fragmentManager);
        return bigIconDialog;
    }

    /**
     * setNotDismiss(true) is applied before init. No other helper in this class calls it.
     */
    public static DialogFragment showInvitationMessageDialog(final FragmentManager fragmentManager, String friendName, boolean hasAdvanceSearch, InvitationMessageClickListener listener) {
        SendFriendRequestDialog dialog = new SendFriendRequestDialog();
        dialog.setNotDismiss(true);
        dialog.init(friendName, hasAdvanceSearch, listener);
        show(dialog, fragmentManager);
        return dialog;
    }

    /**
     * Returns true only when the context is an Activity that is not finishing and GeneralHelper
     * reports it online. A non-Activity context, or a finishing Activity, returns false without
     * any dialog.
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
            // Offline case: shows a popup with retry as the left button, no right button text and
            // the close button shown, then returns false at once without waiting for the user.
            showDialog(fragmentManager, R.string.notOnline, R.string.checkInternetConnectionAndRetry, R.string.retry, null, true, false, new DialogButtonsClickListenerAdapter() {
                @Override
                public void onLeftButtonClick() {
                    // Runs this method again from the click. Its boolean is discarded: when the
                    // connection is back it just returns true, otherwise it opens a fresh offline
                    // popup.
                    checkInternetConnection(context, fragmentManager);
                }
            });
            return false;
        }
    }

    /**
     * The Vas3G instance, phone number and price message all go to init; the listener handles the
     * dialog's buttons.
     */
    public static DialogFragment showVasSubscribeDialog(FragmentManager fragmentManager, String phoneNumber, String priceMessage, Vas3G vas3G, boolean showCloseButton, DialogButtonsClickListener listener) {
        VasSubscribeDialogFragment vasSubscribeDialog = new VasSubscribeDialogFragment();
        vasSubscribeDialog.init(phoneNumber, priceMessage, vas3G, showCloseButton, listener);
        show(vasSubscribeDialog, fragmentManager);
        return vasSubscribeDialog;
    }

    /**
     * Only the price message, close flag and listener are passed; the code entry and its checking
     * are handled by EnterConfirmCodeDialog through the ValidateCodeListener.
     */
    public static DialogFragment showValidateCodeDialog(FragmentManager fragmentManager, String priceMessage, boolean showCloseButton, ValidateCodeListener listener) {
        EnterConfirmCodeDialog dialog = new EnterConfirmCodeDialog();
        dialog.init(priceMessage, showCloseButton, listener);
        show(dialog, fragmentManager);
        return dialog;
    }

    /**
     * Uses msg as the title, with no description, no button texts, no close button, the loading
     * progress on and no listener. The returned fragment is the handle a caller needs to dismiss
     * the loading popup later.
     */
    public static DialogFragment showLoadingDialog(FragmentManager fragmentManager, Object msg) {
        DialogFragment loading = showDialog(fragmentManager, msg, null, null, null, false, true, null);
        return loading;
    }

    /**
     * Uses R.string.loading as the default title.
     */
    public static DialogFragment showLoadingDialog(FragmentManager fragmentManager) {
        return showLoadingDialog(fragmentManager, R.string.loading);
    }

    /**
     * Does nothing unless dialogFragment is non-null and currently visible. The new popup's
     * FragmentManager is read from dialogFragment while it is still attached, which is why that
     * lookup comes before dismiss.
     */
    public static void showFinishMessage(DialogFragment dialogFragment, String title, String message, final View.OnClickListener clickListener) {
        if (dialogFragment != null && dialogFragment.isVisible()) {
            showDialog(dialogFragment.getFragmentManager(), title, message, R.string.ok, null, true, false, new DialogButtonsClickListenerAdapter() {
                @Override
                public void onLeftButtonClick() {
                    if (clickListener != null) {
                        // The OK button forwards to clickListener with a null View, so the
                        // listener must not rely on its argument.
                        clickListener.onClick(null);
                    }
                }
            });
            // Dismissal happens only after the finish popup has been requested through this same
            // fragment's manager.
            dialogFragment.dismiss();
        }
    }

    /**
     * Delegates with a null dismiss listener.
     */
    public static DialogFragment showAchievementPopup(Context context, FragmentManager fragmentManager, boolean isInAchievementFragment, Achievements achievement, boolean showFancyEffects, boolean isMe, boolean showCloseButton) {
        return showAchievementPopup(context, fragmentManager, isInAchievementFragment, achievement, showFancyEffects, isMe, showCloseButton, null);
    }

    public static DialogFragment showAchievementPopup(final Context context, FragmentManager fragmentManager, boolean isInAchievementFragment, Achievements achievement, boolean showFancyEffects, boolean isMe, boolean showCloseButton, DialogDismissListener dismissListener) {
        final AchievementDialogFragment achievementDialogFragment = new AchievementDialogFragment();
        // init always runs and the fragment is always returned, even when the condition below
        // prevents showing it.
        achievementDialogFragment.init(isInAchievementFragment, achievement, showFancyEffects, isMe, showCloseButton, dismissListener);
        // Shows the popup only when the context is a non-finishing Activity and PreferenceHandler
        // reports the user is not in a game; otherwise the caller receives a fragment that was
        // never shown.
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing() && !PreferenceHandler.isInGame(context)) {
            show(achievementDialogFragment, fragmentManager);
        }
        return achievementDialogFragment;
    }

    /**
     * The context and the dismiss listener are passed to the fragment through setters, and
     * showBuyButton goes to setShowZarrabkhune.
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
     * Same setup as showStoreListDialog, plus setScrollToPosition with shakeItemPosition, set
     * before the buy-button flag.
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
     * Looks up the cached package by id and returns silently when none is found. Otherwise it
     * toasts the title and, 800 ms later, opens the store list with the buy button on and no
     * listener. new Handler() binds to the calling thread's Looper, so the caller's thread must
     * have one.
     */
    public static void showStorePackage(Context context, FragmentManager fragmentManager, String title, int packageId) {
        StorePackage packageItem = CacheHelper.getInstance().getStorePackage(context, packageId);
        if (packageItem == null) return;
        Toaster.toast(context, title, 1000);
        new Handler().postDelayed(() -> showStoreListDialog(context, fragmentManager, packageItem, true, null), 800);
    }

    /**
     * Unlike the overload above, it first requires a non-finishing Activity context, then uses a
     * 400 ms delay and passes through the caller's buy-button flag and listener.
     */
    public static void showStorePackage(Context context, FragmentManager fragmentManager, String title, int packageId, boolean showZarrabkhune, DialogButtonsClickListenerAdapter dialogButtonsClickListenerAdapter) {
        try {
            if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                StorePackage packageItem = CacheHelper.getInstance().getStorePackage(context, packageId);
                if (packageItem == null) return;
                Toaster.toast(context, title);
                // The Activity check is not repeated when this lambda runs later. The lambda needs
                // its own try because the outer try has already returned by then and cannot catch
                // anything thrown from the posted code.
                new Handler().postDelayed(() -> {
                    try {
                        showStoreListDialog(context, fragmentManager, packageItem, showZarrabkhune, dialogButtonsClickListenerAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 400);
            }
        } catch (Exception e) {
            // Catches anything thrown while checking the context, looking up the package, toasting
            // or posting, and prints it instead of propagating it to the caller.
            e.printStackTrace();
        }

    }

    /**
     * The type argument goes to setMCurrentPageNumber unchanged before show.
     */
    public static void showSpecialPackageDialog(FragmentManager fragmentManager, int type) {
        SpecialPackageDialog specialPackageDialog = new SpecialPackageDialog();
        specialPackageDialog.setMCurrentPageNumber(type);
        show(specialPackageDialog, fragmentManager);
    }

    public static DialogFragment showTimerDialog(FragmentManager fragmentManager, int titleRes, int descriptionRes, int timer) {
        TimerDialogFragment timerDialog = new TimerDialogFragment();
        // init takes the timer first and then the title and description, the reverse of this
        // method's parameter order.
        timerDialog.init(timer, titleRes, descriptionRes);
        // setCancelable(false) stops the back button and outside touches from cancelling the
        // dialog, so it closes only through its own code or an explicit dismiss.
        timerDialog.setCancelable(false);
        show(timerDialog, fragmentManager, descriptionRes);
        return timerDialog;
    }

    public static DialogFragment showPlayInviteDialog(FragmentManager fragmentManager, Object titleRes, Object descriptionRes,
                                                      Object leftButtonTextResId, Object rightButtonTextResId, String popupAvatarLink,
                                                      String address, String name, int age, int sex,
                                                      int categoryId, boolean showCloseButton, DialogButtonsClickListener listener) {
        // The location, name, age and sex are set through setters before init, while the avatar
        // link and the category id go into init with the texts.
        PlayInviteDialogFragment dialog = new PlayInviteDialogFragment();
        dialog.setLocation(address);
        dialog.setUserName(name);
        dialog.setAge(age);
        dialog.setSex(sex);
        dialog.init(titleRes, descriptionRes, leftButtonTextResId, rightButtonTextResId, popupAvatarLink, categoryId, showCloseButton, listener);
        show(dialog, fragmentManager, descriptionRes);
        return dialog;
    }

    /**
     * Everything, including the adapter that supplies the grid cells, goes to init in one call.
     * The item click listener and the button listener are separate.
     */
    public static DialogFragment showGridChooseDialog(FragmentManager fragmentManager, Object title, Object buttonText,
                                                      String popupIcon, BaseAdapter listAdapter,
                                                      boolean showCloseButton, AdapterView.OnItemClickListener onItemClickListener,
                                                      DialogButtonsClickListenerAdapter listener) {

        GridChooseDialogFragment gridChooseDialogFragment = new GridChooseDialogFragment();
        gridChooseDialogFragment.init(title, buttonText, popupIcon,
                listAdapter, showCloseButton, onItemClickListener, listener);
        show(gridChooseDialogFragment, fragmentManager);
        return gridChooseDialogFragment;
    }

    public static DialogFragment showSelectCategoryDialog(FragmentManager fragmentManager, CategorySelectedListener listener) {

        // Only the category listener is set before show.
        SelectCategoryDialogFragment selectCategoryDialog = new SelectCategoryDialogFragment();
        selectCategoryDialog.setCategorySelectedListener(listener);
        show(selectCategoryDialog, fragmentManager);
        return selectCategoryDialog;
    }

    /**
     * oldScore and newScore go to init as a pair, together with the texts and the listener.
     */
    public static DialogFragment showDoubleScoreDialog(FragmentManager fragmentManager, String title,
                                                       String description, String buttonText, int oldScore,
                                                       int newScore, DialogButtonsClickListener dialogButtonsClickListener) {
        DoubleScoreDialogFragment dialog = new DoubleScoreDialogFragment();
        dialog.init(title, description, buttonText, oldScore, newScore, dialogButtonsClickListener);
        show(dialog, fragmentManager);
        return dialog;
    }

    public static void showAvatarsDialog(Context context, FragmentManager fragmentManager, DialogButtonsClickListener listener) {
        // Reads store package 2 from CacheHelper and returns without a dialog when it is not
        // cached. Otherwise it gives the package, listener and context to the avatar dialog.
        StorePackage packageItem = CacheHelper.getInstance().getStorePackage(context, 2);
        if (packageItem == null) return;
        AvatarDialogFragment dialog = new AvatarDialogFragment();
        dialog.setStorePackage(packageItem);
        dialog.setListener(listener);
        dialog.setContext(context);
        show(dialog, fragmentManager);
    }

    private static void show(DialogFragment dialog, FragmentManager fragmentManager) {
        // Two-argument form that passes a null type.
        show(dialog, fragmentManager, null);
    }

    /**
     * The tag is "showDialog" plus the current millisecond time; for example, a time of 12345
     * gives "showDialog12345". Two dialogs shown in the same millisecond get the same tag. A null
     * FragmentManager skips showing entirely, with no log and no event.
     */
    private static void show(DialogFragment dialog, FragmentManager fragmentManager, Object type) {
        long time = System.currentTimeMillis();
        String tag = "showDialog" + time;
        if (fragmentManager != null) {
            try {
                dialog.show(fragmentManager, tag);
            } catch (Exception e) {
                Logger.e("dialog", "IllegalStateException catched");
                EventBus.getDefault().post(new DialogLostEvent(dialog, tag, time));
            }
        }
    }
}
