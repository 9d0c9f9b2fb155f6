/*
 * Shows the friends tab as four navigation rows: notifications, friends, friend requests and
 * profile. Their counters are read from DataBaseManager, and a tapped row's tag picks the
 * MainActivity screen to open. The rows are rebuilt from fresh counts when the host marks the page
 * visible through setMenuVisibility, and when an UpdateFriendNotification event arrives over
 * EventBus while the page is visible. The fragment registers with EventBus in onCreate and again
 * in onViewCreated, and unregisters in onDestroyView.
 */
package ir.pellavo.ui.fragment.bottom;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.UpdateFriendNotification;
import ir.pellavo.model.PageListItem;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.PageListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BottomFriendFragment extends Fragment {

    private ListView pageList;

    private PageListAdapter adapter;
    /**
     * Rows currently shown. createListItem replaces this reference with a new list on every
     * rebuild, so callers hand the field to the adapter only after rebuilding.
     */
    private List<PageListItem> pageItems = new ArrayList<>();

    /**
     * Last value given to setMenuVisibility. It gates the event-driven refresh, so events that
     * arrive while the page is not visible cause no rebuild.
     */
    private boolean isFragmentVisible;

    /**
     * Row tags passed back by the adapter on a tap. Being final fields with literal values makes
     * them compile-time constants, which handleClick needs to use them as switch case labels.
     */
    private final String FRIENDS_TAG = "FRIENDS_TAG";
    private final String MESSAGES_TAG = "MESSAGES_TAG";
    private final String FRIEND_REQUEST_TAG = "FRIEND_REQUEST_TAG";
    private final String PROFILE_TAG = "PROFILE_TAG";
    private final String NOTIFICATION_TAG = "NOTIFICATION_TAG";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isRegistered check is needed because EventBus throws when the same subscriber
        // registers twice, and this fragment registers from two lifecycle points.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_friend, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageList = (ListView) view.findViewById(R.id.pageList);

        initToolbar(view);
        initList();
        // Registering again here covers a rebuilt view: onDestroyView unregisters, and a fragment
        // whose view is recreated gets onViewCreated again without a new onCreate.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.mainToolbar);
        toolbar.setContentInsetsAbsolute(0, 0);

        TextView toolbarTitleTxtView = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitleTxtView.setText(getString(R.string.titleـfriends));

        TextView backBtn = (TextView) toolbar.findViewById(R.id.backBtn);
        TextView questionBtn = (TextView) toolbar.findViewById(R.id.questionBtn);

        backBtn.setVisibility(View.INVISIBLE);
        questionBtn.setVisibility(View.INVISIBLE);

    }

    /**
     * Builds the rows and attaches a new adapter. Any failure is only logged, which leaves the
     * ListView without an adapter.
     */
    private void initList() {
        try {
            createListItem();
            adapter = new PageListAdapter(getActivity(), pageItems, this::handleClick);
            pageList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new list and reads the counts from DataBaseManager again, so each row
     * shows the counts as of the last rebuild. The profile row is built with no counts.
     */
    private List<PageListItem> createListItem() {
        pageItems = new ArrayList<>();

        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_notification), R.color.app_green4, getString(R.string.notifications), DataBaseManager.getInstance().getNotificationCount(), 0, NOTIFICATION_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_friends), R.color.app_orange, getString(R.string.friends_list), 0, DataBaseManager.getInstance().getFriendCount(), 0, FRIENDS_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_friend_invite), R.color.badge_red, getString(R.string.friends_request_list), DataBaseManager.getInstance().getProfile().getFriendRequestCount(), 0, 0, FRIEND_REQUEST_TAG));
        pageItems.add(new PageListItem(getString(R.string.icon_cartooni_avatar), R.color.app_pink, getString(R.string.my_profile), 0, 0, 0, PROFILE_TAG));

        return pageItems;
    }


    /**
     * The id argument is not used here; only the tag chooses the MainActivity screen, and a tag
     * with no case does nothing.
     */
    private void handleClick(String tag, int id) {
        switch (tag) {
            case FRIENDS_TAG:
                ((MainActivity) getActivity()).showFriendListFragment();
                break;

            case FRIEND_REQUEST_TAG:
                ((MainActivity) getActivity()).showFriendRequestFragment(false);
                break;

            case PROFILE_TAG:
                ((MainActivity) getActivity()).showProfileFragment(false);
                break;
            case NOTIFICATION_TAG:
                ((MainActivity) getActivity()).showMessagesFragment(false, true);
                break;

        }
    }


    /**
     * By default EventBus calls this on the posting thread, so the adapter update is posted to the
     * UI thread. Events that arrive while the page is not visible are dropped, and
     * setMenuVisibility rebuilds the rows once the page is shown.
     */
    @Subscribe
    public void updateNotificationCounter(UpdateFriendNotification event) {
        try {

            if (isFragmentVisible) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.clearAll();
                            pageItems = createListItem();
                            adapter.setItems(pageItems);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Refreshes the counters whenever this page becomes visible
    @Override
    public void setMenuVisibility(boolean visible) {
        // The flag is stored first so that later events and the check below see the new
        // visibility.
        this.isFragmentVisible = visible;
        super.setMenuVisibility(visible);

        try {
            if (isFragmentVisible) {
                try {
                    createListItem();
                    // adapter stays null until initList runs in onViewCreated. In that case only
                    // the item list is rebuilt here, and initList builds it again when the view
                    // exists.
                    if (adapter != null) {
                        adapter.clearAll();
                        adapter.setItems(pageItems);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
