/*
 * Feeds a list of recent friends, each row showing a name and avatar, and opens a two-choice
 * dialog when a row is tapped. The first rows that fit on screen bounce in one after another, each
 * position at most once for the adapter's life, tracked in isAnimated and scheduled on handler.
 * Choosing the invite fetches the friend's user info from ServiceHelper. Depending on their app
 * version, block status and invite setting, it then either toasts a reason or opens a category
 * picker that starts a multiplayer match through MainActivity. A single loadingDialog field is
 * shared between the request and its callbacks.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.model.ChooseDialogItem;
import ir.pellavo.model.db.Friend;
import ir.pellavo.model.db.Profile;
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

public class LastFriendsAdapter extends BaseAdapter {

    /**
     * Positions whose entrance animation has been scheduled. Entries are only ever set to true, so
     * each position animates at most once even when its row is bound again.
     */
    private HashMap<Integer, Boolean> isAnimated = new HashMap<>();
    /**
     * Created on the thread that constructs the adapter, so the delayed animations run on that
     * thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * How many leading positions get the entrance animation. Both constructor branches replace
     * this starting value.
     */
    private int itemCount = 12;
    private static final int BASE_DELAY = 70;

    private List<Friend> lastFriends;
    private Context context;
    private LayoutInflater inflater;
    private FragmentManager fragmentManager;
    /**
     * Held while a user-info request is running. A non-null value means a dialog is already
     * showing, so another tap reuses it instead of opening a second one.
     */
    private DialogFragment loadingDialog;


    /**
     * The context must be an Activity, since it is cast to one here and in the click handlers.
     */
    public LastFriendsAdapter(Context context, FragmentManager fragmentManager, List<Friend> lastFriends) {

        this.context = context;
        this.fragmentManager = fragmentManager;
        this.lastFriends = lastFriends;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Activity activity = (Activity) context;
        // Phones get three times the number of whole rows that fit in the display height, a row
        // being two paddings plus the image, percent bar and title heights. For example, a 1920 px
        // display with a 320 px row gives 3 * (1920 / 320) = 18, and integer division drops any
        // partial row.
        if (ViewUtils.isTablet(activity)) itemCount = 20;
        else
            itemCount = 3 * (activity.getWindowManager().getDefaultDisplay().getHeight() / (2 * context.getResources().getDimensionPixelSize(R.dimen.global_padding) +
                    context.getResources().getDimensionPixelSize(R.dimen.achievement_image_Size) +
                    context.getResources().getDimensionPixelSize(R.dimen.achievement_percentBar_height) +
                    context.getResources().getDimensionPixelSize(R.dimen.achievement_title_height)));
    }

    @Override
    public int getCount() {
        return lastFriends.size();
    }

    @Override
    public Friend getItem(int position) {
        return lastFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new view is inflated only when no recycled one is passed in, and its child views are
        // cached in a ViewHolder stored as the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.row_last_friend_list, null, false);
            holder.txtTitle = (TextView) view.findViewById(R.id.lastFriend_title);
            holder.imgIcon = (PicHolder) view.findViewById(R.id.lastFriend_image);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Friend friend = lastFriends.get(position);
        holder.txtTitle.setText(friend.getName());
        ImageLoaderHelper.load(context, holder.imgIcon, friend.getAvatarLink(), friend.getSex());

        // The listener is attached again on every bind, so a recycled view acts on the friend now
        // at this position, captured in the final local.
        view.setOnClickListener(v -> {
            try {
                List<ChooseDialogItem> dialogItems = new ArrayList<>();
                dialogItems.add(new ChooseDialogItem(context.getString(R.string.send_play_invite2), R.drawable.popup_btn_green_selector));
                dialogItems.add(new ChooseDialogItem(context.getString(R.string.see_user_profile), R.drawable.popup_btn_blue_selector));

                // The cases follow the order in which dialogItems was filled: 0 is the play invite
                // and 1 is the profile.
                DialogHelper.showChooseDialog(fragmentManager, context.getString(R.string.what_do_u_want_to_do), dialogItems, (dialogParent, itemView, which, id) -> {
                    try {
                        switch (which) {
                            case 0:
                                getUserNewOneSignalIdAndStartPlay(friend.getUserId());
                                break;
                            case 1:
                                ((MainActivity) context).showProfileFragment(false, friend.getUserId());
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Rows at or beyond itemCount are made visible at once. Rows below it depend on
        // setAnimationToGridItems, which sets the icon and title visible when each animation
        // starts.
        if (position < itemCount) setAnimationToGridItems(position, holder);
        else {
            holder.imgIcon.setVisibility(View.VISIBLE);
            holder.txtTitle.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void setAnimationToGridItems(int position, final ViewHolder viewHolder) {
        if (!isAnimated.containsKey(position) || !isAnimated.get(position)) {
            // Each row waits (position + 1) * 70 + 800 ms, so position 0 starts at 870 ms and
            // position 5 at 1220 ms. The icon bounces in for 500 ms, and when that ends the title
            // fades in for 300 ms.
            handler.postDelayed(() -> YoYo.with(Techniques.BounceIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            viewHolder.imgIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            YoYo.with(Techniques.FadeIn)
                                    .withListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(final Animator animation2) {
                                            viewHolder.txtTitle.setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .duration(300)
                                    .playOn(viewHolder.txtTitle);
                        }
                    }).duration(500).playOn(viewHolder.imgIcon), (position + 1) * BASE_DELAY + 800);
            // Marked right after scheduling rather than when the animation runs, so a rebind
            // before the delay expires does not post a second animation.
            isAnimated.put(position, true);
        }
    }


    /**
     * Shows the loading dialog, then checks locally and then remotely whether this friend can be
     * invited. The dialog is dismissed in the self check, at the start of success, and in failure.
     */
    private void getUserNewOneSignalIdAndStartPlay(int userId) {
        try {
            if (loadingDialog == null) loadingDialog = DialogHelper.showLoadingDialog(fragmentManager);

            final Profile profile = DataBaseManager.getInstance().getProfile();

            // Inviting yourself is refused before any network call is made.
            if (profile.getId() == userId) {
                dismissDialog(loadingDialog);
                Toaster.toast(context, context.getString(R.string.itIsYou));
                return;
            }

            ServiceHelper.getInstance().getUserInfo(userId, new Callback<UserSerializer>() {
                @Override
                public void success(UserSerializer userSerializer, Response response) {
                    try {
                        dismissDialog(loadingDialog);

                        // The checks run in this order. An app version below 3 is handled first,
                        // so such a friend gets an update push even if they blocked you or turned
                        // invites off; then a block, then disabled invites. Only when all three
                        // pass does the category picker open.
                        if (userSerializer.getAppData().getVer() < 3) {
                            Toaster.toast(context, context.getString(R.string.enemyAppVersionIsOld), Toast.LENGTH_LONG);
                            String description = context.getString(R.string.friend_app_version_old_description, profile.getDisplayName());
                            PushNotificationHelper.sendUpdateNotification(userSerializer.getId(), userSerializer.getGCMId(), profile.getId(),
                                    "\uD83C\uDF81" + context.getString(R.string.friend_app_version_old_title, profile.getDisplayName()),
                                    description, profile.getAvatarLink());

                        } else if (userSerializer.getFriend().equals("block_me")) {
                            Toaster.toast(context, context.getString(R.string.otherUserBlockedMe_play, profile.getDisplayName()));
                        } else if (userSerializer.getAppData().disablePlayInvite) {
                            Toaster.toast(context, context.getString(R.string.enemyDisablePlayInvite), Toast.LENGTH_LONG);
                        } else {
                            // The chosen category, the friend's id, username and GCM id are passed
                            // on to MainActivity.startMultiPlayerMatch.
                            DialogHelper.showSelectCategoryDialog(fragmentManager, category -> ((MainActivity) context).startMultiPlayerMatch(
                                    category, userId, userSerializer.getUsername(), userSerializer.getGCMId(), false));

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
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * loadingDialog is cleared only after dismiss returns normally. If dismiss throws, the field
     * keeps the old dialog and later invites reuse it instead of showing a new one.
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

    class ViewHolder {
        private TextView txtTitle;
        private PicHolder imgIcon;
    }
}
