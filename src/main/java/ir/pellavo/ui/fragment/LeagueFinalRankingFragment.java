/*
 * Shows the final league standings as a podium header for the top three players followed by a
 * sectioned list of ranked users, then optionally plays a celebration sequence. Data enters
 * through onCreateView: a non-empty cached user list is rendered directly, otherwise getRanking
 * asks ServiceHelper for the users in userIds. handleResponse merges each user's position and rate
 * from rankingUserDetails, sorts by rank and splits the result into the first three and the rest.
 * It then fills the podium and chains the toolbar slide, the header bounce, the adapter update and
 * the share button. When the league notification is unviewed and the current profile placed in the
 * top three, a timed chain on the shared handler runs: confetti, coin dialog, then achievements.
 * The setters for userIds, rankingUserDetails, categoryId and achievements are expected to run
 * before the view is created, because the first render reads them.
 */
package ir.pellavo.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.plattysoft.leonids.ParticleSystem;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.CacheHelper;
import ir.pellavo.helper.ConnectionListener;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.RankingUserDetail;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Listeners.ImageLoadingListener;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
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

public class LeagueFinalRankingFragment extends SwitchableFragment {

    /**
     * Bundle keys under which onSaveInstanceState stores the user list and the ranking map.
     */
    private final String SAVE_INSTANCE_USERS_LIST = "usersList";
    private final String SAVE_INSTANCE_RANKING_LIST = "rankingList";
    /**
     * Stagger step in milliseconds for row entry animations; a row's delay is BASE_DELAY *
     * (position + 1) + 400.
     */
    private final int BASE_DELAY = 40;
    private RelativeLayout toolbar;
    private View toolbarShadow;
    private ProgressView progressView;
    private ListView listView;
    private LeagueRankingAdapter adapter;
    private NoDataPage noDataPage;
    private View headerView;
    private RelativeLayout headerViewContainer;
    private LinearLayout buttonContainer;
    /**
     * Shown by showLeagueAchievements at the end of the celebration chain; nothing is shown when
     * it is null.
     */
    public Achievements achievements;
    /**
     * Records which row positions already had their entry animation scheduled; keys are positions
     * within a section, so the same position in either section shares one entry.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
    /**
     * Carries every delayed step of this fragment (fetch, confetti start and stop, dialogs, row
     * animations); onPause removes all of them at once.
     */
    private Handler handler = new Handler();
    /**
     * Current profile's id, used to highlight the user's own row, to decide the section count and
     * to look up the user's own placement.
     */
    private int profileId;
    private ParticleSystem rightConfetti;
    private ParticleSystem leftConfetti;
    private View rightConfettiView, leftConfettiView;
    /**
     * Formatted date of the league notification, used in the share text; when still empty at share
     * time it is filled from the current time.
     */
    private String date = "";
    private List<Integer> userIds = new ArrayList<>();
    /**
     * Maps user id to that user's league position, rate and prize; it is the source of the rank
     * and rate shown for every row, and every user returned by the service is expected to have an
     * entry.
     */
    private HashMap<Integer, RankingUserDetail> rankingUserDetails = new HashMap<>();
    /**
     * A value above zero makes the near-me section header show the category icon and title; it
     * also selects the category named in the share text.
     */
    private int categoryId;
    private List<UserSerializer> topRanking;
    private List<UserSerializer> nearUsers;

