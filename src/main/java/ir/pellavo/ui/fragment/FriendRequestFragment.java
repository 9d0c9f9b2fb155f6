/*
 * Shows a list of incoming friend requests and lets the user approve or reject each one against
 * the server. Loading starts when the view is built, and `getReceivedFriendRequest` fills the
 * shared `friendRequestList` that the inner adapter reads. Each approve or reject adds the user id
 * to `onProgressRequests` until the server answers, so recycled rows keep showing a spinner. After
 * each successful call the request is faded out through `updateAdapter`, the stored profile
 * counters are adjusted, and an `UpdateFriendList` event is posted. When the list runs empty, a
 * no-data page is shown and a `SwitchTab` event is posted.
 */
package ir.pellavo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.SwitchTab;
import ir.pellavo.event.UpdateFriendList;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.db.Friend;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment hosted by `MainActivity`: the toolbar calls and the profile navigation all cast
 * `getActivity()` to it, inside try blocks that only print the exception.
 */
public class FriendRequestFragment extends SwitchableFragment {


    /**
     * Values for `friendRequestType`; only the received value triggers a server load in
     * `getFriendRequestsFromServer`.
     */
    public static final int RECEIVED_FRIEND_REQUEST_TYPE = 1;
    public static final int SENT_FRIEND_REQUEST_TYPE = 2;
    /**
     * Backing data for the adapter, which reads this field directly. Replacing it, as a successful
     * load does, only shows up once a new adapter is set.
     */
    private List<UserSerializer> friendRequestList;
    private FriendRequestAdapter adapter;
    private ListView friendRequestListView;
    private NoDataPage noDataPage;
    private ProgressView loadingProgress;
    /**
     * User ids whose approve or reject call has not yet answered. `getView` checks it so that a
     * row stays in its loading state even after the row view is recycled.
     */
    private List<Integer> onProgressRequests = new ArrayList<>();
    /**
     * Must be set before the view is created, because `initViews` loads data based on it.
     */
    private int friendRequestType = RECEIVED_FRIEND_REQUEST_TYPE;
    /**
     * When true, the fragment shows the toolbar with a close button and reports the friend-request
     * title instead of the friends title.
     */
    private boolean standAlone = false;

    /**
     * Starts with an empty list so the adapter's `getCount` works before any server data arrives.
     */
    public FriendRequestFragment() {
        friendRequestList = new ArrayList<>();
    }

    /**
     * Read only when loading starts, so a later change has no effect until the next load or retry.
     */
    public void setFriendRequestType(int friendRequestType) {
        this.friendRequestType = friendRequestType;
    }

    public void setStandAlone(boolean standAlone) {
        this.standAlone = standAlone;
    }

