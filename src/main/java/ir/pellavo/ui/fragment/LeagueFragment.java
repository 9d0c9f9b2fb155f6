/*
 * Shows the weekly leaderboard of one category as a three-place podium header above a sectioned
 * ranking list, with a countdown, a play button and a help button. Loading runs getRanking, then
 * after a delay getWeeklyRanking, whose success fills topRanking and calls getLeagueDetails. That
 * reply starts the countdown and the animation chain: the toolbar slides in, the header bounces
 * in, the adapter receives the lists and the buttons fade in. The fetch and the row entry
 * animations share one Handler, which onPause clears; fetchPending and fetchCancelled let onResume
 * restart an interrupted fetch. Saved state keeps both lists and the seconds left, so a recreated
 * view skips the network.
 */
package ir.pellavo.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.RankingResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.DigitalTimer;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.ImageLoadingListener;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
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

/**
 * categoryId must be set through setCategoryId before the view is created, because initViews reads
 * that category's name for the toolbar title and the section header reads its icon and color.
 */
public class LeagueFragment extends SwitchableFragment {

    /**
     * Bundle keys under which onSaveInstanceState stores the two lists and the seconds left;
     * onCreateView reads them back.
     */
    private final String SAVE_INSTANCE_TOP_LIST = "topList";
    private final String SAVE_INSTANCE_NEAR_LIST = "nearList";
    private final String REMAINING_TIME = "remainingTime";
    private final int BASE_DELAY = 40;
    private int categoryId;
    /**
     * Id of the stored profile; the adapter compares it with each top-ranking id to decide whether
     * the near-me section is shown.
     */
    private int profileId;
    /**
     * Rows for the podium and for list section 0. The leaderboard success callback appends to this
     * list, and after the header animation the adapter holds this same list object, not a copy.
     */
    private List<UserSerializer> topRanking = new ArrayList<>();
    /**
     * Rows for list section 1, restored from saved state and passed along the animation chain
     * together with topRanking.
     */
    private List<UserSerializer> nearUsers = new ArrayList<>();
    private RelativeLayout toolbar;
    private View toolbarShadow;
    private ProgressView progressView;
    private DigitalTimer digitalTimer;
    private ListView listView;
    private NoDataPage noDataPage;
    /**
     * Marks list row positions whose entry animation has already been scheduled, so getItemView
     * shows a re-bound row at once instead of animating it again. Keys are positions within a
     * section, so both sections share the same keys.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
    private View headerView;
    private RelativeLayout headerViewContainer;
    private LeagueRankingAdapter adapter;
    private LinearLayout buttonContainer;
    /**
     * Shared by the delayed fetch in getRanking and the row animations in the adapter; onPause
     * removes all of its pending callbacks at once.
     */
    private Handler handler = new Handler();
    /**
     * fetchPending is true between posting the delayed fetch and running it; onPause turns a
     * pending fetch into fetchCancelled, and onResume consumes that flag to call getRanking again.
     */
    private boolean fetchPending = false;
    private boolean fetchCancelled = false;
    /**
     * Seconds left on the league countdown. It is saved across recreation, and onCreateView
     * restarts the timer only when it is positive.
     */
    private int remainingSeconds = 0;

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Both the league details reply and restored state assign this field as well, so a value set
     * here can be overwritten.
     */
    public void setRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both casts hold for the ArrayList these fields start with; the elements must also be
        // serializable for the Bundle to be written.
        outState.putSerializable(SAVE_INSTANCE_NEAR_LIST, (Serializable) nearUsers);
        outState.putSerializable(SAVE_INSTANCE_TOP_LIST, (Serializable) topRanking);
        outState.putInt(REMAINING_TIME, remainingSeconds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_league, container, false);

        // Restored lists replace the field defaults. getSerializable returns null for a key that
        // holds no value, which the null checks below allow for.
        if (savedInstanceState != null) {
            topRanking = (List<UserSerializer>) savedInstanceState.getSerializable(SAVE_INSTANCE_TOP_LIST);
            nearUsers = (List<UserSerializer>) savedInstanceState.getSerializable(SAVE_INSTANCE_NEAR_LIST);
            remainingSeconds = savedInstanceState.getInt(REMAINING_TIME);
        }

