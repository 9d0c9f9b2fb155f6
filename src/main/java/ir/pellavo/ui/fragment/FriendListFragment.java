/*
 * Shows the signed-in user's friends in a paged list that is fetched from the server page by page
 * and mirrored into the local Friend table, with a search box that filters only that local table.
 * onCreateView restores any saved state and registers for EventBus events, and initViews then
 * either requests page 0 or replays the saved items. getFriendList blocks overlapping requests
 * with isCallingServer, advances page after each non-empty reply, clears the local table when page
 * 0 arrives, and updates the friend-count header from the total the server reports. The EventBus
 * handlers add a newly made friend or flag the list for reload, while onPause and
 * onSaveInstanceState capture the adapter items so a rebuilt view can show them without a new
 * request.
 */
package ir.pellavo.ui.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.paging.listview.PagingListView;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.RecreateAdapter;
import ir.pellavo.event.UpdateFriendList;
import ir.pellavo.model.db.Friend;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.FriendListResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.FriendListAdapter;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * getName returns null; the visible title comes from getNameRes, which depends on standAlone.
 */
public class FriendListFragment extends SwitchableFragment {

    private EditText edtSearchFriends;
    private PagingListView listView;
    /**
     * Page size sent with every friend-list request.
     */
    private final int PAGE_COUNT = 15;
    private FriendListAdapter adapter;
    private ProgressView loadingScreen, horizontalProgressBar;
    /**
     * Zero-based index of the next page to request; it grows only after a non-empty page arrives,
     * so 0 means nothing has loaded yet. That decides the full-screen loader, the empty-state page
     * and whether the local table is cleared.
     */
    private int page = 0;
    private RelativeLayout headerViewContainer;
    /**
     * Items captured in onPause or restored from the saved state; when it is non-empty, initViews
     * shows these instead of calling the server.
     */
    private List<UserSerializer> savedItems = new ArrayList<>();
    private LinearLayout searchContainer;
    /**
     * Becomes false once the server's total page count is reached, which stops the paging listener
     * from requesting more.
     */
    private boolean hasMoreItem = true;
    /**
     * Set by a RecreateAdapter event so the next initViews refetches even when savedItems is
     * non-empty; every server reply clears it.
     */
    private boolean reloadData = false;
    private NoDataPage noDataPage;
    private boolean isHeaderViewAdded = false;
    /**
     * Must be set before onCreateView, which reads it to show the toolbar and close button;
     * onDestroyView and getNameRes read it too.
     */
    private boolean standAlone = false;
    public void setStandAlone(boolean standAlone) {
        this.standAlone = standAlone;
    }

    @Override
    public String getName() {
        return null;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The keys read here must match those written in onSaveInstanceState; reloadData is not
        // part of the saved state.
        if (savedInstanceState != null) {
            savedItems = (List<UserSerializer>) savedInstanceState.getSerializable("listItem");
            hasMoreItem = savedInstanceState.getBoolean("hasMoreItem");
            page = savedInstanceState.getInt("page");
        }
        View view = inflater.inflate(R.layout.fragment_friend_list, container, false);

        // for stand alone , show the tool bar page name and ...
        if(standAlone){
            ((MainActivity) getActivity()).showToolbar();
            ((MainActivity) getActivity()).showToolbarCloseBtn();
        }

        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        initViews(view);
        return view;
    }

