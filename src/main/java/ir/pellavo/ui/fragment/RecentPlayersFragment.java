/*
 * Shows a grid of recent players read from the local database, and animates each cell into view
 * the first time its position is bound. Tapping an avatar opens a two-choice dialog. For
 * non-guests, the first choice fetches the player's info from the server and then does one of four
 * things: sends an update push, shows a toast, or opens a category picker that starts a
 * multiplayer match. The second choice opens the player's profile. A single loading-dialog
 * reference is shared between the request path and dismissDialog, which clears it so that a later
 * request shows a fresh dialog. The toolbar is shown in onCreate and hidden again in
 * onDestroyView.
 */
package ir.pellavo.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.model.ChooseDialogItem;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.db.RecentPlayers;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecentPlayersFragment extends SwitchableFragment {

    private GridView recentPlayerGrid;
    private DialogFragment loadingDialog;
    private Handler handler = new Handler();

    /**
     * The host is cast to MainActivity here and in several callbacks, so hosting this fragment in
     * any other activity throws ClassCastException.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        ((MainActivity) getActivity()).hideToolbarQuestionBtn();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_players, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recentPlayerGrid = (GridView) view.findViewById(R.id.recent_gridView);
        // The adapter gets the list DataBaseManager returns at view creation, and nothing in this
        // class reloads it afterwards.
        RecentPlayersAdapter adapter = new RecentPlayersAdapter(DataBaseManager.getInstance().getRecentPlayers());
        recentPlayerGrid.setAdapter(adapter);
    }

    /**
     * The loading dialog is created only when the field is null, so a second tap while one is
     * showing reuses it. If the id equals the stored profile's id, a toast is shown, the dialog is
     * dismissed and no request is sent. Otherwise the server reply decides the outcome in the
     * callback below.
     */
    private void getUserNewOneSignalIdAndStartPlay(final int id) {
        try {
            if (loadingDialog == null) {
                loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
            }
            final Profile myProfile = DataBaseManager.getInstance().getProfile();
            if (myProfile.getId() == id) {
                Toaster.toast(getActivity(), getString(R.string.itIsYou));
                dismissDialog(loadingDialog);
                return;
            }
            ServiceHelper.getInstance().getUserInfo(id, new Callback<UserSerializer>() {

                @Override
                public void success(UserSerializer userInfo, Response response) {
                    try {
                        dismissDialog(loadingDialog);
                        // The checks run in a fixed order: version first, then block status, then
                        // the invite setting. For example, a player reporting version 2 whose
                        // friend field is "block_me" still takes this update-push branch and never
                        // sees the block toast.
                        if (userInfo.getAppData().getVer() < 3) {
                            Toaster.toast(getActivity(), getString(R.string.enemyAppVersionIsOld), 1);
                            String detail = getString(R.string.friend_app_version_old_description, myProfile.getDisplayName());
                            String title = getString(R.string.friend_app_version_old_title, myProfile.getDisplayName());
                            // A fixed prefix is put in front of the localized title before it is
                            // sent as the push notification title.
                            String swollenTitle = "\ud83c\udf81" + title;
                            PushNotificationHelper.sendUpdateNotification(userInfo.getId(),
                                    userInfo.getGCMId(),
                                    myProfile.getId(),
                                    swollenTitle,
                                    detail,
                                    myProfile.getAvatarLink());
                        } else if (userInfo.getFriend().equals("block_me")) {
                            // Reached only when the version is 3 or higher. If getFriend returned
                            // null, the equals call above throws, and the catch below prints the
                            // exception, so no toast is shown.
                            Toaster.toast(getActivity(), getString(R.string.otherUserBlockedMe_play, myProfile.getDisplayName()));
                        } else {
                            // Checked only for players that passed the version and block checks.
                            // When set, the invite is refused with a toast and no category dialog
                            // opens.
                            if (userInfo.getAppData().disablePlayInvite) {
                                Toaster.toast(getActivity(), getString(R.string.enemyDisablePlayInvite), 1);
                            } else {
                                // The chosen category, the tapped id, and the fetched username and
                                // GCM id are passed to startMultiPlayerMatch with false as the
                                // last argument.
                                DialogHelper.showSelectCategoryDialog(getFragmentManager(),
                                        category -> {
                                            ((MainActivity) getActivity())
                                                    .startMultiPlayerMatch(category,
                                                            id,
                                                            userInfo.getUsername(),
                                                            userInfo.getGCMId(),
                                                            false);
                                        });
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // On any Retrofit failure the same connectivity toast is shown, whatever
                        // the cause of the error.
                        Toaster.toast(getActivity(), getString(R.string.checkInternetConnectionAndRetry));
                        dismissDialog(loadingDialog);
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
     * The parameter shadows the field, but a successful dismissal also nulls the field, so the
     * next request creates a new dialog. If dismiss throws, the field keeps its old value and that
     * dialog is reused.
     */
    private void dismissDialog(DialogFragment loadingDialog) {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
                this.loadingDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getNameRes() {
        // The title is resolved through the application context, so it does not depend on the
        // fragment being attached.
        return NinjaApp.getAppContext().getString(R.string.time_machine);
    }

    @Override
    public void onDestroyView() {
        // Undoes the showToolbar call made in onCreate.
        super.onDestroyView();
        ((MainActivity) getActivity()).hideToolbar();
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * itemCount is the number of leading positions that get the staggered entrance animation.
     * Positions at or beyond it are made visible immediately when bound.
     */
    public class RecentPlayersAdapter extends BaseAdapter {

        private static final int BASE_DELAY = 70;
        /**
         * Records, per position, whether an animation has already been scheduled, so scrolling
         * back to a position does not replay it.
         */
        private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
        private Handler handler = new Handler();
        int itemCount = 8;
        private LayoutInflater inflater;
        private List<RecentPlayers> recentUsers = new ArrayList<>();

        RecentPlayersAdapter(List<RecentPlayers> users) {
            this.recentUsers = users;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Tablets use a fixed 20. Phones use 4 × (display height / avatar size) with integer
            // division. For example, a height of 1920 px and an avatar size of 240 px give 4 × 8 =
            // 32 animated positions.
            if (ViewUtils.isTablet(getActivity())) {
                itemCount = 20;
            } else {
                int activityHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
                int avatarSize = getResources().getDimensionPixelSize(R.dimen.achievement_image_Size);
                itemCount = 4 * (activityHeight / avatarSize);
            }
        }

        @Override
        public int getCount() {
            // If recentUsers is null, size throws, and the catch reports 0 so the grid shows
            // nothing.
            try {
                return recentUsers.size();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public RecentPlayers getItem(int i) {
            return this.recentUsers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            try {
                // A recycled view brings its ViewHolder in its tag. A new row is inflated without
                // a parent and gets a holder attached via setTag, so later binds skip the
                // findViewById lookups.
                if (view != null) {
                    viewHolder = (ViewHolder) view.getTag();
                } else {
                    viewHolder = new ViewHolder();
                    view = inflater.inflate(R.layout.row_recent_user, null, false);

                    viewHolder.parent = (RelativeLayout) view.findViewById(R.id.parent);
                    viewHolder.avatarContainer = (FrameLayout) view.findViewById(R.id.avatar_container);
                    viewHolder.userAvatar = (PicHolder) view.findViewById(R.id.recent_user_avatar);
                    viewHolder.showAllFriends = (TextView) view.findViewById(R.id.show_all_friends);
                    viewHolder.userName = (TextView) view.findViewById(R.id.recent_user_name);

                    view.setTag(viewHolder);
                }
                final RecentPlayers targetUser = getItem(position);
                viewHolder.userName.setText(targetUser.getUserName());
                // These visibility and background settings are reapplied on every bind, so a
                // recycled row starts in the same state as a new one.
                viewHolder.showAllFriends.setVisibility(View.INVISIBLE);
                viewHolder.userAvatar.setVisibility(View.VISIBLE);
                viewHolder.userAvatar.setCustomBackground(R.drawable.game_avatar_bg);

                ImageLoaderHelper.load(getActivity(), viewHolder.userAvatar, targetUser.getAvatar(), targetUser.getSex());
                // The listener is replaced on every bind, so it always captures the targetUser for
                // the current position rather than the one the recycled view last showed.
                viewHolder.avatarContainer.setOnClickListener(v -> {
                    try {
                        List<ChooseDialogItem> menu = new ArrayList<>();
                        menu.add(new ChooseDialogItem(getString(R.string.send_play_invite2), R.drawable.popup_btn_green_selector));
                        menu.add(new ChooseDialogItem(getString(R.string.see_user_profile), R.drawable.popup_btn_blue_selector));
                        DialogHelper.showChooseDialog(getFragmentManager(),
                                getString(R.string.what_do_u_want_to_do),
                                menu,
                                (adapterView, view1, i, id) -> {
                                    try {
                                        // Both choices are gated by isNotGuest, so for a guest a
                                        // tap on either item does nothing here. Index 0 and index
                                        // 1 follow the order in which the menu items were added
                                        // above.
                                        if (((MainActivity) getActivity()).isNotGuest()) {
                                            switch (i) {
                                                case 0:
                                                    getUserNewOneSignalIdAndStartPlay(targetUser.getUserId());
                                                    break;
                                                case 1:
                                                    try {
                                                        ((MainActivity) getActivity()).showProfileFragment(false, targetUser.getUserId());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // Only positions below itemCount go through the delayed animation. Later positions
                // have both views set visible at once.
                if (position < itemCount) {
                    setAnimationToGridItems(position, viewHolder);
                } else {
                    viewHolder.avatarContainer.setVisibility(View.VISIBLE);
                    viewHolder.userName.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }


        /**
         * Schedules at most one animation per position. The delay is 70 × (position + 1) + 800 ms,
         * so position 0 waits 870 ms and position 3 waits 1080 ms, giving a 70 ms stagger. A 500
         * ms BounceIn on the avatar container then chains, at its end, into a 200 ms FadeInDown on
         * the name. Each step makes its view visible when that step's animation starts.
         */
        private void setAnimationToGridItems(final int position, final ViewHolder viewHolder) {
            try {
                // containsKey is checked first because get returns null for an unseen position,
                // and unboxing that null would throw.
                if (!isAnimated.containsKey(position) || !isAnimated.get(position)) {
                    handler.postDelayed(() -> {
                        try {
                            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    try {
                                        viewHolder.avatarContainer.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        YoYo.with(Techniques.FadeInDown).withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                try {
                                                    viewHolder.userName.setVisibility(View.VISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).duration(200)
                                                .playOn(viewHolder.userName);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                                    .duration(500)
                                    .playOn(viewHolder.avatarContainer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, BASE_DELAY * (position + 1) + 800);
                    // The position is marked as soon as the runnable is posted, not when it runs,
                    // so a rebind during the delay does not post a second animation.
                    isAnimated.put(position, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Caches the row's child views so they are looked up once per inflated row.
         */
        class ViewHolder {
            RelativeLayout parent;
            FrameLayout avatarContainer;
            PicHolder userAvatar;
            TextView userName;
            TextView showAllFriends;
        }
    }
}
