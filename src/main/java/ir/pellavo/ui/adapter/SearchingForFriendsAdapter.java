/*
 * Shows user search results in a paged list, and tapping a row offers two choices: invite that
 * user to a multiplayer match, or open their profile. An invite first fetches the other user's
 * info from the server through checkEnemyAppVersion, retrying on failure. It then either shows a
 * warning (app version too old, blocked, invites disabled) or asks for a category and starts the
 * match through MainActivity. State carried between taps includes the ids already found outdated,
 * a retry counter, the current loading dialog and a flag recording whether the last choice opened
 * a profile. Both choices cast the context to MainActivity.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paging.listview.PagingBaseAdapter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.OnDialogShowed;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.model.ChooseDialogItem;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.SearchUserSerializer;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.RetrofitErrorModel;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.FontUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchingForFriendsAdapter extends PagingBaseAdapter<SearchUserSerializer> {
    /**
     * Set to true when the profile option is chosen and to false when the invite option is chosen;
     * it is public so outside code can read which way the last choice went.
     */
    public boolean isGoingToUserProfile = false;
    /**
     * User ids whose server-reported app version was below 3; ids are only ever added, so a later
     * invite to one of them shows the warning at once without any request.
     */
    private List<Integer> oldUsers = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * loadingDialog is replaced on each fetch attempt, and every retry dismisses the old one
     * before a new one is shown.
     */
    private DialogFragment sendFriendRequestDialog, loadingDialog;
    private FragmentManager fragmentManager;
    /**
     * Counts failed user-info fetches for the current invite; it is reset when the invite option
     * is picked and again after the retries run out.
     */
    private int checkEnemyAppVersionRetry = 0;

    /**
     * The fragment manager passed here hosts every dialog this adapter shows.
     */
    public SearchingForFriendsAdapter(Context context, FragmentManager _fragmentManager) {
        this.context = context;
        fragmentManager = _fragmentManager;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // items is the list held by PagingBaseAdapter.
        return items.size();
    }

    @Override
    public SearchUserSerializer getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returning the user id gives each row a stable identity that follows the user, not the
        // row position.
        return items.get(position).getUserId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then recycled, with their child views cached in a ViewHolder
        // stored as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_search_friend, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SearchUserSerializer item = getItem(position);
        // Rows are striped by position: rows 0, 2, 4 are transparent and rows 1, 3, 5 use the
        // odd-row color.
        if (position % 2 == 0) {
            holder.parent.setBackgroundResource(R.color.transparent);
        } else {
            holder.parent.setBackgroundResource(R.color.rankingListItem_odd);
        }

        ImageLoaderHelper.load(context, holder.avatar, item.getAvatar(), item.getSex());
        holder.displayName.setText(item.getFullName());
        holder.cityName.setText(item.getLocation());
        // The coin count is shown in Persian digits, so 120 is converted before display.
        holder.coinNum.setText(FontUtils.toPersianNumber(String.valueOf(item.getCoin())));

        // The listener is set again on every bind so that a recycled row acts on the user it
        // currently shows, not the one it showed before.
        holder.parent.setOnClickListener(v -> showChooseDialog(item.getUserId()));
        return convertView;
    }

    /**
     * Allows items to be null, and any exception is only printed.
     */
    public void clear() {
        try {
            if (items != null) items.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the adapter's own backing list, so changes made through it show up after
     * notifyDataSetChanged.
     */
    public List<SearchUserSerializer> getAllItems() {
        return this.items;
    }

    /**
     * The two options are added in a fixed order, and the switch below depends on it: position 0
     * is the invite and position 1 is the profile.
     */
    private void showChooseDialog(int userId) {
        try {
            List<ChooseDialogItem> dialogItems = new ArrayList<>();
            ChooseDialogItem itemSendMessageRequest = new ChooseDialogItem(context.getString(R.string.send_play_invite2), R.drawable.popup_btn_green_selector);
            ChooseDialogItem itemGoToUser = new ChooseDialogItem(context.getString(R.string.see_user_profile), R.drawable.popup_btn_blue_selector);
            dialogItems.add(itemSendMessageRequest);
            dialogItems.add(itemGoToUser);

            // An OnDialogShowed event is posted before the choice dialog opens, so subscribers
            // hear of it first.
            EventBus.getDefault().post(new OnDialogShowed());
            DialogHelper.showChooseDialog(fragmentManager, context.getString(R.string.what_do_u_want_to_do), dialogItems,
                    (AdapterView<?> adapterView, View clickedView, int position, long id) -> {
                        switch (position) {
                            case 0:
                                try {
                                    // The counter is reset so that each new invite gets the full
                                    // set of retries.
                                    checkEnemyAppVersionRetry = 0;
                                    // Users already known to be outdated get the warning straight
                                    // away and no network call is made.
                                    if (oldUsers != null && oldUsers.contains(userId)) {
                                        Toaster.toast(context, context.getString(R.string.enemyAppVersionIsOld), 1);
                                    } else {
                                        checkEnemyAppVersion(userId);
                                    }
                                    isGoingToUserProfile = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                try {
                                    ((MainActivity) context).showProfileFragment(false, userId);
                                    isGoingToUserProfile = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the target user's info and decides whether a match can start; failures call this
     * method again until the retry limit is reached.
     */
    private void checkEnemyAppVersion(int id) {
        try {
            final Profile profile = DataBaseManager.getInstance().getProfile();
            // Choosing yourself ends the flow here with a toast, before any loading dialog or
            // request.
            if (profile.getId() == id) {
                Toaster.toast(context, context.getString(R.string.itIsYou));
                return;
            }
            try {
                loadingDialog = DialogHelper.showLoadingDialog(fragmentManager);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ServiceHelper.getInstance().getUserInfo(id, new Callback<UserSerializer>() {
                @Override
                public void success(UserSerializer otherUserProfile, Response response) {
                    try {
                        dismissDialog(loadingDialog);
                        // Checks run in order and the first match wins: version, then block, then
                        // invites disabled. A version of 2, for example, shows the warning toast,
                        // sends the user an update notification and records their id in oldUsers.
                        if (otherUserProfile.getAppData().getVer() < 3) {
                            Toaster.toast(context, context.getString(R.string.enemyAppVersionIsOld), 1);

                            String message = context.getString(R.string.friend_app_version_old_description, profile.getDisplayName());
                            String title = context.getString(R.string.friend_app_version_old_title, profile.getDisplayName());
                            String gift = "\uD83C\uDF81";
                            // The notification is addressed by the other user's id and GCM id and
                            // carries our id, a title prefixed with the gift string, the message
                            // and our avatar link.
                            PushNotificationHelper.sendUpdateNotification(otherUserProfile.getId(), otherUserProfile.getGCMId(), profile.getId(), gift + title, message, profile.getAvatarLink());

                            if (oldUsers == null) {
                                oldUsers = new ArrayList<>();
                            }
                            oldUsers.add(id);
                        } else if (otherUserProfile.getFriend().equals("block_me")) {
                            Toaster.toast(context, context.getString(R.string.otherUserBlockedMe_play, otherUserProfile.getDisplayName()));
                        } else if (otherUserProfile.getAppData().disablePlayInvite) {
                            Toaster.toast(context, context.getString(R.string.enemyDisablePlayInvite), 1);
                        } else {
                            // Only a user who passes all checks gets here; the chosen category,
                            // target id, username and GCM id are passed to startMultiPlayerMatch.
                            DialogHelper.showSelectCategoryDialog(fragmentManager, categoryId -> {
                                ((MainActivity) context).startMultiPlayerMatch(categoryId, id, otherUserProfile.getUsername(), otherUserProfile.getGCMId(), false);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // retry up to three times before reporting a connection problem
                    if (checkEnemyAppVersionRetry < 3) {
                        try {
                            // Across failures the counter goes 0 to 1 to 2 to 3, so the fourth
                            // failure falls to the else branch; with the first call that makes
                            // four requests in total.
                            checkEnemyAppVersionRetry += 1;
                            dismissDialog(loadingDialog);
                            checkEnemyAppVersion(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The counter is reset so that the next call to this method starts with a
                        // fresh retry count.
                        checkEnemyAppVersionRetry = 0;
                        try {
                            Toaster.toast(context, context.getString(R.string.checkInternetConnectionAndRetry));
                            dismissDialog(loadingDialog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a loading dialog and sends the request; on success it shows a toast and dismisses both
     * the loading dialog and sendFriendRequestDialog.
     */
    private void sendFriendRequest(int userId, String message) {
        final DialogFragment loadingDialog = DialogHelper.showLoadingDialog(fragmentManager);
        ServiceHelper.getInstance().sendFriendRequest(userId, message, new Callback<FriendRequestResponse>() {

            @Override
            public void success(FriendRequestResponse friendRequestResponse, Response response) {
                try {
                    Toaster.toast(context, context.getString(R.string.friend_request_sent));
                    dismissDialog(loadingDialog);
                    dismissDialog(sendFriendRequestDialog);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A forbidden error is expected to carry a RetrofitErrorModel as its cause, and
                // its error code picks the toast; codes other than the three listed show nothing.
                if (RetrofitErrorHandler.isForbiddenError(error)) {
                    try {
                        RetrofitErrorModel errorModel = (RetrofitErrorModel) error.getCause();
                        switch (errorModel.getError()) {
                            case "request_limit": {
                                Toaster.toast(context, context.getString(R.string.friend_request_limit_desc));
                                break;
                            }
                            case "already_friend": {
                                Toaster.toast(context, context.getString(R.string.friend_request_already_friend));
                                break;
                            }
                            case "pending": {
                                Toaster.toast(context, context.getString(R.string.friend_request_pending_desc));
                                break;
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Toaster.toast(context, context.getString(R.string.server_connecting_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Accepts null, and an exception from dismiss is only printed.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    private static class ViewHolder {
        public RelativeLayout parent;
        public PicHolder avatar;
        public TextView displayName;
        public TextView cityName;
        public TextView coinNum;

        public ViewHolder(View view) {
            parent = (RelativeLayout) view.findViewById(R.id.parent);
            avatar = (PicHolder) view.findViewById(R.id.userImage);
            displayName = (TextView) view.findViewById(R.id.userName);
            cityName = (TextView) view.findViewById(R.id.userLocation);
            coinNum = (TextView) view.findViewById(R.id.userCoin);
        }
    }
}
