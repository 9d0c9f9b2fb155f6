/*
 * Shows a ranking in a pinned-header list with a top section and, when the user is not among the
 * top entries and a near list exists, a section of users near them. The caller picks total or
 * monthly ranking with setRankingType before the fragment is shown. The first fetch runs once,
 * from whichever of onCreateView and setUserVisibleHint finds both the view built and the fragment
 * visible. getRanking sends one of two leaderboard requests through the hosting MainActivity;
 * their callbacks stop the progress view, turn the returned items into UserSerializer rows and
 * hand them to RankingAdapter, or else open a retry/cancel dialog whose retry calls getRanking
 * again. topRanking and nearUsers are shared by the callbacks, the adapter and the saved instance
 * state.
 */
package ir.pellavo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.zalsavik.vas3gapi.callback.LeaderBoardCallback;
import com.zalsavik.vas3gapi.entity.LeaderBoard;
import com.zalsavik.vas3gapi.entity.LeaderBoardItem;
import com.zalsavik.vas3gapi.util.Vas3gTimeType;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.ConnectionListener;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.RankingResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class RankFragment extends Fragment {
    /**
     * Values for rankingType; because an unset int field is 0, a fragment whose type is never set
     * loads the total ranking.
     */
    public static final int TYPE_TOTAL = 0;
    public static final int TYPE_MONTH = 1;
    /**
     * Bundle keys under which the two lists are saved and read back in onCreateView.
     */
    private static String SAVE_INSTANCE_NEAR_LIST = "nearList";
    private static String SAVE_INSTANCE_TOP_LIST = "topList";
    /**
     * Per-row step, in milliseconds, added to the entry animation delay, so rows further down
     * start later.
     */
    private static final int BASE_DELAY = 40;
    private int rankingType;
    private ProgressView progressView;
    private ListView listView;
    RankingAdapter adapter;
    private NoDataPage noDataPage;
    private boolean scrollToMe = false;
    /**
     * Row position to whether its entry animation has been scheduled, so scrolling back to a row
     * does not replay it.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<Integer, Boolean>();
    private View rootView;
    /**
     * Bound to the looper of the thread that constructs the fragment; used for the delayed row
     * animations and the delayed scroll to the user's row.
     */
    private Handler handler = new Handler();
    private Profile profile;
    List<UserSerializer> topRanking;
    List<UserSerializer> nearUsers;
    private int profileId;
    /**
     * firstRequest lets only one of onCreateView and setUserVisibleHint start the first load;
     * isVisibleHint records that the fragment has been made visible at least once.
     */
    private boolean firstRequest = true;
    private boolean isVisibleHint;
    /**
     * Counts reloads triggered by an empty top list in responseHandler; it is never reset, so at
     * most three such reloads happen over the fragment's life.
     */
    private int getRankingRetryCount = 0;
    private boolean retryRanking = false;
    /**
     * Used after a failed request: if the device turns out to be online, the service is reported
     * as failing, otherwise the user is asked to check the connection; both dialogs offer retry.
     */
    private ConnectionListener checkConnectionListener = new ConnectionListener() {
        @Override
        public void onOnline() {
            showDialog(R.string.error, R.string.service_failed_try_again);
        }

        @Override
        public void onOffline() {
            showDialog(R.string.notOnline, R.string.checkInternetConnectionAndRetry);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts expect Serializable list types; the callbacks build ArrayLists, which are. A
        // list that is still null is stored as null.
        outState.putSerializable(SAVE_INSTANCE_NEAR_LIST, ((Serializable) nearUsers));
        outState.putSerializable(SAVE_INSTANCE_TOP_LIST, ((Serializable) topRanking));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept in a field, so when the fragment's view is recreated (for example on
        // return from the back stack) the same inflated view and adapter are reused and no new
        // fetch starts.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_ranking, container, false);
            profile = DataBaseManager.getInstance().getProfile();
            profileId = profile.id;
            initViews(rootView);
            listView.setOnItemClickListener(new OnRankingClickListener());
            // The non-short-circuit & gives the same result as && here; the load starts only if
            // the fragment was already marked visible before its view existed.
            if (isVisibleHint & firstRequest) {
                firstRequest = false;
                getRanking();
            }
        } else {
            // Only the branch with an existing view restores saved lists, because a fresh view
            // gets its data from a new request instead.
            if (savedInstanceState != null) {
                nearUsers = (List<UserSerializer>) savedInstanceState.getSerializable(SAVE_INSTANCE_NEAR_LIST);
                topRanking = (List<UserSerializer>) savedInstanceState.getSerializable(SAVE_INSTANCE_TOP_LIST);
                adapter.setTopRanking(topRanking);
                adapter.setNearMeRanking(nearUsers);
            }
            Log.d("RankFragment", " on back and create it again  ");

        }
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        ((MainActivity) getActivity()).hideToolbarQuestionBtn();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.d("Fragments", "fragment visible: " + this.getClass().getSimpleName());
            isVisibleHint = true;
            // getView() being non-null means initViews has run and the adapter exists, so the
            // callbacks can fill it; otherwise onCreateView will start the load later.
            if (firstRequest && getView() != null) {
                firstRequest = false;
                getRanking();
            }
        }
    }

    private void initViews(View view) {
        progressView = ((ProgressView) view.findViewById(R.id.progressView));
        listView = (ListView) view.findViewById(R.id.rankingFragment_list);
        adapter = new RankingAdapter();
        listView.setAdapter(adapter);
        noDataPage = (NoDataPage) view.findViewById(R.id.noData);
        initDateFailed();
    }

    /**
     * Sets up the no-data page as an error screen whose button retries the load; responseHandler
     * calls it again before showing the page for an empty reply.
     */
    private void initDateFailed() {
        noDataPage.hideCustomButtonIcon();
        noDataPage.setText(R.string.error_notification);
        noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
        noDataPage.setIcon(R.string.icon_warning);
        noDataPage.setButtonBackground(R.drawable.button_gray_selector);
        noDataPage.setTextColor(getResources().getColor(R.color.white));
        noDataPage.setButtonText(getString(R.string.retry));
        noDataPage.showButton();
        noDataPage.setButtonClickListener(view -> {
            getRanking();
        });
    }

    public void checkInternet() {
        GeneralHelper.checkInternet(checkConnectionListener);
    }

    /**
     * Both buttons stay active: the left one refetches, the right one leaves the screen. Any
     * exception while showing the dialog is printed and dropped so it does not reach the calling
     * callback.
     */
    private void showDialog(int title, int body) {
        try {
            DialogHelper.showDialog(getFragmentManager(),
                    title,
                    body,
                    R.string.retry, R.string.cancel,
                    false, false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            getRanking();
                        }

                        @Override
                        public void onRightButtonClick() {
                            // The right button only goes back while the fragment is still
                            // attached; a dialog outliving its fragment then does nothing.
                            if (RankFragment.this.isAdded() && RankFragment.this.getActivity() != null)
                                RankFragment.this.getActivity().onBackPressed();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog as above, but with the fixed error title and a body text taken from the server
     * response.
     */
    private void showDialog(String body) {
        try {
            DialogHelper.showDialog(getFragmentManager(),
                    R.string.error,
                    body,
                    R.string.retry, R.string.cancel,
                    false, false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            getRanking();
                        }

                        @Override
                        public void onRightButtonClick() {
                            if (RankFragment.this.isAdded() && RankFragment.this.getActivity() != null)
                                RankFragment.this.getActivity().onBackPressed();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on rankingType; any value other than the two constants makes the call do nothing
     * and leaves the progress view running.
     */
    public void getRanking() {
        switch (rankingType) {
            case TYPE_TOTAL:
                getTotalRanking();
                break;
            case TYPE_MONTH:
                getMonthlyLeaderBoard();
                break;
            default:
                break;
        }

    }

    /**
     * Requests the all-time leaderboard; besides filling the list, a success also stores the
     * user's own rank and score in the local profile.
     */
    private void getTotalRanking() {
        // No dates: the board of all time.
        ((MainActivity) getActivity()).getVas3G().api().getLeaderBoard(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(getActivity()),
                "10", null, null, null, new LeaderBoardCallback() {
                    @Override
                    public void success(LeaderBoard response) {
                        try {
                            stopProgress();
                            // An empty or null item list gives an empty topRanking, which makes
                            // the adapter report zero sections, so the list shows nothing.
                            List<UserSerializer> topRanks = new ArrayList<>();
                            if (response.getLeaderboardItems() != null && response.getLeaderboardItems().size() > 0) {
                                for (LeaderBoardItem object : response.getLeaderboardItems()) {
                                    topRanks.add(new UserSerializer(object.getPhone(), object.getRank(), object.getScore()));
                                }
                            }
                            // Has its own try so a failed profile update does not stop the list
                            // from being filled below.
                            try {
                                Profile profile = DataBaseManager.getInstance().getProfile();
                                profile.setRank(response.getMyRank());
                                profile.setRate(response.getMyScore());
                                DataBaseManager.getInstance().updateProfile(profile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The near list is not touched here, so the near section appears only
                            // if nearUsers was filled by responseHandler or saved state.
                            topRanking = topRanks;
                            adapter.setTopRanking(topRanking);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.d("LeaderBoard", "result : " + new Gson().toJson(response.getLeaderboardItems()));
                    }

                    @Override
                    public void noLeaderBoard(LeaderBoard response) {
                        Logger.d("LeaderBoard", "noLeaderBoard");
                        try {
                            stopProgress();
                            // If reading the message or showing the dialog throws, the catch falls
                            // back to the generic service-failure dialog.
                            showDialog(response.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }
                    }

                    @Override
                    public void invalidPhoneIdentifier(LeaderBoard response) {
                        Logger.d("LeaderBoard", "invalidPhoneIdentifier");
                        try {
                            stopProgress();
                            showDialog(response.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }
                    }

                    @Override
                    public void permissionDenied(LeaderBoard response) {
                        Logger.d("LeaderBoard", "permissionDenied");
                        try {
                            stopProgress();
                            showDialog(response.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }
                    }

                    @Override
                    public void unknownService(LeaderBoard response) {
                        Logger.d("LeaderBoard", "unknownService");
                        try {
                            stopProgress();
                            showDialog(response.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }
                    }

                    @Override
                    public void nullResponse() {
                        Logger.d("LeaderBoard", "nullResponse");
                        stopProgress();
                        showDialog(R.string.error, R.string.service_failed_try_again);
                    }

                    @Override
                    public void connectionFailed() {
                        Logger.d("LeaderBoard", "connectionFailed");
                        stopProgress();
                        showDialog(R.string.error, R.string.service_failed_try_again);
                    }

                    @Override
                    public void unExpectedError(String error, LeaderBoard response) {
                        Logger.d("LeaderBoard", error);
                        try {
                            stopProgress();
                            showDialog(error);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }
                    }
                });
    }


    /**
     * Requests the leaderboard for the current month; unlike the total request it does not update
     * the stored profile, and its callbacks have no try blocks.
     */
    private void getMonthlyLeaderBoard() {
        ((MainActivity) getActivity()).getVas3G().api().getLeaderBoardByTime(GeneralHelper.createPhoneUniqueKey(), PreferenceHandler.getUserPhone(getActivity()),
                "10", Vas3gTimeType.Month, null, new LeaderBoardCallback() {
                    @Override
                    public void success(LeaderBoard response) {
                        stopProgress();
                        List<UserSerializer> topRanks = new ArrayList<>();
                        if (response.getLeaderboardItems() != null && response.getLeaderboardItems().size() > 0) {
                            for (LeaderBoardItem object : response.getLeaderboardItems()) {
                                topRanks.add(new UserSerializer(object.getPhone(), object.getRank(), object.getScore()));
                            }
                        }
                        // Same conversion as the total ranking: each item becomes a row built from
                        // its phone, rank and score.
                        topRanking = topRanks;
                        adapter.setTopRanking(topRanking);
                        adapter.notifyDataSetChanged();
                        Logger.d("LeaderBoard", "result : " + new Gson().toJson(response.getLeaderboardItems()));
                    }

                    @Override
                    public void noLeaderBoard(LeaderBoard response) {
                        Logger.d("LeaderBoard", "noLeaderBoard");
                        stopProgress();
                        showDialog(response.getMessage());
                    }

                    @Override
                    public void invalidPhoneIdentifier(LeaderBoard response) {
                        Logger.d("LeaderBoard", "invalidPhoneIdentifier");
                        stopProgress();
                        showDialog(response.getMessage());
                    }

                    @Override
                    public void permissionDenied(LeaderBoard response) {
                        Logger.d("LeaderBoard", "permissionDenied");
                        stopProgress();
                        showDialog(response.getMessage());
                    }

                    @Override
                    public void unknownService(LeaderBoard response) {
                        Logger.d("LeaderBoard", "unknownService");
                        stopProgress();
                        showDialog(response.getMessage());
                    }

                    @Override
                    public void nullResponse() {
                        Logger.d("LeaderBoard", "nullResponse");
                        stopProgress();
                        showDialog(R.string.error, R.string.service_failed_try_again);
                    }

                    @Override
                    public void connectionFailed() {
                        Logger.d("LeaderBoard", "connectionFailed");
                        stopProgress();
                        showDialog(R.string.error, R.string.service_failed_try_again);
                    }

                    @Override
                    public void unExpectedError(String error, LeaderBoard response) {
                        Logger.d("LeaderBoard", error);
                        stopProgress();
                        // Shows the message carried by the response, not the error string passed
                        // in.
                        showDialog(response.getMessage());
                    }
                });
    }

    /**
     * Opens the profile of the tapped user; any exception from the cast or the navigation is
     * printed and ignored.
     */
    public class OnRankingClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                UserSerializer item = (UserSerializer) parent.getItemAtPosition(position);
                ((MainActivity) getActivity()).showProfileFragment(false, item.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Feeds the pinned-header list: section 0 is topRanking, section 1 is nearMeRanking. Both
     * start as empty lists, so the adapter has zero sections until data arrives.
     */
    private class RankingAdapter extends SectionedBaseAdapter {
        private List<UserSerializer> topRanking = new ArrayList<>(0);
        private List<UserSerializer> nearMeRanking = new ArrayList<>(0);
        /**
         * How many rows from the top of a section get the entry animation: 8 by default, 20 on
         * tablets, 7 on small phones.
         */
        private int count = 8;

        public RankingAdapter() {
            if (ViewUtils.isTablet(getActivity())) count = 20;
            else if (ViewUtils.isSmallPhone(getActivity())) count = 7;
        }

        @Override
        public UserSerializer getItem(int section, int position) {
            // Section indexes other than 0 all read from nearMeRanking; getSectionCount keeps them
            // to 0 or 1.
            return section == 0 ? topRanking.get(position) : nearMeRanking.get(position);
        }

        @Override
        public int getSectionCount() {
            // Worked cases: top empty gives 0; user's id found among ten top rows gives 1; user
            // not found and near list empty gives 1; otherwise 2.
            if (topRanking.size() == 0) return 0;
            // the "near me" section is hidden when the user is already among the top ranks
            for (UserSerializer user : topRanking) {
                try {
                    if (user.id == profileId) {
                        return 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A null near list, which saved state can restore, would throw here; callers keep it
            // set to a list.
            if (nearMeRanking.size() == 0) return 1;
            return 2;
        }

        @Override
        public int getCountForSection(int section) {
            return section == 0 ? topRanking.size() : nearMeRanking.size();
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            return getRankingView(section, position, convertView);
        }

        /**
         * Uses the view-holder pattern: a recycled view keeps its holder in its tag, so the view
         * lookups run only for newly inflated rows.
         */
        private View getRankingView(int section, int position, View convertView) {
            RankingViewHolder holder;
            View rootView;
            // The instanceof test also rejects a recycled view with no holder tag, which is then
            // replaced by a fresh inflation.
            if (convertView != null && convertView.getTag() instanceof RankingViewHolder) {
                rootView = convertView;
                holder = (RankingViewHolder) rootView.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                rootView = inflater.inflate(R.layout.row_ranking_list, null, false);

                holder = new RankingViewHolder();
                holder.root = (ViewGroup) rootView.findViewById(R.id.rankingListItem_root);
                holder.rankText = (TextView) rootView.findViewById(R.id.rankingListItem_rank);
                holder.displayNameText = (TextView) rootView.findViewById(R.id.rankingListItem_displayName);
                holder.scoreText = (TextView) rootView.findViewById(R.id.rankingListItem_score);
                holder.avatar = (PicHolder) rootView.findViewById(R.id.rankingListItem_avatar);
                holder.medal = (TextView) rootView.findViewById(R.id.rankingListItem_medal);
                holder.topRankText = (TextView) rootView.findViewById(R.id.rankingListItem_topRank);

                rootView.setTag(holder);
            }
            UserSerializer item = getItem(section, position);

            // Ranks 1 to 3 use the top-rank text and a colored medal (yellow, light gray, bronze);
            // other ranks use the plain text and hide the medal, which recycled rows need because
            // the holder may carry a previous row's state.
            if (item.rank < 4) {
                holder.rankText.setVisibility(View.GONE);
                holder.topRankText.setVisibility(View.VISIBLE);
                holder.topRankText.setText(FontUtils.toPersianNumber(String.valueOf(item.rank)));

                switch (item.rank) {
                    case 1:
                        holder.medal.setVisibility(View.VISIBLE);
                        holder.medal.setTextColor(getResources().getColor(R.color.app_yellow));

                        break;
                    case 2:
                        holder.medal.setVisibility(View.VISIBLE);
                        holder.medal.setTextColor(getResources().getColor(R.color.gray210));
                        break;
                    case 3:
                        holder.medal.setVisibility(View.VISIBLE);
                        holder.medal.setTextColor(getResources().getColor(R.color.brounze_color));
                        break;

                }
            } else {
                holder.topRankText.setVisibility(View.GONE);
                holder.rankText.setVisibility(View.VISIBLE);
                holder.rankText.setText(FontUtils.toPersianNumber(String.valueOf(item.rank)));
                holder.rankText.setBackgroundResource(0);
                holder.rankText.setTextColor(getResources().getColor(R.color.white));
                holder.medal.setVisibility(View.GONE);
            }
            holder.displayNameText.setText(item.getDisplayName());
            // The score is formatted into a string resource and then turned into Persian digits,
            // like the rank.
            holder.scoreText.setText(FontUtils.toPersianNumber(getString(R.string.rankingScore, String.valueOf(item.rate))));
            ImageLoaderHelper.load(getActivity(), holder.avatar, item.getAvatarLink(), item.getSex());
            // Stripes alternate by position within the section, so each section starts with a
            // transparent row.
            if (position % 2 == 0) {
                holder.root.setBackgroundResource(R.color.transparent);
            } else {
                holder.root.setBackgroundResource(R.color.rankingListItem_odd);
            }

            // Rows already scheduled are just shown; unscheduled rows near the top of a section
            // are animated; rows further down appear at once.
            if (isAnimated.containsKey(position) && isAnimated.get(position)) {
                holder.root.setVisibility(View.VISIBLE);
            } else if (position < count) {
                setAnimationToListItems(position, holder.root);
            } else {
                holder.root.setVisibility(View.VISIBLE);
            }

            return rootView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View rootView = inflater.inflate(R.layout.header_ranking_list, null, false);

            if (section == 0) {
                ((TextView) rootView.findViewById(R.id.customTitleView_text)).setText(R.string.topRanking);
            } else {
                ((TextView) rootView.findViewById(R.id.customTitleView_text)).setText(R.string.nearMeRanking);
            }

            return rootView;
        }

        public void setTopRanking(List<UserSerializer> topRanking) {
            this.topRanking = topRanking;
        }

        public void setNearMeRanking(List<UserSerializer> nearMeRanking) {
            this.nearMeRanking = nearMeRanking;
        }

        @Override
        public long getItemId(int section, int position) {
            // Encodes section and position into one id; for example section 1, position 3 gives
            // 10003. Ids stay distinct while a section has fewer than 10000 rows.
            return section * 10000 + position;
        }

        class RankingViewHolder {
            TextView topRankText;
            TextView rankText;
            TextView displayNameText;
            TextView scoreText;
            PicHolder avatar;
            TextView medal;
            ViewGroup root;
        }

        private void setAnimationToListItems(final int position, final View listItemView) {
            // The delay grows with position: row 0 starts after 40*1+400 = 440 ms and row 7 after
            // 40*8+400 = 720 ms, so rows fade in one after another. The row becomes visible when
            // its animation starts.
            handler.postDelayed(
                    () -> YoYo.with(Techniques.FadeInDown)
                            .withListener(
                                    new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            listItemView.setVisibility(View.VISIBLE);
                                        }
                                    }
                            )
                            .duration(300)
                            .playOn(listItemView),
                    BASE_DELAY * (position + 1) + 400);

            // Marked as soon as the animation is posted, so a row rebound during the delay is
            // shown at once instead of being scheduled again.
            isAnimated.put(position, true);
        }
    }

    /**
     * Returns the user's index in the top list if found there, else the index in the near list,
     * else -1. A near-list index is not offset by the top list's length.
     */
    private int getUserPosition(List<UserSerializer> topList, List<UserSerializer> nearList) {
        int userId = DataBaseManager.getInstance().getProfile().getId();
        try {
            for (int i = 0; i < topList.size(); i++) {
                if (topList.get(i).getId() == userId) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            for (int i = 0; i < nearList.size(); i++) {
                if (nearList.get(i).getId() == userId) {
                    return i;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // -1 here becomes adapter position 0 in the scroll below, so an absent user leaves the
        // list scrolled to its top.
        return -1;
    }

    /**
     * Handles a Retrofit ranking reply carrying separate top and near lists: fills both sections,
     * optionally scrolls to the user, and reloads when the top list comes back empty.
     */
    private Callback<RankingResponse> responseHandler = new Callback<RankingResponse>() {
        @Override
        public void success(RankingResponse rankingResponse, Response response) {
            stopProgress();
            // HTTP 204 carries no body, so the no-data page is shown instead of the list.
            if (response.getStatus() == 204) {
                initDateFailed();
                noDataPage.setVisibility(View.VISIBLE);
                return;
            }
            if (rankingResponse != null) {
                if (rankingResponse.tops.size() != 0) {
                    // Sorts ascending by rank using the rank difference; for ranks 3 and 5 the
                    // result is -2, so rank 3 comes first.
                    Comparator<UserSerializer> comparator = (object1, object2) -> object1.rank - object2.rank;
                    topRanking = rankingResponse.tops;
                    Collections.sort(topRanking, comparator);
                    adapter.setTopRanking(topRanking);

                    if (rankingResponse.nears != null) {
                        nearUsers = rankingResponse.nears;
                        Collections.sort(nearUsers, comparator);
                        adapter.setNearMeRanking(nearUsers);
                    }
                    adapter.notifyDataSetChanged();


                    // The flag is cleared first so the scroll happens only for the first filled
                    // reply; the one-second delay gives the list time to lay out the new rows.
                    if (scrollToMe) {
                        scrollToMe = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The +1 skips the first section header; a user at index 4 of
                                    // the top list gives adapter position 5.
                                    int adapterPosition = getUserPosition(topRanking, nearUsers) + 1;
                                    listView.smoothScrollToPosition(adapterPosition);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);
                    }
                } else if (getRankingRetryCount < 3) {
                    // Empty top lists trigger a reload with the progress view shown; on the fourth
                    // empty reply the error dialog appears instead.
                    getRankingRetryCount++;
                    startProgress();
                    getRanking();
                } else {
                    stopProgress();
                    showDialog(R.string.error, R.string.service_failed_try_again);
                }
            }
        }

        // A transport failure runs the connectivity check, whose listener picks which dialog to
        // show.
        @Override
        public void failure(RetrofitError error) {
            stopProgress();
            checkInternet();
        }
    };

    /**
     * The progress view is stopped now and hidden one second later; exceptions, such as before
     * initViews has run, are printed and dropped.
     */
    private void stopProgress() {
        try {
            progressView.stop();
            progressView.postDelayed(() -> {
                try {
                    progressView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startProgress() {
        try {
            progressView.setVisibility(View.VISIBLE);
            progressView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chainable setter meant to be called before the fragment loads; getRanking reads the type on
     * every call.
     */
    public RankFragment setRankingType(int rankingType) {
        this.rankingType = rankingType;
        return this;
    }

    /**
     * Chainable; when true, the next filled responseHandler reply scrolls the list to the user's
     * row.
     */
    public RankFragment setScrollToMe(boolean scrollToMe) {
        this.scrollToMe = scrollToMe;
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 10, a cancelled result leaves this screen; an OK result rereads the
        // user's id, which getSectionCount compares, and reloads the ranking.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_CANCELED) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (resultCode == Activity.RESULT_OK) {
                profileId = DataBaseManager.getInstance().getProfile().id;
                getRanking();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When retryRanking is set, each resume rereads the profile and starts another load.
        if (retryRanking) {
            profile = DataBaseManager.getInstance().getProfile();
            getRanking();
        }
    }
}
