/*
 * A searchable screen where a signed-in user looks up other users by word and gets the results as
 * a paged list. A search typed into the box is checked first: it must not be empty, must be at
 * least three characters and must differ from the last accepted word. The fragment then resets the
 * list and its header and calls getSearchResult, which asks ServiceHelper.searchUser for one page
 * of 15 users. A successful page is appended to the list and advances page, and the list's paging
 * listener asks for the next page only once page has moved past 0. Rows are copied into savedItems
 * in onPause and put into the state bundle in onSaveInstanceState, so onCreateView can rebuild the
 * list without a new request.
 */
package ir.pellavo.ui.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.paging.listview.PagingListView;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.model.rest.SearchUserResponse;
import ir.pellavo.model.rest.SearchUserSerializer;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.SearchingForFriendsAdapter;
import ir.pellavo.ui.customui.AnimatedSearchBox;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchingForFriendsFragment extends SwitchableFragment {
    private ProgressView loadingScreen;
    /**
     * Zero-based index of the next page to request. At 0 a request counts as a fresh search, with
     * the full-screen loader and the no-data messages. After each non-empty page it becomes the
     * server's pageNumber plus one; for example, a response with pageNumber 2 sets it to 3.
     */
    private int page = 0;
    /**
     * Page size sent with every searchUser request.
     */
    private final int PAGE_COUNT = 15;
    /**
     * Minimum accepted word length: "ab" is rejected and "abc" is accepted.
     */
    private final int SEARCH_WORD_LENGTH_LIMIT = 3;
    private AnimatedSearchBox searchBox;
    private RelativeLayout searchContainer;
    private View headerView;
    private SearchingForFriendsAdapter adapter;
    /**
     * Set only by searches started from the search box, so repeated taps are dropped while one is
     * in flight. Paging requests do not set it, but both callbacks clear it.
     */
    private boolean isSearchRequestSend = false;
    /**
     * The last accepted word. Retry, paging and the total-count header all reuse it.
     */
    private String word;
    private PagingListView listView;
    private ProgressView horizontalProgressBar;
    private NoDataPage noDataPage;
    /**
     * Rows put back into the list when the view is built. They are filled from the adapter in
     * onPause or from the state bundle in onCreateView.
     */
    private List<SearchUserSerializer> savedItems = new ArrayList<>();
    /**
     * Set only from page-0 responses, and used again to rebuild the count header on the restore
     * path.
     */
    private int totalCount;
    private RelativeLayout headerViewContainer;
    /**
     * Chooses the screen that onClose navigates to. hideSearchBoxAndBack resets it to false after
     * use.
     */
    private boolean fromFriendList = false;

    public void setFromFriendList(boolean fromFriendList) {
        this.fromFriendList = fromFriendList;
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
        View view = inflater.inflate(R.layout.fragment_search_for_friends, container, false);
        if (savedInstanceState != null) {
            // Reads back the list stored under "listItem" in onSaveInstanceState. The cast is
            // unchecked.
            savedItems = (List<SearchUserSerializer>) savedInstanceState.getSerializable("listItem");
        }
        ((MainActivity) getActivity()).goneToolbar();
        ((MainActivity) getActivity()).hideToolbarShadow();
        // initViews must run first, because runSearchBoxAnimation reads searchContainer and the
        // restored savedItems.
        initViews(view);
        runSearchBoxAnimation();
        return view;
    }

    private void initViews(View view) {
        loadingScreen = (ProgressView) view.findViewById(R.id.loading_screen);
        searchContainer = (RelativeLayout) view.findViewById(R.id.search_container);
        searchBox = (AnimatedSearchBox) view.findViewById(R.id.searchBox);
        adapter = new SearchingForFriendsAdapter(getActivity(), getFragmentManager());
        listView = (PagingListView) view.findViewById(R.id.commentsList);
        horizontalProgressBar = (ProgressView) view.findViewById(R.id.horizontalProgressBar);
        noDataPage = (NoDataPage) view.findViewById(R.id.noDataPage);
        // Sets noDataPage up as the idle prompt: a search icon, a description and no retry button.
        // It stays visible until the first search hides it.
        noDataPage.hideCustomButtonIcon();
        noDataPage.setText(R.string.search_for_friend_description);
        noDataPage.setTextColor(getResources().getColor(R.color.gray190));
        noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
        noDataPage.setIcon(R.string.icon_search);
        noDataPage.setIconColor(getResources().getColor(R.color.black_transparent_40));
        noDataPage.setButtonText(getString(R.string.retry));
        noDataPage.hideButton();
        noDataPage.setVisibility(View.VISIBLE);
        // The retry button performs the same reset as onSearch and requests page 0 again for the
        // current word. Only the generic failure branch shows this button.
        noDataPage.setButtonClickListener(view1 -> {
            page = 0;
            adapter.clear();
            listView.setAdapter(adapter);
            listView.setHasMoreItems(true);
            removeHeaderView();
            getSearchResult(word);
        });
        searchBox.show();
        searchBox.setOnSearchListener(new AnimatedSearchBox.OnSearchActionListener() {
            @Override
            public void onSearch(String s) {
                try {
                    // Ignores a new search while one started from the box is still pending.
                    if (isSearchRequestSend) return;
                    // Rejects the same word again and shows it in a toast. While no word has been
                    // accepted yet this check is skipped, so the first search always goes on to
                    // validation.
                    if (!TextUtils.isEmpty(word) && word.equals(s)) {
                        Toaster.toast(getActivity(), getString(R.string.search_user_word_not_changed, "\"" + word + "\""));
                        return;
                    }
                    if (!checkSearchWord(s)) return;
                    // The flag is set before the reset so further taps are dropped. Then page
                    // returns to 0, the adapter is emptied and reattached, paging is re-enabled
                    // and the old count header is removed, leaving room for the new total.
                    isSearchRequestSend = true;
                    word = s;
                    page = 0;
                    adapter.clear();
                    listView.setAdapter(adapter);
                    listView.setHasMoreItems(true);
                    removeHeaderView();
                    getSearchResult(word);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClear() {

            }

            @Override
            public void onClose() {
                try {
                    hideSearchBoxAndBack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Called by the list when it needs more rows. The page > 0 check stops it from sending a
        // second page-0 request on top of the one onSearch already made.
        listView.setPagingableListener(() -> {
            if (page > 0) {
                getSearchResult(word);
            }
        });
        try {
            // A single header container is added to the list once. Count headers are inflated into
            // it and later removed from it, while the container itself stays attached. It is added
            // here before any setAdapter call in this method.
            headerViewContainer = new RelativeLayout(getActivity());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerViewContainer.setLayoutParams(layoutParams);
            headerViewContainer.setGravity(RelativeLayout.CENTER_IN_PARENT);
            listView.addHeaderView(headerViewContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restore path: shows the saved rows and the count header from totalCount without any
        // network call.
        if (savedItems.size() > 0) {
            try {
                adapter.clear();
                listView.setAdapter(adapter);
                listView.setHasMoreItems(true);
                removeHeaderView();
                listView.setVisibility(View.VISIBLE);
                noDataPage.setVisibility(View.INVISIBLE);
                addTotalCountHeader(totalCount);
                horizontalProgressBar.stop();
                stopLoadingScreen();
                listView.setVisibility(View.VISIBLE);
                loadingScreen.stop();
                // Appends the saved rows, and passing true keeps paging enabled.
                listView.onFinishLoading(true, savedItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void runSearchBoxAnimation() {
        // When rows were restored the search container appears at once. Otherwise it slides in
        // after a delay.
        if (savedItems != null && savedItems.size() > 0) {
            searchContainer.setVisibility(View.VISIBLE);
        } else {
            // After 600 ms the container slides from minus its height to 0 over 300 ms with an
            // overshoot. Its height is read inside the delayed runnable, after the view has had
            // time to be laid out. A height of 0 would give the slide no distance.
            searchContainer.postDelayed(() -> {
                try {
                    final ObjectAnimator slideSearchContainer = ObjectAnimator.ofFloat(searchContainer, "translationY", new float[]{-searchContainer.getHeight(), 0f});
                    slideSearchContainer.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            try {
                                searchContainer.setVisibility(View.VISIBLE);
                                ((MainActivity) getActivity()).hideToolbarShadow();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The toolbar shadow and the keyboard come back only once the slide
                            // has finished.
                            try {
                                ((MainActivity) getActivity()).showToolbarShadow();
                                try {
                                    searchBox.showKeyboard();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    slideSearchContainer.setInterpolator(new OvershootInterpolator());
                    slideSearchContainer.setDuration(300).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 600);
        }
    }

    /**
     * Closing hides the container, drops the back listener and goes to either the friends list or
     * category selection. The flag is then reset, so the next close defaults to category
     * selection.
     */
    private void hideSearchBoxAndBack() {
        try {
            searchContainer.setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).hideToolbarShadow();
            ((MainActivity) getActivity()).setOnBackListener(null);
            if (fromFriendList)
                ((MainActivity) getActivity()).showFriendsFragment();
            else
                ((MainActivity) getActivity()).chooseCategoryForPlay();
            fromFriendList = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds nothing when totalCount is 0 or less. The header text is the count in Persian digits,
     * then a label, then the quoted word. A word of six or more characters is cut to its first
     * five plus "...", so "alexander" shows as "alexa..." while "maria" is shown whole.
     */
    private void addTotalCountHeader(int totalCount) {
        if (totalCount > 0) {
            try {
                LayoutInflater inflater = (LayoutInflater) getActivity().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                headerView = inflater.inflate(R.layout.header_search_list, null);
                headerViewContainer.setGravity(Gravity.CENTER);
                headerViewContainer.addView(headerView);
                // Refreshes the list so it picks up the changed header.
                adapter.notifyDataSetChanged();
                TextView txtTotalCount = (TextView) headerView.findViewById(R.id.txtTotalCount);
                if (word.length() < 6)
                    txtTotalCount.setText(FontUtils.toPersianNumber(String.valueOf(totalCount) + " ") + getString(R.string.search_result_count) + "\"" + word + "\"");
                else {
                    String s = word.substring(0, 5);
                    txtTotalCount.setText(FontUtils.toPersianNumber(String.valueOf(totalCount) + " ") + getString(R.string.search_result_count) + "\"" + s + "...\"");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the container's children are removed. The container stays as a list header so
     * addTotalCountHeader can reuse it.
     */
    private void removeHeaderView() {
        try {
            if (listView.getHeaderViewsCount() > 0) {
                try {
                    headerViewContainer.removeAllViews();
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Each time the screen resumes it drops search focus and sets the adapter's
            // isGoingToUserProfile back to false.
            searchBox.clearSearchFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (adapter != null) {
                adapter.isGoingToUserProfile = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Takes a snapshot of the current rows, so a later onCreateView on this instance can
            // rebuild the list through initViews.
            savedItems = adapter.getAllItems();
            try {
                searchBox.clearSearchFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the back listener from the activity when the view goes away.
        super.onDestroyView();
        try {
            ((MainActivity) getActivity()).setOnBackListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getSearchResult(final String word) {
        // Guests get no request, and the method returns before any loader starts.
        if (!((MainActivity) getActivity()).isNotGuest())
            return;
        // A page-0 request shows the full-screen loader and fades the list in. Later pages show
        // only the horizontal progress bar.
        if (page == 0) {
            noDataPage.setVisibility(View.INVISIBLE);
            startLoadingScreen();
            YoYo.with(Techniques.FadeIn).duration(500).playOn(listView);
        } else {
            horizontalProgressBar.start();
        }
        searchBox.clearSearchFocus();
        // Sends the word, the page size of 15 and the current page index. Retrofit delivers these
        // callbacks on the main thread, so they can touch the views directly.
        ServiceHelper.getInstance().searchUser(word, PAGE_COUNT, page, new Callback<SearchUserResponse>() {
            @Override
            public void success(SearchUserResponse searchUserResponse, Response response) {
                try {
                    // The total and its header come only from a response whose server page number
                    // is 0, not from the local page value.
                    if (searchUserResponse.getPageNumber() == 0) {
                        totalCount = searchUserResponse.getTotalCount();
                        listView.setVisibility(View.VISIBLE);
                        noDataPage.setVisibility(View.INVISIBLE);
                        addTotalCountHeader(totalCount);
                    }
                    // With null data the loaders stop and the method returns, leaving page and
                    // hasMoreItems unchanged.
                    if (searchUserResponse.getData() == null) {
                        isSearchRequestSend = false;
                        horizontalProgressBar.stop();
                        stopLoadingScreen();
                        return;
                    }
                    horizontalProgressBar.stop();
                    stopLoadingScreen();
                    listView.setVisibility(View.VISIBLE);
                    loadingScreen.stop();
                    // A non-empty page is appended and moves page forward. An empty page shows the
                    // not-found message when it is the first page; on a later page it turns paging
                    // off instead.
                    if (searchUserResponse.getData() != null && searchUserResponse.getData().size() != 0) {
                        listView.onFinishLoading(true, searchUserResponse.getData());
                        page = searchUserResponse.getPageNumber();
                        Logger.d("page : " + page);
                        page = page + 1;
                        Logger.d("page : " + page);
                    } else {
                        if (page == 0) {
                            noDataPage.setVisibility(View.VISIBLE);
                            noDataPage.setText(getString(R.string.not_found_search_user, "\"" + word + "\""));
                            noDataPage.hideButton();
                        } else {
                            listView.setHasMoreItems(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cleared here even when the block above threw, so a failed update does not block
                // later searches.
                isSearchRequestSend = false;
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    isSearchRequestSend = false;
                    stopLoadingScreen();
                    horizontalProgressBar.stop();
                    // Failures on later pages only stop the loaders and keep the rows already
                    // shown. A page-0 failure turns paging off and shows one of four messages: not
                    // found, forbidden, duplicate user or a generic error. Only the generic case
                    // shows the retry button.
                    if (page == 0) {
                        if (RetrofitErrorHandler.isNotFoundError(error)) {
                            try {
                                listView.setHasMoreItems(false);
                                noDataPage.setVisibility(View.VISIBLE);
                                noDataPage.setText(getString(R.string.not_found_search_user, "\"" + word + "\""));
                                noDataPage.setIcon(R.string.icon_warning);
                                noDataPage.hideButton();
                                showToast(getString(R.string.not_found_search_user, "\"" + word + "\""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (RetrofitErrorHandler.isForbiddenError(error)) {
                            try {
                                listView.setHasMoreItems(false);
                                noDataPage.setVisibility(View.VISIBLE);
                                noDataPage.setText(R.string.too_many_search_result);
                                noDataPage.setIcon(R.string.icon_warning);
                                noDataPage.hideButton();
                                showToast(getString(R.string.too_many_search_result));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (RetrofitErrorHandler.isDuplicateUserError(error)) {
                            listView.setHasMoreItems(false);
                            noDataPage.setVisibility(View.VISIBLE);
                            noDataPage.setText(R.string.chatTokenFailed);
                            noDataPage.setIcon(R.string.icon_warning);
                            noDataPage.hideButton();
                            showToast(getString(R.string.chatTokenFailed));
                        } else {
                            try {
                                listView.setHasMoreItems(false);
                                noDataPage.setVisibility(View.VISIBLE);
                                noDataPage.setText(R.string.error_notification);
                                noDataPage.setIcon(R.string.icon_warning);
                                noDataPage.setButtonText(getString(R.string.retry));
                                noDataPage.showButton();
                                showToast(getString(R.string.error_notification));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showToast(String message) {
        try {
            Toaster.toast(getActivity(), message, Toast.LENGTH_LONG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty word only shakes the text. A word shorter than three characters also gets a toast.
     * Any exception makes the check return false.
     */
    private boolean checkSearchWord(String word) {
        try {
            if (TextUtils.isEmpty(word)) {
                searchBox.shakeSearchText();
                return false;
            }
            if (word.length() < SEARCH_WORD_LENGTH_LIMIT) {
                showToast(getString(R.string.too_many_search_result));
                searchBox.shakeSearchText();
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void startLoadingScreen() {
        try {
            loadingScreen.setVisibility(View.VISIBLE);
            loadingScreen.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopLoadingScreen() {
        // stop() sits outside the try, so an exception from it reaches the caller, and each caller
        // wraps its call in a try.
        loadingScreen.stop();
        try {
            loadingScreen.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Hides the soft keyboard using the search box's window token.
            if (searchBox != null)
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchBox.getWindowToken(), 0); //hide keyboard
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Stores the adapter rows under "listItem", which onCreateView reads back. The cast
            // requires the list returned by getAllItems to be Serializable.
            outState.putSerializable("listItem", (Serializable) adapter.getAllItems());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
