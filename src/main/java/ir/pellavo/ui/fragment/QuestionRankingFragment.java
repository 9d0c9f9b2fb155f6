/*
 * Shows a list of users ranked by how many questions they sent. The list is fetched from the
 * ranking service for the top TOP_NUMBER entries and sorted by rank, lowest first, before display.
 * onViewCreated either reuses a list saved in the instance state or calls getRanking. The
 * getRanking callback feeds RankingAdapter, shows the no-data page on HTTP 204, repeats the
 * request when the list is empty, and on failure asks GeneralHelper which of two retry dialogs to
 * show. RankingAdapter uses the fragment's isAnimated map and handler to fade in the first rows
 * once, and highlights the signed-in user's row by comparing ids with profileId.
 */
package ir.pellavo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import ir.pellavo.model.rest.QuestionRankingResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.ViewUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class QuestionRankingFragment extends SwitchableFragment {

    /**
     * Bundle key under which the last loaded ranking is saved and restored.
     */
    private static String SAVE_INSTANCE_TOP_LIST = "topList";
    /**
     * Per-row step, in milliseconds, added to the 400 ms base before a row's fade-in starts.
     */
    private static final int BASE_DELAY = 40;
    private NoDataPage noDataPage;
    private RankingAdapter adapter;
    /**
     * Last list shown, sorted by rank; stays null until a response with entries arrives or a saved
     * list is restored.
     */
    private List<UserSerializer> topRanking;
    private Profile profile;
    /**
     * How many top entries the ranking request asks for.
     */
    private static int TOP_NUMBER = 10;
    /**
     * Cached id of the signed-in profile, compared with each row's user id to highlight the user's
     * own row.
     */
    private int profileId;
    private ProgressView progressView;
    private ListView listView;
    /**
     * Positions whose fade-in has already been scheduled; it lives as long as the fragment, so a
     * position animates once even after new data is loaded.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
    private Handler handler = new Handler();
    private boolean firstRequest = true;
    /**
     * Counts extra requests made after empty lists; nothing here resets it, so at most three such
     * retries happen over the fragment's whole life.
     */
    private int getRankingRetryCount = 0;
    private boolean retryRanking = false;

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If nothing was loaded yet this stores null, and onViewCreated then falls back to a fresh
        // request.
        outState.putSerializable(SAVE_INSTANCE_TOP_LIST, (Serializable) topRanking);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_ranking, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        profile = DataBaseManager.getInstance().getProfile();
        profileId = profile.id;
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).hideToolbarQuestionBtn();
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        // initViews must run first: the click listener and both branches below use listView and
        // adapter, which it creates.
        initViews(view);
        listView.setOnItemClickListener(new OnRankingClickListener());
        // A restored list goes straight to the adapter without a request. Otherwise getRanking() is
        // called.
        if (savedInstanceState != null && savedInstanceState.getSerializable(SAVE_INSTANCE_TOP_LIST) != null) {
            topRanking = (List<UserSerializer>) savedInstanceState.getSerializable(SAVE_INSTANCE_TOP_LIST);
            adapter.setTopRanking(topRanking);
            listView.setVisibility(View.VISIBLE);
        } else {
            getRanking();
        }
    }


    private void initViews(View view) {
        progressView = (ProgressView) view.findViewById(R.id.progressView);
        listView = (ListView) view.findViewById(R.id.rankingFragment_list);
        adapter = new RankingAdapter();
        listView.setAdapter(adapter);
        noDataPage = (NoDataPage) view.findViewById(R.id.noData);
        // Sets up the no-data page once up front; getRanking applies the same setup again before
        // showing it on HTTP 204.
        initDateFailed();
    }

    private void initDateFailed() {
        noDataPage.hideCustomButtonIcon();
        noDataPage.setText(R.string.no_user_in_list);
        noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
        noDataPage.setIcon(R.string.icon_warning);
        noDataPage.setButtonBackground(R.drawable.button_gray_selector);
        noDataPage.setTextColor(getResources().getColor(R.color.white));
        noDataPage.setButtonText(getString(R.string.retry));
        noDataPage.showButton();
        // Retry hides the page and shows progress before asking again, so the user sees loading
        // rather than the empty message.
        noDataPage.setButtonClickListener(view -> {
            noDataPage.setVisibility(View.GONE);
            startProgress();
            getRanking();
        });
    }

    public void checkInternet() {
        GeneralHelper.checkInternet(checkConnectionListener);
    }

    /**
     * Chosen by checkInternet after a failed request: online means the service itself failed,
     * offline means the device has no connection; both dialogs offer retry.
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

    public void getRanking() {
        // Each response first stops the progress view. HTTP 204 shows the no-data page whatever
        // the body is; a non-null body with entries is sorted and shown; a non-null empty body
        // repeats the request up to three times, then shows an error dialog. A null body without
        // 204 only stops progress. Exceptions thrown inside are printed and swallowed.
        ServiceHelper.getInstance().getQuestionRanking(TOP_NUMBER, new Callback<QuestionRankingResponse>() {
            @Override
            public void success(QuestionRankingResponse response, Response response2) {
                try {
                    stopProgress();
                    if (response2.getStatus() == HttpURLConnection.HTTP_NO_CONTENT) {
                        initDateFailed();
                        noDataPage.setVisibility(View.VISIBLE);
                    } else if (response != null) {
                        if (response.getTops().size() != 0) {
                            // Sorts by rank, lowest first: ranks 3, 1, 2 become 1, 2, 3, so row
                            // order matches the rank numbers the adapter draws.
                            Comparator<UserSerializer> comparator = (userSerializer, t1) -> userSerializer.rank - t1.rank;
                            topRanking = response.getTops();
                            Collections.sort(topRanking, comparator);
                            adapter.setTopRanking(topRanking);
                            adapter.notifyDataSetChanged();
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            // Trace: the first empty list moves the count from 0 to 1 and requests
                            // again, then 1 to 2, then 2 to 3; the fourth empty list finds 3 and
                            // shows the dialog instead.
                            if (getRankingRetryCount < 3) {
                                getRankingRetryCount++;
                                startProgress();
                                getRanking();
                            } else {
                                stopProgress();
                                showDialog(R.string.error, R.string.service_failed_try_again);
                            }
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
                    // Failure doesn't retry by itself; checkInternet decides which dialog the user
                    // sees, and that dialog's retry button calls getRanking again.
                    checkInternet();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void showDialog(int title, int text) {
        try {
            // The left (retry) button calls getRanking without restarting the progress view; the
            // right (cancel) button leaves the screen only while the fragment is still attached to
            // an activity.
            DialogHelper.showDialog(getFragmentManager(), title, text, R.string.retry, R.string.cancel, false, false,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onLeftButtonClick() {
                            getRanking();
                        }

                        @Override
                        public void onRightButtonClick() {
                            if (isAdded() && getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopProgress() {
        progressView.stop();
        // The spinner stops at once but stays on screen for one more second before it is removed
        // from the layout.
        progressView.postDelayed(() -> progressView.setVisibility(View.GONE), 1000);
    }

    private void startProgress() {
        progressView.setVisibility(View.VISIBLE);
        progressView.start();
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getAppContext().getString(R.string.best_question_senders);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (retryRanking) {
            profile = DataBaseManager.getInstance().getProfile();
            getRanking();
        }
    }

    /**
     * Single-section adapter for the pinned-header list: every row reads topRanking by position,
     * and the section argument is ignored for lookups.
     */
    private class RankingAdapter extends SectionedBaseAdapter {

        class RankingViewHolder {
            ViewGroup root;
            TextView rankText;
            TextView displayNameText;
            TextView scoreText;
            PicHolder avatar;
            TextView medal;
            TextView topRankText;
        }

        private List<UserSerializer> topRanking = new ArrayList<>(0);
        private int count;

        public RankingAdapter() {
            // Number of leading rows that get the fade-in: 8 by default, 20 on tablets, 7 on small
            // phones; rows at or after this position appear without animation.
            count = 8;
            if (ViewUtils.isTablet(getActivity())) {
                count = 20;
            } else if (ViewUtils.isSmallPhone(getActivity())) {
                count = 7;
            }
        }

        @Override
        public UserSerializer getItem(int section, int position) {
            return topRanking.get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            // With one section this is just the position, e.g. section 0, position 5 gives id 5;
            // the 10000 factor keeps ids distinct only while a section has fewer than 10000 rows.
            return (section * 10000) + position;
        }

        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getCountForSection(int section) {
            return topRanking.size();
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            return getRankingView(section, position, convertView);
        }

        private View getRankingView(int section, int position, View view) {
            RankingViewHolder holder;
            // Inflates a new row when there is nothing to recycle or the recycled view carries no
            // RankingViewHolder tag; otherwise reuses the child views cached in the tag.
            if (view == null || !(view.getTag() instanceof RankingViewHolder)) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.row_ranking_list, null, false);
                holder = new RankingViewHolder();
                holder.root = (ViewGroup) view.findViewById(R.id.rankingListItem_root);
                holder.rankText = (TextView) view.findViewById(R.id.rankingListItem_rank);
                holder.displayNameText = (TextView) view.findViewById(R.id.rankingListItem_displayName);
                holder.scoreText = (TextView) view.findViewById(R.id.rankingListItem_score);
                holder.avatar = (PicHolder) view.findViewById(R.id.rankingListItem_avatar);
                holder.medal = (TextView) view.findViewById(R.id.rankingListItem_medal);
                holder.topRankText = (TextView) view.findViewById(R.id.rankingListItem_topRank);
                view.setTag(holder);
            } else {
                holder = (RankingViewHolder) view.getTag();
            }

            UserSerializer userSerializer = getItem(section, position);

            // Ranks 1 to 3 show the number in the top-rank style plus a medal tinted by place
            // (yellow, gray, bronze); any rank of 4 or more uses the plain rank text and hides the
            // medal. Both branches set the visibility of both rank texts, so a recycled row of the
            // other style is reset.
            if (userSerializer.rank < 4) {
                holder.rankText.setVisibility(View.GONE);
                holder.topRankText.setVisibility(View.VISIBLE);
                holder.topRankText.setText(FontUtils.toPersianNumber(String.valueOf(userSerializer.rank)));
                switch (userSerializer.rank) {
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
                holder.rankText.setText(FontUtils.toPersianNumber(String.valueOf(userSerializer.rank)));
                // Clears any background and sets white text on every bind, not only on first
                // inflation.
                holder.rankText.setBackgroundResource(0);
                holder.rankText.setTextColor(getResources().getColor(R.color.white));
                holder.medal.setVisibility(View.GONE);
            }

            holder.displayNameText.setText(userSerializer.getDisplayName());
            // The count is formatted into the string first, then its digits are converted to
            // Persian numerals.
            holder.scoreText.setText(FontUtils.toPersianNumber(getString(R.string.question_count, String.valueOf(userSerializer.getQuestionCount()))));

            ImageLoaderHelper.load(getActivity(), holder.avatar, userSerializer.getAvatarLink(), userSerializer.getSex());

            // The signed-in user's row is highlighted wherever it sits; other rows alternate, even
            // positions transparent and odd ones tinted.
            if (userSerializer.id == profileId) {
                holder.root.setBackgroundResource(R.color.rankingListItem_self);
            } else if (position % 2 == 0) {
                holder.root.setBackgroundResource(R.color.transparent);
            } else {
                holder.root.setBackgroundResource(R.color.rankingListItem_odd);
            }

            // A position already in isAnimated is simply shown; an unseen position below count is
            // scheduled to fade in, and later positions are shown at once.
            if (isAnimated.containsKey(position) && isAnimated.get(position)) {
                holder.root.setVisibility(View.VISIBLE);
            } else {
                if (position < count) {
                    setAnimationToListItems(position, holder.root);
                } else {
                    holder.root.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // Inflated again on every call, without reusing convertView; with a single section
            // only the topRanking title appears.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.header_ranking_list, null, false);
            if (section == 0)
                ((TextView) view.findViewById(R.id.customTitleView_text)).setText(R.string.topRanking);
            else
                ((TextView) view.findViewById(R.id.customTitleView_text)).setText(R.string.nearMeRanking);
            return view;
        }

        public void setTopRanking(List<UserSerializer> topRanking) {
            // Only swaps the list reference; a list that is already drawn needs
            // notifyDataSetChanged to refresh, as the success path does.
            this.topRanking = topRanking;
        }

        private void setAnimationToListItems(int position, View view) {
            // Delay grows with position, 400 + (position + 1) × 40 ms: row 0 starts after 440 ms
            // and row 7 after 720 ms, giving a top-to-bottom cascade. The row becomes visible only
            // when its 300 ms fade starts.
            handler.postDelayed(() -> YoYo.with(Techniques.FadeInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                        }
                    })
                    .duration(300)
                    .playOn(view), 400 + (position + 1) * BASE_DELAY);
            // Marked as soon as the fade is scheduled, not when it ends, so rebinding the row
            // before the fade runs shows it at once instead of scheduling a second animation.
            isAnimated.put(position, true);
        }
    }

    public class OnRankingClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // If the item at this position isn't a UserSerializer, the cast exception is
                // printed and no profile opens.
                UserSerializer userSerializer = (UserSerializer) parent.getItemAtPosition(position);
                ((MainActivity) getActivity()).showProfileFragment(false, userSerializer.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