        ((MainActivity) getActivity()).goneToolbar();
        // Read before initViews creates the adapter, because the adapter's getSectionCount
        // compares row ids with it.
        profileId = DataBaseManager.getInstance().getProfile().id;
        // initViews must run first: the listener, progress, timer and header code below all use
        // the views it assigns.
        initViews(root);
        listView.setOnItemClickListener(new OnRankingClickListener());
        // A non-empty restored top list means the data survived recreation, so the fetch is
        // skipped and the saved lists are drawn again directly.
        if (topRanking != null && topRanking.size() > 0) {
            stopProgress();
            if (remainingSeconds > 0) {
                digitalTimer.setVisibility(View.VISIBLE);
                // The base time is set before start, so the timer counts down from the restored
                // seconds.
                digitalTimer.setBaseTime(remainingSeconds);
                digitalTimer.start();
            }
            // Orders rows by ascending rank, e.g. ranks 3, 1, 2 become 1, 2, 3, so the first three
            // entries make up the podium.
            Comparator<UserSerializer> comparator = (userSerializer, t1) -> userSerializer.rank - t1.rank;
            Collections.sort(topRanking, comparator);
            // The podium takes at most three rows: with five entries it gets subList(0, 3), a view
            // of entries 0 to 2; with two entries it gets the whole list, and only the first two
            // avatars are filled.
            if (topRanking.size() > 3) {
                addCupsLayoutListHeader(topRanking.subList(0, 3));
            } else {
                addCupsLayoutListHeader(topRanking);
            }
            if (nearUsers != null && nearUsers.size() > 0) {
                Collections.sort(nearUsers, comparator);
            }
            startToolbarAnimation(topRanking, nearUsers, false);
        } else {
            // There is nothing to redraw, so the data is loaded from the network; getRanking shows
            // the progress view first.
            getRanking();
        }

