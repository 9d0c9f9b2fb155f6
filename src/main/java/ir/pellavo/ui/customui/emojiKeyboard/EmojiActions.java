/*
 * Toggles a KeyboardPopup emoji panel tied to a root view and an EditText. The constructor builds
 * and sizes the popup. ShowEmojIcon resizes it, installs a keyboard open/close listener, and then
 * hides the popup if it is showing or shows it otherwise. Keyboard events are forwarded to the
 * optional KeyboardListener. closeEmojIcon hides the popup and saves recent emojis.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ir.pellavo.ui.Listener.KeyboardListener;
import ir.pellavo.util.Logger;

@SuppressWarnings("WeakerAccess")
public class EmojiActions {
    EditText emojiconEditText;
    Context context;
    View rootView;
    KeyboardPopup keyboardPopup;
    KeyboardListener keyboardListener;

    public EmojiActions(Context context, View rootView, EditText emojiconEditText) {
        this.emojiconEditText = emojiconEditText;
        this.context = context;
        this.rootView = rootView;

        keyboardPopup = new KeyboardPopup(this.rootView, this.context, this.emojiconEditText);
        keyboardPopup.setSizeForSoftKeyboard();
    }

    /**
     * Calling this twice in a row opens and then closes the panel; the listener is replaced on
     * every call.
     */
    public void ShowEmojIcon() {
        keyboardPopup.setSizeForSoftKeyboard();
        keyboardPopup.setOnSoftKeyboardOpenCloseListener(new KeyboardPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardOpen();
                }
                Logger.d("keyboard : true");
            }

            @Override
            public void onKeyboardClose() {
                Logger.d("keyboard : false");
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardClose();
                }
                // When the soft keyboard closes, the emoji panel is closed with it.
                if (keyboardPopup.isShowing()) {
                    keyboardPopup.dismiss();
                }
            }
        });

        if (!keyboardPopup.isShowing()) {

            // If the keyboard is already up, the popup is shown at once. Otherwise the EditText is
            // focused, showAtBottomPending is called, and the keyboard is requested.
            if (keyboardPopup.isKeyBoardOpen()) {
                keyboardPopup.showAtBottom();
            } else {
                // The field must be focusable and focused for showSoftInput to open the keyboard
                // for it.
                emojiconEditText.setFocusableInTouchMode(true);
                emojiconEditText.requestFocus();
                keyboardPopup.showAtBottomPending();
                final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
            }

        } else {
            keyboardPopup.dismiss();
        }
    }

    public void closeEmojIcon() {
        try {
            keyboardPopup.dismiss();
            // Recents are saved whenever the panel is closed; failures are printed and ignored.
            EmojiRecentsManager.getInstance(context).saveRecents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

}
