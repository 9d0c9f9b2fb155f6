/*
 * A search bar built from an inflated layout. show() reveals the search section, fades in the
 * search and close buttons, and wires the click, focus and keyboard-action handlers, which report
 * back through an OnSearchActionListener. Hiding and showing the keyboard are posted to a Handler
 * after short delays. Each constructor registers the view on the default EventBus so that an
 * OnDialogShowed event drops the field's focus. The view unregisters when it is detached from its
 * window.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import ir.pellavo.R;
import ir.pellavo.event.OnDialogShowed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AnimatedSearchBox extends RelativeLayout {
    InputMethodManager imm;
    OnSearchActionListener listener;
    TextView closeIcon;
    EditText searchTerm;
    TextView startSearch;
    Context context;
    RelativeLayout searchSection;
    /**
     * Set by show(). The close button triggers onClose only while this is true.
     */
    public boolean isShowing = false;
    /**
     * While this is false, the close button's handler does nothing.
     */
    public boolean searchCleanAfterClose = true;
    /**
     * Shared by hideKeyboard and showKeyboard to post their delayed tasks.
     */
    private Handler handler = new Handler();

    public AnimatedSearchBox(Context context) {
        super(context);
        init(context);
    }

    public AnimatedSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnimatedSearchBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        View child = LayoutInflater.from(context).inflate(R.layout.animated_search_box, this, true);
        searchSection = (RelativeLayout) child.findViewById(R.id.searchSection);
        closeIcon = (TextView) child.findViewById(R.id.searchCloseBtn);
        startSearch = (TextView) child.findViewById(R.id.startSearch);
        searchTerm = (EditText) child.findViewById(R.id.searchTerm);
        searchTerm.setSelectAllOnFocus(true);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The guard avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void show() {
        isShowing = true;
        // One animation object runs on both buttons. setFillAfter keeps them fully opaque after it
        // ends.
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        fadeIn.setFillAfter(true);
        startSearch.startAnimation(fadeIn);
        closeIcon.startAnimation(fadeIn);
        startSearch.setClickable(true);
        closeIcon.setClickable(true);
        imm.showSoftInput(searchTerm, InputMethodManager.SHOW_IMPLICIT);
        searchSection.setVisibility(VISIBLE);

        // The close button has two roles. With text present, it empties the field and calls
        // onClear. With an empty field, it hides the keyboard after 300 ms and calls onClose after
        // 500 ms, so the callback comes after the keyboard is dismissed.
        closeIcon.setOnClickListener((View v) -> {
            try {
                if (searchCleanAfterClose) {
                    if (TextUtils.isEmpty(searchTerm.getText().toString())) {
                        if (isShowing) {

                            hideKeyboard(searchTerm);
                            new Handler().postDelayed(() -> {
                                if (listener != null)
                                    listener.onClose();
                            }, 500);
                        }

                    } else {
                        searchTerm.setText("");
                        listener.onClear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // An empty query shakes the field and asks for the keyboard again instead of searching.
        // Otherwise the keyboard is hidden and onSearch receives the text as typed. Nothing
        // happens while no listener is set.
        startSearch.setOnClickListener((View v) -> {
            if (listener != null) {
                try {
                    if (TextUtils.isEmpty(searchTerm.getText().toString())) {
                        YoYo.with(Techniques.Shake)
                                .duration(1000)
                                .playOn(searchTerm);
                        imm.showSoftInput(searchTerm, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        hideKeyboard(searchTerm);
                        listener.onSearch(searchTerm.getText().toString());
                        searchTerm.clearFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // On gaining focus, any existing text is selected so that typing replaces it. On losing
        // focus, the cursor returns to the start.
        searchTerm.setOnFocusChangeListener((View view, boolean b) -> {
            if (b) {
                if (!TextUtils.isEmpty(searchTerm.getText().toString())) {
                    if (searchTerm.getText().toString().length() > 0)
                        searchTerm.selectAll();
                }
            } else
                searchTerm.setSelection(0);
        });
        isShowing = true;
        // Calling show() again replaces these listeners rather than adding more. Unlike the search
        // button, the keyboard's search action below passes the text on even when it is empty.
        configKeyboard();
    }

    public void shakeSearchText() {
        try {
            YoYo.with(Techniques.Shake)
                    .duration(1000)
                    .playOn(searchTerm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnSearchListener(OnSearchActionListener listener) {
        this.listener = listener;
    }

    public void setSearchCleanAfterClose(boolean state) {
        searchCleanAfterClose = state;
    }

    private void configKeyboard() {
        // Consumes only IME_ACTION_SEARCH by returning true. All other editor actions return false
        // and get the default handling.
        searchTerm.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (listener != null) {
                    listener.onSearch(searchTerm.getText().toString());
                    searchTerm.clearFocus();
                }
                hideKeyboard(searchTerm);

                return true;
            }
            return false;
        });
    }

    /**
     * The hide runs 300 ms later and also clears the field's focus. Failures inside the delayed
     * task are printed, not thrown.
     */
    private void hideKeyboard(View view) {
        try {
            handler.postDelayed(() -> {
                try {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    searchTerm.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 300);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the keyboard for the search field 500 ms later, using the same handler.
     */
    public void showKeyboard() {
        try {
            handler.postDelayed(() -> {
                try {
                    imm.showSoftInput(searchTerm, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearSearchFocus() {
        try {
            searchTerm.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by EventBus whenever an OnDialogShowed event is posted, and drops the search field's
     * focus.
     */
    @Subscribe
    public void onDialogShowed(OnDialogShowed showed) {
        try {
            clearSearchFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            hideKeyboard(searchTerm);
            // Pairs with the registration made in init, so the bus stops delivering events to a
            // detached view.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnSearchActionListener {
        public void onSearch(String searchQuery);

        public void onClear();

        public void onClose();

    }
}
