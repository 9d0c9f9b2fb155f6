/*
 * Binds a list of recent players into rows showing an avatar and a name; an item whose user name
 * equals SHOW_ALL is drawn as a "show all" tile instead of a player. Tapping a player opens a
 * choose dialog. Its first option fetches that user's info from the server, checks their app
 * version, block state and invite setting, and then lets the local user pick a category and start
 * a match. Its second option opens the player's profile. The first itemCount positions, sized from
 * how many avatar slots fit across the display, get a staggered bounce-in animation scheduled on a
 * shared Handler. Each position is recorded in isAnimated so it plays once, until clearItems
 * resets both.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Items come from BaseRecyclerAdapter through getItem and clear; this class adds binding, click
 * handling and the first-screen animation on top.
 */
public class RecentUserListAdapter extends BaseRecyclerAdapter<RecentPlayers, RecentUserListAdapter.RecentUserViewHolder> {
    /**
     * Milliseconds added per position to the animation start delay, so each later tile starts a
     * little later.
     */
    private static final int BASE_DELAY = 70;
    /**
     * Sentinel user name: a RecentPlayers item carrying this name is drawn as the show-all tile
     * rather than as a player.
     */
    public static final String SHOW_ALL = "showAdvanceSearch";
    private FragmentManager fragmentManager;
    private LayoutInflater inflater;
    /**
     * Positions whose entrance animation has already been scheduled, keyed by adapter position;
     * only clearItems empties it.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
    /**
     * Bound to the looper of the thread that builds the adapter; it runs the delayed animation
     * starts, and clearItems flushes it.
     */
    private Handler handler = new Handler();
    /**
     * The single loading dialog shown while a user lookup is in flight; it is null when none is
     * showing, so repeated taps reuse it instead of stacking dialogs.
     */
    private DialogFragment loadingDialog;
    private Context context;
    /**
     * Number of leading positions that animate; the constructor replaces the default of 3.
     */
    private int itemCount = 3;

    /**
     * The context must be an Activity, since it is cast here to read the display width and cast to
     * MainActivity in the click handlers.
     */
    public RecentUserListAdapter(Context context, FragmentManager fragmentManager, List<RecentPlayers> list) {
        super(list);
        this.context = context;
        this.fragmentManager = fragmentManager;
        inflater = LayoutInflater.from(context);
        int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        int requiredWidth = 2 * context.getResources().getDimensionPixelSize(R.dimen.global_padding_small) + context.getResources().getDimensionPixelSize(R.dimen.choose_play_mode_avatar_size);
        // Example: width 1080, small padding 16 and avatar 64 give requiredWidth 96; 1080/96 is 11
        // with 24 left over, and 24 is not above 48, so itemCount stays 11.
        itemCount = width / requiredWidth;
        if (width % requiredWidth > 3 * context.getResources().getDimensionPixelSize(R.dimen.global_padding_small)) {
            itemCount++;
        }
    }

