/*
 * A two-state dialog that first takes a phone number and then a verification code, using one input
 * field and one button. A button click branches on `state`: in the phone state the input is
 * validated and passed to sendValidationCode, and in the verify state a non-empty input goes to
 * verifyCode. Both record that a request is in progress and swap the button label for a spinner.
 * The dialog registers with the default EventBus in onCreateView and unregisters in onDestroyView,
 * and a received ValidationCodeReceived fills the field and clicks the button. startTimer
 * reschedules itself each second on the shared handler, which onDestroyView clears.
 * showCloseButton is read when the views are built, so init must run before onCreateView for it to
 * apply.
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.event.ValidationCodeReceived;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListener;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VerifyPhoneDialogFragment extends BaseDialog {

    /**
     * These values select which branch the shared button's click handler runs.
     */
    private final int SEND_PHONE_NUM_STATE = 0;
    private final int VERIFY_PHONE_NUM_STATE = 1;
    /**
     * retryStatus takes these values; SEND_RETRY_SMS and SEND_RETRY_CALL choose both the countdown
     * message and which channel startTimer retries with when the countdown hits zero.
     */
    private final int SEND_FIRST_TIME = 0;
    private final int SEND_RETRY_SMS = 1;
    private final int SEND_RETRY_CALL = 2;

    private TextView title, description;

    private TextView buttonText;
    private ProgressView buttonProgress;
    private EditText edtCode;
    private TextView txtSendAgain;
    private LinearLayout timerContainer;
    private RelativeLayout codeContainer;
    private RelativeLayout button;

    private View rootView;

    private int state = SEND_PHONE_NUM_STATE;
    private final String SMS_TYPE = "sms";
    private final String CALL_TYPE = "call";
    private String type = SMS_TYPE;
    private boolean showCloseButton = true;
    private DialogButtonsClickListener listener;
    /**
     * While this is true, sendValidationCode and verifyCode return at once, so extra clicks during
     * a request do nothing.
     */
    private boolean isSendingInProgress = false;
    /**
     * Seconds left on the retry countdown; 120 is first shown as 02:00.
     */
    private int timerTime = 120;
    private int retryStatus = SEND_FIRST_TIME;
    private String phoneNumber;

    /**
     * Carries the self-posting startTimer ticks; onDestroyView removes everything queued on it.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_verify_phone, container);

        // Views are looked up only while the fragment is attached; a failure in initViews is
        // printed and swallowed.
        if (isAdded()) {
            try {
                initViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Posting defers the bounce until rootView has been laid out, so the animation has real
        // dimensions to work with.
        rootView.post(() -> YoYo.with(Techniques.BounceInUp).playOn(rootView));

        // EventBus throws if the same subscriber registers twice, so a recreated view checks
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    private void initViews() {
        title = (TextView) rootView.findViewById(R.id.popup_title);
        description = (TextView) rootView.findViewById(R.id.popup_description);
        buttonText = (TextView) rootView.findViewById(R.id.popup_button_text);
        buttonProgress = (ProgressView) rootView.findViewById(R.id.popup_progress);
        codeContainer = (RelativeLayout) rootView.findViewById(R.id.popup_codeContainer);
        edtCode = (EditText) rootView.findViewById(R.id.popup_codeTxt);
        timerContainer = (LinearLayout) rootView.findViewById(R.id.popup_timerContainer);
        txtSendAgain = (TextView) rootView.findViewById(R.id.popup_sendAgainTxt);

        title.setText(getString(R.string.validate_dialog_title));
        description.setText(getString(R.string.validate_dialog_description_phone));
        edtCode.setHint(getString(R.string.validate_dialog_phone_hint));
        buttonText.setText(getString(R.string.validate_dialog_button_phone));

        TextView icon = (TextView) rootView.findViewById(R.id.popup_icon);
        icon.setText(getString(R.string.icon_cartooni_mobile));

        button = (RelativeLayout) rootView.findViewById(R.id.popup_buttonsContainer);
        // The state switch runs as the completion callback of the click animation rather than
        // directly in the listener.
        button.setOnClickListener(view -> AnimationHelper.clickAnimation(button, () -> {
            switch (state) {
                case SEND_PHONE_NUM_STATE:
                    // Only the phone state sends a number, and only after validate accepts it.
                    if (validate(edtCode.getText().toString())) {
                        sendValidationCode(type, edtCode.getText().toString());
                    }
                    break;
                case VERIFY_PHONE_NUM_STATE:
                    // An empty code marks the field with the error border, shakes it and shows a
                    // toast instead of submitting.
                    if (!TextUtils.isEmpty(edtCode.getText().toString())) {
                        verifyCode(edtCode.getText().toString());
                    } else {
                        changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
                        Toaster.toast(getActivity(), getString(R.string.validate_dialog_enter_code), Toast.LENGTH_LONG);
                    }
                    break;

            }
        }));

        View closeButton = rootView.findViewById(R.id.popup_closeButton);
        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
            // The dialog slides out over 350 ms; the listener is notified and dismiss is called
            // only when the animation ends, so the dialog stays visible until the slide has
            // finished.
            closeButton.setOnClickListener(view -> AnimationHelper.clickAnimation(closeButton, () -> YoYo.with(Techniques.SlideOutDown)
                    .duration(350)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (listener != null) {
                                listener.onCloseButtonClick();
                            }

                            dismiss();
                        }
                    })
                    .playOn(rootView)));
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows and starts the button spinner; any exception, such as an unset buttonProgress, is
     * printed and ignored.
     */
    private void startProgress() {
        try {

            buttonProgress.setVisibility(View.VISIBLE);
            buttonProgress.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopProgress() {
        try {

            buttonProgress.stop();
            // INVISIBLE rather than GONE keeps the spinner's space in the layout.
            buttonProgress.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects empty input and input shorter than 10 characters, marking the field and toasting a
     * matching message. Only length is checked, so "912345678" (9 chars) fails while "9123456789"
     * passes.
     */
    private boolean validate(String phone) {
        if (TextUtils.isEmpty(phone)) {
            changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
            Toaster.toast(getActivity(), getString(R.string.validate_dialog_enter_phone), Toast.LENGTH_LONG);
            return false;
        } else if (phone.length() < 10) {
            changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
            Toaster.toast(getActivity(), getString(R.string.validate_dialog_wrong_phone), Toast.LENGTH_LONG);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ignored while a request is in progress; otherwise it hides the button label, starts the
     * spinner and stores the number in phoneNumber, which startTimer reuses for its retries.
     */
    private void sendValidationCode(String type, String code) {
        if (isSendingInProgress) {
            return;
        }

        isSendingInProgress = true;
        buttonText.setVisibility(View.GONE);
        startProgress();

        phoneNumber = code;
    }

    /**
     * Same guard and spinner swap as sendValidationCode, without storing anything.
     */
    private void verifyCode(String code) {
        if (isSendingInProgress) {
            return;
        }

        isSendingInProgress = true;
        buttonText.setVisibility(View.GONE);
        startProgress();
    }

    /**
     * Each call shows the remaining time, decrements timerTime and posts itself again one second
     * later. When timerTime reaches 0 it retries through the channel chosen by retryStatus, resets
     * the countdown to 180, hides the timer and stops rescheduling.
     */
    private void startTimer() {
        try {

            if (timerTime == 0) {
                if (retryStatus == SEND_RETRY_SMS) {
                    timerTime = 180;
                    sendValidationCode(SMS_TYPE, phoneNumber);
                    retryStatus = SEND_RETRY_CALL;
                } else if (retryStatus == SEND_RETRY_CALL) {
                    timerTime = 180;
                    sendValidationCode(CALL_TYPE, phoneNumber);
                    retryStatus = SEND_RETRY_CALL;
                }
                timerContainer.setVisibility(View.GONE);
                return;
            }

            // Splits the seconds into minutes and remainder; for example, 125 gives min 2 and sec
            // 5, shown as "02" and "05" after zero-padding and conversion to Persian digits.
            int min = timerTime / 60;
            int sec = timerTime - (min * 60);
            String minStr;
            if (min >= 10) {
                minStr = FontUtils.toPersianNumber(String.valueOf(min));
            } else {
                minStr = FontUtils.toPersianNumber("0" + String.valueOf(min));
            }
            String secStr;
            if (sec >= 10) {
                secStr = FontUtils.toPersianNumber(String.valueOf(sec));
            } else {
                secStr = FontUtils.toPersianNumber("0" + String.valueOf(sec));
            }

            // Both format strings take seconds first, then minutes.
            if (retryStatus == SEND_RETRY_SMS) {
                txtSendAgain.setText(getString(R.string.validate_dialog_send_sms_again, secStr, minStr));
            } else {
                txtSendAgain.setText(getString(R.string.validate_dialog_send_call_again, secStr, minStr));
            }

            timerContainer.setVisibility(View.VISIBLE);
            // The decrement comes after display, so from 120 the text runs 02:00 down to 00:01,
            // and the next tick takes the zero branch.
            timerTime--;

            handler.postDelayed(this::startTimer, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the input container's background to the given drawable, optionally shaking it; any
     * exception is printed and ignored.
     */
    public void changeCodeContainerBorder(int drawable, boolean shake) {
        try {

            codeContainer.setBackgroundResource(drawable);
            if (shake) {
                YoYo.with(Techniques.Shake).playOn(codeContainer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the field with a received code and calls performClick, which runs the button handler
     * under the current state; in the verify state this submits the code without user input.
     */
    @Subscribe
    public void onValidationCodeReceived(ValidationCodeReceived codeReceived) {
        try {

            // Events carrying an empty code are ignored.
            if (!TextUtils.isEmpty(codeReceived.getValidationCode())) {
                edtCode.setText(codeReceived.getValidationCode());
                button.performClick();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener hears about every dismissal, including one from the close button, which has
        // already called onCloseButtonClick.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Drops any pending startTimer tick so it cannot touch views after they are destroyed.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    public void init(boolean showCloseButton, DialogButtonsClickListener listener) {
        this.showCloseButton = showCloseButton;
        this.listener = listener;
    }
}
