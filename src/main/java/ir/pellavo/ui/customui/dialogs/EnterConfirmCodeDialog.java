/*
 * Shows a popup asking for a confirmation code, hands a non-empty code to a ValidateCodeListener
 * and then closes. The caller sets the price message, close-button visibility and listener through
 * init before the view is created. onCreateView then builds the views in initViews and registers
 * with the default EventBus, so onValidationCodeReceived can fill the code field from a
 * ValidationCodeReceived event. This registration is paired with the unregister in onDestroyView.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.event.ValidationCodeReceived;
import ir.pellavo.ui.customui.Listeners.ValidateCodeListener;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EnterConfirmCodeDialog extends BaseDialog {


    private TextView txtTitle;
    private TextView txtDescription;
    private RelativeLayout button;
    private ValidateCodeListener listener;
    private View rootView;
    private EditText edtCode;
    private TextView txtButtonText;
    private RelativeLayout codeContainer;
    /**
     * Shows the close button by default when init does not change it.
     */
    private boolean showCloseButton = true;
    private Handler handler = new Handler();
    /**
     * Used only in the first description text, which initViews later replaces.
     */
    private String priceMessage;

    /**
     * Builds the views only while attached, because initViews reads string resources through the
     * fragment. The isRegistered check avoids registering twice when the view is created again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_verify_phone, container);
        if (isAdded()) {
            try {
                initViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rootView.post(() -> {
            YoYo.with(Techniques.BounceInUp).playOn(rootView);
        });
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        return rootView;
    }

    private void initViews() {
        txtTitle = (TextView) rootView.findViewById(R.id.popup_title);
        txtDescription = (TextView) rootView.findViewById(R.id.popup_description);
        txtButtonText = (TextView) rootView.findViewById(R.id.popup_button_text);
        codeContainer = (RelativeLayout) rootView.findViewById(R.id.popup_codeContainer);
        edtCode = (EditText) rootView.findViewById(R.id.popup_codeTxt);

        txtTitle.setText(getString(R.string.vas_buy_dialog_title));
        // The description, button text and hint are each set twice. Only the last call on each
        // view stays, so the code-entry wording is what appears.
        txtDescription.setText(getString(R.string.must_vas_subscribe) + "\r\n \" "+priceMessage+" \"");

        edtCode.setHint(getString(R.string.vas_dialog_phone_hint));
        txtButtonText.setText(getString(R.string.vas_dialog_button_phone));
        txtButtonText.setText(getString(R.string.vas_buy_dialog_button_code));
        txtButtonText.setVisibility(View.VISIBLE);
        txtDescription.setText(getString(R.string.vas_buy_dialog_description_code));
        edtCode.setText("");
        edtCode.setHint(getString(R.string.vas_dialog_code_hint));

        final TextView iconImageView = ((TextView) rootView.findViewById(R.id.popup_icon));
        iconImageView.setText(getString(R.string.icon_cartooni_mobile));
        button = ((RelativeLayout) rootView.findViewById(R.id.popup_buttonsContainer));
        // Runs after the click animation. An empty field gets the wrong-code background, a shake
        // and a toast, and the dialog stays open; otherwise the code goes to the listener and the
        // dialog closes.
        button.setOnClickListener(v -> AnimationHelper.clickAnimation(button, () -> {
            if (!TextUtils.isEmpty(edtCode.getText().toString())) {
                try {
                    if (listener != null)
                        listener.onValidateCode(edtCode.getText().toString());
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
               changeCodeContainerBorder(R.drawable.invite_code_wrong_bg, true);
                Toaster.toast(getActivity(), getString(R.string.vas_dialog_enter_code), Toast.LENGTH_LONG);
            }
        }));
        final View closeButton = rootView.findViewById(R.id.popup_closeButton);
        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
            // Close runs the click animation, then slides the view down for 350 ms and dismisses
            // when the slide ends.
            closeButton.setOnClickListener((v) ->
                    AnimationHelper.clickAnimation(closeButton, () ->
                            YoYo.with(Techniques.SlideOutDown)
                                    .duration(350)
                                    .withListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            dismiss();
                                        }
                                    })
                                    .playOn(rootView)));
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * change background of the code input container
     *
     * @param color       background drawable resource
     * @param isOverlayed whether to play a shake animation on the container
     */
    public void changeCodeContainerBorder(int color, boolean isOverlayed) {
        // If codeContainer is not built yet, the exception is only printed.
        try {
            codeContainer.setBackgroundResource(color);
            if (isOverlayed)
                YoYo.with(Techniques.Shake)
                        .playOn(codeContainer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the default thread mode, so it runs on the thread that posts the event. Only a
     * non-empty code replaces the field text, and the try covers the field not being built yet.
     */
    @Subscribe
    public void onValidationCodeReceived(ValidationCodeReceived validationCodeReceived) {
        try {
            if (!TextUtils.isEmpty(validationCodeReceived.getValidationCode())) {
                edtCode.setText(validationCodeReceived.getValidationCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Unregisters here to match the registration in onCreateView, so no events reach a destroyed
     * view and a new view registers again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Call before the dialog's view is created, because initViews reads priceMessage and
     * showCloseButton only once.
     */
    public void init(String priceMessage, boolean showCloseButton, ValidateCodeListener validateCodeListener) {
        this.priceMessage = priceMessage;
        this.showCloseButton = showCloseButton;
        this.listener = validateCodeListener;
    }
}
