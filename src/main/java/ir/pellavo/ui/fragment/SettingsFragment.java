/*
 * Builds a settings screen whose switches show and change the sound, vibration and play-invite
 * options and which links to notification, blocked-user and feedback screens. onCreateView
 * inflates the layout, binds the widgets and loads their state from PreferenceHandler and AppData,
 * wires the click handlers, then subscribes to EventBus. For sound and vibration, a checked switch
 * means the option is off, so the stored "allowed" value is always the negation of the switch.
 * Turning play invites off goes through a confirmation dialog and a server sync before the switch
 * is finally checked. A notification counter is refreshed on resume and on
 * UpdateEnableNotificationCount events.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rey.material.widget.Switch;
import com.rey.material.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.UpdateEnableNotificationCount;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.ui.Listener.SendAppDataListener;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsFragment extends SwitchableFragment {


    private TextView btnDisableAllSound;
    private TextView btnDisablePlayInvite;
    private TextView btnDisableVibrate;
    private TextView btnNotificationSettings;
    private TextView btnShowBlockUser;
    private TextView btnFeedBack;
    private Switch allSoundSwitch;
    private Switch disablePlayInviteSwitch;
    private Switch vibrateSwitch;
    private android.widget.TextView enableNotificationCount;
    private android.widget.TextView iconNotification;

    /**
     * Holds the notification dialog opened by btnNotificationSettings, so that onPause and
     * onDestroy can dismiss it; it stays null until that button is first pressed.
     */
    private DialogFragment checkListDialog;
    /**
     * Guards against stacking a second confirmation dialog when the switch and its row button are
     * both tapped; set when the dialog opens and cleared only in onDismissed.
     */
    private boolean isDisablePlayInviteDialogShowed=false;

    /**
     * Loading dialog shown while the play-invite change is sent to the server, dismissed from both
     * sync callbacks.
     */
    private DialogFragment loadingDialog;
    private android.widget.TextView iconDisableSound;
    private boolean animateDisableChat = false;

    public void setAnimateDisableChat(boolean animateDisableChat) {
        this.animateDisableChat = animateDisableChat;
    }

    /**
     * The toolbar calls cast the host to MainActivity, so this fragment can only be attached to
     * that activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings,parent,false);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity)getActivity()).hideToolbarQuestionBtn();
        initViews(view);
        setOnclickListeners();
        try {
            // onCreateView can run again on the same instance, for example when it returns from
            // the back stack, while unregistering happens only in onDestroy; the isRegistered
            // check keeps EventBus from rejecting a second registration.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }



    /**
     * The order of steps matters: iconDisableSound and each switch must be assigned before the
     * check methods run, because those methods write to them.
     */
    private void initViews(View view) {
        iconDisableSound = (android.widget.TextView) view.findViewById(R.id.iconDisableSound);
        allSoundSwitch = (Switch) view.findViewById(R.id.switcherAllSound);
        vibrateSwitch = (Switch) view.findViewById(R.id.switcherVibrate);
        disablePlayInviteSwitch = (Switch) view.findViewById(R.id.switcherPlayInvite);
        enableNotificationCount = (android.widget.TextView) view.findViewById(R.id.settingFragment_enableNotificationCount);
        iconNotification = (android.widget.TextView) view.findViewById(R.id.iconNotification);
        // Sets each switch from stored state before any listener is attached, so this initial
        // setChecked cannot write preferences back.
        checkAllSoundState();
        checkVibrateState();
        checkDisableChatState();
        checkDisablePlayInviteState();
        btnDisableAllSound = ((TextView) view.findViewById(R.id.btnDisableSounds));
        btnDisableVibrate = ((TextView) view.findViewById(R.id.btnDisableVibrate));
        btnDisablePlayInvite = ((TextView) view.findViewById(R.id.btnDisablePlayInvite));
        btnNotificationSettings = ((TextView) view.findViewById(R.id.notificationSettingButton));
        btnShowBlockUser = ((TextView) view.findViewById(R.id.showBlockUserButton));
        btnFeedBack = ((TextView) view.findViewById(R.id.feedBackButton));
        setTextSizeForSmallPhones(view);
    }

    /**
     * On phones that ViewUtils reports as small, shrinks five row labels to 13dp; any lookup or
     * cast failure is logged and the layout's default sizes stay.
     */
    private void setTextSizeForSmallPhones(View view) {
        try {
            if (ViewUtils.isSmallPhone(getActivity())) {
                ((android.widget.TextView)view.findViewById(R.id.txt_disable_sound)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                ((android.widget.TextView)view.findViewById(R.id.txt_disable_play)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                ((android.widget.TextView)view.findViewById(R.id.txt_block_users)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                ((android.widget.TextView)view.findViewById(R.id.txt_notification_settings)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                ((android.widget.TextView)view.findViewById(R.id.txt_feedback)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverted mapping: if sound is allowed, the switch is unchecked and shows the volume-on icon;
     * if sound is disallowed, it is checked and shows volume-off.
     */
    private void checkAllSoundState() {
        if (PreferenceHandler.isAllSoundAllowed(getActivity())){
            allSoundSwitch.setChecked(false);
            allSoundSwitch.applyStyle(R.style.setting_switch_false);
            iconDisableSound.setText(getString(R.string.icon_material_volume_on));
        }else{
            allSoundSwitch.setChecked(true);
            allSoundSwitch.applyStyle(R.style.setting_switch_true);
            iconDisableSound.setText(getString(R.string.icon_material_volume_off));
        }
    }

    /**
     * Same inverted mapping as sound: vibrate allowed leaves the "disable" switch unchecked.
     */
    private void checkVibrateState() {
        if (PreferenceHandler.isVibrateAllowed(getActivity())){
            vibrateSwitch.setChecked(false);
            vibrateSwitch.applyStyle(R.style.setting_switch_false);
        }else{
            vibrateSwitch.setChecked(true);
            vibrateSwitch.applyStyle(R.style.setting_switch_true);
        }
    }

    /**
     * Unlike sound and vibrate, this reads the in-memory AppData singleton rather than
     * preferences, and the switch is checked exactly when disablePlayInvite is true.
     */
    private void checkDisablePlayInviteState() {
        if (!AppData.getInstance().disablePlayInvite) {
            disablePlayInviteSwitch.setChecked(false);
            disablePlayInviteSwitch.applyStyle(R.style.setting_switch_false);
        } else {
            disablePlayInviteSwitch.setChecked(true);
            disablePlayInviteSwitch.applyStyle(R.style.setting_switch_true);
        }
    }

    /**
     * EventBus handler; the null check covers an event that arrives before initViews has bound the
     * counter view.
     */
    @Subscribe
    public void onUpdateEnableNotificationCount(UpdateEnableNotificationCount ev) {
        try {
            if (enableNotificationCount != null) {
                enableNotificationCount.setText(getEnabledNotification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the counter from preferences on every resume, so changes made while the fragment
     * was hidden show up; this also refreshes iconNotification.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (enableNotificationCount != null) {
                enableNotificationCount.setText(getEnabledNotification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the notification dialog when the fragment pauses, so it is not left open over
     * another screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            dismissDialog(checkListDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering in onDestroy, paired with the guarded register in onCreateView, keeps exactly
     * one subscription for the fragment's lifetime.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dismissDialog(checkListDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click listeners fire only on user taps, not on programmatic setChecked, so the row buttons
     * below must update the preference themselves after toggling their switch.
     */
    private void setOnclickListeners() {
        allSoundSwitch.setOnClickListener(view -> {
            // By the time the click listener runs, the switch has already toggled; for example,
            // tapping an unchecked switch makes isChecked true, so sound-allowed is stored as
            // false.
            PreferenceHandler.setAllSoundAllowed(getActivity(), !allSoundSwitch.isChecked());
            if (allSoundSwitch.isChecked()) {
                allSoundSwitch.applyStyle(R.style.setting_switch_true);
                iconDisableSound.setText(getString(R.string.icon_material_volume_off));
            } else {
                allSoundSwitch.applyStyle(R.style.setting_switch_false);
                iconDisableSound.setText(getString(R.string.icon_material_volume_on));
            }
        });
        vibrateSwitch.setOnClickListener(view -> {
            PreferenceHandler.setVibrateAllowed(getActivity(), !vibrateSwitch.isChecked());
            if (vibrateSwitch.isChecked()) {
                vibrateSwitch.applyStyle(R.style.setting_switch_true);
            } else {
                vibrateSwitch.applyStyle(R.style.setting_switch_false);
            }
        });
        // A tap that checks the switch only opens the confirmation dialog, and the value is saved
        // later by the dialog callbacks; a tap that unchecks it saves false and syncs at once.
        disablePlayInviteSwitch.setOnClickListener(view -> {
            if (
                    disablePlayInviteSwitch.isChecked()) {
                showDisablePlayInviteDialog();
            } else {
                disablePlayInviteSwitch.applyStyle(R.style.setting_switch_false);
                // isChecked is false here, so this stores false, re-enabling play invites, and
                // sendAppData is called with no result callback.
                AppData.getInstance().disablePlayInvite = disablePlayInviteSwitch.isChecked();
                AppData.sendAppData();
            }
        });
        // The row button mirrors a switch tap: it flips the switch and icon by hand, then stores
        // the negated switch state.
        btnDisableAllSound.setOnClickListener(view -> {
            if (allSoundSwitch.isChecked()) {
                allSoundSwitch.setChecked(false);
                allSoundSwitch.applyStyle(R.style.setting_switch_false);
                iconDisableSound.setText(getString(R.string.icon_material_volume_on));
            } else {
                allSoundSwitch.setChecked(true);
                allSoundSwitch.applyStyle(R.style.setting_switch_true);
                iconDisableSound.setText(getString(R.string.icon_material_volume_off));
            }
            // Runs after the toggle, so it stores the new state; for example, checked true → sound
            // allowed false.
            PreferenceHandler.setAllSoundAllowed(getActivity(), !allSoundSwitch.isChecked());
        });
        btnDisableVibrate.setOnClickListener(view -> {
            if (vibrateSwitch.isChecked()) {
                vibrateSwitch.setChecked(false);
                vibrateSwitch.applyStyle(R.style.setting_switch_false);
            } else {
                vibrateSwitch.setChecked(true);
                vibrateSwitch.applyStyle(R.style.setting_switch_true);
            }
            PreferenceHandler.setVibrateAllowed(getActivity(), !vibrateSwitch.isChecked());
        });
        // Turning off the "disable" state happens immediately, while turning it on goes through
        // the same confirmation dialog as the switch.
        btnDisablePlayInvite.setOnClickListener(view -> {
            if (disablePlayInviteSwitch.isChecked()) {
                disablePlayInviteSwitch.setChecked(false);
                disablePlayInviteSwitch.applyStyle(R.style.setting_switch_false);
                AppData.getInstance().disablePlayInvite = disablePlayInviteSwitch.isChecked();
                AppData.sendAppData();
            } else {
                showDisablePlayInviteDialog();
            }
        });
        // Keeps the returned dialog so the lifecycle methods can dismiss it.
        btnNotificationSettings.setOnClickListener(view -> checkListDialog = DialogHelper.showCheckNotificationDialog(getString(R.string.notificationSetting), getFragmentManager()));
        btnShowBlockUser.setOnClickListener(view -> {

            // The blocked-users screen opens only when MainActivity reports a non-guest user;
            // otherwise the tap does nothing.
            if (((MainActivity) getActivity()).isNotGuest()) {
                ((MainActivity) getActivity()).showBlockedFragment();
            }
        });
        btnFeedBack.setOnClickListener(view -> ((MainActivity) getActivity()).showFeedBackFragment(false));
    }

    /**
     * Null-safe dismiss that swallows dismiss errors, for example when the dialog's state is no
     * longer valid.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog!=null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Alternative wiring through checked-change listeners, which also fire on programmatic
     * setChecked; with these, any setChecked call in this class would write preferences or open
     * the dialog.
     */
    private void setCheckChangedListener() {
        try {
            allSoundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                PreferenceHandler.setAllSoundAllowed(getActivity(), !isChecked);
                if (isChecked)
                    allSoundSwitch.applyStyle(R.style.setting_switch_true);
                else
                    allSoundSwitch.applyStyle(R.style.setting_switch_false);
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                PreferenceHandler.setVibrateAllowed(getActivity(), !isChecked);
                if (isChecked)
                    vibrateSwitch.applyStyle(R.style.setting_switch_true);
                else
                    vibrateSwitch.applyStyle(R.style.setting_switch_false);
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
        disablePlayInviteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showDisablePlayInviteDialog();
            } else {
                disablePlayInviteSwitch.applyStyle(R.style.setting_switch_false);
                AppData.getInstance().disablePlayInvite = disablePlayInviteSwitch.isChecked();
                AppData.sendAppData();
            }
        });
    }

    /**
     * The left button ("yes") confirms the change and the right button ("no") reverts the switch;
     * both buttons and any dismissal clear the guard in onDismissed.
     */
    private void showDisablePlayInviteDialog() {
        if (!isDisablePlayInviteDialogShowed) {
            isDisablePlayInviteDialogShowed = true;
            DialogHelper.showDialog
                    (getFragmentManager(), R.string.disablePlayInvite, getString(R.string.disablePlayInviteDialogDescription), R.string.yes, R.string.no, false, false,
                            new DialogButtonsClickListenerAdapter() {
                                // The switch is unchecked while the request is in flight and
                                // checked only in onDataSync, so it shows "disabled" only after
                                // the server accepts the change.
                                @Override
                                public void onLeftButtonClick() {
                                    loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
                                    disablePlayInviteSwitch.setChecked(false);
                                    AppData.getInstance().disablePlayInvite = true;
                                    AppData.sendAppData(new SendAppDataListener() {
                                        @Override
                                        public void onDataSync() {
                                            dismissLoadingDialog();
                                            try {
                                                // Wrapped in try because the callback can arrive
                                                // after the fragment's views are gone.
                                                disablePlayInviteSwitch.setChecked(true);
                                                disablePlayInviteSwitch.applyStyle(R.style.setting_switch_true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onDataSyncFailed() {
                                            dismissLoadingDialog();
                                            // On failure, the in-memory flag set before sending is
                                            // rolled back to false, so AppData matches the
                                            // still-unchecked switch.
                                            AppData.getInstance().disablePlayInvite = false;
                                            try {
                                                Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                }

                                // Declining reverts the switch that the user's tap had already
                                // checked.
                                @Override
                                public void onRightButtonClick() {
                                    super.onRightButtonClick();
                                    disablePlayInviteSwitch.setChecked(false);
                                    disablePlayInviteSwitch.applyStyle(R.style.setting_switch_false);
                                }

                                // The guard is cleared only here, so another dialog can open only
                                // after this one is dismissed.
                                @Override
                                public void onDismissed() {
                                    isDisablePlayInviteDialogShowed = false;
                                }

                            }
                    );
        }
    }

    /**
     * Null check covers a callback arriving when no loading dialog was created.
     */
    private void dismissLoadingDialog() {
        try {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Resolves the title through the application context rather than the activity.
     */
    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.settings);
    }

    /**
     * Counts the enabled notification types out of three and updates iconNotification as a side
     * effect. All three on gives an empty string, which hides the ratio; for example, two enabled
     * gives "2/3" after conversion by FontUtils.toPersianNumber, and zero enabled gives "0/3" with
     * the mute icon.
     */
    private String getEnabledNotification(){
        int sum = 0;
        if (PreferenceHandler.getVisitNotificationStatus(getActivity()))
            sum++;
        if (PreferenceHandler.getDailyNotificationStatus(getActivity()))
            sum++;
        if (PreferenceHandler.getFriendRequestNotificationStatus(getActivity()))
            sum++;
        if (sum > 0) {
            iconNotification.setText(getString(R.string.icon_material_unMute2));
        }else{
            iconNotification.setText(getString(R.string.icon_material_mute));
        }
        // The literal 3 is the number of preferences checked above and has to change if a
        // notification type is added.
        if (sum == 3)
            return "";
        else
            return FontUtils.toPersianNumber(String.valueOf(sum)) + "/" + FontUtils.toPersianNumber(String.valueOf(3));
    }

    private void checkDisableChatState() {
    }

}
