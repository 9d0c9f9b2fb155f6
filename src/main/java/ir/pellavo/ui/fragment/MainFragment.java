/*
 * Builds its whole layout in code: a ViewPager filling the space above a row of equal-width text
 * tabs. currentPosition ties the two together. The setters set it before the view exists,
 * onCreateView opens on it, and showTab keeps it, the tab styling and MainActivity in step
 * whenever a page is selected, whether by swipe, tab click or event. The store page is kept in
 * storeFragment so that package values arriving later can be pushed into it.
 */
package ir.pellavo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.event.ActiveTabChanged;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.fragment.bottom.BottomFriendFragment;
import ir.pellavo.ui.fragment.bottom.BottomRankingFragment;
import ir.pellavo.ui.fragment.bottom.BottomSettingFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: five pages over a bar of five tabs, settings 0, ranking 1, home 2, friends 3
 * and store 4. Each page brings its own toolbar, so the activity's toolbar is gone here. It opens
 * on the tab it was given (the store with the package type and id, when given), reports every tab
 * shown to MainActivity.setMainFragmentLastPosition, and switches tab on ActiveTabChanged.
 */
public class MainFragment extends SwitchableFragment {
    /**
     * Page positions in the pager; they also index the labels in createTabBar and the cases in
     * MainPagerAdapter.getItem, so all three must keep the same order.
     */
    public static final int TAB_SETTINGS = 0;
    public static final int TAB_RANKING = 1;
    public static final int TAB_HOME = 2;
    public static final int TAB_FRIENDS = 3;
    public static final int TAB_STORE = 4;
    private static final int TAB_COUNT = 5;

    private int currentPosition = TAB_HOME;
    /**
     * -1 means no package, matching the -1 type that onActiveTabChanged ignores; both values are
     * copied into the store page when it is created.
     */
    private int storePackageType = -1;
    private int storePackageId = -1;
    private ViewPager pager;
    private TextView[] tabs;
    private StoreFragment storeFragment;

    /**
     * Read by onCreateView, so it has to be called before the view is made; it returns this so it
     * can be chained where the fragment is created.
     */
    public Fragment setCurrentPosition(int tab) {
        currentPosition = tab;
        return this;
    }

    /**
     * Opens on tab; for the store, catId and itemId are the package type and id it is given.
     */
    public Fragment setValues(int tab, int catId, int itemId) {
        currentPosition = tab;
        storePackageType = catId;
        storePackageId = itemId;
        return this;
    }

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
        ((MainActivity) getActivity()).goneToolbar();
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(getActivity());
        // FragmentPagerAdapter tags its pages with the pager's id, and restored pages find their
        // container by it, so the id stays the same from one instance to the next.
        pager.setId(R.id.main_fragment_pager);
        // Height 0 with weight 1 lets the pager take all the height the tab bar leaves.
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(createTabBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        pager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTab(position);
            }
        });
        pager.setCurrentItem(currentPosition, false);
        // The pager does not call onPageSelected when it is already on the requested page, as for
        // tab 0, so showTab runs directly; tabs already exists because createTabBar ran above.
        showTab(currentPosition);

        // EventBus refuses a second registration of the same subscriber, so it is checked first;
        // onDestroyView undoes this.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        return root;
    }

    private LinearLayout createTabBar() {
        LinearLayout bar = new LinearLayout(getActivity());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(getResources().getColor(R.color.black_transparent_60));
        int[] labels = {R.string.settings, R.string.titleـleague, R.string.main_tab_home,
                R.string.titleـfriends, R.string.store};
        // 12 dp turned into pixels for this screen, for example 18 px at a density of 1.5.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        tabs = new TextView[TAB_COUNT];
        for (int i = 0; i < TAB_COUNT; i++) {
            final int position = i;
            TextView tab = new TextView(getActivity());
            tab.setText(labels[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            // A click only moves the pager; the page listener then calls showTab, so tab styling
            // happens in one place.
            tab.setOnClickListener(v -> pager.setCurrentItem(position));
            bar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabs[i] = tab;
        }
        return bar;
    }

    /**
     * Marks the tab shown and tells MainActivity, which opens the main screen on it again later.
     */
    private void showTab(int position) {
        currentPosition = position;
        for (int i = 0; i < TAB_COUNT; i++) {
            tabs[i].setTextColor(getResources().getColor(i == position ? R.color.app_yellow : R.color.white));
            tabs[i].setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        ((MainActivity) getActivity()).setMainFragmentLastPosition(position);
    }

    /**
     * A type and package id, when the event has them, go to the store before the tab is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActiveTabChanged(ActiveTabChanged event) {
        // If the store page already exists its setters get the new values; otherwise the fields
        // hold them until getItem builds it.
        if (event.getType() != -1) {
            storePackageType = event.getType();
            storePackageId = event.getPackageId();
            if (storeFragment != null) {
                storeFragment.setPackageType(storePackageType);
                storeFragment.setPackageId(storePackageId);
            }
        }
        // When the page actually changes, onPageSelected runs showTab just as it does for a swipe.
        if (pager != null)
            pager.setCurrentItem(event.getTabPosition());
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so no event reaches the fragment once its
        // view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {
        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its manager has no page for the position
            // yet; every position not listed, which is TAB_HOME, gets the home page.
            switch (position) {
                case TAB_SETTINGS:
                    return new BottomSettingFragment();
                case TAB_RANKING:
                    return new BottomRankingFragment();
                case TAB_FRIENDS:
                    return new BottomFriendFragment();
                case TAB_STORE:
                    // The store is built from the package values held at this moment.
                    storeFragment = new StoreFragment();
                    storeFragment.setUpdatePackage(true);
                    storeFragment.setPackageType(storePackageType);
                    storeFragment.setPackageId(storePackageId);
                    return storeFragment;
                default:
                    return new HomeFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore the manager hands back the StoreFragment it kept and getItem is not
            // called, so the reference is taken here to keep onActiveTabChanged reaching the live
            // page.
            Object item = super.instantiateItem(container, position);
            if (position == TAB_STORE)
                storeFragment = (StoreFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