    public void setUserIds(List<Integer> userIds) {
        this.userIds = userIds;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setAchievements(Achievements achievements) {
        this.achievements = achievements;
    }

    /**
     * Replaces the ranking map wholesale; rows and sorting read from whichever map is set when
     * handleResponse and getItemView run.
     */
    public void setRankingUserDetails(HashMap<Integer, RankingUserDetail> rankingUserDetails) {
        this.rankingUserDetails = rankingUserDetails;
    }

    /**
     * Most recent user list handed to handleResponse, kept only so it can be written to the saved
     * state.
     */
    private List<UserSerializer> userSerializerList = new ArrayList<>();

    /**
     * Both values are cast to Serializable so they fit the Bundle; onCreateView reads them back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_INSTANCE_USERS_LIST, (Serializable) userSerializerList);
        outState.putSerializable(SAVE_INSTANCE_RANKING_LIST, (Serializable) rankingUserDetails);
    }

    /**
     * The steps run in a fixed order: restore saved state, hide the activity toolbar, read the
     * profile id, build views, then render. The adapter and the no-data page must exist before
     * handleResponse or getRanking touch them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_league_final_ranking, container, false);
        if (savedInstanceState != null) {
            userSerializerList = (List<UserSerializer>) savedInstanceState.getSerializable(SAVE_INSTANCE_USERS_LIST);
            rankingUserDetails = (HashMap<Integer, RankingUserDetail>) savedInstanceState.getSerializable(SAVE_INSTANCE_RANKING_LIST);
        }
        ((MainActivity) getActivity()).goneToolbar();
        profileId = DataBaseManager.getInstance().getProfile().id;
        initViews(view);
        listView.setOnItemClickListener(new OnRankingClickListener());
        // A cached, non-empty result is rendered at once with no network call; a null or empty
        // cache falls through to a fresh request.
        List<UserSerializer> lastLeagueResultUsers = CacheHelper.getInstance().getLastLeagueResultUsers(getActivity());
        if (lastLeagueResultUsers != null && lastLeagueResultUsers.size() > 0) {
            handleResponse(lastLeagueResultUsers);
        } else {
            getRanking();
        }
        return view;
    }

    private void initViews(View view) {
        toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        toolbarShadow = view.findViewById(R.id.actionbarShadow);
        progressView = ((ProgressView) view.findViewById(R.id.progressView));
        listView = ((ListView) view.findViewById(R.id.rankingFragment_list));
        // The podium is later inflated into this container rather than added directly, so the list
        // header exists from the start and its content can be filled once data arrives.
        headerViewContainer = new RelativeLayout(getActivity());
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        headerViewContainer.setLayoutParams(layoutParams);
        headerViewContainer.setGravity(Gravity.CENTER);
        headerViewContainer.setOnClickListener(v -> {

        });
        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        listView.addHeaderView(headerViewContainer);
        adapter = new LeagueRankingAdapter();
        listView.setAdapter(adapter);
        noDataPage = ((NoDataPage) view.findViewById(R.id.noData));
        initNoDataFailed();
        buttonContainer = (LinearLayout) view.findViewById(R.id.buttonContainer);
        TextView btnLeagueResult = (TextView) view.findViewById(R.id.btnLeagueResult);
        // The result button captures the list as an image and opens the share flow.
        btnLeagueResult.setOnClickListener(view1 -> takeScreenShot());

        android.widget.TextView backBtn = (android.widget.TextView) view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(view12 -> {
            try {
                getActivity().onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        View helpBtn = view.findViewById(R.id.helpBtn);
        // The click animation plays first and the help dialog opens from its completion callback.
        helpBtn.setOnClickListener(view1 -> AnimationHelper.clickAnimation(view1, () -> showQuestionDialog()));

        // Anchor views from which the two confetti particle systems emit.
        rightConfettiView = view.findViewById(R.id.conffiti_right);
        leftConfettiView = view.findViewById(R.id.conffiti_left);
    }

    private void showQuestionDialog() {
        try {
            DialogHelper.showDialog(getFragmentManager(),
                    R.string.helpDialogTitle,
                    R.string.league_final_help_dialog_description,
                    R.string.getit,
                    null,
                    false,
                    false,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the podium layout into the list header and fills up to three slots: index 0 goes to
     * the winner, 1 to second place and 2 to third place. A slot is filled only when the list is
     * long enough, so with two users the third slot stays untouched. The header starts INVISIBLE
     * so it keeps its space until animateHeaderView bounces it in.
     */
    private void addCupsLayoutListHeader(List<UserSerializer> userSerializerList) {
        try {
            LayoutInflater inflater = (LayoutInflater) this
                    .getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(R.layout.header_league, null);
            headerView.setVisibility(View.INVISIBLE);
            headerViewContainer.addView(headerView);
            adapter.notifyDataSetChanged();
            if (userSerializerList != null && userSerializerList.size() > 0) {
                PicHolder winnerAvatar = (PicHolder) headerView.findViewById(R.id.winnerAvatar);
                // While the avatar loads its background is dimmed; on failure it switches to white
                // with the placeholder drawing, and both outcomes fade the avatar in.
                winnerAvatar.setBackgroundColor(getResources().getColor(R.color.black_transparent_20));
                ImageLoaderHelper.loadWithListener(getActivity(), winnerAvatar, userSerializerList.get(0).getAvatarLink(), userSerializerList.get(0).getSex(), new ImageLoadingListener() {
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
                // Tapping a podium avatar shows that player's rank, name and score as a toast.
                winnerAvatar.setOnClickListener(v -> {
                    showTopPlayerToast(userSerializerList.get(0), winnerAvatar);
                });
            }
            if (userSerializerList != null && userSerializerList.size() > 1) {
                PicHolder secondPlaceAvatar = (PicHolder) headerView.findViewById(R.id.secondPlaceAvatar);
                secondPlaceAvatar.setBackgroundColor(getResources().getColor(R.color.black_transparent_20));
                ImageLoaderHelper.loadWithListener(getActivity(), secondPlaceAvatar, userSerializerList.get(1).getAvatarLink(), userSerializerList.get(1).getSex(), new ImageLoadingListener() {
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
                secondPlaceAvatar.setOnClickListener(v -> {
                    showTopPlayerToast(userSerializerList.get(1), secondPlaceAvatar);
                });
            }

            if (userSerializerList != null && userSerializerList.size() > 2) {
                PicHolder thirdPlaceAvatar = (PicHolder) headerView.findViewById(R.id.thirdPlaceAvatar);
                thirdPlaceAvatar.setBackgroundColor(getResources().getColor(R.color.black_transparent_20));
                ImageLoaderHelper.loadWithListener(getActivity(), thirdPlaceAvatar, userSerializerList.get(2).getAvatarLink(), userSerializerList.get(2).getSex(), new ImageLoadingListener() {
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
                thirdPlaceAvatar.setOnClickListener(v -> {
                    showTopPlayerToast(userSerializerList.get(2), thirdPlaceAvatar);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades a view in over 500 ms only if it is not already visible. The view becomes visible at
     * animation start, so a second call on a visible view does nothing.
     */
    private void fadeInView(View view) {
        if (view != null) {
            if (view.getVisibility() != View.VISIBLE) {
                YoYo.with(Techniques.FadeIn)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    view.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .duration(500)
                        .playOn(view);
            }
        }
    }

    /**
     * Maps ranks 1, 2 and 3 to their ordinal labels; any other rank leaves the label empty. The
     * toast text opens with a right-to-left mark, then the label, an Arabic comma, the display
     * name and the score in Persian digits.
     */
    private void showTopPlayerToast(UserSerializer userSerializer, View view) {
        try {
            String rankString = "";
            switch (userSerializer.getRank()) {
                case 1:
                    rankString = getString(R.string.first_person);
                    break;
                case 2:
                    rankString = getString(R.string.second_person);
                    break;
                case 3:
                    rankString = getString(R.string.third_person);
                    break;
            }
            String finalRankString = rankString;
            AnimationHelper.clickAnimation(view, () -> Toaster.toast(getActivity(), "\u200f" + finalRankString + "\u060C " +
                    userSerializer.getDisplayName() + "  " + getString(R.string.with_score, FontUtils.toPersianNumber(String.valueOf(userSerializer.getRate())))
                    , 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the no-data page as a server-failure message whose retry button calls getRanking
     * again.
     */
    private void initNoDataFailed() {
        noDataPage.hideCustomButtonIcon();
        noDataPage.setText(R.string.server_connecting_failed);
        noDataPage.setIconTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome)));
        noDataPage.setIcon(R.string.icon_warning);
        noDataPage.setIconColor(getResources().getColor(R.color.gray160));
        noDataPage.setButtonBackground(R.drawable.button_gray_selector);
        noDataPage.setTextColor(getResources().getColor(R.color.white));
        noDataPage.setButtonText(getString(R.string.retry));
        noDataPage.showButton();
        noDataPage.setButtonClickListener(v -> getRanking());
    }

    /**
     * When the device is online the failure page with its retry button is shown; when offline, a
     * dialog is shown whose buttons retry or leave the screen.
     */
    public void checkInternet() {

        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onOnline() {
                noDataPage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onOffline() {
                showDialog(R.string.notOnline, R.string.checkInternetConnectionAndRetry);
            }
        };
        GeneralHelper.checkInternet(listener);
    }

    /**
     * The left button retries the request. The right button goes back only while the fragment is
     * still attached, because getActivity is null once it is detached.
     */
    private void showDialog(int titleRes, int messageRes) {
        try {
            DialogHelper.showDialog(getFragmentManager(),
                    titleRes,
                    messageRes,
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
                            if (isAdded() && getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the list is rendered first and then written to the cache, so the next visit can
     * render it without a request. On failure the spinner stops and connectivity decides between
     * the failure page and the offline dialog.
     */
    private Callback<List<UserSerializer>> responseHandler = new Callback<List<UserSerializer>>() {
        @Override
        public void success(List<UserSerializer> usersResponseModel, Response response) {
            handleResponse(usersResponseModel);
            CacheHelper.getInstance().setLastLeagueResultUsers(getActivity(), usersResponseModel);
        }

        @Override
        public void failure(RetrofitError error) {
            stopProgress();
            checkInternet();
        }
    };


    /**
     * The spinner starts immediately and the request is sent 800 ms later through the shared
     * handler. Pausing the fragment before then removes the request.
     */
    public void getRanking() {
        startProgress();
        handler.postDelayed(() -> {
            try {
                ServiceHelper.getInstance().getUsersInfo(userIds, responseHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 800);
    }

    /**
     * Example: five users whose positions in rankingUserDetails are 4, 1, 5, 2 and 3 are sorted to
     * ranks 1 to 5. Ranks 1–3 become the top list and ranks 4–5 the near list. With three or fewer
     * users, all of them go to the top list and the near list stays empty. Both lists are subList
     * views over the sorted list.
     */
    private void handleResponse(List<UserSerializer> usersResponseModel) {
        List<UserSerializer> topRankingLocal = new ArrayList<>();
        List<UserSerializer> nearMeRankingLocal = new ArrayList<>();
        stopProgress();
        // A null or empty response shows the no-data page; the toolbar animation then reveals only
        // the button and no header.
        if (usersResponseModel == null || usersResponseModel.size() == 0) {
            noDataPage.setVisibility(View.VISIBLE);
            startToolbarAnimation(null, null, true);
            return;
        }
        // Keeps the raw response for onSaveInstanceState before its users' rank and rate fields
        // are overwritten.
        userSerializerList = usersResponseModel;
        List<UserSerializer> usersResponse = addRankAndRateToResponse(usersResponseModel);
        // Ascending by rank, so position 1 comes first; subtracting ints is exact for ordinary
        // small ranks.
        Comparator<UserSerializer> comparator = (s1, s2) -> s1.rank - s2.rank;
        Collections.sort(usersResponse, comparator);
        if (usersResponse.size() > 3) {
            topRankingLocal = usersResponse.subList(0, 3);
            nearMeRankingLocal = usersResponse.subList(3, usersResponse.size());
        } else {
            topRankingLocal = usersResponse;
        }
        if (topRankingLocal.size() > 0) {
            topRanking = topRankingLocal;
            Collections.sort(topRanking, comparator);
            if (topRanking.size() > 3) {
                addCupsLayoutListHeader(topRanking.subList(0, 3));
            } else {
                addCupsLayoutListHeader(topRanking);
            }
            // showConfettiAnimation returns true when the celebration should be skipped. Only an
            // unviewed league notification leads on to checking the user's own placement.
            if (!showConfettiAnimation()) {
                checkIfUserIsInTopRanking();
            }
            nearUsers = nearMeRankingLocal;
            Collections.sort(nearUsers, comparator);
            // The lists are not given to the adapter here; animateHeaderView assigns them only
            // after the header animation ends.
            startToolbarAnimation(topRanking, nearUsers, false);
        } else {
            stopProgress();
            noDataPage.setVisibility(View.VISIBLE);
            noDataPage.hideButton();
            startToolbarAnimation(null, null, true);
        }
    }

    /**
     * Writes position and rate from rankingUserDetails into each user object in place and returns
     * a new list holding those same objects. The lookup expects every user's id to be a key in the
     * map.
     */
    private List<UserSerializer> addRankAndRateToResponse(List<UserSerializer> usersResponseModel) {
        List<UserSerializer> users = new ArrayList<>();
        for (UserSerializer user : usersResponseModel) {
            user.rank = rankingUserDetails.get(user.getId()).getPosition();
            user.rate = rankingUserDetails.get(user.getId()).getRate();
            users.add(user);
        }
        return users;
    }

    /**
     * The spinner stops at once but is removed from the layout only one second later.
     */
    private void stopProgress() {
        noDataPage.setVisibility(View.INVISIBLE);
        progressView.stop();
        progressView.postDelayed(() -> progressView.setVisibility(View.GONE), 1000);
    }

    private void startProgress() {
        noDataPage.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        progressView.start();
    }

    /**
     * If the toolbar is hidden, it slides down over 250 ms after a 600 ms pause, and its end
     * callback shows either just the button (empty data) or the podium and rows. If it is already
     * visible, the header animation starts straight away and onlyShowButton is not consulted.
     */
    private void startToolbarAnimation(List<UserSerializer> topRankingFinal,
                                       List<UserSerializer> nearMeRankingFinal,
                                       boolean onlyShowButton) {
        if (toolbar.getVisibility() != View.VISIBLE) {
            // This uses a new Handler instead of the field, so onPause's
            // removeCallbacksAndMessages on the field does not remove this slide-in.
            new Handler().postDelayed(() -> YoYo.with(Techniques.SlideInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            toolbar.setVisibility(View.VISIBLE);
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideToolbarShadow();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolbarShadow.setVisibility(View.VISIBLE);
                            if (onlyShowButton) {
                                showButton();
                            } else {
                                animateHeaderView(topRankingFinal, nearMeRankingFinal);
                            }
                        }
                    }).duration(250).playOn(toolbar), 600);
        } else {
            animateHeaderView(topRankingFinal, nearMeRankingFinal);
            Logger.d("league adapter notify");
        }
    }

    /**
     * Posting to headerView runs the bounce after the header has been laid out. When the 500 ms
     * bounce ends, the adapter receives whichever lists are non-null and refreshes, so rows appear
     * only after the podium. The button is shown last.
     */
    private void animateHeaderView(List<UserSerializer> topRankingFinal, List<UserSerializer> nearMeRankingFinal) {
        try {
            headerView.post(() -> YoYo.with(Techniques.BounceIn)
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

                            if (topRankingFinal != null)
                                adapter.setTopRanking(topRankingFinal);
                            if (nearMeRankingFinal != null)
                                adapter.setNearMeRanking(nearMeRankingFinal);
                            adapter.notifyDataSetChanged();
                            Logger.d("league adapter notify");
                            showButton();
                        }
                    }).duration(500).playOn(headerView));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the button row in once; later calls do nothing because the container is already
     * visible.
     */
    private void showButton() {
        if (buttonContainer.getVisibility() != View.VISIBLE) {
            YoYo.with(Techniques.FadeIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            buttonContainer.setVisibility(View.VISIBLE);
                        }
                    })
                    .duration(500)
                    .playOn(buttonContainer);
        }
    }

    /**
     * Reads the first notification tagged "action_league", stores its date for the share text and
     * returns its viewed flag. With no such notification, or if reading it throws, the method
     * returns true and no celebration runs.
     */
    private boolean showConfettiAnimation() {
        List<NotificationModel> leagueNotification = DataBaseManager.getInstance().getNotification("action_league");
        if (leagueNotification != null && leagueNotification.size() != 0) {
            try {
                date = GeneralHelper.getDateString(leagueNotification.get(0).getDate());
                return leagueNotification.get(0).isViewed();
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    /**
     * A placement of 1 to 3 starts the confetti two seconds later. Any lower placement marks the
     * league notification as seen at once so later visits skip this check. Users missing from the
     * map trigger nothing and leave the notification unviewed.
     */
    private void checkIfUserIsInTopRanking() {
        if (rankingUserDetails != null && rankingUserDetails.containsKey(profileId)) {
            RankingUserDetail userRanking = rankingUserDetails.get(profileId);
            if (userRanking.getPosition() < 4) {
                handler.postDelayed(() -> startConfettiAnimation(userRanking.getPrize()), 2000);
            } else {
                DataBaseManager.getInstance().updateNotificationSeenState("action_league", true);
            }
        }
    }

    /**
     * Builds two particle systems, each with up to 200 particles that live 5000 ms, emitting 30
     * per second from their anchors. The right side sprays across 90–160 degrees and the left
     * across 30–100 degrees. The notification is marked seen outside the try, so it is recorded
     * even if the particle setup throws. Emission stops after five seconds.
     */
    private void startConfettiAnimation(int prize) {
        try {
            rightConfetti = new ParticleSystem(getActivity(), 200, R.mipmap.confeti2, 5000);
            rightConfetti.setSpeedModuleAndAngleRange(0.11f, 0.52f, 90, 160);
            rightConfetti.setAcceleration(0.000017f, 89);
            rightConfetti.setRotationSpeed(144);
            rightConfetti.emit(rightConfettiView, 30);

            leftConfetti = new ParticleSystem(getActivity(), 200, R.mipmap.confeti3, 5000);
            leftConfetti.setSpeedModuleAndAngleRange(0.11f, 0.52f, 30, 100);
            leftConfetti.setAcceleration(0.000017f, 89);
            leftConfetti.setRotationSpeed(144);
            leftConfetti.setFadeOut(200, new AccelerateDecelerateInterpolator());
            leftConfetti.emit(leftConfettiView, 30);

            MediaHelper.getInstance().playSoundEffect(R.raw.win, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataBaseManager.getInstance().updateNotificationSeenState("action_league", true);
        handler.postDelayed(() -> stopConfettiAnimation(prize), 5000);
    }

    /**
     * Stopping emission lets particles already in the air finish; the coin dialog follows one
     * second later.
     */
    private void stopConfettiAnimation(final int userPrize) {
        try {
            rightConfetti.stopEmitting();
            leftConfetti.stopEmitting();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCoinDialog(userPrize);
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title joins the heading, a line separator and a description containing the prize and the
     * current coin total, both in Persian digits. Dismissing the dialog schedules the achievements
     * popup one second later.
     */
    private void showCoinDialog(int coinNum) {
        try {
            String coinTitle = getString(R.string.coin_dialog_title) + System.getProperty("line.separator") +
                    getString(R.string.coin_dialog_description, FontUtils.toPersianNumber(String.valueOf(coinNum)),
                            FontUtils.toPersianNumber(String.valueOf(DataBaseManager.getInstance().getCoinNum())));
            DialogHelper.showCoinDialog(getFragmentManager(), coinTitle,
                    4,
                    5000,
                    true,
                    true,
                    new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onDismissed() {
                            handler.postDelayed(() -> showLeagueAchievements(), 1000);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at the end of the celebration chain and shows nothing when no achievements were set.
     */
    private void showLeagueAchievements() {
        try {
            if (achievements != null) {
                DialogHelper.showAchievementPopup(getActivity(),
                        getFragmentManager(),
                        false,
                        achievements,
                        true,
                        true,
                        false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After 100 ms the list's drawing cache is copied into a new bitmap before caching is switched
     * off, because switching it off discards the cached bitmap. Only the list, including its
     * podium header, is captured.
     */
    private void takeScreenShot() {
        handler.postDelayed(() -> {
            listView.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(listView.getDrawingCache());
            listView.setDrawingCacheEnabled(false);
            saveScreenShotOnSD(b);
        }, 100);
    }

    /**
     * Writes the image to images/pellavo.png under the app cache directory, replacing any earlier
     * file, and shares it. PNG is lossless, so the quality value 100 has no effect. The share text
     * names the category and the date in Persian digits.
     */
    private void saveScreenShotOnSD(Bitmap b) {
        try {
            File folderPath = new File(getActivity().getCacheDir(), "images");
            folderPath.mkdirs();
            File imagePath = new File(folderPath, "pellavo" + ".png");
            FileOutputStream fos = new FileOutputStream(imagePath);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            if (TextUtils.isEmpty(date)) {
                date = GeneralHelper.getDateString(System.currentTimeMillis());
            }
            Category category = DataBaseManager.getInstance().getCategory(categoryId);
            GeneralHelper.shareResultScreenShot(getActivity(), imagePath, getString(R.string.share_league_result_description, category.getName(), FontUtils.toPersianNumber(date)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stops any emitters still running on return. onPause may have removed the scheduled stop,
     * which would otherwise leave them emitting.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rightConfetti != null && leftConfetti != null) {
            rightConfetti.stopEmitting();
            leftConfetti.stopEmitting();
        }
    }

    /**
     * Removes every pending handler step, including the delayed fetch, confetti start and stop,
     * dialogs and row animations that have not started yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The emitters are null when no celebration ran; the resulting exception is caught so
     * super.onDestroyView still runs.
     */
    @Override
    public void onDestroyView() {
        try {
            leftConfetti.stopEmitting();
            rightConfetti.stopEmitting();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Both name accessors return null for this screen.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getNameRes() {
        return null;
    }

    /**
     * Opens the profile of the tapped row's user. A failed cast or a null item is caught and
     * logged, so the tap does nothing.
     */
    public class OnRankingClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                UserSerializer finalResultUserSerializer = (UserSerializer) adapterView.getItemAtPosition(position);
                ((MainActivity) getActivity()).showProfileFragment(false, finalResultUserSerializer.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Section 0 holds the top three and section 1 holds the remaining users. count is how many
     * leading row positions get an entry animation: 8 by default, 20 on tablets and 7 on small
     * phones.
     */
    private class LeagueRankingAdapter extends SectionedBaseAdapter {

        private List<UserSerializer> topRanking;
        private List<UserSerializer> nearMeRanking;
        private int count = 8;

        public LeagueRankingAdapter() {
            topRanking = new ArrayList<>(0);
            nearMeRanking = new ArrayList<>(0);
            if (ViewUtils.isTablet(getActivity())) {
                count = 20;
            } else if (ViewUtils.isSmallPhone(getActivity())) {
                count = 7;
            }
        }

        @Override
        public UserSerializer getItem(int section, int position) {
            UserSerializer res;
            if (section == 0) {
                res = topRanking.get(position);
            } else {
                res = nearMeRanking.get(position);
            }
            return res;
        }

        /**
         * Section 1, position 5 gives 10005; ids stay distinct while a section has fewer than
         * 10000 rows.
         */
        @Override
        public long getItemId(int section, int position) {
            return section * 10000 + position;
        }

        /**
         * Returns no sections until the top list is set. It returns one section when the current
         * user is among the top three (the near-me section is then hidden) or when the near list
         * is empty. Otherwise it returns two.
         */
        @Override
        public int getSectionCount() {
            if (topRanking.size() == 0) {
                return 0;
            }

            for (UserSerializer userSerializer : topRanking) {
                try {
                    if (userSerializer.id == profileId) {
                        return 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (nearMeRanking.size() == 0) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getCountForSection(int section) {
            int res;
            if (section == 0) {
                res = topRanking.size();
            } else {
                res = nearMeRanking.size();
            }
            return res;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view tag. Every visual property is
         * set on each bind so that a recycled row shows no leftovers from its previous user.
         */
        @Override
        public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.row_ranking_list, null, false);
                holder = new ViewHolder();
                holder.root = ((RelativeLayout) convertView.findViewById(R.id.rankingListItem_root));
                holder.rankText = ((android.widget.TextView) convertView.findViewById(R.id.rankingListItem_rank));
                holder.displayNameText = ((android.widget.TextView) convertView.findViewById(R.id.rankingListItem_displayName));
                holder.scoreText = ((android.widget.TextView) convertView.findViewById(R.id.rankingListItem_score));
                holder.avatar = ((PicHolder) convertView.findViewById(R.id.rankingListItem_avatar));
                holder.medal = (android.widget.TextView) convertView.findViewById(R.id.rankingListItem_medal);
                holder.topRankText = (android.widget.TextView) convertView.findViewById(R.id.rankingListItem_topRank);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final UserSerializer user = getItem(section, position);
            // Reapplies position and rate from the current map, so a row reflects the map even if
            // the user object was filled earlier.
            if (rankingUserDetails.containsKey(user.getId())) {
                user.rank = rankingUserDetails.get(user.getId()).getPosition();
                user.rate = rankingUserDetails.get(user.getId()).getRate();
            }

            // Ranks below 4 use the large rank label and a gold, silver or bronze medal colour.
            // Other ranks use the plain label with its background cleared and the medal hidden.
            if (user.rank < 4) {
                holder.rankText.setVisibility(View.GONE);
                holder.topRankText.setVisibility(View.VISIBLE);
                holder.topRankText.setText(FontUtils.toPersianNumber(String.valueOf(user.rank)));
                switch (user.rank) {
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
                holder.rankText.setText(FontUtils.toPersianNumber(String.valueOf(user.rank)));
                holder.rankText.setBackgroundResource(0);
                holder.rankText.setTextColor(getResources().getColor(R.color.white));
                holder.medal.setVisibility(View.GONE);
            }
            holder.displayNameText.setText(user.getDisplayName());
            holder.scoreText.setText(FontUtils.toPersianNumber(getString(R.string.rankingScore, String.valueOf(user.rate))));
            if (!TextUtils.isEmpty(user.getAvatarLink()))
                ImageLoaderHelper.load(getActivity(), holder.avatar, user.getAvatarLink(), 0);
            else {
                holder.avatar.clearPhoto();
                holder.avatar.monsterPlaceHolder();
            }
            // The current user's row gets its own highlight before alternating shading is
            // considered; otherwise even positions are transparent and odd positions shaded.
            if (user.id == profileId) {
                holder.root.setBackgroundResource(R.color.rankingListItem_self);
            } else if (position % 2 == 0) {
                holder.root.setBackgroundResource(R.color.transparent);
            } else {
                holder.root.setBackgroundResource(R.color.rankingListItem_odd);
            }
            // A position animates the first time it is bound if it lies below count;
            // already-animated positions and positions at or beyond count are simply made visible.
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
         * Section 0 gets an empty View, so no header appears above the top three. Section 1
         * inflates the near-me header. A recycled view without a ViewHolder tag, such as that bare
         * View, is replaced by a fresh inflation.
         */
        @Override
        public View getSectionHeaderView(final int section, View convertView, ViewGroup parent) {
            SectionViewHolder holder = null;
            try {
                if (section == 0) {
                    return new View(getActivity());
                } else {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getActivity())
                                .inflate(R.layout.header_ranking_list, null, false);
                        holder = new SectionViewHolder();
                        holder.parent = ((FrameLayout) convertView.findViewById(R.id.parent));
                        holder.categoryIcon = (android.widget.TextView) convertView.findViewById(R.id.txtCategoryIcon);
                        holder.title = ((android.widget.TextView) convertView.findViewById(R.id.customTitleView_text));
                        convertView.setTag(holder);
                    } else {
                        holder = (SectionViewHolder) convertView.getTag();
                        if (holder == null) {
                            convertView = LayoutInflater.from(getActivity())
                                    .inflate(R.layout.header_ranking_list, null, false);
                            holder = new SectionViewHolder();
                            holder.parent = ((FrameLayout) convertView.findViewById(R.id.parent));
                            holder.categoryIcon = (android.widget.TextView) convertView.findViewById(R.id.txtCategoryIcon);
                            holder.title = ((android.widget.TextView) convertView.findViewById(R.id.customTitleView_text));
                            convertView.setTag(holder);
                        }
                    }
                    if (categoryId > 0) {
                        try {
                            Category category = DataBaseManager.getInstance().getCategory(categoryId);
                            // The category colour is stored without the leading "#". A value
                            // parseColor rejects throws, which is caught, and the title is still
                            // set.
                            int color = Color.parseColor("#" + category.getColor());
                            holder.categoryIcon.setText(category.getIcon());
                            ViewUtils.setBackgroundWithColor(getResources(), holder.categoryIcon, color, R.drawable.oval_shape_blue);
                            holder.categoryIcon.setVisibility(View.VISIBLE);
                            holder.categoryIcon.setOnClickListener(v -> {
                                Toaster.toast(getActivity(), getString(R.string.inWitchCategory, category.getName()));
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        holder.title.setText(R.string.nearMeRanking);
                    }
                    return convertView;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * These setters only swap the list references; the caller must refresh the adapter, as
         * animateHeaderView does.
         */
        public void setTopRanking(List<UserSerializer> topRanking) {
            this.topRanking = topRanking;
        }

        public void setNearMeRanking(List<UserSerializer> nearMeRanking) {
            this.nearMeRanking = nearMeRanking;
        }

        /**
         * Example: position 0 starts after 440 ms and position 7 after 720 ms, giving a top-down
         * cascade. The position is marked as animated when the animation is scheduled, so a rebind
         * before it starts does not schedule it again.
         */
        private void setAnimationToListItems(int position, final ViewHolder viewHolder) {
            handler.postDelayed(() -> YoYo.with(Techniques.FadeInDown)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            viewHolder.root.setVisibility(View.VISIBLE);
                        }
                    })
                    .duration(300)
                    .playOn(viewHolder.root), BASE_DELAY * (position + 1) + 400);
            isAnimated.put(position, true);
        }

        class ViewHolder {
            public RelativeLayout root;
            public PicHolder avatar;
            public android.widget.TextView rankText;
            public android.widget.TextView displayNameText;
            public android.widget.TextView scoreText;
            public android.widget.TextView medal;
            public android.widget.TextView topRankText;

        }

        class SectionViewHolder {
            public android.widget.TextView title;
            public android.widget.TextView categoryIcon;
            public FrameLayout parent;

        }
    }
}
