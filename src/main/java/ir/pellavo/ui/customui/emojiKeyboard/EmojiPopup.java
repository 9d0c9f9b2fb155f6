/*
 * Builds the emoji page of the chat keyboard. It is a pager of six emoji grids: the recently used
 * grid first, then five category grids. Around the pager sit a tab strip, a backspace button and a
 * button that asks the keyboard to switch to stickers. Tapping an emoji appends its text to the
 * given EditText. The category grids receive this popup as their EmojiRecents, and its
 * addRecentEmoji forwards to the recents grid. The selected page is stored in the hosting
 * ChatDetailActivity, so the context must be that activity. The rootView built here is placed
 * directly into KeyboardPopup's pager.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import ir.pellavo.R;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.util.EmojiCode;

import java.util.Arrays;
import java.util.List;

public class EmojiPopup extends PopupWindow implements EmojiRecents {


    private Context context;
    private TextView btnShowSticker, btnBackSpace;
    private KeyboardPopup.OnKeyboardTypeChangeListener keyboardTypeChangeListener;
    private EmojiRecentsManager recentManager;
    /**
     * Recreated on every touch of the backspace button; backSpace posts each repeat step to
     * whichever instance is current at that moment.
     */
    private Handler handler;
    /**
     * True while the backspace button is held; the repeat loop in backSpace stops at the first
     * step that sees it false.
     */
    private boolean pressed;
    private PagerSlidingTabStrip tabLayout;
    private ViewGroup tabViewGroup;
    /**
     * Page index whose tab is greyed out on the next page change; it is refreshed from the
     * activity before each use.
     */
    private int lastPosition;
    /**
     * Public because KeyboardPopup's pager adds this view directly as its emoji page.
     */
    public View rootView;
    private ViewPager emojiPager;
    private PagerAdapter emojiPagereAdapter;
    private EditText emojiEditText;
    /**
     * Read only while the grids are built in createCustomView, where the field initializer has
     * already set it to false; changing it later does not reach the grids.
     */
    boolean mUseSystemDefault = false;

    public EmojiPopup(Context context, EditText edt, KeyboardPopup.OnKeyboardTypeChangeListener keyboardTypeChangeListener) {


        super(context);
        this.context = context;
        emojiEditText = edt;
        this.keyboardTypeChangeListener = keyboardTypeChangeListener;
        View view = createCustomView();
        setContentView(view);

        setBackgroundDrawable(null);
    }

    private View createCustomView() {
        // Inflate the fragment_emoji.xml
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.fragment_emoji, null, false);
        btnShowSticker = (TextView) rootView.findViewById(R.id.btnShowStickerKeyboard);
        btnBackSpace = (TextView) rootView.findViewById(R.id.btnBackSpace);
        emojiPager = (ViewPager) rootView.findViewById(R.id.emojiPager);
        /* populate the fragment with emoji item */
        final OnEmojiconClickedListener emojiconClickedListener = new OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(String emojiString) {
                // append adds the emoji after the existing text, whatever the cursor position.
                emojiEditText.append(emojiString);
            }
        };
        // Page order is relied on elsewhere: index 0 is the recents grid and 1 to 5 are the
        // categories. getPageTitle, the stored recent page and KeyboardPopup's reset to page 0 or
        // 1 all assume this order. Each category string is split on newlines, one emoji per entry.
        // The recents grid gets no list because it reads EmojiRecentsManager itself.
        this.emojiPagereAdapter = new EmojisPagerAdapter(
                Arrays.asList(
                        new EmojiRecentsGridView(context, null, null, emojiconClickedListener, mUseSystemDefault),
                        new EmojiGridView(context, EmojiCode.getPeople().split("\n"), EmojiPopup.this, emojiconClickedListener, mUseSystemDefault),
                        new EmojiGridView(context, EmojiCode.getFood().split("\n"), EmojiPopup.this, emojiconClickedListener, mUseSystemDefault),
                        new EmojiGridView(context, EmojiCode.getAnimal().split("\n"), EmojiPopup.this, emojiconClickedListener, mUseSystemDefault),
                        new EmojiGridView(context, EmojiCode.getTravel().split("\n"), EmojiPopup.this, emojiconClickedListener, mUseSystemDefault),
                        new EmojiGridView(context, EmojiCode.getSymbols().split("\n"), EmojiPopup.this, emojiconClickedListener, mUseSystemDefault)
                )
        );

        emojiPager.setAdapter(emojiPagereAdapter);

        tabLayout = (PagerSlidingTabStrip) rootView.findViewById(R.id.emojiTabLayout);
        tabLayout.setViewPager(emojiPager);

        recentManager = EmojiRecentsManager.getInstance(context);
        int page = recentManager.getRecentPage();

        // If there is no recent emojicons, then show people at first time
        if (page == 0 && recentManager.size() == 0) {
            page = 1;
        }
        // The start page is also written to the activity, because onPageSelected reads the
        // previous page from there.
        lastPosition = page;
        ((ChatDetailActivity) context).setEmojiCurrentPage(lastPosition);

        // Page 0 is selected without animation; any other start page scrolls smoothly to it.
        if (page == 0) {
            emojiPager.setCurrentItem(page);
        } else {
            emojiPager.setCurrentItem(page, true);
        }

        // Must run after setViewPager, which creates the tab views, and after setCurrentItem, so
        // the start tab is coloured blue. It must also run before any page change, so tabViewGroup
        // is set when onPageSelected recolours tabs.
        initializeTab();

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Tab child index equals page index. Example: moving from page 1 to page 3 reads 1
                // from the activity, stores 3, greys tab 1 and colours tab 3 blue.
                lastPosition = ((ChatDetailActivity) context).getEmojiCurrentPage();
                ((ChatDetailActivity) context).setEmojiCurrentPage(position);
                ((TextView) tabViewGroup.getChildAt(lastPosition)).setTextColor(context.getResources().getColor(R.color.emojiKeyboardTabItemColor));
                ((TextView) tabViewGroup.getChildAt(position)).setTextColor(context.getResources().getColor(R.color.app_blue));
            }
        });

        pressed = false;

        // A single tap sends one KEYCODE_DEL down event, removing one character before the cursor.
        btnBackSpace.setOnClickListener(view -> emojiEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));

        // Holding repeats deletion: ACTION_DOWN starts backSpace's 100 ms loop, and UP or CANCEL
        // clears pressed so the loop ends. Returning false leaves the event unconsumed, so the
        // click listener above still runs on release.
        btnBackSpace.setOnTouchListener((view, event) -> {
            handler = new Handler();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    backSpace();
                    break;
                case MotionEvent.ACTION_UP:
                    pressed = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    break;
                default:
                    break;
            }
            return false;
        });

        btnShowSticker.setOnClickListener(v -> {
            if (keyboardTypeChangeListener != null) {
                // 1 is the sticker page index in KeyboardPopup's pager (STICKER_TYPE).
                keyboardTypeChangeListener.keyboardTypeChanged(1);
            }
        });


        return rootView;
    }

    /**
     * The tab strip's first child is the container holding one view per page. Zero width with
     * weight 1 gives each tab an equal share of the strip. Children that are not TextViews are
     * left unstyled.
     */
    private void initializeTab() {
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_iransans));
        int tabPadding = GeneralHelper.dipToPx(context.getResources(), 4);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

        tabViewGroup = (ViewGroup) tabLayout.getChildAt(0);

        int tabChildCounts = tabViewGroup.getChildCount();
        for (int x = 0; x < tabChildCounts; x++) {
            View v = tabViewGroup.getChildAt(x);
            if (!(v instanceof TextView))
                continue;

            TextView tv = (TextView) v;
            tv.setLayoutParams(params);
            tv.setTypeface(typeFace);
            tv.setPadding(0, 0, 0, tabPadding);
            // The size comes from an integer resource and is applied in sp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.emojiKeyboardTabIconSize));

            if (x == emojiPager.getCurrentItem()) {
                tv.setTextColor(context.getResources().getColor(R.color.app_blue));
            } else {
                tv.setTextColor(context.getResources().getColor(R.color.emojiKeyboardTabItemColor));
            }

        }

    }

    /**
     * Each call schedules one step 100 ms later. While pressed is still true, the step deletes one
     * character and schedules the next step, so holding for one second deletes about ten
     * characters plus the one from the click on release. When ChatDetailActivity.chatInput becomes
     * empty, pressed is cleared, so the step already scheduled ends the loop.
     */
    private void backSpace() {
        handler.postDelayed(() -> {
            if (pressed) {

                emojiEditText.dispatchKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                backSpace();

                if (ChatDetailActivity.chatInput.getText().length() == 0) {
                    pressed = false;
                    handler.removeCallbacks(null);
                }

            } else {
                handler.removeCallbacks(null);
            }
        }, 100);
    }


    /**
     * A class, that can be used as a TabPagerAdapter.
     */
    private static class EmojisPagerAdapter extends PagerAdapter {
        /**
         * Finds the recents grid by type; returns null when the list holds no
         * EmojiRecentsGridView.
         */
        public EmojiRecentsGridView getRecentFragment() {
            for (EmojiGridView v : views) {
                if (v instanceof EmojiRecentsGridView) {
                    return (EmojiRecentsGridView) v;
                }
            }

            return null;
        }

        private List<EmojiGridView> views;

        public EmojisPagerAdapter(List<EmojiGridView> views) {
            super();
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are built once in createCustomView; this only attaches the stored view and
            // destroyItem detaches it, so a grid keeps its state when scrolled off screen.
            View v = views.get(position).rootView;
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are fixed per index and must follow the page order set in createCustomView,
            // with position 0 as the recents tab; positions past 5 get the default title.
            switch (position) {
                case 0:
                    return "⏰";
                case 1:
                    return "\uD83D\uDE00";
                case 2:
                    return "\uD83C\uDF3C";
                case 3:
                    return "\uD83C\uDF79";
                case 4:
                    return "\uD83D\uDE98";
                case 5:
                    return "\uD83D\uDD16";
                default:
                    return "\uD83D\uDD51";
            }
        }
    }

    public ViewPager getEmojiViewPager() {
        return emojiPager;
    }

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(String emojicon);
    }

    @Override
    public void addRecentEmoji(Context context, String emoji) {

        // The adapter is cast back from the pager, so the pager must still hold an
        // EmojisPagerAdapter; fragment is null if that adapter has no recents grid.
        EmojiRecentsGridView fragment = ((EmojisPagerAdapter) emojiPager.getAdapter()).getRecentFragment();
        fragment.addRecentEmoji(context, emoji);
    }
}
