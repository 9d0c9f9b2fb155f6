/*
 * Runs a two-step phone login in which one input field first takes a phone number and then the
 * verification code sent to it. setSendCodeState and setValidateCodeState swap the title, hint,
 * button label and button listener. A successful send moves to the second state and starts a
 * countdown that reposts itself once per second through the handler. At zero the timer area
 * becomes a resend button, and a failed send jumps straight there. The phone kept in a field from
 * the first step is reused for resending and for the final check in LoginActivity.
 */
package ir.pellavo.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.LoginActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PhoneLoginFragment extends SwitchableFragment {
    private final int ENTER_PHONE_STATE = 2343;
    private final int ENTER_CODE_STATE = 3456;
    /**
     * Countdown length in seconds; 180 shows as "3 : 00".
     */
    private final int DELAY_TIME = 180;
    private LinearLayout timerContainer;
    private FrameLayout btnAction;
    private TextView txtCounter, btnActionText, pageTitle;
    private TextView counterIcon;
    private TextView errorIcon;
    private EditText edtPhone;
    /**
     * Seconds left on the countdown; startTimer decrements it once per tick and the resend and
     * state-entry paths reset it to DELAY_TIME.
     */
    private int timerTime = DELAY_TIME;
    private Handler handler = new Handler();
    private int currentState = ENTER_PHONE_STATE;
    private DialogFragment loadingDialog;
    private String phone, code;
    private InputMethodManager imm;
    private View topSpace;

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_with_phone, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        pageTitle = (TextView) view.findViewById(R.id.phone_login_title);
        edtPhone = (EditText) view.findViewById(R.id.phone_login_phone);
        edtPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key hides the keyboard and clicks the action button, so Done
                // always runs whichever listener the current state installed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(edtPhone);
                    btnAction.performClick();
                    return true;
                }
                return false;
            }
        });
        errorIcon = (TextView) view.findViewById(R.id.phone_login_error_icon);
        btnAction = (FrameLayout) view.findViewById(R.id.phone_login_action_button);
        btnActionText = (TextView) view.findViewById(R.id.phone_login_action_text);
        timerContainer = (LinearLayout) view.findViewById(R.id.phone_login_counter_container);
        txtCounter = (TextView) view.findViewById(R.id.phone_login_counter_text);
        counterIcon = (TextView) view.findViewById(R.id.phone_login_counter_icon);
        timerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A resend resets the counter and disables the area so it can't send twice while
                // waiting; the countdown itself restarts only when the send succeeds, through
                // setValidateCodeState.
                timerTime = DELAY_TIME;
                timerContainer.setEnabled(false);
                timerContainer.setBackgroundResource(R.drawable.phone_login_timer_bg);
                counterIcon.setVisibility(View.VISIBLE);
                txtCounter.setText(getString(R.string.login_send_again_time));
                sendValidationCode();
            }
        });
        topSpace = view.findViewById(R.id.topSpace);
        setSendCodeState();
    }

    private void setSendCodeState() {
        pageTitle.setText(getString(R.string.login_send_code_description));
        edtPhone.setHint(getString(R.string.login_phone_hint));
        // Clearing the field matters because the same EditText holds the phone in one state and
        // the code in the other.
        edtPhone.setText("");
        btnActionText.setText(getString(R.string.login_get_validation_code));
        timerContainer.setVisibility(View.INVISIBLE);
        // The click animation runs first and validation happens in its completion callback.
        btnAction.setOnClickListener(v -> AnimationHelper.clickAnimation(v, () ->
        {
            if (validatePhone()) {
                sendValidationCode();
            }
        }));
    }

    private void setValidateCodeState() {
        pageTitle.setText(getString(R.string.login_validate_code_description));
        edtPhone.setHint(getString(R.string.login_code_hint));
        edtPhone.setText("");
        btnActionText.setText(getString(R.string.login_check_validation_code));
        timerTime = DELAY_TIME;
        timerContainer.setEnabled(false);
        counterIcon.setVisibility(View.VISIBLE);
        txtCounter.setText(getString(R.string.login_send_again_time));
        timerContainer.setBackgroundResource(R.drawable.phone_login_timer_bg);
        timerContainer.setVisibility(View.VISIBLE);
        // Starts from the full DELAY_TIME set above; a success after a resend comes through here
        // too, so each successful send restarts the countdown.
        startTimer();
        btnAction.setOnClickListener(v -> AnimationHelper.clickAnimation(v, () ->
        {
            if (validateCode()) {
                checkValidationCode();
            }
        }));
    }

    private void startTimer() {
        try {
            // Each call shows the remaining time and schedules the next call after 1000 ms. For
            // timerTime 125: min = 2, sec = 125 - 120 = 5, padded to "05", so it shows "2 : 05" in
            // Persian digits. Starting from 180 there are 180 visible ticks, and the 181st call
            // takes the else branch.
            if (timerTime > 0) {
                int min = timerTime / 60;
                int sec = timerTime - (min * 60);
                String minS, secS;
                timerContainer.setEnabled(false);
                counterIcon.setVisibility(View.VISIBLE);
                minS = FontUtils.toPersianNumber(String.valueOf(min));
                if (sec >= 10) {
                    secS = FontUtils.toPersianNumber(String.valueOf(sec));
                } else {
                    secS = FontUtils.toPersianNumber("0" + String.valueOf(sec));
                }
                txtCounter.setText((minS + " : " + secS));
                timerTime--;
                handler.postDelayed(() ->
                {
                    startTimer();
                }, 1000);
            } else {
                // Time is up: the area becomes clickable, takes the resend background and shows
                // the send-again text without the clock icon.
                timerContainer.setEnabled(true);
                timerContainer.setBackgroundResource(R.drawable.btn_send_agian_bg);
                txtCounter.setText(getString(R.string.login_send_code_again));
                counterIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean validatePhone() {
        String mPhone = edtPhone.getText().toString();
        // replace the leading digit with the country code
        phone = TextUtils.isEmpty(mPhone) ? "" : "98" + mPhone.substring(1, mPhone.length());
        if (TextUtils.isEmpty(phone)) {
            Toaster.toast(getActivity(), getString(R.string.login_enter_phone));
            return false;
        }
        if (phone.length() < 12) {
            Toaster.toast(getActivity(), getString(R.string.login_enter_phone_correctly));
            return false;
        }
        return true;
    }

    private boolean validateCode() {
        // Kept in a field so checkValidationCode can send it together with the phone from the
        // first step.
        code = edtPhone.getText().toString();
        if (TextUtils.isEmpty(code)) {
            Toaster.toast(getActivity(), getString(R.string.login_enter_code));
            return false;
        }
        return true;
    }

    private void sendValidationCode() {
        // The dialog reference is kept so both callbacks can dismiss it.
        loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().sendValidationCode(phone, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(getActivity(), getString(R.string.login_code_send));
                    setValidateCodeState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(getActivity(), getString(R.string.login_code_send_failed));
                    // Setting the time to zero before startTimer shows the resend state at once,
                    // so the user can try again without waiting.
                    timerTime = 0;
                    startTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkValidationCode() {
        ((LoginActivity) getActivity()).checkUserExistance(23344, phone, code);
    }

    private void dismissDialog(DialogFragment dialog) {
        try {
            // Any exception from dismissing is printed instead of being thrown into the callback.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard(View view) {
        try {
            // The keyboard is hidden after 300 ms and the field then loses focus; errors inside
            // the delayed block are printed.
            handler.postDelayed(() ->
            {
                try {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    edtPhone.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showKeyboard() {
        try {
            // Asks for the soft keyboard on the input field after a 500 ms delay; a failure is
            // printed.
            handler.postDelayed(() ->
            {
                try {
                    imm.showSoftInput(edtPhone, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