        return root;
    }

    /**
     * Binds views, builds the header container and the adapter, and wires the buttons. The whole
     * body shares one catch, so a failure part way through leaves the later fields null.
     */
    private void initViews(View root) {
        try {
            toolbar = (RelativeLayout) root.findViewById(R.id.toolbar);
            toolbarShadow = root.findViewById(R.id.actionbarShadow);
            progressView = (ProgressView) root.findViewById(R.id.progressView);
            listView = (ListView) root.findViewById(R.id.rankingFragment_list);
            // An empty container becomes the list header now; addCupsLayoutListHeader later
            // inflates the podium into it.
            headerViewContainer = new RelativeLayout(getActivity());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            headerViewContainer.setLayoutParams(layoutParams);
            headerViewContainer.setGravity(Gravity.CENTER);
            // Giving the container a click listener makes it clickable, so a tap on the podium
            // area is consumed here and does not reach the list's item click listener.
            headerViewContainer.setOnClickListener(view -> {
                //disable click on headerView
            });
            // The header is added before setAdapter, because older Android versions reject
            // addHeaderView once an adapter is set.
            listView.addHeaderView(headerViewContainer);
            // The adapter starts with empty lists and shows no rows until animateHeaderView hands
            // it the rankings.
            adapter = new LeagueRankingAdapter();
            listView.setAdapter(adapter);
            digitalTimer = (DigitalTimer) root.findViewById(R.id.digital_timer);
            ((TextView) root.findViewById(R.id.txtToolbarTitle)).setText(getString(R.string.league_title
                    , DataBaseManager.getInstance().getCategory(categoryId).getName()));
            noDataPage = (NoDataPage) root.findViewById(R.id.noData);
            // Must follow the noDataPage lookup above, since it configures that view.
            initNoDataFailed();

            buttonContainer = (LinearLayout) root.findViewById(R.id.buttonContainer);
            LinearLayout playButtonContainer = (LinearLayout) root.findViewById(R.id.playButtonContainer);
            RelativeLayout leagueResultContainer = (RelativeLayout) root.findViewById(R.id.showLeagueResultContainer);

            ViewUtils.setBackground(getResources(), playButtonContainer, R.color.app_green4, R.drawable.rect_purple_light);

            TextView playButton = (TextView) root.findViewById(R.id.btnPlay);
            TextView leagueResultButton = (TextView) root.findViewById(R.id.btnLeagueResult);

            // Starting a match is handed to MainActivity together with this fragment's category.
            playButton.setOnClickListener(v -> {
                ((MainActivity) getActivity()).startMultiPlayerMatch(categoryId);
            });

            ((TextView) root.findViewById(R.id.backBtn)).setOnClickListener(view -> {
                try {
                    getActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // The help dialog opens from the callback passed to AnimationHelper.clickAnimation,
            // not directly from the click.
            root.findViewById(R.id.helpBtn).setOnClickListener(view -> AnimationHelper.clickAnimation(view, () -> showQuestionDialog()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a one-button help dialog with a null listener, so this fragment reacts to none of its
     * buttons.
     */
    private void showQuestionDialog() {
        try {
            DialogHelper.showDialog(getFragmentManager(), R.string.helpDialogTitle, R.string.league_help_dialog_description,
                    R.string.getit, null, false, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates a fresh podium into headerViewContainer on each call, so headerView always points
     * at the newest one; it starts INVISIBLE until animateHeaderView bounces it in. The parameter
     * shadows the field, and the three blocks fill places only as far as the list reaches, e.g. a
     * two-entry list leaves the third avatar untouched.
     */
    private void addCupsLayoutListHeader(List<UserSerializer> topRanking) {
        try {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(R.layout.header_league, null);
            headerView.setVisibility(View.INVISIBLE);
            headerViewContainer.addView(headerView);
            // Lets the ListView lay out its rows again, including the header row that just gained
            // content.
            adapter.notifyDataSetChanged();

            //first winner rank
            if (topRanking != null && topRanking.size() > 0) {
                // While loading, the avatar has a translucent background. On failure it turns
                // white and shows the placeholder, and either outcome fades it in through
                // fadeInView.
                PicHolder winnerAvatar = (PicHolder) headerView.findViewById(R.id.winnerAvatar);
                winnerAvatar.setBackgroundColor(getResources().getColor(R.color.black_transparent_20));
                ImageLoaderHelper.loadWithListener(getActivity(), winnerAvatar, topRanking.get(0).getAvatarLink(),
                        topRanking.get(0).getSex(), new ImageLoadingListener() {
                            @Override
                            public void onImageLoaded() {
                                try {
                                    fadeInView(winnerAvatar);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadingFailed() {
                                try {
                                    winnerAvatar.setBackgroundColor(getResources().getColor(R.color.white));
                                    winnerAvatar.monsterPlaceHolder();
                                    fadeInView(winnerAvatar);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // A tap shows the first-place player's rank label, name and score as a toast.
                winnerAvatar.setOnClickListener(v -> showTopPlayerToast(topRanking.get(0), winnerAvatar));
            }

            //two winner rank
            if (topRanking != null && topRanking.size() > 1) {
                // Same loading, fallback and tap handling as first place, for index 1; the size
                // check keeps get(1) in range.
                PicHolder secondPlaceAvatar = (PicHolder) headerView.findViewById(R.id.secondPlaceAvatar);
                secondPlaceAvatar.setBackgroundColor(getResources().getColor(R.color.black_transparent_20));
                ImageLoaderHelper.loadWithListener(getActivity(), secondPlaceAvatar, topRanking.get(1).getAvatarLink(),
                        topRanking.get(1).getSex(), new ImageLoadingListener() {
                            @Override
                            public void onImageLoaded() {
                                try {
                                    fadeInView(secondPlaceAvatar);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadingFailed() {
                                try {
                                    secondPlaceAvatar.setBackgroundColor(getResources().getColor(R.color.white));
                                    secondPlaceAvatar.monsterPlaceHolder();
                                    fadeInView(secondPlaceAvatar);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                secondPlaceAvatar.setOnClickListener(v -> showTopPlayerToast(topRanking.get(1), secondPlaceAvatar));
            }

            //three winner rank
            if (topRanking != null && topRanking.size() > 2) {
                // Same loading, fallback and tap handling as first place, for index 2; the size
                // check keeps get(2) in range.
                PicHolder thirdPlaceAvatar = (PicHolder) headerView.findViewById(R.id.thirdPlaceAvatar);
                thirdPlaceAvatar.setBackgroundColor(getResources().getColor(R.color.black_transparent_20));
                ImageLoaderHelper.loadWithListener(getActivity(), thirdPlaceAvatar, topRanking.get(2).getAvatarLink(),
                        topRanking.get(2).getSex(), new ImageLoadingListener() {
                            @Override
                            public void onImageLoaded() {
                                try {
                                    fadeInView(thirdPlaceAvatar);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadingFailed() {
                                try {
                                    thirdPlaceAvatar.setBackgroundColor(getResources().getColor(R.color.white));
                                    thirdPlaceAvatar.monsterPlaceHolder();
                                    fadeInView(thirdPlaceAvatar);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                thirdPlaceAvatar.setOnClickListener(v -> showTopPlayerToast(topRanking.get(2), thirdPlaceAvatar));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only on a non-null view that isn't already visible, so a second load callback for the
     * same avatar does not replay the fade. Visibility is switched on when the 500 ms fade starts,
     * so the view is on screen while it plays.
     */
    private void fadeInView(View itemView) {
        if (itemView != null && itemView.getVisibility() != View.VISIBLE)
            YoYo.with(Techniques.FadeIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            try {
                                itemView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .duration(500).playOn(itemView);
    }

    /**
     * Builds the toast from a rank label, the display name and the score. The label is filled only
     * for ranks 1 to 3 and stays empty for any other rank.
     */
    private void showTopPlayerToast(UserSerializer object, View item) {
        try {
            String rank = "";
            switch (object.getRank()) {
                case 1:
                    rank = getString(R.string.first_person);
                    break;
                case 2:
                    rank = getString(R.string.second_person);
                    break;
                case 3:
                    rank = getString(R.string.third_person);
                    break;
            }
            // Copied into an effectively final local because the lambda below cannot capture rank,
            // which the switch reassigns.
            String finalRank = rank;
            // The toast is shown from the clickAnimation callback, and the score goes through
            // FontUtils.toPersianNumber before it is placed in the with_score string.
            AnimationHelper.clickAnimation(item, () ->
                    Toaster.toast(getActivity(), "\u200F" + finalRank + "\u060C " + object.getDisplayName() + "  " + getString(R.string.with_score, FontUtils.toPersianNumber(String.valueOf(object.getRate()))), 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the empty-data page with a warning icon, a message and a retry button that calls
     * getRanking. Only Resources.NotFoundException is caught here; other exceptions reach the
     * catch in initViews.
     */
    private void initNoDataFailed() {
        try {
            noDataPage.hideCustomButtonIcon();
            noDataPage.setText(R.string.no_one_enter_league);
            noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
            noDataPage.setIcon(R.string.icon_warning);
            noDataPage.setIconColor(getResources().getColor(R.color.gray160));
            noDataPage.setButtonBackground(R.drawable.button_gray_selector);
            noDataPage.setTextColor(getResources().getColor(R.color.white));
            noDataPage.setButtonText(getString(R.string.retry));
            noDataPage.showButton();
            noDataPage.setButtonClickListener(v -> {
                getRanking();
            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error dialog with retry and cancel. The left button fetches again; the right one goes back
     * only while the fragment is still added and has an activity, since getActivity can return
     * null after detaching.
     */
    private void showDialog(int title, int message) {
        try {
            DialogHelper.showDialog(getFragmentManager(), title, message, R.string.retry, R.string.cancel, false, false, new DialogButtonsClickListenerAdapter() {
                @Override
                public void onLeftButtonClick() {
                    getRanking();
                }

                @Override
                public void onRightButtonClick() {
                    if (isAdded()&&getActivity()!=null){
                        getActivity().onBackPressed();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the other overload, but the message is a string from the leaderboard library instead
     * of a resource id.
     */
    private void showDialog(String message) {
        try {
            DialogHelper.showDialog(getFragmentManager(), R.string.error, message, R.string.retry, R.string.cancel, false, false, new DialogButtonsClickListenerAdapter() {
                @Override
                public void onLeftButtonClick() {
                    getRanking();
                }

                @Override
                public void onRightButtonClick() {
                    if (isAdded()&&getActivity()!=null){
                        getActivity().onBackPressed();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fetch starts 800 ms after the progress indicator appears. Because it goes through the
     * shared handler, pausing before then cancels it until the fragment resumes.
     */
    public void getRanking() {
        // The progress view is shown at once, before the delay. fetchCancelled is cleared so that
        // a retry made after a paused fetch does not cause another fetch on resume.
        startProgress();
        fetchPending = true;
        fetchCancelled = false;
        handler.postDelayed(() -> {
            fetchPending = false;
            try {
                // Wrapped so that an exception while building the request, such as a null activity
                // after detaching, is printed instead of escaping the Handler callback.
                getWeeklyRanking();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 800);
    }

    /**
     * Requests the weekly leaderboard through MainActivity's client, keyed by the device key and
     * the stored phone number. Each callback method stops the progress view first; success fills
     * topRanking, and every other outcome opens a retry dialog.
     */
    private void getWeeklyRanking() {
        ((MainActivity) getActivity()).getVas3G().api().getLeaderBoardByTime(GeneralHelper.createPhoneUniqueKey(),
                PreferenceHandler.getUserPhone(getActivity()), "10", Vas3gTimeType.Week, null, new LeaderBoardCallback() {
                    @Override
                    public void success(LeaderBoard result) {
                        try {
                            stopProgress();
                            // Items are appended to topRanking as UserSerializer rows built from
                            // phone, rank and score. A null or empty item list adds nothing, and
                            // the league details reply then shows the no-data page.
                            if (result.getLeaderboardItems() != null && result.getLeaderboardItems().size() > 0) {
                                for (LeaderBoardItem leaderBoardItem : result.getLeaderboardItems()) {
                                    topRanking.add(new UserSerializer(leaderBoardItem.getPhone(), leaderBoardItem.getRank(), leaderBoardItem.getScore()));
                                }
                            }

                            // The league details request supplies the countdown and starts the
                            // header and list animations. It runs even when the leaderboard
                            // returned no items. If that request fails, the ranking is
                            // shown without the countdown.
                            getLeagueDetails();

                            try {
                                // The user's own rank and score from the reply are stored in the
                                // profile. This block has its own catch, so a database failure
                                // does not skip the log line after it.
                                Profile profile = DataBaseManager.getInstance().getProfile();
                                profile.setRank(result.getMyRank());
                                profile.setRate(result.getMyScore());
                                DataBaseManager.getInstance().updateProfile(profile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Logger.d("LeaderBoard", "result : " + new Gson().toJson(result.getLeaderboardItems()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.d("LeaderBoard", "result : " + new Gson().toJson(result.getLeaderboardItems()));
                    }

                    @Override
                    public void noLeaderBoard(LeaderBoard result) {
                        Logger.d("LeaderBoard", "noLeaderBoard");
                        try {
                            stopProgress();
                            showDialog(result.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }
                    }

                    @Override
                    public void invalidPhoneIdentifier(LeaderBoard result) {
                        Logger.d("LeaderBoard", "invalidPhoneIdentifier");
                        try {
                            stopProgress();
                            showDialog(result.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }

                    }

                    @Override
                    public void permissionDenied(LeaderBoard result) {
                        Logger.d("LeaderBoard", "permissionDenied");
                        try {
                            stopProgress();
                            showDialog(result.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }
                    }

                    @Override
                    public void unknownService(LeaderBoard result) {
                        Logger.d("LeaderBoard", "unknownService");
                        try {
                            stopProgress();
                            showDialog(result.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        }
                    }

                    @Override
                    public void nullResponse() {
                        Logger.d("LeaderBoard", "nullResponse");
                        try {
                            stopProgress();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void connectionFailed() {
                        Logger.d("LeaderBoard", "connectionFailed");
                        try {
                            stopProgress();
                            showDialog(R.string.error, R.string.service_failed_try_again);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void unExpectedError(String s, LeaderBoard result) {
                        Logger.d("LeaderBoard", s);
                        try {
                            stopProgress();
                            showDialog(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

    }

    /**
     * Handles the league details reply. Both outcomes stop the progress, show the no-data page
     * without its retry button when topRanking is empty, then build the podium from topRanking and
     * start the animation chain; only success sets the countdown.
     */
    private Callback<RankingResponse> responseHandler = new Callback<RankingResponse>() {
        @Override
        public void success(RankingResponse rankingResponse, Response response) {
            try {
                stopProgress();
                // timeToExpire is cast to int. A reply of 3600 starts the timer from 3600 seconds,
                // while zero or a negative value leaves the timer hidden.
                remainingSeconds = (int) rankingResponse.timeToExpire;
                if (remainingSeconds > 0) {
                    digitalTimer.setVisibility(View.VISIBLE);
                    digitalTimer.setBaseTime(remainingSeconds);
                    digitalTimer.start();
                }
                // This check runs after stopProgress, which hides the no-data page, so the page
                // ends up visible only when there are no rows.
                if ((topRanking == null || topRanking.size() == 0)) {
                    noDataPage.setVisibility(View.VISIBLE);
                    noDataPage.hideButton();
                }
                // Unlike onCreateView, this passes the full list to the podium; only indices 0 to
                // 2 are read there, so extra rows have no effect on it.
                addCupsLayoutListHeader(topRanking);
                startToolbarAnimation(topRanking, nearUsers, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            try {
                stopProgress();
                if ((topRanking == null || topRanking.size() == 0)) {
                    noDataPage.setVisibility(View.VISIBLE);
                    noDataPage.hideButton();
                }
                addCupsLayoutListHeader(topRanking);
                startToolbarAnimation(topRanking, nearUsers, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called from the leaderboard success path; the reply arrives in responseHandler.
     */
    private void getLeagueDetails() {
        ServiceHelper.getInstance().getLeagueRanking(categoryId, responseHandler);
    }

    /**
     * Hides the no-data page and stops the spinner. The spinner is set to GONE 1000 ms later
     * through its own message queue, not the shared handler, so onPause does not cancel that step.
     */
    private void stopProgress() {
        try {
            noDataPage.setVisibility(View.INVISIBLE);
            progressView.stop();
            progressView.postDelayed(() -> progressView.setVisibility(View.GONE), 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the no-data page before showing the spinner, so a retry started from that page
     * replaces it with the progress view.
     */
    private void startProgress() {
        try {
            noDataPage.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            progressView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call slides the toolbar in and continues when the slide ends; once the toolbar is
     * visible, later calls go straight to animateHeaderView. Every call in this class passes false
     * for onlyShowButton.
     */
    private void startToolbarAnimation(final List<UserSerializer> topRanking, final List<UserSerializer> nearUser, final boolean onlyShowButton) {
        if (toolbar.getVisibility() != View.VISIBLE) {
            // Uses its own Handler, not the shared one, so onPause does not remove this 600 ms
            // delay; the slide itself takes 250 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        YoYo.with(Techniques.SlideInDown)
                                .withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        try {
                                            // The toolbar becomes visible as the slide starts, and
                                            // MainActivity's shadow is hidden only while the
                                            // fragment still has an activity.
                                            toolbar.setVisibility(View.VISIBLE);
                                            if (getActivity() != null)
                                                ((MainActivity) getActivity()).hideToolbarShadow();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            // The fragment's own shadow appears only after the
                                            // slide ends, and then the chain continues.
                                            toolbarShadow.setVisibility(View.VISIBLE);
                                            if (onlyShowButton)
                                                showButton();
                                            else
                                                animateHeaderView(topRanking, nearUser);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .duration(250)
                                .playOn(toolbar);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
        else {
            try {
                animateHeaderView(topRanking, nearUser);
                Logger.d("league adapter notify");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posting to headerView delays the bounce until that view's message queue runs it. Rows reach
     * the adapter only when the 500 ms bounce ends, so the list is empty during it, and a null
     * list leaves the adapter's previous list in place. If headerView is still null, the outer
     * catch absorbs the failure.
     */
    private void animateHeaderView(List<UserSerializer> topRanking, List<UserSerializer> nearUser) {
        try {
            headerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        YoYo.with(Techniques.BounceIn)
                                .withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        try {
                                            headerView.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (topRanking != null)
                                            adapter.setTopRanking(topRanking);
                                        if (nearUser != null)
                                            adapter.setNearMeRanking(nearUser);
                                        adapter.notifyDataSetChanged();
                                        Logger.d("league adapter notify");
                                        // The buttons fade in last, after the list has its data.
                                        showButton();
                                    }
                                })
                                .duration(500)
                                .playOn(headerView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the button row in once; while the row is visible, further calls do nothing.
     */
    private void showButton() {
        try {
            if (buttonContainer.getVisibility() != View.VISIBLE) {
                YoYo.with(Techniques.FadeIn)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    buttonContainer.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .duration(500)
                        .playOn(buttonContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Removes every pending callback of the shared handler, which includes the delayed
            // fetch and any row entry animations that have not started. Those rows are already
            // marked in isAnimated, so the next getItemView shows them without animating.
            handler.removeCallbacksAndMessages(null);
            // Only a fetch that hasn't started yet is flagged; a request that was already sent
            // keeps running and still delivers its callbacks.
            if (fetchPending) {
                fetchPending = false;
                fetchCancelled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before fetching again, so a later resume does not start a second
        // request.
        if (fetchCancelled) {
            fetchCancelled = false;
            getRanking();
        }
    }

    /**
     * Two-section adapter: section 0 is the top ranking with no visible header, and section 1 is
     * the near-me ranking under a titled header. Both lists start empty and are replaced by
     * reference through the setters.
     */
    private class LeagueRankingAdapter extends SectionedBaseAdapter {
        private List<UserSerializer> topRanking = new ArrayList<>(0);
        private List<UserSerializer> nearMeRanking = new ArrayList<>(0);
        // number of rows that get the entry animation
        private int count = 8;

        /**
         * Tablets animate the first 20 rows of a section, small phones 7 and other devices 8; rows
         * at or past that position appear without animation.
         */
        public LeagueRankingAdapter() {
            if (ViewUtils.isTablet(getActivity()))
                count = 20;
            else if (ViewUtils.isSmallPhone(getActivity()))
                count = 7;
        }

        @Override
        public UserSerializer getItem(int section, int position) {
            // Section 0 reads topRanking and any other section reads nearMeRanking; the position
            // is counted within the section.
            return (section == 0) ? topRanking.get(position) : nearMeRanking.get(position);
        }

        /**
         * Returns 0 while topRanking is empty, 1 when the user's own profile id is in topRanking
         * or there are no near-me rows, and 2 otherwise. For example, ten top rows without the
         * user plus five near-me rows gives 2.
         */
        @Override
        public int getSectionCount() {
            if (topRanking.size() == 0) {
                //don't show nearMeRanking when topRanking is empty
                return 0;
            }
            for (UserSerializer us :
                    topRanking) {
                try {
                    if (us.id == profileId)
                        //don't show nearMeRanking in the top league!!!
                        return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (nearMeRanking.size() == 0)
                return 1;
            return 2;
        }

        @Override
        public int getCountForSection(int section) {
            return (section == 0) ? topRanking.size() : nearMeRanking.size();
        }

        /**
         * Rows reuse convertView through a ViewHolder stored as its tag, so both rank texts have
         * their visibility set on each bind, because a recycled view may carry another row's
         * state.
         */
        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_ranking_list, null, false);
                holder = new ViewHolder();
                holder.root = (RelativeLayout) convertView.findViewById(R.id.rankingListItem_root);
                holder.rankText = (TextView) convertView.findViewById(R.id.rankingListItem_rank);
                holder.displayNameText = (TextView) convertView.findViewById(R.id.rankingListItem_displayName);
                holder.scoreText = (TextView) convertView.findViewById(R.id.rankingListItem_score);
                holder.avatar = (PicHolder) convertView.findViewById(R.id.rankingListItem_avatar);
                holder.medal = (TextView) convertView.findViewById(R.id.rankingListItem_medal);
                holder.topRankText = (TextView) convertView.findViewById(R.id.rankingListItem_topRank);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserSerializer object = getItem(section, position);

            // Ranks 1 to 3 use the top-rank text and a gold, gray or bronze medal; rank 4 and
            // above hide the medal and show the plain rank text in white.
            if (object.rank < 4) {
                holder.rankText.setVisibility(View.GONE);
                holder.topRankText.setVisibility(View.VISIBLE);
                holder.topRankText.setText(FontUtils.toPersianNumber(String.valueOf(object.rank)));
                switch (object.rank) {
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
                holder.rankText.setText(FontUtils.toPersianNumber(String.valueOf(object.rank)));
                holder.rankText.setBackgroundResource(0);
                holder.rankText.setTextColor(getResources().getColor(R.color.white));
                holder.medal.setVisibility(View.GONE);
            }

            holder.displayNameText.setText(object.getDisplayName());
            // The score string is built from the rankingScore resource first and then passed as a
            // whole through FontUtils.toPersianNumber.
            holder.scoreText.setText(FontUtils.toPersianNumber(getString(R.string.rankingScore, String.valueOf(object.rate))));

            // With an empty avatar link, the old photo is cleared first so a recycled row does not
            // keep another user's picture, and then the placeholder is shown.
            if (!TextUtils.isEmpty(object.getAvatarLink())) {
                ImageLoaderHelper.load(getActivity(), holder.avatar, object.getAvatarLink(), 0);
            } else {
                holder.avatar.clearPhoto();
                holder.avatar.monsterPlaceHolder();
            }

            // Stripes alternate by position within the section: even rows are transparent and odd
            // rows tinted, so position 3, for example, is tinted.
            if (position % 2 == 0) {
                holder.root.setBackgroundResource(R.color.transparent);
            } else {
                holder.root.setBackgroundResource(R.color.rankingListItem_odd);
            }
            // A position that was already animated is shown directly; otherwise positions below
            // count get the staggered entry animation and the rest are shown at once.
            if (isAnimated.containsKey(position) && isAnimated.get(position)) {
                holder.root.setVisibility(View.VISIBLE);
            } else {
                if (position < count) {
                    setAnimationToListItems(position, holder);
                } else {
                    holder.root.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Section 0 gets a bare empty View, so the top list has no visible header. For other
         * sections, a recycled view without a SectionViewHolder tag, such as that empty View, is
         * replaced by a fresh inflation.
         */
        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            try {
                if (section == 0)
                    return new View(getActivity());
                SectionViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.header_ranking_list, null, false);
                    holder = new SectionViewHolder();
                    holder.parent = (FrameLayout) convertView.findViewById(R.id.parent);
                    holder.categoryIcon = (TextView) convertView.findViewById(R.id.txtCategoryIcon);
                    holder.title = (TextView) convertView.findViewById(R.id.customTitleView_text);
                    convertView.setTag(holder);
                } else {
                    holder = (SectionViewHolder) convertView.getTag();
                    if (holder == null) {
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.header_ranking_list, null, false);
                        holder = new SectionViewHolder();
                        holder.parent = (FrameLayout) convertView.findViewById(R.id.parent);
                        holder.categoryIcon = (TextView) convertView.findViewById(R.id.txtCategoryIcon);
                        holder.title = (TextView) convertView.findViewById(R.id.customTitleView_text);
                        convertView.setTag(holder);
                    }
                }

                // The category icon and the section title are filled in only for a positive
                // category id.
                if (categoryId > 0) {
                    try {
                        final Category category = DataBaseManager.getInstance().getCategory(categoryId);
                        // The stored color is prefixed with "#" and parsed. Color.parseColor
                        // throws IllegalArgumentException on a malformed value; the inner catch
                        // absorbs it and leaves the icon as it was.
                        int color = Color.parseColor("#" + category.getColor());
                        holder.categoryIcon.setText(category.getIcon());
                        ViewUtils.setBackgroundWithColor(getResources(), holder.categoryIcon, color, R.drawable.oval_shape_blue);
                        holder.categoryIcon.setVisibility(View.VISIBLE);
                        holder.categoryIcon.setOnClickListener(v -> Toaster.toast(getActivity(), getString(R.string.inWitchCategory, category.getName())));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    holder.title.setText(R.string.nearMeRanking);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public long getItemId(int section, int position) {
            // Packs section and position into one id, e.g. section 1 with position 3 gives 10003;
            // positions of 10000 or more would overlap the next section's ids.
            return section * 10000 + position;
        }

        /**
         * Stores the given list itself, so later changes to that list show up at the next
         * notifyDataSetChanged.
         */
        public void setTopRanking(List<UserSerializer> topRanking) {
            this.topRanking = topRanking;
        }

        public void setNearMeRanking(List<UserSerializer> nearMeRanking) {
            this.nearMeRanking = nearMeRanking;
        }

        class ViewHolder {
            RelativeLayout root;
            TextView rankText, scoreText, displayNameText, medal, topRankText;
            PicHolder avatar;
        }

        /**
         * Posts a 300 ms FadeInDown on the shared handler, delayed 40 ms per position plus 400 ms:
         * position 0 starts at 440 ms and position 7 at 720 ms, giving a top-down cascade. The
         * position is marked in isAnimated when the animation is posted, not when it plays.
         */
        private void setAnimationToListItems(final int position, final ViewHolder viewHolder) {
            handler.postDelayed(() -> YoYo.with(Techniques.FadeInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            viewHolder.root.setVisibility(View.VISIBLE);
                        }

                    })
                    .duration(300)
                    .playOn(viewHolder.root), 40 * (position + 1) + 400);
            isAnimated.put(position, true);
        }

        class SectionViewHolder {
            FrameLayout parent;
            TextView title;
            TextView categoryIcon;
        }
    }

    /**
     * Opens the profile of the clicked row's user through MainActivity. The position also counts
     * the podium header row; any failure, such as a failed cast or a row without an item, is
     * caught and printed.
     */
    public class OnRankingClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                UserSerializer us = (UserSerializer) parent.getItemAtPosition(position);
                ((MainActivity) getActivity()).showProfileFragment(false, us.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
