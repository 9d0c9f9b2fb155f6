/*
 * Runs a two-step phone subscription dialog. The user enters a phone number, a one-time code is
 * requested through the Vas3G API, and then the code typed into the same field is confirmed. The
 * int field state picks which step the single button runs. isSendingInProgress blocks a second
 * request while one is pending, and each callback of the two requests clears it. init must be
 * called before the dialog is shown, because onCreateView reads priceMessage and showCloseButton
 * and calls getUserPhone on vas3G.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.ronash.pushe.Pushe;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.zalsavik.vas3gapi.Vas3G;
import com.zalsavik.vas3gapi.callback.ConfirmOTPCallback;
import com.zalsavik.vas3gapi.callback.GetPhoneCallback;
import com.zalsavik.vas3gapi.callback.OtpCodeCallback;
import com.zalsavik.vas3gapi.entity.ConfirmOTP;
import com.zalsavik.vas3gapi.entity.Result;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.ValidationCodeReceived;
import ir.pellavo.event.VasSubscribe;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.PermissionHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.Logger;
import ir.pellavo.util.PreferenceHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VasSubscribeDialogFragment extends BaseDialog {

    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtButtonText;
    private RelativeLayout button;
    private RelativeLayout codeContainer;
    private LinearLayout timerContainer;
    private EditText edtCode;
    private View rootView;
    private TextView txtSendAgain;
    private ProgressView buttonProgress;
    private DialogButtonsClickListener listener;
    private Vas3G vas3G;
    private String priceMessage;
    /**
     * Value of state for the first step, where the field holds a phone number and the button
     * requests a code.
     */
    private final int SEND_CODE_STATE = 0;
    /**
     * Value of state for the second step, where the field holds the received code and the button
     * confirms it.
     */
    private final int VERIFY_CODE_STATE = 1;
    /**
     * Starts at SEND_CODE_STATE. Only the success and multipleRequest callbacks of the code
     * request set it to VERIFY_CODE_STATE, and nothing here sets it back.
     */
    private int state = 0;
    private boolean showCloseButton = true;
    /**
     * Set before each network request and cleared in every callback of that request, so repeated
     * button taps while a reply is pending do nothing.
     */
    private boolean isSendingInProgress = false;
    /**
     * Holds the value from init or getPhone at first. checkSubscribeStatus rewrites it into the
     * "98" form, which verifyCode and the saved preferences then use.
     */
    private String phoneNumber;
    private int timerTime = 300;
    /**
     * Anything posted to this handler is removed in onDestroyView.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_verify_phone, container);

        // View lookup runs only while the fragment is attached, and its exceptions are only
        // printed so the dialog still opens.
        if (isAdded()) {
            try {
                initViews();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Posting to the root view delays the entrance animation until the view is laid out.
        rootView.post(() -> {
            YoYo.with(Techniques.BounceInUp).playOn(rootView);
        });

        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first. It lets onValidationCodeReceived receive codes.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The looked-up phone only updates phoneNumber. initViews has already run at this point,
        // so this result is not written into the field here.
        getUserPhone();

        return rootView;
    }

    private void initViews() {

        txtTitle = (TextView) rootView.findViewById(R.id.popup_title);
        txtDescription = (TextView) rootView.findViewById(R.id.popup_description);
        txtButtonText = (TextView) rootView.findViewById(R.id.popup_button_text);
        buttonProgress = (ProgressView) rootView.findViewById(R.id.popup_progress);
        codeContainer = (RelativeLayout) rootView.findViewById(R.id.popup_codeContainer);
        edtCode = (EditText) rootView.findViewById(R.id.popup_codeTxt);
        timerContainer = (LinearLayout) rootView.findViewById(R.id.popup_timerContainer);
        txtSendAgain = (TextView) rootView.findViewById(R.id.popup_sendAgainTxt);

        txtTitle.setText(getString(R.string.vas_dialog_title));
        // priceMessage comes from init and is placed inside quotes on its own line. If init was
        // not called, Java string concatenation prints "null".
        txtDescription.setText(getString(R.string.must_vas_subscribe) + "\r\n \" " + priceMessage + " \"");
        edtCode.setHint(getString(R.string.vas_dialog_phone_hint));
        txtButtonText.setText(getString(R.string.vas_dialog_button_phone));

        // The field starts as a phone input and is reused for the code after a successful code
        // request.
        if (!TextUtils.isEmpty(phoneNumber)) {
            edtCode.setText(phoneNumber);
        }

        TextView txtIcon = (TextView) rootView.findViewById(R.id.popup_icon);
        txtIcon.setText(getString(R.string.icon_cartooni_mobile));

        // click button (send code or verify code, depending on state)
        button = (RelativeLayout) rootView.findViewById(R.id.popup_buttonsContainer);
        // The same button serves both steps, and the action run after the click animation
        // dispatches on state.
        button.setOnClickListener(v -> AnimationHelper.clickAnimation(button, () -> {

            switch (state) {

                case SEND_CODE_STATE:
                    // The number is sent only after validate passes. validate itself marks the
                    // field and shows the error when it fails.
                    if (validate(edtCode.getText().toString()))
                        checkSubscribeStatus(edtCode.getText().toString());
                    break;

                case VERIFY_CODE_STATE:

                    // The code only needs to be non-empty here; whether it is correct is decided
                    // by the confirmOTP reply.
                    if (!TextUtils.isEmpty(edtCode.getText().toString())) {
                        verifyCode(edtCode.getText().toString());
                    } else {
                        changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
                        Toaster.toast(getActivity(), getString(R.string.vas_dialog_enter_code), Toast.LENGTH_LONG);
                    }
                    break;
            }
        }));

        // close button
        View view = rootView.findViewById(R.id.popup_closeButton);
        // dismiss runs inside onAnimationEnd so the slide-out finishes before the dialog closes.
        // The listener then receives onCloseButtonClick, and later onDismissed from onDismiss.
        if (showCloseButton) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(vew -> {
                AnimationHelper.clickAnimation(view, () -> {
                    YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (listener != null)
                                listener.onCloseButtonClick();

                            dismiss();
                        }

                    }).playOn(rootView);
                });
            });

        } else {
            // Hiding the button with GONE leaves only the callbacks and the system to close the
            // dialog.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Called together with hiding the button text, so the spinner takes the text's place while a
     * request runs.
     */
    private void startProgress() {
        try {
            buttonProgress.setVisibility(View.VISIBLE);
            buttonProgress.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopProgress() {
        try {
            buttonProgress.stop();
            // INVISIBLE keeps the spinner's layout space, so the button does not change size.
            // Callers show the text again themselves.
            buttonProgress.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks, in order, that the number is non-empty, at least 10 characters long, and starts with
     * "0". For example, "9123456789" is long enough but is rejected because its first character is
     * '9'. Each failure shows a red shake border and a toast.
     */
    private boolean validate(String phone) {

        if (TextUtils.isEmpty(phone)) {
            changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
            Toaster.toast(getActivity(), getString(R.string.vas_dialog_enter_phone), Toast.LENGTH_LONG);
            return false;

        } else if (phone.length() < 10) {
            changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
            Toaster.toast(getActivity(), getString(R.string.vas_dialog_wrong_phone), Toast.LENGTH_LONG);
            return false;

        } else if (!phone.substring(0, 1).equals("0")) {
            changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
            Toaster.toast(getActivity(), getString(R.string.vas_dialog_wrong_phone), Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * Must be called before the dialog is shown. onCreateView and initViews read these fields, and
     * getUserPhone dereferences vas3G.
     */
    public void init(String phoneNumber, String priceMessage, Vas3G vas3G, boolean showCloseButton, DialogButtonsClickListener listener) {
        this.phoneNumber = phoneNumber;
        this.priceMessage = priceMessage;
        this.vas3G = vas3G;
        this.showCloseButton = showCloseButton;
        this.listener = listener;
    }

    /**
     * Asks the API for the device's phone number under a key from GeneralHelper. Only success has
     * an effect, by storing the number; every other outcome is ignored without a message.
     */
    public void getUserPhone() {
        vas3G.api().getPhone(GeneralHelper.createPhoneUniqueKey(), null, new GetPhoneCallback() {
            @Override
            public void success(String phone, Result result) {
                Logger.d("phone number is : " + phone);
                phoneNumber = phone;
            }

            @Override
            public void invalidMsisdn(Result result) {

            }

            @Override
            public void permissionDenied(Result result) {

            }

            @Override
            public void unknownService(Result result) {

            }

            @Override
            public void nullResponse() {

            }

            @Override
            public void unExpectedError(String message, Result result) {

            }

            @Override
            public void connectionFailed() {

            }
        });
    }

    /**
     * Requests a one-time code for the number. Success or multipleRequest moves the dialog to the
     * code step, subscribedBefore closes it, and every other reply restores the button for a
     * retry.
     */
    private void checkSubscribeStatus(String phone) {

        if (isSendingInProgress) return;

        isSendingInProgress = true;

        txtButtonText.setVisibility(View.GONE);
        startProgress();

        // Drops the leading zero and adds "98". For example, "0123456789" becomes "98123456789".
        // validate has already ensured the first character is '0'.
        phoneNumber = "98" + phone.substring(1);

        // The Pushe id of the current activity is sent along with the number and the unique key.
        vas3G.api().getOTPCode(phoneNumber, GeneralHelper.createPhoneUniqueKey(), Pushe.getPusheId(getActivity()), null, new OtpCodeCallback() {

            // The number is already subscribed, so it is saved and the dialog closes without the
            // code step. The progress is left running because the dialog goes away.
            @Override
            public void subscribedBefore(Result result) {

                isSendingInProgress = false;

                PreferenceHandler.setUserPhone(NinjaApp.getAppContext(), phoneNumber);
                PreferenceHandler.setUserSubscribe(NinjaApp.getAppContext(), true);

                Toaster.toast(getActivity(), result.getMessage());
                dismiss();
            }

            @Override
            public void permissionDenied(Result result) {
                // Failure replies restore the button text so the user can try again, and state
                // stays at SEND_CODE_STATE. The try blocks guard against views or the activity
                // being gone when the reply arrives.
                isSendingInProgress = false;
                try {
                    stopProgress();
                    Toaster.toast(getActivity(), result.getMessage());
                    txtButtonText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void unknownService(Result result) {

                isSendingInProgress = false;
                try {
                    stopProgress();
                    Toaster.toast(getActivity(), result.getMessage());
                    txtButtonText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void nullResponse() {

                isSendingInProgress = false;
                try {
                    stopProgress();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                    txtButtonText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void unExpectedError(String message, Result result) {

                isSendingInProgress = false;
                try {
                    stopProgress();
                    Toaster.toast(getActivity(), result.getMessage());
                    txtButtonText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void connectionFailed() {

                isSendingInProgress = false;
                try {
                    stopProgress();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                    txtButtonText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void success(String phone, Result result) {

                isSendingInProgress = false;

                stopProgress();
                // The flag and spinner are reset first, but the views are changed only while the
                // fragment is still attached.
                if (!isAdded()) return;
                state = VERIFY_CODE_STATE;

                txtButtonText.setText(getString(R.string.vas_dialog_button_code));
                txtButtonText.setVisibility(View.VISIBLE);
                txtDescription.setText(getString(R.string.vas_dialog_description_code));
                // The phone number is cleared from the shared field so the user can type the code,
                // or so onValidationCodeReceived can fill it.
                edtCode.setText("");
                edtCode.setHint(getString(R.string.vas_dialog_code_hint));

                // SMS permission is requested at this point, which lets an incoming code reach
                // this dialog through a ValidationCodeReceived event.
                if (!PermissionHelper.getInstance().isSmsPermissionGranted(getActivity())) {
                    PermissionHelper.getInstance().requestSmsPermissions(getActivity());
                }
            }

            // Handled the same as success: the dialog moves to the code step as though a code had
            // just been sent.
            @Override
            public void multipleRequest(Result result) {
                isSendingInProgress = false;
                stopProgress();
                if (!isAdded()) return;
                state = VERIFY_CODE_STATE;

                txtButtonText.setText(getString(R.string.vas_dialog_button_code));
                txtButtonText.setVisibility(View.VISIBLE);
                txtDescription.setText(getString(R.string.vas_dialog_description_code));
                edtCode.setText("");
                edtCode.setHint(getString(R.string.vas_dialog_code_hint));

                if (!PermissionHelper.getInstance().isSmsPermissionGranted(getActivity())) {
                    PermissionHelper.getInstance().requestSmsPermissions(getActivity());
                }
            }
        });
    }

    /**
     * Confirms the code against phoneNumber, which checkSubscribeStatus has already converted to
     * the "98" form. Success saves the subscription and closes the dialog, and failures restore
     * the button.
     */
    private void verifyCode(String code) {

        if (isSendingInProgress) return;

        isSendingInProgress = true;

        txtButtonText.setVisibility(View.GONE);
        startProgress();

        vas3G.api().confirmOTP(getActivity(), phoneNumber, GeneralHelper.createPhoneUniqueKey(), code, null, new ConfirmOTPCallback() {
            @Override
            public void success(ConfirmOTP otp) {

                // The Adjust event is tracked inside its own try, so an analytics error cannot
                // stop the subscription from being saved.
                try {
                    AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
                    Adjust.trackEvent(adjustEvent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                isSendingInProgress = false;

                PreferenceHandler.setUserPhone(NinjaApp.getAppContext(), phoneNumber);
                PreferenceHandler.setUserSubscribe(NinjaApp.getAppContext(), true);
                // Other subscribers learn about the new subscription through this event, which
                // carries an empty first argument and the phone number.
                EventBus.getDefault().post(new VasSubscribe("", phoneNumber));
                dismiss();
            }

            @Override
            public void permissionDenied(ConfirmOTP otp) {
                // Unlike the other failure callbacks, these two are not wrapped in try, so they
                // rely on the views and the activity still being available.
                isSendingInProgress = false;
                Toaster.toast(getActivity(), otp.getMessage());
                stopProgress();
                txtButtonText.setVisibility(View.VISIBLE);
            }

            @Override
            public void unknownService(ConfirmOTP otp) {

                isSendingInProgress = false;
                Toaster.toast(getActivity(), otp.getMessage());
                stopProgress();
                txtButtonText.setVisibility(View.VISIBLE);
            }

            @Override
            public void nullResponse() {

                isSendingInProgress = false;
                try {
                    stopProgress();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                    txtButtonText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void unExpectedError(String message, ConfirmOTP otp) {

                isSendingInProgress = false;
                try {
                    stopProgress();
                    Toaster.toast(getActivity(), otp.getMessage());
                    txtButtonText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void connectionFailed() {

                isSendingInProgress = false;
                try {
                    stopProgress();
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                    txtButtonText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Swaps the background drawable of the code field's container and can add a shake. Exceptions
     * are printed, so calls made before the views exist do not crash.
     */
    public void changeCodeContainerBorder(int borderRes, boolean shake) {
        try {
            codeContainer.setBackgroundResource(borderRes);
            if (shake)
                YoYo.with(Techniques.Shake).playOn(codeContainer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe
    public void onValidationCodeReceived(ValidationCodeReceived event) {
        try {
            // Empty codes are ignored. A non-empty code only fills the field; the user still has
            // to tap the button to confirm it.
            if (!TextUtils.isEmpty(event.getValidationCode()))
                edtCode.setText(event.getValidationCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on every dismissal, whether from the close button, a successful subscription or
     * subscribedBefore, so the listener always receives onDismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null)
            listener.onDismissed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Passing null removes every callback and message queued on the handler.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Unregistering here stops ValidationCodeReceived events from reaching the fragment after
        // its views are destroyed.
        EventBus.getDefault().unregister(this);
    }
}
