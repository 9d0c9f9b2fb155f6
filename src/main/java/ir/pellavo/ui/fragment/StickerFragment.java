/*
 * Shows sticker packs from the cached store data as one scrolling grid, with a horizontal strip of
 * round tab icons, one per pack, above it. createArray flattens the packs into stickerItems,
 * padding each pack with null cells to a whole number of rows, and records each pack's first cell
 * in categories and tabIndexes. initViews then builds the tabs from tabsItem and binds the grid.
 * Tapping a tab scrolls the grid to its pack, and a user scroll moves the tab highlight back to
 * the pack at the top. itemsInRow must be set before createArray runs, because the padding depends
 * on it.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.CropCircleTransformation;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.StickerItem;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.model.store.StoreSubItem;
import ir.pellavo.ui.customui.CHorizentalScrollView;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the flattened grid model and the tab state shared by the tab click handler, the grid
 * scroll listener and the adapter; lastVisibleItem is the index of the highlighted tab, and each
 * tab's ImageView id equals its tab index.
 */
public class StickerFragment extends Fragment {

    /**
     * Where a pack starts in stickerItems, and the image URL of its first sticker.
     */
    public class StickerCategory {
        public int firstVisibleItem;
        public String categoryBackground;
    }

    List<StickerCategory> categories;
    List<Stickers> all;
    private LinearLayout tabs;
    private TextView btnShowEmoji;
    private GridView stickerGrid;
    private View rootView;
    private CHorizentalScrollView tabContainer;
    /**
     * Read only in initViews, so setTabLayoutTransparent takes effect only if it is called before
     * the view is created.
     */
    private boolean changeTabBackground = false;
    /**
     * True only while the user drags or flings the grid and no tab click is pending; onScroll uses
     * it to ignore the scrolling that a tab click starts.
     */
    private boolean canScroll = false;
    private boolean positionChanged = false;
    private int itemsInRow;
    private List<StickerItem> stickerItems = new ArrayList<>();
    private int lastClickedPosition = 0;
    private List<String> tabsItem = new ArrayList<>();
    /**
     * Maps the grid position of each pack's first cell to that pack's tab index, for example {0→0,
     * 10→1} when the first pack fills ten cells.
     */
    private HashMap<Integer, Integer> tabIndexes = new HashMap<>();
    private AvatarFragment.AvatarChangedListener avatarChangedListener;
    private int lastVisibleItem = 0;
    /**
     * Drawable used for the highlighted tab; changeTabIndicator swaps it, which affects only
     * highlights applied after the call.
     */
    private int defaultBackground = R.drawable.sticker_tab_selected_bg;
    private AvatarFragment.TabClickedListener tabClickListener;
    /**
     * Moves the highlight from the previous tab to the clicked one and scrolls the grid to that
     * pack's first cell. positionChanged is set first so the scroll listener doesn't override the
     * choice. Tabs from index 4 onward scroll the strip to its right end, and lower tabs scroll it
     * back to the start.
     */
    private View.OnClickListener onClickListenerTab = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            positionChanged = true;
            tabs.getChildAt(lastVisibleItem).setBackgroundResource(0);
            tabs.getChildAt(view.getId()).setBackgroundResource(defaultBackground);
            int item = categories.get(view.getId()).firstVisibleItem;
            scrollToPosition(item);
            if (lastVisibleItem >= 4) {
                AnimationHelper.startSmoothXScroll(tabContainer, tabContainer.getWidth());
            } else if (lastVisibleItem <= 3) {
                AnimationHelper.startSmoothXScroll(tabContainer, 0);
            }
            lastVisibleItem = view.getId();
            if (tabClickListener != null) {
                tabClickListener.setTabClicked();
            }
        }
    };
    /**
     * Rebuilds the sticker and tab lists so that lock states are read again from the database.
     */
    private LockStateChangedListener lockStateChangedListener = () -> {
        try {
            createArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sticker, container, false);
        // Must come before createArray, which pads every pack to a multiple of this column count.
        itemsInRow = getNumberOfItemInRow();

        try {
            createArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initViews needs the activity and resources, which are available only while the fragment
        // is attached.
        if (isAdded()) {
            initViews();
        }
        return rootView;
    }

    /**
     * This function initializes the views and sets the necessary on Click listners on most of them.
     */
    private void initViews() {
        stickerGrid = (GridView) rootView.findViewById(R.id.strickerGridView);
        tabs = (LinearLayout) rootView.findViewById(R.id.stickerTabStrip);
        tabContainer = (CHorizentalScrollView) rootView.findViewById(R.id.tabContainer);

        if (changeTabBackground) {
            tabContainer.setBackgroundColor(0);
        }

        btnShowEmoji = (TextView) rootView.findViewById(R.id.btnShowEmojiKeyboard);
        btnShowEmoji.setVisibility(View.GONE);

        int size = GeneralHelper.dipToPx(getResources(), getResources().getInteger(R.integer.stickerTabSize));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Clears any earlier tabs so that a rebuild doesn't append a second set.
        if ((tabs != null) && (tabs.getChildCount() > 0)) {
            try {
                tabs.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FrameLayout.LayoutParams LParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        tabs.setLayoutParams(LParams);

        for (int i = 0; i < tabsItem.size(); i++) {
            RelativeLayout parent = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams innerParams = null;
            try {
                int parentSize = GeneralHelper.dipToPx(getResources(), getResources().getInteger(R.integer.stickerTabParentSize));
                innerParams = new RelativeLayout.LayoutParams(parentSize, ViewGroup.LayoutParams.MATCH_PARENT);
                parent.setLayoutParams(innerParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int padding = 0;
            try {
                padding = GeneralHelper.dipToPx(getResources(), getResources().getInteger(R.integer.stickerTabPadding));
            } catch (Exception e) {
                e.printStackTrace();
            }

            parent.setPadding(padding, 0, padding, 0);
            parent.setBackgroundColor(0);
            ImageView im = new ImageView(getActivity());
            im.setLayoutParams(params);
            // The first tab shows a fixed badge image instead of its pack's first sticker.
            if (i == 0) {
                Glide.with(getActivity()).load(R.mipmap.free_badge).bitmapTransform(new CropCircleTransformation(Glide.get(getActivity()).getBitmapPool())).into(im);
            } else {
                Glide.with(getActivity()).load(tabsItem.get(i)).bitmapTransform(new CropCircleTransformation(Glide.get(getActivity()).getBitmapPool())).into(im);
            }
            im.setId(i);
            im.setOnClickListener(onClickListenerTab);
            parent.addView(im);
            tabs.addView(parent);
        }

        // Posted so it runs after layout. Position 0 always begins the first pack, so this
        // highlights tab 0.
        tabContainer.post(() -> {
            try {
                AnimationHelper.startSmoothXScroll(tabContainer, 0);
                tabs.getChildAt(tabIndexes.get(0)).setBackgroundResource(defaultBackground);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });

        stickerGrid.setNumColumns(itemsInRow);
        stickerGrid.setAdapter(new StickerItemAdapter());
        stickerGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        canScroll = false;
                        positionChanged = false;
                    } else if ((scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) && !positionChanged) {
                        canScroll = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When a pack's first cell is the top visible item, its tab is highlighted. When the
            // grid reaches its end, the last tab is highlighted, because the last pack may never
            // reach the top. Reaching tab 4 or 3 scrolls the strip right or back to the start.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (canScroll) {
                    if (!positionChanged && tabIndexes.containsKey(firstVisibleItem)) {
                        if (tabs.getChildAt(lastVisibleItem) != null) {
                            tabs.getChildAt(lastVisibleItem).setBackgroundResource(0);
                        }
                        tabs.getChildAt(tabIndexes.get(firstVisibleItem)).setBackgroundResource(defaultBackground);
                        lastVisibleItem = tabIndexes.get(firstVisibleItem);
                    } else if (!positionChanged && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        if (tabs.getChildAt(lastVisibleItem) != null) {
                            tabs.getChildAt(lastVisibleItem).setBackgroundResource(0);
                        }
                        tabs.getChildAt(tabsItem.size() - 1).setBackgroundResource(defaultBackground);
                        lastVisibleItem = tabsItem.size() - 1;
                    }
                    if (lastVisibleItem == 4) {
                        AnimationHelper.startSmoothXScroll(tabContainer, tabContainer.getWidth());
                    } else if (lastVisibleItem == 3) {
                        AnimationHelper.startSmoothXScroll(tabContainer, 0);
                    }
                    positionChanged = false;
                }
            }
        });
        tabContainer.post(() -> {
            try {
                AnimationHelper.startSmoothXScroll(tabContainer, 0);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            if (all != null)
                all.clear();
            if (categories != null)
                categories.clear();
            if (tabIndexes != null)
                tabIndexes.clear();
            if (tabsItem != null)
                tabsItem.clear();
            if (stickerItems != null)
                stickerItems.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * This function gets the position of which you want the list to scroll to, and scrolls to that position using the "smoothScrollToPosition" function.
     * It checks if the new position is lower than the last clicked position or not; and puts the scroller one row past the destination
     * in the direction of travel, clamped to the bounds of the list.
     *
     * @param position New position which we want the list to navigate to.
     */
    private void scrollToPosition(final int position) {
        // Posted to the grid's queue so it runs after pending layout. smoothScrollToPosition stops
        // as soon as the target is visible, so the target is overshot by one row in the direction
        // of travel to bring the target row fully into view. With 5 columns, last click 0 and
        // position 10, it scrolls to 15, clamped to stickerItems.size() - 1. Going back to
        // position 5 it scrolls to 0.
        stickerGrid.post(() -> {
            try {
                if (position > lastClickedPosition) {
                    int newPosition = position + itemsInRow;
                    newPosition = Math.min(newPosition, stickerItems.size() - 1);
                    stickerGrid.smoothScrollToPosition(newPosition);
                } else {
                    int newPosition = position - itemsInRow;
                    newPosition = Math.max(newPosition, 0);
                    stickerGrid.smoothScrollToPosition(newPosition);
                }

                lastClickedPosition = position;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * This function returns the number of items in each row of the gridview as an integer according to device size category.
     *
     * @return number of columns for the current device size category.
     */
    private int getNumberOfItemInRow() {
        // Unknown categories fall back to 5 columns, the same as categories 2 and 3.
        switch (ViewUtils.getDeviceSizeCategory(getActivity())) {
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 5;
            case 4:
                return 7;
            case 5:
                return 8;
            default:
                return 5;
        }
    }

    /**
     * This function creates an array of stickers and a "tab" for each sticker list.
     */
    private void createArray() {
        // stickerItems and tabsItem are cleared, not replaced, so the adapter keeps holding the
        // same list objects.
        all = new ArrayList<>();
        if (stickerItems != null)
            stickerItems.clear();
        if (tabsItem != null)
            tabsItem.clear();
        addAllStickers();

        categories = new ArrayList<>();
        // Each pack is rounded up to full rows. With 5 columns and 7 stickers, count = (7/5 + 1) *
        // 5 = 10, so 3 null cells follow. A pack with no stickers gets count 0, and therefore no
        // cells and no tab.
        for (int i = 0; i < all.size(); i++) {
            int size = all.get(i).stickerList.size();
            int count = size;
            if (size % itemsInRow != 0) {
                count = (size / itemsInRow + 1) * itemsInRow;
            }
            for (int j = 0; j < count; j++) {
                StickerItem item = new StickerItem();

                // The first pass over each pack records its start as the current list size, before
                // its own cells are added, so the second pack in the example above starts at 10.
                if (j == 0) {
                    StickerCategory category = new StickerCategory();
                    if ((stickerItems != null) && (stickerItems.size() > 0)) {
                        category.firstVisibleItem = stickerItems.size();
                        tabIndexes.put(category.firstVisibleItem, i);
                    } else {
                        category.firstVisibleItem = 0;
                        tabIndexes.put(0, i);
                    }

                    category.categoryBackground = all.get(i).stickerList.get(j).getImageUrl();
                    tabsItem.add(all.get(i).stickerList.get(j).getImageUrl());
                    categories.add(category);
                }
                // Cells past the pack's real stickers stay null; the adapter draws them as blank,
                // unclickable cells.
                if (j < size) {
                    item.packId = all.get(i).id;
                    item.stickerImage = all.get(i).stickerList.get(j).getImageUrl();
                    item.lockState = all.get(i).lockState;
                    stickerItems.add(item);
                } else {
                    stickerItems.add(null);
                }
            }
        }
    }

    /**
     * This function adds all stickers to a list to show in the gridview. Gets store details from cache helper.
     */
    private void addAllStickers() {
        List<Stickers> tempStckers = new ArrayList<>();
        // Free packs are inserted at the front and paid packs appended. A paid pack counts as
        // locked when the database lock check for its id returns false.
        for (StoreItem storeItem : CacheHelper.getInstance().getStorePackage(getActivity(), 2).getItems()) {
            if (storeItem.isFree()) {
                tempStckers.add(0, new Stickers(storeItem.getSubItems(), storeItem.getTitle(), storeItem.getId(), false));
            } else {
                tempStckers.add(new Stickers(storeItem.getSubItems(), storeItem.getTitle(), storeItem.getId(), !DataBaseManager.getInstance().checkForItemsLockState(storeItem.getId())));
            }
        }
        all = sortStickers(tempStckers);
    }

    /**
     * This function sorts "Stickers" data setUp class by their lock state, keeping the first pack in place and putting unlocked packs right after it.
     *
     * @param list Set of stickers that this function should sort
     * @return List of sorted "Stickers" data setUp class based on their lock state (unlocked ones on the top).
     */
    private List<Stickers> sortStickers(List<Stickers> list) {
        // The first pack stays first. Each unlocked pack is inserted at index 1, so unlocked packs
        // come out in reverse of their input order, while locked packs are appended in their input
        // order.
        List<Stickers> sorted = new ArrayList<>();
        sorted.add(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            try {
                if (!list.get(i).lockState) {
                    sorted.add(1, list.get(i));
                } else {
                    sorted.add(list.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sorted;
    }

    /**
     * The grid's cells, stickerItems as createArray pads them: a sticker of an unlocked pack
     * becomes the new avatar when tapped; a locked pack's sticker shows its coin badge.
     */
    private class StickerItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stickerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return stickerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every field of the cell is set on each call, because a recycled convertView still
            // carries the previous cell's visibility, badge text and click listener.
            View cell = convertView != null ? convertView
                    : LayoutInflater.from(getActivity()).inflate(R.layout.component_sticker_gridview_item, parent, false);
            ImageView image = (ImageView) cell.findViewById(R.id.imgStickerBackground);
            TextView lock = (TextView) cell.findViewById(R.id.CoinIcon);
            StickerItem item = stickerItems.get(position);
            image.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
            lock.setText(item != null && item.lockState ? getString(R.string.icon_cartooni_coins) : "");
            // Taps are wired only for real stickers of unlocked packs, and only once a listener is
            // set; every other cell has its listener cleared.
            image.setOnClickListener(item == null || item.lockState || avatarChangedListener == null ? null
                    : view -> avatarChangedListener.setNewAvatar(item.stickerImage));
            if (item != null)
                ImageLoaderHelper.load(getActivity(), image, item.stickerImage);
            return cell;
        }
    }

    public void setAvatarChangedListener(AvatarFragment.AvatarChangedListener avatarChangedListener) {
        this.avatarChangedListener = avatarChangedListener;
    }

    public void setTabLayoutTransparent(boolean set) {
        changeTabBackground = set;
    }

    /**
     * Switches the highlight drawable to a line indicator.
     */
    public void changeTabIndicator() {
        defaultBackground = R.drawable.blue_line;
    }

    public void setTabClickListener(AvatarFragment.TabClickedListener clickListener) {
        this.tabClickListener = clickListener;
    }


    public interface LockStateChangedListener {
        void onLockStateChanged();
    }

    /**
     * Data holder for one sticker pack.
     */
    public class Stickers {
        /**
         * Sticker entries of the pack; the first entry's image URL also serves as the pack's tab
         * icon.
         */
        public List<StoreSubItem> stickerList;
        public String catTitle;
        public int id;
        /**
         * True when the pack is locked; its stickers then show the coin badge and ignore taps.
         */
        public boolean lockState;

        public Stickers(List<StoreSubItem> stickerList, String catTitle, int id, boolean lockState) {
            this.catTitle = catTitle;
            this.stickerList = stickerList;
            this.id = id;
            this.lockState = lockState;
        }
    }

}
