/*
 * Shows the chat keyboard area as a popup at the bottom of a root view, using a two-page pager for
 * emoji and stickers. Both pages are the root views of an EmojiPopup and a StickerPopup built
 * here. Either page switches the pager through the shared OnKeyboardTypeChangeListener.
 * setSizeForSoftKeyboard watches layout passes to estimate the soft keyboard's height, sizes this
 * popup to match and reports open and close. showAtBottomPending uses that detection to delay
 * showing until the keyboard is open.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import ir.pellavo.R;
import ir.pellavo.event.OnResumedCalled;
import ir.pellavo.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class KeyboardPopup extends PopupWindow implements ViewPager.OnPageChangeListener {
    private View view, rootView;
    private ViewPager keyboardPager;
    private EmojiPopup emojiPopup;
    private StickerPopup stickerPopup;
    /**
     * These values are also the pager's page indices and the type codes passed to
     * keyboardTypeChanged.
     */
    public static final int EMOJI_TYPE = 0;
    public static final int STICKER_TYPE = 1;
    private Context context;
    /**
     * Last measured soft keyboard height in pixels; 0 until the first detection.
     */
    private int keyBoardHeight = 0;
    /**
     * Set by showAtBottomPending while the keyboard is closed; the layout listener shows the popup
     * and clears it on the next open.
     */
    private Boolean pendingOpen = false;
    /**
     * Updated on every layout pass; lets onKeyboardOpen fire only on a change from closed to open.
     */
    private Boolean isOpened = false;
    private EditText emojiEditText;
    OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    OnKeyboardTypeChangeListener keyboardTypeChangeListener = new OnKeyboardTypeChangeListener() {
        @Override
        public void keyboardTypeChanged(int type) {
            if (type == 1) {
                // StickerPopup subscribes to this event and loads its stickers if its list is
                // still empty.
                EventBus.getDefault().post(new OnResumedCalled());
            }
            keyboardPager.setCurrentItem(type);
        }
    };

    /**
     * Keyboard popup for the chat room, can hold both {@link StickerPopup} and
     * {@link EmojiPopup}
     *
     * @param rootView view that the popup show above, and set keyboard input mode
     */
    public KeyboardPopup(View rootView, Context context, EditText edt) {

        super(context);
        this.context = context;
        this.rootView = rootView;
        this.emojiEditText = edt;
        // createCustomView passes emojiEditText to the EmojiPopup, so the field must be assigned
        // before this call.
        View view = createCustomView();
        setContentView(view);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Initial height in pixels, used until setSizeForSoftKeyboard measures the keyboard.
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, 255);

        setBackgroundDrawable(null);
    }

    private View createCustomView() {
        // Inflate the fragment_keyboard.xml
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.fragment_keyboard,
                null, false);
        keyboardPager = (ViewPager) view.findViewById(R.id.keyboardPager);

        // Emoji and Sticker keyboard
        stickerPopup = new StickerPopup(context, keyboardTypeChangeListener);


        emojiPopup = new EmojiPopup(context, emojiEditText, keyboardTypeChangeListener);


        // Create the adapter for the chatKeyboardPager
        try {
            // A failure while wiring the pager is only printed; the inflated view is still
            // returned.
            KeyboardPagerAdapter adapter = new KeyboardPagerAdapter(emojiPopup, stickerPopup);
            keyboardPager.setAdapter(adapter);
            keyboardPager.setOnPageChangeListener(this);
            keyboardPager.setCurrentItem(EMOJI_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * calculates softkeyboard height
     */
    public void setSizeForSoftKeyboard() {
        // The listener runs on every global layout of rootView and is not removed here, so each
        // call adds another listener.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            // Example: a 1920 px screen with a visible frame from 72 to 1100 gives 1920 - 1028 =
            // 892. Subtracting a 72 px status bar leaves 820, which is above the 100 px threshold,
            // so the popup becomes 820 px tall.
            int heightDiff = getUsableScreenHeight() - (r.bottom - r.top);
            int resourceId = context.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            // Above KitKat the status bar is subtracted only when the visible frame starts below
            // the top (r.top > 0); on older versions it is subtracted whenever the resource
            // exists.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (r.top > 0 && resourceId > 0) {
                    heightDiff -= context.getResources().getDimensionPixelSize(resourceId); // status bar
                }
            } else if (resourceId > 0) {

                heightDiff -= context.getResources().getDimensionPixelSize(resourceId); // status bar

            }
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...

                keyBoardHeight = heightDiff;
                setSize(ViewGroup.LayoutParams.MATCH_PARENT,
                        keyBoardHeight);

                // The size is updated on every pass, but onKeyboardOpen fires only on the change
                // from closed to open.
                if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
                    onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                }
                isOpened = true;
                if (pendingOpen) {
                    showAtBottom();
                    pendingOpen = false;
                }
                Logger.d("keyboard status : " + isOpened);
            } else {
                // On every closed pass, the emoji pager returns to recents when any exist,
                // otherwise to the first category page. onKeyboardClose is called on each of these
                // passes, not only on a change.
                isOpened = false;


                if (EmojiRecentsManager.getInstance(context) != null && EmojiRecentsManager.getInstance(context).size() > 0) {

                    emojiPopup.getEmojiViewPager().setCurrentItem(0);
                } else {
                    emojiPopup.getEmojiViewPager().setCurrentItem(1);
                }
                if (onSoftKeyboardOpenCloseListener != null) {

                    onSoftKeyboardOpenCloseListener.onKeyboardClose();
                }
            }
        });
    }

    private int getUsableScreenHeight() {
        // API 17 and later use the display's full pixel height; older versions fall back to the
        // root view's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            return metrics.heightPixels;

        } else {
            return rootView.getRootView().getHeight();
        }

    }

    /**
     * Set keyboard width and height
     *
     * @param width  keyboard width
     * @param height keyboard height
     */
    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }


    public void showAtBottom() {
        // Anchored to rootView's window, at the bottom with no offset.
        showAtLocation(this.rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * show popup window now if the keyboard is open, otherwise once it opens
     */
    public void showAtBottomPending() {
        // Relies on isOpened, which is only updated once setSizeForSoftKeyboard's listener is
        // installed and has run.
        if (isKeyBoardOpen()) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    public interface OnKeyboardTypeChangeListener {
        void keyboardTypeChanged(int type);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public Boolean isKeyBoardOpen() {
        return isOpened;
    }



    private static class KeyboardPagerAdapter extends PagerAdapter {
        private EmojiPopup emojiPopup;
        private StickerPopup stickerPopup;

        public KeyboardPagerAdapter(EmojiPopup emojiPopup, StickerPopup stickerPopup) {
            super();
            this.emojiPopup = emojiPopup;
            this.stickerPopup = stickerPopup;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View v = null;
            try {
                switch (position) {
                    case EMOJI_TYPE:

                        v = emojiPopup.rootView;

                        break;

                    case STICKER_TYPE:

                        v = stickerPopup.rootView;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            container.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {

            // Fixed at two pages, matching EMOJI_TYPE and STICKER_TYPE.
            return 2;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return object == view;
        }
    }

    /**
     * Only this field changes; the EmojiPopup built in the constructor keeps appending to the
     * EditText it was given.
     */
    public void setEdittext(EditText edt) {

        emojiEditText = edt;
    }

    /**
     * Optional; the open and close callbacks are skipped while it is null.
     */
    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        onSoftKeyboardOpenCloseListener = listener;
    }

    @Override
    public void dismiss() {
        // StickerPopup.dismiss also unregisters it from EventBus. Failures in these inner
        // dismissals are printed, and this popup is dismissed anyway.
        try {
            emojiPopup.dismiss();
            stickerPopup.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }

    /**
     * Required by OnPageChangeListener; no page event is handled here.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