    @Override
    public String getName() {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        try {
            // Runs before `initViews`, so the toolbar state is set before the list starts loading;
            // a host that is not `MainActivity` only prints the cast exception.
            if (standAlone){
                ((MainActivity) getActivity()).showToolbar();
                ((MainActivity) getActivity()).showToolbarCloseBtn();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews(view);
        return view;
    }

    /**
     * Picks the tab or title text from the application context, so it does not depend on this
     * fragment being attached.
     */
    @Override
    public String getNameRes() {
        if (standAlone)
            return NinjaApp.getInstance().getString(R.string.friend_request);
        return NinjaApp.getInstance().getApplicationContext().getString(R.string.friends);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Undoes only the close button added in `onCreateView`; the toolbar itself is left
            // shown.
            if (standAlone)
                ((MainActivity) getActivity()).hideToolbarCloseBtn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views, prepares the empty page, starts the first load and wires row taps to the
     * profile screen.
     */
    private void initViews(View view) {

        friendRequestListView = (ListView) view.findViewById(R.id.notificationList);
        noDataPage = (NoDataPage) view.findViewById(R.id.noData);
        Typeface iconFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_material));
        noDataPage.setIconTypeface(iconFont);
        noDataPage.setIcon(R.string.icon_material_add_friend);
        noDataPage.setText(getString(R.string.no_friend_request));
        // The retry button is hidden here, but its text and click listener are still set, so
        // showing the button later makes it reload via `getFriendRequestsFromServer`.
        noDataPage.hideButton();
        noDataPage.hideCustomButtonIcon();
        noDataPage.setButtonText(getString(R.string.retry));
        noDataPage.setButtonClickListener(view1 -> getFriendRequestsFromServer());
        loadingProgress = (ProgressView) view.findViewById(R.id.progress);
        // The load starts before the item click listener is attached, but callbacks arrive later,
        // so the order does not matter for taps.
        getFriendRequestsFromServer();
        // Opens the profile of the tapped request's user by id. `adapter` stays null until a
        // non-empty load, but no rows exist before then.
        friendRequestListView.setOnItemClickListener((adapterView, view1, position, l) -> {
            try {
                if (!TextUtils.isEmpty(adapter.getItem(position).getInvitationMessage()))
                    ((MainActivity) getActivity()).showProfileFragment(false, adapter.getItem(position).getId());
                else
                    ((MainActivity) getActivity()).showProfileFragment(false, adapter.getItem(position).getId());

            } catch (Exception e) {
                e.printStackTrace();
            }
        });


    }

    /**
     * Null-safe; any exception from the widget is printed, not thrown, so callbacks on a destroyed
     * view do not crash.
     */
    private void startProgress(ProgressView progress) {
        try {
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
                progress.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses `INVISIBLE` rather than `GONE`, so the spinner keeps its layout space and the list does
     * not shift.
     */
    private void stopProgress(ProgressView progress) {
        try {
            if (progress != null) {
                progress.stop();
                progress.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the received type is loaded; with the sent type, nothing is requested and the list
     * stays empty.
     */
    private void getFriendRequestsFromServer() {
        if (friendRequestType == RECEIVED_FRIEND_REQUEST_TYPE)
            getReceivedFriendRequest();

    }

    /**
     * Fetches the pending requests, then either fills the list or shows the empty page, and in
     * both cases syncs the stored request count.
     */
    private void getReceivedFriendRequest() {
        startProgress(loadingProgress);
        ServiceHelper.getInstance().getFriendRequests(new Callback<List<UserSerializer>>() {
            @Override
            public void success(List<UserSerializer> userSerializers, Response response) {
                stopProgress(loadingProgress);
                try {
                    // A null or empty response is treated the same as "no requests" and goes to
                    // the else branch.
                    if (userSerializers != null && userSerializers.size() > 0) {
                        noDataPage.setVisibility(View.INVISIBLE);
                        // Requests with an invitation message are placed first before the list is
                        // shown.
                        friendRequestList = sortRequestByInvitaionMessage(userSerializers);
                        adapter = new FriendRequestAdapter();
                        friendRequestListView.setAdapter(adapter);
                        // The stored count is set to the server's size, not incremented, so it
                        // resyncs with the server on every load.
                        Profile profile = DataBaseManager.getInstance().getProfile();
                        profile.setFriendRequestCount(userSerializers.size());
                        DataBaseManager.getInstance().updateProfile(profile);
                    } else {
                        // Re-applies the empty-page icon, font and text because a failed load may
                        // have shown the page with other content earlier.
                        Typeface iconFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_material));
                        noDataPage.setIconTypeface(iconFont);
                        noDataPage.setIcon(R.string.icon_material_add_friend);
                        noDataPage.setText(getString(R.string.no_friend_request));
                        noDataPage.hideButton();
                        noDataPage.setVisibility(View.VISIBLE);
                        Profile profile = DataBaseManager.getInstance().getProfile();
                        profile.setFriendRequestCount(0);
                        DataBaseManager.getInstance().updateProfile(profile);
                    }
                    // Posted with null on both the filled and empty paths so listeners refresh
                    // without a specific user.
                    EventBus.getDefault().post(new UpdateFriendList(null));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    stopProgress(loadingProgress);
                    noDataPage.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Requests carrying an invitation message are moved to the front.
    private List<UserSerializer> sortRequestByInvitaionMessage(List<UserSerializer> userSerializers) {
        // Null or empty input returns a fresh empty list rather than the argument.
        if (userSerializers == null || userSerializers.size() == 0)
            return new ArrayList<>();
        List<UserSerializer> userdWithMessage = new ArrayList<>();
        // A message holder is inserted at index 0 and others are appended, so message holders come
        // out in reverse arrival order. For example, A(msg), B, C(msg), D becomes C, A, B, D.
        for (int i = 0; i < userSerializers.size(); i++) {
            if (!TextUtils.isEmpty(userSerializers.get(i).getInvitationMessage()))
                userdWithMessage.add(0, userSerializers.get(i));
            else
                userdWithMessage.add(userSerializers.get(i));
        }
        return userdWithMessage;
    }

    /**
     * The id is marked busy before the call so that any rebind during the request shows the
     * spinner.
     */
    private void approveFriendRequest(UserSerializer userSerializer) {
        onProgressRequests.add(userSerializer.getId());
        ServiceHelper.getInstance().approveFriendRequest(userSerializer.getId(), new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse friendRequestResponse, Response response) {
                try {
                    // The friend is stored locally first, so the `UpdateFriendList` listeners
                    // posted below can already find it.
                    updateFriendDatabase(userSerializer);
                    if (onProgressRequests != null && onProgressRequests.contains(userSerializer.getId())) {
                        onProgressRequests.remove(userSerializer.getId());
                    }
                    try {
                        Profile profile = DataBaseManager.getInstance().getProfile();
                        // Moves one unit from the stored request count to the friend count. For
                        // example, 3 requests and 10 friends become 2 and 11; the numbers are not
                        // bounded at zero.
                        profile.setFriendRequestCount(profile.getFriendRequestCount() - 1);
                        profile.setFriendCount(profile.getFriendCount() + 1);
                        DataBaseManager.getInstance().updateProfile(profile, profile.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Fades out and removes the row; with `adapter` null this throws and is
                        // only printed, so the event below is still posted.
                        adapter.updateAdapter(userSerializer.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Carries the approved user, unlike reject and load, which post null.
                    EventBus.getDefault().post(new UpdateFriendList(userSerializer));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // Clearing the busy mark and then calling `notifyDataSetChanged` makes
                    // `getView` restore the approve and reject buttons on the row.
                    if (onProgressRequests != null && onProgressRequests.contains(userSerializer.getId())) {
                        onProgressRequests.remove(userSerializer.getId());
                    }
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void rejectFriendRequest(int friendId) {
        // Same busy-marking as approve; on success the request is dropped without storing a
        // friend.
        onProgressRequests.add(friendId);
        ServiceHelper.getInstance().rejectFriendRequest(friendId, new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse friendRequestResponse, Response response) {
                try {
                    if (onProgressRequests != null && onProgressRequests.contains(friendId)) {
                        // `Integer.valueOf` makes `remove` treat the id as an element to delete
                        // rather than as a list index.
                        onProgressRequests.remove(Integer.valueOf(friendId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Profile profile = DataBaseManager.getInstance().getProfile();
                    // Only the request count drops by one, since rejecting adds no friend.
                    profile.setFriendRequestCount(profile.getFriendRequestCount() - 1);
                    DataBaseManager.getInstance().updateProfile(profile, profile.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    adapter.updateAdapter(friendId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted after each step's own try block, so it is sent even if the profile or
                // adapter update failed.
                EventBus.getDefault().post(new UpdateFriendList(null));
            }

            @Override
            public void failure(RetrofitError error) {
                try {

                    if (onProgressRequests != null && onProgressRequests.contains(friendId)) {
                        onProgressRequests.remove(Integer.valueOf(friendId));
                    }
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies the user's display fields into a `Friend` row; any failure is printed and the approve
     * flow continues.
     */
    private void updateFriendDatabase(UserSerializer userSerializer) {
        try {
            Friend friend = new Friend(userSerializer.getId(), userSerializer.getDisplayName(), userSerializer.getAvatarLink(), userSerializer.getStateAndTownName(), userSerializer.getAge(), userSerializer.getSex());
            DataBaseManager.getInstance().insertFriend(friend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe dismiss that swallows exceptions from a dialog in an invalid state.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog != null)
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    /**
     * Inner adapter with no list of its own: count, items and removal all work on the fragment's
     * `friendRequestList`.
     */
    public class FriendRequestAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FriendRequestAdapter() {
            // Takes the inflater from the activity, so it must be built while the fragment is
            // attached.
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Assumes the list is non-null, which holds because the constructor, loading and
            // sorting all supply a list.
            return friendRequestList.size();
        }

        @Override
        public UserSerializer getItem(int i) {
            return friendRequestList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids shift when an earlier request is removed.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            final ViewHolder holder;
            // Standard holder pattern: child views are looked up once per inflated row and cached
            // in the tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_friend_request, viewGroup, false);
                holder = new ViewHolder();
                holder.userImage = (PicHolder) convertView.findViewById(R.id.userimage);
                holder.userName = (TextView) convertView.findViewById(R.id.username);
                holder.invitationMessage = (TextView) convertView.findViewById(R.id.invitationMessage);
                holder.advanceSearchBadge = (TextView) convertView.findViewById(R.id.advance_search_badge);
                holder.btnApprove = (TextView) convertView.findViewById(R.id.approveBtn);
                holder.btnReject = (TextView) convertView.findViewById(R.id.rejectBtn);
                holder.prgLoading = (ProgressView) convertView.findViewById(R.id.progressView);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Everything below is re-applied on every bind, because a recycled row still carries
            // the previous item's text, visibility and listeners.
            final UserSerializer item = getItem(position);
            ImageLoaderHelper.load(getActivity(), holder.userImage, item.getAvatarLink(),item.getSex());

            // Right-to-left mark keeps the text direction consistent
            holder.userName.setText("\u200F" + item.getDisplayName());
            // Rows with a message show it and the badge; other rows fall back to the default
            // invitation text.
            if (!TextUtils.isEmpty(item.getInvitationMessage())) {
                holder.invitationMessage.setText("\u200F" + item.getInvitationMessage());
                holder.advanceSearchBadge.setVisibility(View.VISIBLE);
            } else
                holder.invitationMessage.setText(getString(R.string.default_invitation_message));

            // Busy state comes from `onProgressRequests`, not from the row, so scrolling during a
            // request keeps the spinner on the correct user.
            if (onProgressRequests != null && onProgressRequests.contains(item.getId())) {
                holder.btnApprove.setVisibility(View.INVISIBLE);
                holder.btnReject.setVisibility(View.INVISIBLE);
                holder.prgLoading.setVisibility(View.VISIBLE);
            } else {
                holder.btnApprove.setVisibility(View.VISIBLE);
                holder.btnReject.setVisibility(View.VISIBLE);
                holder.prgLoading.setVisibility(View.INVISIBLE);
            }


            // The listener is set again on each bind so it captures this bind's `item`. The passed
            // runnable switches the row to loading and then starts the approval.
            holder.btnApprove.setOnClickListener(view -> {
                try {
                    AnimationHelper.clickAnimation(view, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                holder.btnApprove.setVisibility(View.INVISIBLE);
                                holder.btnReject.setVisibility(View.INVISIBLE);
                                holder.prgLoading.setVisibility(View.VISIBLE);
                                holder.prgLoading.start();
                                approveFriendRequest(item);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            });
            // Mirrors approve but sends only the id, since reject does not need the user's profile
            // fields.
            holder.btnReject.setOnClickListener(view -> {
                try {
                    AnimationHelper.clickAnimation(view, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                holder.btnApprove.setVisibility(View.INVISIBLE);
                                holder.btnReject.setVisibility(View.INVISIBLE);
                                holder.prgLoading.setVisibility(View.VISIBLE);
                                holder.prgLoading.start();
                                rejectFriendRequest(item.getId());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            });
            return convertView;
        }


        /**
         * Removes one request by user id with a 500 ms fade; an id not in the list does nothing.
         */
        void updateAdapter(int userId) {

            if (friendRequestList == null)
                return;
            try {
                // The position is captured now for the animation; when the 500 ms fade ends the
                // item is looked up again by user id, since the list may have changed meanwhile.
                final int position = findUserIdPosition(userId);
                if (position >= 0) {
                    // The finish listener does the actual removal, the empty check and
                    // `notifyDataSetChanged`, so the list changes only after the fade.
                    YoYo.with(Techniques.FadeOut)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    try {
                                        int currentPosition = findUserIdPosition(userId);
                                        if (currentPosition >= 0)
                                            friendRequestList.remove(currentPosition);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        if (friendRequestList.size() == 0 || friendRequestList == null) {
                                            noDataPage.hideButton();
                                            noDataPage.setText(getString(R.string.no_friend_request));
                                            noDataPage.setVisibility(View.VISIBLE);
                                            // When the last request is handled, the empty page is
                                            // shown and a SwitchTab event to the friend list is posted for other
                                            // listeners.
                                            EventBus.getDefault().post(new SwitchTab(FriendFragment.POSITION_FRIEND_LIST));
                                        }
                                        // Runs whether or not the list emptied, so the remaining
                                        // rows redraw after the removal.
                                        notifyDataSetChanged();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            })
                            .duration(500)
                            .playOn(adapter.getView(position, null, null));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Linear scan by user id; returns the first match, or -1 when no request has that id.
         */
        private int findUserIdPosition(int userId) {

            for (int i = 0; i < friendRequestList.size(); i++) {
                if (friendRequestList.get(i).getId() == userId)
                    return i;
            }
            return -1;
        }

        /**
         * Empties the shared list in place but does not call `notifyDataSetChanged`, so callers
         * must refresh the view themselves.
         */
        public void clearArray() {
            if (friendRequestList != null)
                friendRequestList.clear();
        }

        /**
         * Caches one row's child views; `getView` stores it in the row's tag.
         */
        private class ViewHolder {
            PicHolder userImage;
            TextView btnApprove, btnReject;
            TextView userName, invitationMessage, advanceSearchBadge;
            ProgressView prgLoading;
        }

    }
}
