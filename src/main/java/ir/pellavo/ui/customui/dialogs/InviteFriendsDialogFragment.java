/*
 * Shows a popup in one of two modes chosen by the isGiftCode flag given to init. In invite mode a
 * read-only field shows a code built from the stored profile id, tapping its container copies that
 * code, and the action button reports to the listener and then dismisses. In gift mode the field
 * takes typed input; the action button or the keyboard's Done action rejects empty text through
 * changeWrongTitleText, else hands the EditText to the listener while the popup stays open. The
 * public feedback methods act on built views, so they work only after onCreateView.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;

public class InviteFriendsDialogFragment extends BaseDialog {

    private String title;
    private String description;
    private String buttonText;
    private String icon;
    private boolean showCloseButton;
    private View.OnClickListener buttonClickListener;
    private LinearLayout codeContainer;
    private View rootView;
    /**
     * False by default, so a popup shown without init runs in invite mode.
     */
    private boolean isGiftCode = false;
    private LinearLayout wrongTitleContainer;
    private TextView pageTitle;
    /**
     * Holds the invite code copied to the clipboard; it stays empty in gift mode or if building
     * the code fails.
     */
    private String link = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.dialog_invite_code, container);
        // initViews runs only while the fragment is attached, since it uses getActivity and
        // getString; a failure inside it is printed and the view is still returned.
        if (isAdded()) {
            try {
                initViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            rootView.post(() -> YoYo.with(Techniques.BounceInUp).playOn(rootView));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void initViews(final View rootView) {

        wrongTitleContainer = rootView.findViewById(R.id.pageTitleContainer);
        pageTitle = rootView.findViewById(R.id.popup_pageTitle);
        final TextView titleTxt = rootView.findViewById(R.id.popup_title);
        final TextView descriptionTxt = rootView.findViewById(R.id.popup_description);
        final TextView buttonTxt = rootView.findViewById(R.id.popup_button_text);
        final TextView iconTxt = rootView.findViewById(R.id.popup_icon);
        // In gift mode the icon text uses a typeface loaded from assets under the name in
        // R.string.font_icon_fontawsome.
        if (isGiftCode) {
            Typeface fontAwesome = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome));
            iconTxt.setTypeface(fontAwesome);
        }
        final EditText inviteCodeTxt = rootView.findViewById(R.id.popup_inviteCodeTxt);

        // An empty title, description or button text hides that view instead of showing it blank.
        if (!TextUtils.isEmpty(title)) {
            titleTxt.setText(title);
        } else {
            titleTxt.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(icon)) {
            iconTxt.setText(icon);
        }
        if (!TextUtils.isEmpty(description)) {
            descriptionTxt.setText(description);
        } else {
            descriptionTxt.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(buttonText)) {
            buttonTxt.setText(buttonText);
        } else {
            buttonTxt.setVisibility(View.GONE);
        }

        if (!isGiftCode) {
            try {
                // The code is "PELLAVO" followed by the profile id, so id 42 gives "PELLAVO42". If
                // this throws, link stays "" and tapping the container copies an empty string.
                // TYPE_NULL keeps the field read-only, with no keyboard.
                link="PELLAVO"+DataBaseManager.getInstance().getProfile().getId();
                inviteCodeTxt.setText(link);
                inviteCodeTxt.setInputType(InputType.TYPE_NULL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Gift mode hides the code label and makes the field a single-line, horizontally
            // scrolling text input with a hint.
            rootView.findViewById(R.id.codeTextLable).setVisibility(View.GONE);
            inviteCodeTxt.setInputType(InputType.TYPE_CLASS_TEXT);
            inviteCodeTxt.setMaxLines(1);
            inviteCodeTxt.setHorizontallyScrolling(true);
            inviteCodeTxt.setHint(getString(R.string.gift_code_hint));
            inviteCodeTxt.setSelectAllOnFocus(true);

            // On gaining focus any existing text is selected, so typing replaces it; on losing
            // focus the caret returns to the start.
            inviteCodeTxt.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    EditText editText = (EditText) v;
                    if (!TextUtils.isEmpty(editText.getText().toString())) {
                        if (editText.getText().toString().length() > 0) {
                            editText.selectAll();
                        }
                    }
                } else {
                    EditText editText = (EditText) v;
                    int pos = 0;
                    editText.setSelection(pos);
                }
            });

            inviteCodeTxt.setOnEditorActionListener((v, actionId, event) -> {
                // Done with empty text shows the error line and returns false, leaving the action
                // unconsumed; otherwise the listener gets the EditText itself, from which it can
                // read the code, and the keyboard is hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isGiftCode && TextUtils.isEmpty(inviteCodeTxt.getText().toString())) {
                        changeWrongTitleText(getString(R.string.empty_gift_code));
                        return false;
                    }
                    if (buttonClickListener != null) {
                        buttonClickListener.onClick(inviteCodeTxt);
                    }
                    hideKeyboard(inviteCodeTxt);
                    return true;
                }
                return false;
            });
        }

        codeContainer = rootView.findViewById(R.id.popup_inviteCodeContainer);
        if (!isGiftCode) {
            // In invite mode a tap copies link as plain text and shows a toast; in gift mode it
            // focuses the field and asks for the soft keyboard.
            codeContainer.setOnClickListener(view -> AnimationHelper.clickAnimation(codeContainer, () -> {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", link);
                    clipboard.setPrimaryClip(clip);
                    Toaster.toast(getActivity(), getString(R.string.inviteCodeCopied));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        } else {

            codeContainer.setOnClickListener(view -> {
                inviteCodeTxt.requestFocus();
                inviteCodeTxt.performClick();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inviteCodeTxt, 0);
            });
        }

        final RelativeLayout buttonsContainer = rootView.findViewById(R.id.popup_buttonsContainer);
        if (buttonClickListener != null) {
            buttonsContainer.setOnClickListener(buttonClickListener);
        }
        buttonsContainer.setOnClickListener(view -> AnimationHelper.clickAnimation(buttonsContainer, () -> {
            // The empty check applies only in gift mode; the listener receives inviteCodeTxt in
            // both modes, and only invite mode dismisses, so a gift-mode popup stays open for
            // feedback through the public methods below.
            if (isGiftCode && TextUtils.isEmpty(inviteCodeTxt.getText().toString())) {
                changeWrongTitleText(getString(R.string.empty_gift_code));
                return;
            }
            if (buttonClickListener != null) {
                buttonClickListener.onClick(inviteCodeTxt);
            }
            try {
                if (!isGiftCode) {
                    if (isAdded()) {
                        dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        final View closeBtn = rootView.findViewById(R.id.popup_closeButton);
        if (showCloseButton) {
            // The close button plays its click animation first, then slides the popup down and
            // dismisses when that ends.
            closeBtn.setOnClickListener(view -> AnimationHelper.clickAnimation(closeBtn, () -> {
                try {
                    YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).playOn(rootView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        } else {
            closeBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Stores settings for initViews and must run before the view is created; isGiftCode picks the
     * mode for every listener set there.
     */
    public void init(String title, String description, String icon, String buttonText, boolean isGiftCode,
                     boolean showCloseButton, View.OnClickListener buttonClickListener) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.buttonText = buttonText;
        this.isGiftCode = isGiftCode;
        this.showCloseButton = showCloseButton;
        this.buttonClickListener = buttonClickListener;
    }

    /**
     * Sets the code container background to the given drawable resource and shakes it when
     * isBadCode is true; before the views exist codeContainer is null, and the exception is
     * printed.
     */
    public void changeCodeContainerBorder(int id, boolean isBadCode) {
        try {
            codeContainer.setBackgroundResource(id);
            if (isBadCode) {
                YoYo.with(Techniques.Shake).playOn(codeContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message in the page title area, making its container visible as the fade-in
     * starts; the empty gift code checks use it, and callers can too.
     */
    public void changeWrongTitleText(String title) {
        try {
            pageTitle.setText(title);
            YoYo.with(Techniques.FadeInUp)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                wrongTitleContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500)
                    .playOn(wrongTitleContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 300 ms before hiding the keyboard and clearing focus; if the fragment is detached by
     * then, getActivity returns null and the resulting exception is printed.
     */
    private void hideKeyboard(final View view) {
        try {
            new Handler().postDelayed(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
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
