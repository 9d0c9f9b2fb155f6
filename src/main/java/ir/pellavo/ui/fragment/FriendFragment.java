/*
 * Hosts a two-page pager, with friend requests at 0 and the friend list at 1, behind custom tabs
 * whose counter label shows the stored friend-request count on the first tab.
 * updateNotificationCount reads that count from the profile on view creation, on resume and on
 * every UpdateFriendList event, and updateTabCount pushes it to tabs already built. On creation,
 * setDefaultPage opens the requests page when the count is positive and the list page otherwise.
 * The fragment registers with EventBus in onCreateView and unregisters in onDestroyView, and
 * SwitchTab events move the pager in between.
 */
package ir.pellavo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.SwitchTab;
import ir.pellavo.event.UpdateFriendList;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.util.FontUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FriendFragment extends SwitchableFragment {
    /**
     * Page selected when the view is created; setDefaultPage overwrites it on each onCreateView,
     * so the initial 1 is replaced.
     */
    public int currentPage = 1;
    public static final int POSITION_FRIEND_REQUEST_LIST = 0;
    public static final int POSITION_FRIEND_LIST = 1;
    private ViewPager pager;
    private SmartTabLayout tabIndicator;

    /**
     * Cached count read by the tab factory and by updateTabCount.
     */
    private int friendRequestCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_messages, container, false);
        try {
            ((MainActivity) getActivity()).showToolbar();
            ((MainActivity) getActivity()).showToolbarCloseBtn();
            ((MainActivity) getActivity()).hideToolbarShadow();

            // The count must be read before setDefaultPage because it decides the page.
            // tabIndicator is not yet set here, so updateTabCount returns early.
            updateNotificationCount();
            setDefaultPage();

            pager = (ViewPager) view.findViewById(R.id.pager);
            tabIndicator = (SmartTabLayout) view.findViewById(R.id.tabIndicator);

            final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_iransans));
            // Applies the same counter rules as updateTabCount when tabs are first built: Persian
            // digits on tab 0 for a positive count, and hidden otherwise.
            tabIndicator.setCustomTabView((parent, position, adapter) -> {
                View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_tab, parent, false);

                TextView textView = (TextView) rootView.findViewById(R.id.tabText);
                textView.setTypeface(typeface);
                textView.setText(adapter.getPageTitle(position));

                TextView counterLabel = (TextView) rootView.findViewById(R.id.tabCount);
                counterLabel.setTypeface(typeface);

                switch (position) {
                    case 0:
                        if (friendRequestCount > 0) {
                            counterLabel.setText(FontUtils.toPersianNumber(String.valueOf(friendRequestCount)));
                        } else {
                            counterLabel.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 1:
                        counterLabel.setVisibility(View.INVISIBLE);
                        break;
                }
                return rootView;
            });

            pager.setAdapter(new FriendPagerAdapter(getChildFragmentManager()));
            pager.setOnPageChangeListener(pageChangeListener);

            tabIndicator.setViewPager(pager);
            // Called after setViewPager so the indicator shows the chosen page.
            pager.setCurrentItem(currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // EventBus throws when an object that is already registered registers again, so this check
        // guards repeat calls.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        return view;
    }

    @Subscribe
    public void updateRequestCounts(UpdateFriendList updateFriendList) {
        try {
            // Posting to the tab view runs the update on the UI thread, whatever thread posted the
            // event.
            tabIndicator.post(() -> {
                updateNotificationCount();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void switchTab(SwitchTab switchTab) {
        try {
            // Events that arrive before the pager exists are ignored; the position is used as
            // given.
            if (pager != null) {
                pager.setCurrentItem(switchTab.getTabPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //empty
        }

        // On every page change, resets the activity toolbar state and keeps the tab strip visible.
        @Override
        public void onPageSelected(int position) {
            ((MainActivity) getActivity()).hideSelectedToolbar();
            ((MainActivity) getActivity()).hideToolbarShadow();
            ((MainActivity) getActivity()).hideMoreOptionContainerWithoutAnimation();
            tabIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //empty
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            updateNotificationCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Counterpart of the registration in onCreateView, so later events do not reach this
        // instance after its view is gone.
        EventBus.getDefault().unregister(this);

        try {
            ((MainActivity) getActivity()).hideToolbarCloseBtn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates a new page fragment on each request. An unknown position falls back to the friend
     * list with an empty title.
     */
    private class FriendPagerAdapter extends FragmentStatePagerAdapter {
        public FriendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case POSITION_FRIEND_REQUEST_LIST:
                    return new FriendRequestFragment();

                case POSITION_FRIEND_LIST:
                    return new FriendListFragment();

            }

            return new FriendListFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case POSITION_FRIEND_REQUEST_LIST:
                    return getString(R.string.friends_requests);

                case POSITION_FRIEND_LIST:
                    return getString(R.string.friends_list);
            }
            return "";
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.friends);
    }

    private void updateNotificationCount() {
        try {
            friendRequestCount = DataBaseManager.getInstance().getProfile().getFriendRequestCount();
            updateTabCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTabCount() {
        // Does nothing before the tab strip has children.
        if (tabIndicator == null || tabIndicator.getChildCount() <= 0) return;

        for (int i = 0; i < tabIndicator.getChildCount(); i++) {
            // Unlike the factory, this sets VISIBLE explicitly, so a label hidden at zero
            // reappears when the count rises.
            TextView counterLabel = (TextView) tabIndicator.getTabAt(i).findViewById(R.id.tabCount);
            switch (i) {
                case 0:
                    if (friendRequestCount > 0) {
                        counterLabel.setVisibility(View.VISIBLE);
                        counterLabel.setText(FontUtils.toPersianNumber(String.valueOf(friendRequestCount)));
                    } else {
                        counterLabel.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 1:
                    counterLabel.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * For example, a count of 3 selects page 0 and a count of 0 selects page 1.
     */
    private void setDefaultPage() {
        if (friendRequestCount > 0) {
            currentPage = POSITION_FRIEND_REQUEST_LIST;
        } else {
            currentPage = POSITION_FRIEND_LIST;
        }
    }

}
