/*
 * Shows a pop-up where the user types an invite code, set up beforehand through init with a title,
 * description, icon text, button label, close-button visibility and a click listener. onCreateView
 * inflates the layout, wires the views in initViews and plays a bounce-in animation once the root
 * view is laid out. Pressing the button area checks that the code field is not empty, hands the
 * EditText to the stored listener and dismisses the dialog. Callers can then flag a wrong code
 * with changeCodeContainerBorder and changeWrongTitleText, which use views saved in fields by
 * initViews.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;

public class SaveInviteCodeDialog extends BaseDialog {

    /**
     * Configuration copied in by init and read only when initViews builds the views, so init must
     * run before the dialog creates its view.
     */
    private String title;
    private String description;
    private boolean showCloseButton;
    private String icon;
    private String buttonText;
    private View.OnClickListener buttonClickListener;
    private View rootView;
    /**
     * Kept as fields so changeCodeContainerBorder and changeWrongTitleText can reach these views
     * after creation; if they are called earlier, the resulting exception is caught and printed.
     */
    private LinearLayout codeContainer;
    private LinearLayout wrongTitleContainer;
    private TextView pageTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_save_invite_code, container);
        // Views are wired only while the fragment is attached, because the listeners use
        // getActivity and getString; an exception during wiring is printed and the view is still
        // returned.
        if (isAdded()) {
            try {
                initViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        try {
            // Posting defers the animation until the root view has been laid out.
            rootView.post(() -> YoYo.with(Techniques.BounceInUp).playOn(rootView));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private void initViews(View rootView) {
        wrongTitleContainer = rootView.findViewById(R.id.pageTitleContainer);
        // Field pageTitle is the error-message text used by changeWrongTitleText; the local
        // pageTitle declared next is a different view, the dialog heading.
        pageTitle = rootView.findViewById(R.id.popup_pageTitle);
        TextView pageTitle = rootView.findViewById(R.id.popup_title);
        TextView pageDescription = rootView.findViewById(R.id.popup_description);
        TextView buttonTextView = rootView.findViewById(R.id.popup_button_text);
        TextView iconTextView = rootView.findViewById(R.id.popup_icon);
        EditText inviteCodetxt = rootView.findViewById(R.id.popup_inviteCodeTxt);

        // An empty or null title hides the heading view.
        if (!TextUtils.isEmpty(title)) pageTitle.setText(title);
        else pageTitle.setVisibility(View.GONE);

        // Icon, description and button text keep the layout's own text when their values are empty
        // or null.
        if (!TextUtils.isEmpty(icon)) iconTextView.setText(icon);
        if (!TextUtils.isEmpty(description)) pageDescription.setText(description);

        if (!TextUtils.isEmpty(buttonText)) buttonTextView.setText(buttonText);
        codeContainer = rootView.findViewById(R.id.popup_inviteCodeContainer);
        // Tapping anywhere in the code box focuses the EditText and asks the input method to show
        // the soft keyboard for it.
        codeContainer.setOnClickListener(v -> {
            inviteCodetxt.requestFocus();
            inviteCodetxt.performClick();
            InputMethodManager keyboard = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(inviteCodetxt, 0);
        });
        RelativeLayout buttons = rootView.findViewById(R.id.popup_buttonsContainer);
        buttons.setOnClickListener(buttonClickListener);
        // Runs after AnimationHelper's click animation; the stored listener receives the EditText
        // itself, not its text, so it must read the code from that view.
        buttons.setOnClickListener(v -> AnimationHelper.clickAnimation(buttons, () -> {
            // TextUtils.isEmpty only checks for zero length: an empty field shows the
            // saveInviteCodeEmpty toast and keeps the dialog open, while a code of only spaces
            // still goes to the listener and dismisses.
            if (TextUtils.isEmpty(inviteCodetxt.getText().toString())) {
                Toaster.toast(getActivity(), getString(R.string.saveInviteCodeEmpty));
            } else {
                if (buttonClickListener != null) {
                    buttonClickListener.onClick(inviteCodetxt);
                }
                try {
                    // Skips dismissing once the fragment is no longer attached.
                    if (isAdded())
                        dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

        View closeButton = rootView.findViewById(R.id.popup_closeButton);
        // With showCloseButton false the close view is hidden and gets no listener.
        if (showCloseButton) {
            closeButton.setOnClickListener(v -> AnimationHelper.clickAnimation(closeButton, () -> {
                try {
                    // The dialog slides down over 350 ms and dismisses only when the animation
                    // ends, so the exit is seen before the window goes.
                    YoYo.with(Techniques.SlideOutDown).duration(350)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .playOn(rootView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        } else
            closeButton.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {


        super.onDismiss(dialog);
    }

    /**
     * Values are read only in initViews, so calling this after the view exists does not change a
     * dialog already on screen.
     */
    public void init(String title, String description, String icon, String buttonText, boolean showCloseButton,
                     View.OnClickListener buttonClickListener) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.buttonText = buttonText;
        this.showCloseButton = showCloseButton;
        this.buttonClickListener = buttonClickListener;
    }

    /**
     * The int goes to setBackgroundResource, so it must be a resource id, not a color value;
     * shouldAnimate adds a shake to the code box.
     */
    public void changeCodeContainerBorder(int color, boolean shouldAnimate) {
        try {
            codeContainer.setBackgroundResource(color);
            if (shouldAnimate) YoYo.with(Techniques.Shake).playOn(codeContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sets the error text and fades the wrong-title container in over 500 ms, making it visible
     * only when the fade starts.
     */
    public void changeWrongTitleText(String text) {
        try {
            pageTitle.setText(text);
            YoYo.with(Techniques.FadeInUp).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        wrongTitleContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).duration(500)
                    .playOn(wrongTitleContainer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the soft keyboard for the view's window and clears its focus after 300 ms, printing
     * any failure instead of throwing.
     */
    private void hideKeyboard(final View view) {
        try {
            new Handler().postDelayed(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