    /**
     * Filters from the local database rather than the server, replacing the list contents on every
     * text change; results are handed over with no-more-items set so the list does not page while
     * they are shown.
     */
    private TextWatcher searchFriendTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().length() > 0) {
                List<Friend> friends = DataBaseManager.getInstance().getFriendByName(s.toString());
                if (friends != null && friends.size() > 0) {
                    convertFriendListToUserList(friends, false);
                    String query = s.toString();
                    int length = query.length();
                    String header = "";
                    // Queries up to five characters appear in full, longer ones are cut to five
                    // plus an ellipsis: with 3 matches, "ab" gives the Persian-digit "3 " followed
                    // by the result label and "ab" in quotes, while "abcdefg" shows "abcde..." in
                    // quotes.
                    if (length < 6) {
                        header = FontUtils.toPersianNumber(String.valueOf(friends.size()) + " ") + getString(R.string.search_result_count) + "\"" + query + "\"";
                    } else {
                        String trimmedQuery = query.substring(0, 5);
                        header = FontUtils.toPersianNumber(String.valueOf(friends.size()) + " ") + getString(R.string.search_result_count) + "\"" + trimmedQuery + "...\"";
                    }
                    // The header container keeps only one header row, so the old one is removed
                    // before the new one is added.
                    removeHeaderView();
                    addFriendListHeader(header);
                } else {
                    // No match: the empty-state page shows a warning icon with both buttons
                    // hidden, and the list is hidden but keeps its rows.
                    noDataPage.hideButton();
                    noDataPage.hideSecondButton();
                    noDataPage.setText(R.string.no_friend_found_with_name);
                    noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
                    noDataPage.setIcon(R.string.icon_warning);
                    noDataPage.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            } else {
                // Empty query: the full local friend list comes back; if the local table is empty,
                // the search box and list are hidden and the find-friend page is shown instead.
                List<Friend> dbFriendList = DataBaseManager.getInstance().getAllFriend();
                if (dbFriendList.size() > 0) {
                    convertFriendListToUserList(dbFriendList, false);
                    removeHeaderView();
                    addFriendListHeader(getString(R.string.friend_count_header, FontUtils.toPersianNumber(String.valueOf(dbFriendList.size()))));
                } else {
                    removeHeaderView();
                    searchContainer.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    initNoDataPage();
                    noDataPage.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void initViews(View view) {
        loadingScreen = (ProgressView) view.findViewById(R.id.loading_screen);
        adapter = new FriendListAdapter(getActivity());

        listView = (PagingListView) view.findViewById(R.id.resultList);

        // The header must be added before setAdapter because older Android versions reject
        // addHeaderView after an adapter is set; the container stays in the list even when it is
        // empty.
        try {
            headerViewContainer = new RelativeLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerViewContainer.setLayoutParams(params);
            headerViewContainer.setGravity(RelativeLayout.CENTER_IN_PARENT);
            listView.addHeaderView(headerViewContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            try {
                // The list has a header container ahead of the adapter rows, even when it is empty,
                // so the tapped position is one past the adapter index. For example, tapping the
                // first friend gives position 1 and adapter item 0.
                if (listView.getHeaderViewsCount() > 0)
                    ((MainActivity) getActivity()).showProfileFragment(false, adapter.getItem(position - 1).getId());
                else
                    ((MainActivity) getActivity()).showProfileFragment(false, adapter.getItem(position).getId());
            } catch (Exception e) {
                // A failed lookup or cast is only logged, so the tap does nothing.
                e.printStackTrace();
            }
        });
        horizontalProgressBar = (ProgressView) view.findViewById(R.id.horizontalProgressBar);
        noDataPage = (NoDataPage) view.findViewById(R.id.noDataPage);
        // Paging only continues after the first page has loaded here (page above 0) and while the
        // server has more pages; page 0 is requested directly below.
        listView.setPagingableListener(() -> {
            if (page > 0 && hasMoreItem) {
                getFriendList();
            }
        });

        searchContainer = (LinearLayout) view.findViewById(R.id.searchContainer);
        edtSearchFriends = (EditText) view.findViewById(R.id.edtSearchFriends);
        edtSearchFriends.addTextChangedListener(searchFriendTextChangeListener);

        // Either start from page 0, when nothing is saved or a reload was flagged, or replay the
        // saved items without a request.
        if (savedItems.size() == 0 || reloadData) {
            page = 0;
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
            listView.setHasMoreItems(true);
            getFriendList();
        } else {
            try {
                adapter.clear();
                listView.setAdapter(adapter);
                listView.setHasMoreItems(true);
                listView.setVisibility(View.VISIBLE);
                noDataPage.setVisibility(View.INVISIBLE);
                stopLoading(horizontalProgressBar);
                stopLoading(loadingScreen);
                // Uses the restored hasMoreItem, so paging resumes from the restored page number.
                listView.onFinishLoading(hasMoreItem, savedItems);
                showSearchContainer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the no-friends state with a find-friend button that opens the user search; it is
     * left invisible and callers decide when to show it.
     */
    private void initNoDataPage() {
        noDataPage.hideCustomButtonIcon();
        noDataPage.hideSecondCustomButtonIcon();
        noDataPage.setText(R.string.no_friend);
        noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_material)));
        noDataPage.setIcon(R.string.icon_material_friend);
        noDataPage.setButtonText(getString(R.string.find_friend));
        noDataPage.setButtonBackground(R.drawable.popup_btn_green_bg);
        noDataPage.setPulseAnimation(noDataPage.getButton());
        noDataPage.setSecondButtonBackgroundColor(getResources(), getResources().getColor(R.color.gray135));
        noDataPage.setVisibility(View.INVISIBLE);
        noDataPage.setButtonClickListener(v -> {
            ((MainActivity) getActivity()).showSearchForOtherUserFragment(true);
        });
    }

    /**
     * Fades the search box in only if it is not already visible; visibility is set when the
     * animation starts so the 500 ms fade can be seen.
     */
    private void showSearchContainer() {
        try {
            if (searchContainer.getVisibility() != View.VISIBLE) {
                YoYo.with(Techniques.FadeIn).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        try {
                            searchContainer.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).duration(500).playOn(searchContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps local Friend rows to UserSerializer items and replaces the adapter contents with them,
     * passing hasMore to the list view.
     */
    private void convertFriendListToUserList(List<Friend> friends, boolean hasMore) {
        try {
            List<UserSerializer> userList = new ArrayList<>();
            for (Friend friend : friends) {
                userList.add(friend.convertFriendModel());
            }
            adapter.clear();
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            noDataPage.setVisibility(View.INVISIBLE);
            listView.onFinishLoading(hasMore, userList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates a fresh header row into the container and sets its text; empty text adds nothing.
     * Existing rows are not cleared here, so callers call removeHeaderView first.
     */
    private void addFriendListHeader(String count) {
        if (!TextUtils.isEmpty(count)) {
            try {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.header_friend_list, null);
                headerViewContainer.setGravity(Gravity.CENTER);
                headerViewContainer.addView(view);
                adapter.notifyDataSetChanged();
                TextView txtFriendCount = (TextView) view.findViewById(R.id.txtTotalCount);
                txtFriendCount.setText(count);
                isHeaderViewAdded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the header container but keeps it attached to the list, so getHeaderViewsCount stays
     * above zero and the tap offset in the click listener still holds.
     */
    private void removeHeaderView() {
        try {
            if (listView.getHeaderViewsCount() > 0) {
                try {
                    headerViewContainer.removeAllViews();
                    adapter.notifyDataSetChanged();
                    isHeaderViewAdded = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void addNewFriendToList(UpdateFriendList event) {
        try {
            if (adapter != null && event.getNewFriend() != null) {
                adapter.addItem(event.getNewFriend());
                listView.setVisibility(View.VISIBLE);
                showSearchContainer();
                noDataPage.setVisibility(View.INVISIBLE);

                removeHeaderView();
                Profile profile = DataBaseManager.getInstance().getProfile();
                if (profile.getFriendCount() > 0) {
                    addFriendListHeader(getString(R.string.friend_count_header, FontUtils.toPersianNumber(String.valueOf(profile.getFriendCount()))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void friendListChanged(RecreateAdapter event) {
        try {
            if (event.getAdapterType() == RecreateAdapter.FRIEND_LIST_ADAPTER) {
                Logger.d("Data changed , must be load again . . .");
                reloadData = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Snapshot taken so that returning to this fragment replays the items instead of
            // fetching again.
            savedItems = adapter.getAllItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so a destroyed view gets no more events.
        EventBus.getDefault().unregister(this);

        try {
            if (standAlone)
                ((MainActivity) getActivity()).hideToolbarCloseBtn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The cast requires the list from getAllItems to implement Serializable; any exception
            // here is caught and logged.
            outState.putSerializable("listItem", (Serializable) adapter.getAllItems());
            outState.putBoolean("hasMoreItem", hasMoreItem);
            outState.putInt("page", page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getNameRes() {
        // The stand-alone screen and the embedded tab use different title strings.
        if (standAlone)
            return NinjaApp.getInstance().getApplicationContext().getString(R.string.friends_list);
        else
            return NinjaApp.getInstance().getApplicationContext().getString(R.string.friends);
    }

    /**
     * Set before each request and cleared first thing in both callbacks, so a call made while a
     * request is pending returns at once.
     */
    private boolean isCallingServer = false;// this is for prevent call getFriendList twice at the same time !

    private void getFriendList() {
        // Guests make no request and no loader is started.
        if (!((MainActivity) getActivity()).isNotGuest()) return;
        if (isCallingServer) return;// this is for prevent call getFriendList twice at the same time !
        isCallingServer = true;

        // The first page uses the full-screen loader and hides any empty-state page; later pages
        // show the horizontal bar.
        if (page == 0) {
            noDataPage.setVisibility(View.INVISIBLE);
            startLoading(loadingScreen);
        } else
            startLoading(horizontalProgressBar);

        ServiceHelper.getInstance().getFriendList(page, PAGE_COUNT, new Callback<FriendListResponse>() {
            @Override
            public void success(FriendListResponse friendListResponse, Response response) {
                isCallingServer = false; // this is for prevent call getFriendList twice at the same time !
                reloadData = false;
                try {
                    if (friendListResponse.getData() == null)
                        return;

                    removeHeaderView();
                    Profile profile = DataBaseManager.getInstance().getProfile();
                    // The server's total friend count is stored on the Profile, where both this
                    // header and addNewFriendToList read it.
                    profile.setFriendCount(friendListResponse.getTotalCount());
                    DataBaseManager.getInstance().updateProfile(profile);
                    if (profile.getFriendCount() > 0) {
                        removeHeaderView();
                        addFriendListHeader(getString(R.string.friend_count_header, FontUtils.toPersianNumber(String.valueOf(profile.getFriendCount()))));
                    }

                    stopLoading(loadingScreen);
                    stopLoading(horizontalProgressBar);
                    listView.setVisibility(View.VISIBLE);
                    noDataPage.setVisibility(View.INVISIBLE);
                    if (friendListResponse.getData() != null && friendListResponse.getData().size() != 0) {
                        listView.onFinishLoading(true, friendListResponse.getData());
                        savedItems.addAll(friendListResponse.getData());
                        // Page 0 clears the local Friend table before the loop below inserts into
                        // it, so the table is rebuilt from the server; later pages only add rows.
                        if (page == 0)
                            DataBaseManager.getInstance().clearTable(Friend.class);

                        showSearchContainer();
                        // page is advanced before it is compared with the total page count. With a
                        // total of 2, the first reply makes page 1 and 2 <= 1 is false; the second
                        // makes page 2, so paging stops.
                        page++;

                        for (UserSerializer singleFriend : friendListResponse.getData()) {
                            Friend friend = new Friend(singleFriend.getId(), singleFriend.getFullName(), singleFriend.getAvatarLink()
                                    , singleFriend.getStateAndTownName(), singleFriend.getAge(), singleFriend.getSex());
                            DataBaseManager.getInstance().insertFriend(friend);
                            // count numbers the logged users across all pages and is never reset.
                            Logger.d("count : " + count + " | user id : " + singleFriend.getId());
                            count++;
                        }
                        if (friendListResponse.getTotalPage() <= page) {
                            listView.setHasMoreItems(false);
                            hasMoreItem = false;
                        }
                    } else {
                        // An empty reply on page 0 means there are no friends, so the find-friend
                        // page is shown; on later pages it only ends paging.
                        if (page == 0) {
                            listView.setHasMoreItems(false);
                            listView.setVisibility(View.INVISIBLE);
                            initNoDataPage();
                            noDataPage.setVisibility(View.VISIBLE);
                        } else {
                            listView.setHasMoreItems(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isCallingServer = false; // this is for prevent call getFriendList twice at the same time !
                reloadData = false;
                stopLoading(loadingScreen);
                stopLoading(horizontalProgressBar);
                try {
                    listView.setHasMoreItems(false);
                    if (adapter.getCount() == 0) {
                        noDataPage.setVisibility(View.VISIBLE);
                        noDataPage.setText(R.string.error_notification);
                        noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
                        noDataPage.setIcon(R.string.icon_warning);
                        noDataPage.setButtonText(getString(R.string.retry));
                        noDataPage.setButtonClickListener(v -> {
                            // Retry resets to page 0 with an empty adapter before requesting
                            // again.
                            page = 0;
                            adapter.clear();
                            listView.setAdapter(adapter);
                            listView.setHasMoreItems(true);
                            getFriendList();
                        });
                        noDataPage.hideSecondButton();
                        noDataPage.showButton();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Running counter used only in the debug log of inserted friends.
     */
    private int count = 1;

    /**
     * Shows and starts a loader; exceptions are logged so the caller continues.
     */
    private void startLoading(ProgressView progressView) {
        try {
            progressView.setVisibility(View.VISIBLE);
            progressView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and hides a loader; also called on loaders that were never started.
     */
    private void stopLoading(ProgressView progressView) {
        try {
            progressView.stop();
            progressView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
