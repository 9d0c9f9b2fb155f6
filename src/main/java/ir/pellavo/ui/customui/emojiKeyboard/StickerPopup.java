/*
 * Builds the sticker page of the chat keyboard: a grid of sticker store items with unlocked items
 * first, plus a button that asks the keyboard to switch back to emoji. Items come from the cached
 * store package and the database's bought items. The list is reloaded when the grid adapter
 * reports a lock state change, or when an OnResumedCalled event arrives while the list is empty.
 * The instance registers with EventBus on construction and unregisters in dismiss. The context
 * must be an AppCompatActivity, which supplies the fragment manager and the screen size category.
 */
package ir.pellavo.ui.customui.emojiKeyboard;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.OnResumedCalled;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.model.db.BoughtItem;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.ui.adapter.StickerGridAdapter;
import ir.pellavo.ui.fragment.StickerFragment;
import ir.pellavo.util.Logger;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StickerPopup extends PopupWindow {


    public View rootView;
    private GridView stickerGrid;
    private List<String> tabsItem = new ArrayList<>();
    private Context context;
    /**
     * Replaced by a new list on each reload, so the grid gets a new adapter instead of a change
     * notification.
     */
    List<StoreItem> all = new ArrayList<>();
    private int itemsInRow;
    private int lastVisibleItem = 0;
    private KeyboardPopup.OnKeyboardTypeChangeListener keyboardTypeChangeListener;
    private TextView btnShowEmoji;
    private int defaultBackground = R.drawable.sticker_tab_selected_bg;
    private boolean canScroll = false;
    private boolean positionChanged = false;
    private int lastClickedPosition = 0;
    private Handler handler = new Handler();
    private View.OnClickListener onClickListenerTab = v -> {};
    /**
     * Given to every StickerGridAdapter; when an item's lock state changes it rebuilds the list
     * and rebinds the grid, printing any error.
     */
    private StickerFragment.LockStateChangedListener lockStateChangedListener = () -> {
        try {
            addAllStickers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    private List<BoughtItem> boughtItems = new ArrayList<>();

    public StickerPopup(Context context, KeyboardPopup.OnKeyboardTypeChangeListener keyboardTypeChangeListener) {


        this.context = context;
        this.keyboardTypeChangeListener = keyboardTypeChangeListener;
        // Worked out before the view is built, because createView sets the grid's column count
        // from it.
        this.itemsInRow = getNumberOfItemInRow();
        try {
            // addAllStickers runs before createView so the first adapter gets the loaded list;
            // stickerGrid is still null here, so addAllStickers skips its own rebinding.
            addAllStickers();
            createView();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The check prevents a second registration of this instance; registration is what delivers
        // OnResumedCalled.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

    }

    private void createView() {
        //set rootview
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = inflater.inflate(R.layout.fragment_sticker, null);

        //set grid view
        stickerGrid = (GridView) rootView.findViewById(R.id.strickerGridView);
        //set show emoji button
        btnShowEmoji = (TextView) rootView.findViewById(R.id.btnShowEmojiKeyboard);
        btnShowEmoji.setText("\uD83D\uDE00");
        btnShowEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP,context.getResources().getInteger(R.integer.emojiKeyboardTabIconSize));

        //go to emoji showing mode if click
        btnShowEmoji.setOnClickListener(view -> {
            if(keyboardTypeChangeListener != null){
                // 0 is the emoji page index in KeyboardPopup's pager (EMOJI_TYPE).
                keyboardTypeChangeListener.keyboardTypeChanged(0);
            }
        });

        stickerGrid.setNumColumns(itemsInRow);
        StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(context,
                ((AppCompatActivity) context).getSupportFragmentManager(), all,
                lockStateChangedListener);

        stickerGrid.setAdapter(stickerGridAdapter);


        stickerGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {

                // Idle clears canScroll; a fling or touch scroll sets it only while
                // positionChanged is false.
                if (SCROLL_STATE_IDLE == scrollState) {
                    canScroll = false;
                    Logger.d("scroll state changed", "can scroll set to false");
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                        || scrollState == SCROLL_STATE_TOUCH_SCROLL)
                    if (!positionChanged) {
                        Logger.d("scroll state changed", "can scroll set to true , because position not changed");
                        canScroll = true;
                        positionChanged = false;
                    }
            }


            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

    }


    @Subscribe
    public void onResumeCalled(OnResumedCalled e) {
        Logger.d("event bus called . . .");

        if (all == null || all.size() == 0)
            addAllStickers();
    }

    private int getNumberOfItemInRow() {

        // columns per device size category, from the smallest (1) to the largest (5)
        switch (ViewUtils.getDeviceSizeCategory((Activity) context)) {
            // Example: category 4 gives 7 columns; a category not listed falls back to 5.
            case 5:
                return 8;
            case 4:
                return 7;
            case 2:
                return 5;

            case 3:
                return 5;
            case 1:
                return 4;

        }

        return 5;
    }

    /**
     * Unlocked items (bought, free or costing 0) are inserted at index 0 and locked ones appended.
     * So store order A locked, B free, C bought yields C, B, A: unlocked items in reverse store
     * order, ahead of locked items in store order.
     */
    private void addAllStickers() {
        all = new ArrayList<>();
        if (this.tabsItem != null) {
            this.tabsItem.clear();
        }
        // Bought items are read again on each reload, so purchases made since the last load are
        // counted.
        boughtItems = DataBaseManager.getInstance().getBoughtItems();

        for (StoreItem item : CacheHelper.getInstance().getStorePackage(context, 2).getItems()) {
            if (isBoughtItemAvailable(item.getId()) || item.isFree() || item.getCost() == 0) {
                all.add(0, item);
            } else {
                all.add(item);
            }
        }
        // Skipped during construction, when the grid does not exist yet; later reloads bind a
        // fresh adapter to the new list.
        if (stickerGrid != null) {
            stickerGrid.setAdapter(new StickerGridAdapter(context,
                    ((AppCompatActivity) context).getSupportFragmentManager(), all,
                    lockStateChangedListener));
        }
    }

    private boolean isBoughtItemAvailable(int id) {
        // Linear scan by item id; an empty bought list returns false at once.
        if (boughtItems.size() == 0) {
            return false;
        }
        for (BoughtItem item : boughtItems) {

            if (item.getItemId() == id) {
                return true;
            }

        }
        return false;
    }


    @Override
    public void dismiss() {
        try {
            // Unregistering stops OnResumedCalled from reaching this popup; an exception here is
            // printed and dismissal continues.
            EventBus.getDefault().unregister(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dismiss();
    }


}
