/*
 * Shows a ranked list of the top users by coin count, fetched over Retrofit, sorted by rank and
 * rendered by the inner sectioned adapter. A 204 reply shows a no-data page with a retry button.
 * An empty list is re-requested up to three times before an error dialog appears, and a failed
 * call checks connectivity to pick the dialog text. Every dialog's retry button calls getRanking
 * again. The fetched list is stored in the instance state so a recreated fragment redraws it
 * without a request. Tapping a row opens that user's profile through MainActivity.
 */
package ir.pellavo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.ConnectionListener;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.model.rest.WealthyRankingResponse;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.util.FontUtils;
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

public class WealthyRankingFragment extends SwitchableFragment {

    /**
     * Milliseconds added per position to the fade-in start delay; see setAnimationToListItems.
     */
    private static final int BASE_DELAY = 40;
    /**
     * Positions that have already been given their entry animation. The key is the list position,
     * not the user, so a recycled row at that position is shown directly instead of animating
     * again.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
    /**
     * Posts the delayed row animations; created with the fragment, so it runs them on the thread
     * that built it.
     */
    private Handler handler = new Handler();

    private ProgressView progressView;
    private ListView listView;
    private RankingAdapter adapter;
    private NoDataPage noDataPage;

    private Profile profile;
    /**
     * Cached so the adapter can compare each row's user id and highlight the current user.
     */
    private int profileId;

    /**
     * Counts automatic re-requests made after a reply whose tops list is empty; getRanking stops
     * retrying once it reaches 3.
     */
    private int getRankingRetryCount = 0;
    /**
     * When true, onResume reloads the profile and requests the ranking again.
     */
    private boolean retryRanking = false;
    /**
     * The sorted list currently handed to the adapter, and the value saved into the instance
     * state.
     */
    private List<UserSerializer> topRanking;