    @Override
    public RecentUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        return new RecentUserViewHolder(inflater.inflate(R.layout.row_home_last_user, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecentUserViewHolder holder, final int position) {

        RecentPlayers recentPlayers = getItem(position);
        // Every item must have a non-null user name, since equals is called on it to spot the
        // sentinel.
        if (recentPlayers.getUserName().equals(SHOW_ALL)) {
            holder.userName.setText(context.getString(R.string.show_all_nearMe));
            holder.userAvatar.setVisibility(View.INVISIBLE);
            holder.showAllFriends.setVisibility(View.VISIBLE);
            holder.parent.setOnClickListener(view -> {
                // The golden package value is compared with the current clock; when it is not
                // later than now, the special package dialog is shown instead of the full
                // recent-players screen.
                if (DataBaseManager.getInstance().getProfile().getGoldenPackageTimeLeft() - System.currentTimeMillis() <= 0) {
                    DialogHelper.showSpecialPackageDialog(fragmentManager, 1);
                } else {
                    ((MainActivity) context).showRecentPlayers();
                }
            });
        } else {
            holder.userName.setText(recentPlayers.getUserName());
            holder.showAllFriends.setVisibility(View.INVISIBLE);
            holder.userAvatar.setVisibility(View.VISIBLE);
            holder.userAvatar.setCustomBackground(R.drawable.circle_black_trans);

            ImageLoaderHelper.load(context, holder.userAvatar, recentPlayers.getAvatar(), recentPlayers.getSex());

            // Each tap builds a fresh two-item choose dialog; the index the listener receives
            // follows the order the items were added, 0 for the invite and 1 for the profile.
            holder.parent.setOnClickListener(view -> {
                try {
                    List<ChooseDialogItem> anyMatch = new ArrayList<>();
                    anyMatch.add(
                            new ChooseDialogItem(context.getString(R.string.send_play_invite2), R.drawable.popup_btn_green_selector));

                    anyMatch.add(new ChooseDialogItem(context.getString(R.string.see_user_profile), R.drawable.popup_btn_blue_selector));

                    DialogHelper.showChooseDialog(fragmentManager, context.getString(R.string.what_do_u_want_to_do), anyMatch, (view12, parent, showAll, id) -> {

                        try {
                            // Guests get no action from either option; MainActivity.isNotGuest
                            // makes that decision.
                            if (((MainActivity) context).isNotGuest())
                                switch (showAll) {
                                    case 0: //play request

                                        getUserNewOneSignalIdAndStartPlay(recentPlayers.getUserId());

                                        break;

                                    case 1://show_profile
                                        try {
                                            ((MainActivity) context).showProfileFragment(false, recentPlayers.getUserId());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });


        }

        // Only the first itemCount positions animate; later positions skip the animation and have
        // their avatar and name shown at once.
        if (position < itemCount) {
            setAnimationToGridItems(position, holder);
        } else {
            holder.avatarContainer.setVisibility(View.VISIBLE);
            holder.userName.setVisibility(View.VISIBLE);
        }

        holder.userName.setEnabled(true);
        holder.userName.setSelected(true);
        holder.userName.requestFocus();
    }

    /**
     * After BASE_DELAY*(position+1)+800 ms the avatar container bounces in over 500 ms, and when
     * that ends the name fades down in over 200 ms. Each view is made visible at the start of its
     * own animation.
     */
    private void setAnimationToGridItems(final int position, final RecentUserViewHolder viewHolder) {
        try {
            if (!isAnimated.containsKey(position) || !isAnimated.get(position)) {

                handler.postDelayed(() -> {
                    try {
                        YoYo.with(Techniques.BounceIn).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                try {
                                    viewHolder.avatarContainer.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                try {
                                    // Chained in onAnimationEnd, so the name animation starts only
                                    // after the avatar bounce has finished.
                                    YoYo.with(Techniques.FadeInDown).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {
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
                        }).duration(500).playOn(viewHolder.avatarContainer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, (BASE_DELAY * (position + 1)) + 800);

                // Marked when the animation is scheduled, not when it runs, so rebinding the
                // position before the delay fires does not queue a second animation.
                isAnimated.put(position, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows or reuses the loading dialog and stops if userId is the local profile's own id;
     * otherwise it asks ServiceHelper for the user's info and decides in the callback whether a
     * match can be offered.
     */
    private void getUserNewOneSignalIdAndStartPlay(final int userId) {
        try {

            if (loadingDialog == null)
                loadingDialog = DialogHelper.showLoadingDialog(fragmentManager);

            Profile profile = DataBaseManager.getInstance().getProfile();

            // Tapping yourself gives a toast and closes the dialog without any network call.
            if (profile.getId() == (userId)) {
                Toaster.toast(context, context.getString(R.string.itIsYou));
                dismissDialog(loadingDialog);
                return;

            } else {
                // Both callback paths dismiss the loading dialog, so loadingDialog is null again
                // before the next tap.
                ServiceHelper.getInstance().getUserInfo(userId, new Callback<UserSerializer>() {
                    @Override
                    public void success(UserSerializer userInfo, Response response) {
                        try {
                            dismissDialog(loadingDialog);

                            // The checks run in order and the first match wins: app version below
                            // 3, then the other user having blocked this one, then invites
                            // disabled. The category picker is shown only when none of them apply.
                            if (userInfo.getAppData().getVer() < 3) {

                                Toaster.toast(context, context.getString(R.string.enemyAppVersionIsOld), Toast.LENGTH_LONG);

                                String message = context.getString(R.string.friend_app_version_old_description, profile.getDisplayName());

                                String title = context.getString(R.string.friend_app_version_old_title, profile.getDisplayName());

                                // The other user gets an update notification built from the local
                                // profile's display name, id and avatar, with the title prefixed
                                // by a fixed escaped character.
                                PushNotificationHelper.sendUpdateNotification(userInfo.getId(), userInfo.getGCMId(),
                                        profile.getId(), "\ud83c\udf81" + title, message, profile.getAvatarLink());

                            } else if (userInfo.getFriend().equals("block_me")) {
                                Toaster.toast(context, context.getString(R.string.otherUserBlockedMe_play, profile.getDisplayName()));

                            } else if (userInfo.getAppData().disablePlayInvite) {
                                Toaster.toast(context, context.getString(R.string.enemyDisablePlayInvite), Toast.LENGTH_LONG);

                            } else {
                                // The chosen category, the target id, the username and the GCM id
                                // go to MainActivity.startMultiPlayerMatch; the final false is
                                // passed through as it is.
                                DialogHelper.showSelectCategoryDialog(fragmentManager, (category) -> {
                                    ((MainActivity) context).startMultiPlayerMatch(category, userId,
                                            userInfo.getUsername(), userInfo.getGCMId(), false);

                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            Toaster.toast(context, context.getString(R.string.checkInternetConnectionAndRetry));
                            dismissDialog(loadingDialog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears loadingDialog whichever dialog is passed in; every caller in this adapter passes
     * loadingDialog itself.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Empties the list, forgets which positions have animated and drops pending animation starts,
     * then refreshes, so a refilled list animates its first positions again.
     */
    public void clearItems() {
        try {
            clear();
            isAnimated.clear();
            // Passing null removes every callback queued on this handler, so no animation
            // scheduled for the old data fires on a holder bound to new data.
            handler.removeCallbacksAndMessages(null);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the row's views once per inflated row; each id must exist in row_home_last_user.
     */
    public class RecentUserViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout parent;
        PicHolder userAvatar;
        FrameLayout avatarContainer;
        TextView userName;
        TextView showAllFriends;

        public RecentUserViewHolder(View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            avatarContainer = itemView.findViewById(R.id.avatar_container);
            userAvatar = itemView.findViewById(R.id.recent_user_avatar);
            showAllFriends = itemView.findViewById(R.id.show_all_friends);
            userName = itemView.findViewById(R.id.recent_user_name);
        }


    }
}