    private static String SAVE_INSTANCE_TOP_LIST = "topList";
    /**
     * How many users the ranking request asks for.
     */
    private static int TOP_NUMBER = 10;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // topRanking stays null until a non-empty reply arrives; a null saved value makes
        // onViewCreated request the ranking instead of restoring.
        outState.putSerializable(SAVE_INSTANCE_TOP_LIST, (Serializable) topRanking);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wealthy_ranking, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).hideToolbarQuestionBtn();
        ((MainActivity) getActivity()).showToolbarCloseBtn();

        // The profile's id is taken once here; rows whose user id matches it get the self
        // background.
        profile = DataBaseManager.getInstance().getProfile();
        profileId = profile.id;

        // Must run before the click listener and restore branch below, since both use listView and
        // adapter.
        initViews(view);

        listView.setOnItemClickListener(new OnRankingClickListener());

        // A restored list is shown without a network call. Otherwise the ranking is requested.
        if (savedInstanceState != null && savedInstanceState.getSerializable(SAVE_INSTANCE_TOP_LIST) != null) {
            //noinspection unchecked
            topRanking = (List<UserSerializer>) savedInstanceState.getSerializable(SAVE_INSTANCE_TOP_LIST);
            adapter.setTopRanking(topRanking);

            listView.setVisibility(View.VISIBLE);
        } else {
            getRanking();
        }
    }

    /**
     * The adapter is built here rather than in a field initializer because its constructor queries
     * the activity for the device size.
     */
    private void initViews(View view) {
        this.progressView = (ProgressView) view.findViewById(R.id.progressView);
        this.listView = (ListView) view.findViewById(R.id.rankingFragment_list);
        this.adapter = new RankingAdapter();
        this.listView.setAdapter(adapter);

        noDataPage = (NoDataPage) view.findViewById(R.id.noData);
        initDateFailed();
    }

    /**
     * Sets up the no-data page. The retry button hides the page, shows the spinner and requests
     * again. getRanking calls this again on a 204 reply before showing the page.
     */
    private void initDateFailed() {
        noDataPage.hideCustomButtonIcon();
        noDataPage.setText(R.string.no_user_in_list);
        noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
        noDataPage.setIcon(R.string.icon_warning);
        noDataPage.setButtonBackground(R.drawable.button_gray_selector);
        noDataPage.setTextColor(getResources().getColor(R.color.white));
        noDataPage.setButtonText(getString(R.string.retry));
        noDataPage.showButton();

        noDataPage.setButtonClickListener(view -> {
            noDataPage.setVisibility(View.GONE);
            startProgress();
            getRanking();
        });
    }


    //check user connection
    public void checkInternet() {
        // The result arrives in checkConnectionListener, which picks the dialog text.
        GeneralHelper.checkInternet(checkConnectionListener);
    }

    /**
     * Each reply first stops the spinner. Example: three replies in a row with an empty tops list
     * raise getRankingRetryCount to 1, 2 and 3, each time restarting the spinner and the request.
     * A fourth empty reply shows the service-failed dialog instead.
     */
    private void getRanking() {

        ServiceHelper.getInstance().getWealthyRanking(TOP_NUMBER, new Callback<WealthyRankingResponse>() {

            @Override
            public void success(WealthyRankingResponse rankingResponse, Response response) {
                try {

                    stopProgress();
                    // The status is checked before the body, so a 204 shows the no-data page
                    // whatever the body holds.
                    if (response.getStatus() == 204) {
                        initDateFailed();
                        noDataPage.setVisibility(View.VISIBLE);
                    } else if (rankingResponse != null) {
                        if (rankingResponse.getTops().size() == 0) {
                            if (getRankingRetryCount < 3) {
                                getRankingRetryCount++;
                                startProgress();
                                getRanking();
                            } else {
                                stopProgress();
                                showDialog(R.string.error, R.string.service_failed_try_again);
                            }
                        } else {

                            // Subtraction orders ascending: rank 1 versus rank 3 gives -2, so rank
                            // 1 comes first.
                            Comparator<UserSerializer> comparator = (lhs, rhs) -> lhs.rank - rhs.rank;
                            topRanking = rankingResponse.getTops();
                            // Sorts the reply's own list in place; that same list object is given
                            // to the adapter and later saved.
                            Collections.sort(topRanking, comparator);

                            adapter.setTopRanking(topRanking);
                            // Needed because setTopRanking only swaps the list reference and does
                            // not notify the list.
                            adapter.notifyDataSetChanged();
                            listView.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    stopProgress();
                    checkInternet();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Online means the server side failed, so the generic error is shown; offline asks the user to
     * check the connection.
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

    /**
     * Both arguments are string resource ids. The retry button requests again without restarting
     * the spinner. Cancel leaves the screen by back press only while the fragment is still
     * attached to an activity.
     */
    private void showDialog(int title, int body) {
        try {
            DialogHelper.showDialog(getFragmentManager(),
                    title,
                    body,
                    R.string.retry,
                    R.string.cancel,
                    false,
                    false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            getRanking();
                        }

                        @Override
                        public void onRightButtonClick() {
                            if (WealthyRankingFragment.this.isAdded() && getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The spinner animation stops at once, but the view is hidden only 1000 ms later through a
     * delayed post.
     */
    private void stopProgress() {
        try {
            progressView.stop();
            progressView.postDelayed(() -> progressView.setVisibility(View.GONE), 1000);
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


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the profile from the database before fetching again.
        if (retryRanking) {
            profile = DataBaseManager.getInstance().getProfile();
            getRanking();
        }
    }

    @Override
    public String getNameRes() {
        // Returns the resolved title text itself, read through the app-wide context rather than
        // the fragment's.
        return NinjaApp.getAppContext().getString(R.string.wealthiest_users);
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Exposes one section holding the whole list. count is how many leading positions get the
     * fade-in: 8 by default, 20 on tablets, 7 on small phones.
     */
    private class RankingAdapter extends SectionedBaseAdapter {

        private List<UserSerializer> topRanking = new ArrayList<>(0);
        private int count = 8;

        public RankingAdapter() {
            if (ViewUtils.isTablet(getActivity())) {
                count = 20;
            } else if (ViewUtils.isSmallPhone(getActivity())) {
                count = 7;
            }
        }

        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getCountForSection(int section) {
            // The section argument is ignored, since getSectionCount always reports one section.
            return topRanking.size();
        }

        @Override
        public UserSerializer getItem(int section, int position) {
            return topRanking.get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            // With the single section 0 the id equals the position, for example position 5 gives
            // id 5.
            return section * 10000 + position;
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            return getRankingView(section, position, convertView);

        }

        private View getRankingView(int section, int position, View convertView) {
            RankingViewHolder holder;
            // A view whose tag is not a RankingViewHolder, such as a header from
            // getSectionHeaderView (which sets no tag), is inflated afresh instead of reused.
            if (convertView == null || !(convertView.getTag() instanceof RankingViewHolder)) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_ranking_list, null, false);
                holder = new RankingViewHolder();
                holder.root = (ViewGroup) convertView.findViewById(R.id.rankingListItem_root);
                holder.rankText = (TextView) convertView.findViewById(R.id.rankingListItem_rank);
                holder.displayNameText = (TextView) convertView.findViewById(R.id.rankingListItem_displayName);
                holder.scoreText = (TextView) convertView.findViewById(R.id.rankingListItem_score);
                holder.avatar = (PicHolder) convertView.findViewById(R.id.rankingListItem_avatar);
                holder.medal = (TextView) convertView.findViewById(R.id.rankingListItem_medal);
                holder.topRankText = (TextView) convertView.findViewById(R.id.rankingListItem_topRank);
                convertView.setTag(holder);
            } else {
                holder = (RankingViewHolder) convertView.getTag();
            }

            UserSerializer item = getItem(section, position);

            // Ranks under 4 use the separate top-rank text and a colored medal: yellow, gray and
            // bronze for 1, 2 and 3. Both branches set the visibility of both rank texts and the
            // medal, because a recycled row may carry the other style.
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
                // The number is converted to Persian digits before display.
                holder.rankText.setText(FontUtils.toPersianNumber(String.valueOf(item.rank)));
                holder.rankText.setBackgroundResource(0);
                holder.rankText.setTextColor(getResources().getColor(R.color.white));
                holder.medal.setVisibility(View.GONE);
            }

            holder.displayNameText.setText(item.getDisplayName());
            // The coin value is formatted through the coin_count2 string, then its digits are
            // converted.
            holder.scoreText.setText(FontUtils.toPersianNumber(getString(R.string.coin_count2, String.valueOf(item.coin))));

            ImageLoaderHelper.load(getActivity(), holder.avatar, item.getAvatarLink(), item.getSex());
            // The current user's row is highlighted. Other rows alternate by position: position 0
            // is transparent and position 1 gets the odd color.
            if (item.id == profileId) {
                holder.root.setBackgroundResource(R.color.rankingListItem_self);
            } else {
                if (position % 2 == 0)
                    holder.root.setBackgroundResource(R.color.transparent);
                else
                    holder.root.setBackgroundResource(R.color.rankingListItem_odd);
            }

            // A position animates only once. Unanimated positions below count get a delayed
            // fade-in, and positions from count on are shown at once.
            if (isAnimated.containsKey(position) && isAnimated.get(position)) {
                holder.root.setVisibility(View.VISIBLE);
            } else {
                if (position < count) {
                    setAnimationToListItems(position, holder.root);
                } else {
                    holder.root.setVisibility(View.VISIBLE);
                }
            }


            return convertView;
        }

        class RankingViewHolder {
            ViewGroup root;
            TextView rankText, displayNameText, scoreText, medal, topRankText;
            PicHolder avatar;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // A new header is inflated on every call. Since only section 0 exists, only the
            // top-ranking title is used.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.header_ranking_list, null, false);

            if (section == 0) {
                ((TextView) convertView.findViewById(R.id.customTitleView_text)).setText(R.string.topRanking);

            } else {
                ((TextView) convertView.findViewById(R.id.customTitleView_text)).setText(R.string.nearMeRanking);
            }

            return convertView;
        }

        public void setTopRanking(List<UserSerializer> topRanking) {
            // Stores the reference only; callers call notifyDataSetChanged when the list must
            // redraw.
            this.topRanking = topRanking;
        }

        private void setAnimationToListItems(int i, View rootView) {
            // Start delay is BASE_DELAY*(i+1)+400 ms, for example 440 ms for position 0 and 720 ms
            // for position 7, then a 300 ms fade. The row becomes visible when the animation
            // starts.
            handler.postDelayed(() -> YoYo.with(Techniques.FadeInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            rootView.setVisibility(View.VISIBLE);
                        }
                    })
                    .duration(300)
                    .playOn(rootView), BASE_DELAY * (i + 1) + 400);
            // Marked when scheduled, not when played, so a rebind before the delay ends shows the
            // row directly.
            isAnimated.put(i, true);
        }
    }

    /**
     * Opens the profile of the tapped user in MainActivity, passing false and the user's id. Any
     * exception, including a failed cast of the item, is printed and ignored.
     */
    public class OnRankingClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
            try {
                UserSerializer user = (UserSerializer) adapterView.getItemAtPosition(i);
                ((MainActivity) getActivity()).showProfileFragment(false, user.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
