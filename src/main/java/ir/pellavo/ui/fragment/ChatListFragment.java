/*
 * Shows the user's chat partners from the local database in a list; a tap fetches that user's
 * current info from the server before opening the chat or explaining why it can't be opened. A
 * long tap starts a multi-select mode that drives MainActivity's selection toolbar, whose delete
 * and block actions arrive back as EventBus events. Together with more-option menu events and the
 * "updateMessageList" local broadcast, these actions reload the adapter from the database.
 * EventBus registration lives from onCreateView to onDestroyView, while the broadcast receiver
 * lives from onResume to onPause. Selection state (static selectMode plus the adapter's selected
 * positions) is cleared on pause and after every reload.
 */
package ir.pellavo.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.chat.ChatUserAdapter;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.MoreOptionItemClicked;
import ir.pellavo.event.RecreateAdapter;
import ir.pellavo.event.SelectedToolbarEvent;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.NotificationHelper;
import ir.pellavo.model.db.ChatUser;
import ir.pellavo.model.rest.AppData;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.ChatDetailActivity;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Chat list shown in the inbox.
 */

public class ChatListFragment extends Fragment {

    /**
     * Row count the broadcast receiver loads from the database when the message list changes;
     * updateAdapter uses its own count of 100 instead.
     */
    public static final int CHAT_PAGE_INATION_LIMIT = 200;
    /**
     * Static, so the value is shared by every instance of this fragment; true while taps toggle
     * selection instead of opening a chat.
     */
    public static boolean selectMode = false;
    /**
     * Reset to false when the view is created and set to true on every pause; this class only
     * writes it.
     */
    public static boolean updateList = false;
    private ListView chatUserList;
    /**
     * Backing list whose indexes must line up with the adapter rows, because getUserData resolves
     * a tapped position through it; it is replaced whenever updateAdapter or the receiver reloads.
     */
    private List<ChatUser> chatUsers = new ArrayList<>();
    private ChatUserAdapter adapter;
    private NoDataPage noDataPage;
    private View footerView;
    /**
     * Wrapper added once as the list footer, so the chat-disabled banner can be swapped in and out
     * without adding or removing list footers.
     */
    private RelativeLayout footerViewContainer;
    private Handler adHandler = new Handler();
    /**
     * Holds only the dialog from the latest getUserData call; block and unblock requests keep
     * their own local dialog.
     */
    private DialogFragment loadingDialog;
    /**
     * Mirrors setMenuVisibility so that EventBus handlers act only in the page that is currently
     * shown, since every registered subscriber receives each event.
     */
    private boolean isFragmentVisible;
    /**
     * Supplied through setUpdateListener; it can be null until then, and the toolbar helpers call
     * it inside a try.
     */
    private MessagesFragment.OnListUpdateListener updateListener;
    /**
     * Guards against a double tap starting two user-info requests and opening the chat twice. It
     * is cleared when the request finishes and when the fragment resumes.
     */
    private boolean isClicked = false;

    /**
     * Opens settings from the footer button; the isAdded and type checks guard the cast after the
     * fragment has been detached.
     */
    private View.OnClickListener openSettingClickListener = v -> {
        if (isAdded() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showSettingsFragment(true);
        }
    };

    /**
     * The view is inflated without attaching it to the container, as the fragment host adds it
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_list, container, false);
        updateList = false;

        // EventBus throws when the same subscriber registers twice, and onCreateView can run again
        // for a retained fragment, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // initView creates the adapter, so it must run before anything that touches the adapter.
        initView(v);
        getChatConversations();

        return v;
    }

    private void initView(View v) {
        chatUserList = (ListView) v.findViewById(R.id.user_list);
        initDataPage(v);
        adapter = new ChatUserAdapter(getActivity());
        // Outside select mode a tap opens the chat once per request; inside select mode it toggles
        // that row's selection.
        adapter.setOnTapListener(position -> {
            if (!selectMode) {
                // While a getUserData request is in flight, further taps are ignored until
                // success, failure or onResume resets the flag.
                if (!isClicked) {
                    isClicked = true;
                    getUserData(position);
                }
            } else {
                try {
                    // Deselecting: the toolbar's block button is shown only when exactly one row
                    // stays selected, and its label follows that user's blocked flag in the
                    // database. For example, going from 2 selected to 1 shows a Block or Unblock
                    // button, and going from 1 to 0 closes the toolbar and leaves select mode.
                    if (adapter.contianPosition(position)) {
                        adapter.removeSelectedUser(position);
                        if (adapter.getSelectedPosition().size() == 0) {
                            hideSelectedToolbar();
                            selectMode = false;
                        } else if (adapter.getSelectedPosition().size() == 1) {
                            ((MainActivity) getActivity()).showBlockSelectedButton();

                            if (DataBaseManager.getInstance().isUserBlocked(adapter.getItem(adapter.getSelectedPosition().get(0)).getUserId())) {
                                ((MainActivity) getActivity()).setUnblockSelectedButton();
                            } else {
                                ((MainActivity) getActivity()).setBlockSelectedButton();
                            }
                        } else if (adapter.getSelectedPosition().size() > 1) {
                            ((MainActivity) getActivity()).hideBlockSelectedButton();
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        // Selecting: more than one selected row hides the single-user block
                        // button.
                        adapter.addSelectedUser(position);

                        if (adapter.getSelectedPosition().size() > 1) {
                            ((MainActivity) getActivity()).hideBlockSelectedButton();
                        }
                    }

                    ((MainActivity) getActivity()).setSelectedCount(adapter.getSelectedPosition().size());
                } catch (Exception e) {
                    // Any failure, including a ClassCastException when the host is not a
                    // MainActivity, is printed and the tap is otherwise ignored.
                    e.printStackTrace();
                }
            }
        });
        // A long press always enters select mode and selects the row if it isn't selected already.
        // It then sets the block button the same way as a tap: one selected row shows Block or
        // Unblock based on the database, and several rows hide it.
        adapter.setOnTapLongListener(position -> {
            try {
                showSelectedToolbar();
                selectMode = true;
                if (!adapter.contianPosition(position)) {
                    adapter.addSelectedUser(position);
                }

                if (adapter.getSelectedPosition().size() == 0) {
                    ((MainActivity) getActivity()).showBlockSelectedButton();
                } else if (adapter.getSelectedPosition().size() > 1) {
                    ((MainActivity) getActivity()).hideBlockSelectedButton();
                } else if (adapter.getSelectedPosition().size() == 1) {
                    if (DataBaseManager.getInstance().isUserBlocked(adapter.getItem(adapter.getSelectedPosition().get(0)).getUserId())) {
                        ((MainActivity) getActivity()).setUnblockSelectedButton();
                    } else {
                        ((MainActivity) getActivity()).setBlockSelectedButton();
                    }
                    ((MainActivity) getActivity()).showBlockSelectedButton();
                }

                ((MainActivity) getActivity()).setSelectedCount(adapter.getSelectedPosition().size());
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        try {
            // The container is a plain RelativeLayout given AbsListView layout params, because
            // views placed in a ListView need that params type.
            footerViewContainer = new RelativeLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerViewContainer.setLayoutParams(params);
            footerViewContainer.setPadding(0, getResources().getDimensionPixelSize(R.dimen.global_padding), 0, 0);
            // On older Android versions ListView accepts footers only before setAdapter, so the
            // footer is added first.
            chatUserList.addFooterView(footerViewContainer);

            chatUserList.setAdapter(adapter);

            // Reads the app-wide disableChat flag; the banner appears only when the adapter
            // already holds rows.
            if (AppData.getInstance().disableChat && adapter.getCount() > 0) {
                addChatDisabledToFooter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDataPage(View v) {
        noDataPage = (NoDataPage) v.findViewById(R.id.noData);
        // The icon font is loaded from assets by the path held in a string resource.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_cartoony));
        noDataPage.setIconTypeface(tf);
        noDataPage.setIcon(R.string.icon_cartooni_message2);
        noDataPage.setText(R.string.inbox_is_empty);
        noDataPage.hideButton();
    }

    /**
     * Looks up the tapped row in chatUsers, asks the server for that user's profile and friend
     * state, then applies the result on the callback.
     */
    private void getUserData(final int position) {
        loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());

        // position must index chatUsers; an out-of-range index throws here, before the request is
        // sent.
        final ChatUser chatUser = chatUsers.get(position);

        ServiceHelper.getInstance().getUserInfo(chatUser.userId, new Callback<UserSerializer>() {
            @Override
            public void success(UserSerializer userSerializer, Response response) {
                dismissLoadingDialog();
                isClicked = false;

                try {
                    // Starts from the stored row when one exists, otherwise from a new ChatUser
                    // built from the list row; server values then overwrite its profile fields.
                    ChatUser storedUser = DataBaseManager.getInstance().getChatUser(chatUser.userId);
                    if (null == storedUser) {
                        storedUser = new ChatUser(chatUser.userId, chatUser.getName(), null, false, 0);
                    }

                    storedUser.userId = chatUser.userId;
                    storedUser.setUserName(userSerializer.getUsername());
                    storedUser.setName(userSerializer.getDisplayName());
                    storedUser.setSex(userSerializer.getSex());
                    storedUser.setAvaterLink(userSerializer.getAvatarLink());
                    storedUser.setGCMId(userSerializer.getGCMId());

                    // Known friend states are "block", "block_me", "sent_rq" and "not_friend"; any
                    // other value opens the chat. The blocked flag is set only on the in-memory
                    // object here.
                    String friendType = userSerializer.getFriend();
                    if (friendType.equals("block")) {
                        storedUser.setIsBlocked(true);
                    } else {
                        storedUser.setIsBlocked(false);
                    }

                    // When the other user's app data disables chat, only a toast is shown and no
                    // branch below runs.
                    if (userSerializer.getAppData().disableChat) {
                        Toaster.toast(getActivity(), getString(R.string.disableChatToast));
                    } else {

                        switch (friendType) {
                            case "block":
                                Toaster.toast(getActivity(), getString(R.string.meBlockedUser), Toast.LENGTH_LONG);
                                break;

                            case "block_me":
                                Toaster.toast(getActivity(), getString(R.string.otherUserBlockedMe, storedUser.getName()), Toast.LENGTH_LONG);
                                break;

                            case "sent_rq":
                                // "sent_rq" and "not_friend" lead to the same dialog, which offers
                                // to open the profile.
                                showNotFriendDialog(storedUser.userId);
                                break;

                            case "not_friend":
                                showNotFriendDialog(storedUser.userId);
                                break;

                            default:
                                // Only this branch writes storedUser back to the database, so the
                                // other branches leave the stored row unchanged.
                                DataBaseManager.getInstance().insertChatUser(storedUser);
                                openChatPage(storedUser, friendType);
                                break;
                        }

                    }

                } catch (Exception e) {
                    // Exceptions here include a detached activity when the response arrives late,
                    // which makes getString fail.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The dialog is dismissed before the flag is reset so the UI is cleared even if
                // the toast throws.
                dismissLoadingDialog();

                try {
                    isClicked = false;
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The dialog's left button (the only labelled one) opens the user's profile inside
     * MainActivity.
     */
    private void showNotFriendDialog(final int userId) {
        DialogHelper.showOneBigButtonDialog
                (
                        getFragmentManager(),
                        getString(R.string.not_friend_dialog_title),
                        getString(R.string.not_friend_dialog_description),
                        "", getString(R.string.not_friend_dialog_button),
                        R.drawable.popup_btn_green_selector,
                        true,
                        new DialogButtonsClickListenerAdapter()
                        {
                            @Override
                            public void onLeftButtonClick()
                            {
                                ((MainActivity) getActivity()).showProfileFragment(false, userId);
                            }
                        }
                );
    }

    private void openChatPage(ChatUser chatUser, String friendType) {
        // The extras go in the order createIntent expects; the constant 1 is passed as shown.
        startActivity(ChatDetailActivity.createIntent
                (
                        getActivity(), chatUser.getUserId(),
                        chatUser.getName(),
                        chatUser.getAvaterLink(),
                        1,
                        chatUser.getSex(), friendType,
                        chatUser.getGCMId()
                ));

        // Called right after startActivity so the slide animation applies to this transition.
        getActivity().overridePendingTransition(R.anim.slide_in_back_from_right, R.anim.slide_out_back_to_left);
    }

    private void dismissLoadingDialog() {
        try {
            // The catch covers a null field, when no request has run, and a dialog that is already
            // gone.
            loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the footer container but keeps it attached as the list footer, so
     * addChatDisabledToFooter can refill it later.
     */
    private void removeFooterView() {
        if (chatUserList != null) {
            if (chatUserList.getFooterViewsCount() > 0) {
                try {
                    footerViewContainer.removeAllViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addChatDisabledToFooter() {
        // Clearing first keeps repeated calls from stacking several banners in the container.
        removeFooterView();

        // Inflated with a null parent because the container adds it on the next line.
        footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, null);
        footerViewContainer.addView(footerView);
        adapter.notifyDataSetChanged();

        final RelativeLayout parent = (RelativeLayout) footerView.findViewById(R.id.parent);

        TextView title = (TextView) footerView.findViewById(R.id.title);
        title.setText(getString(R.string.disableChat));
        TextView titleIcon = (TextView) footerView.findViewById(R.id.title_icon);
        titleIcon.setText(getString(R.string.icon_material_disable_chat));
        titleIcon.setTextColor(getResources().getColor(R.color.badge_red));
        TextView description = (TextView) footerView.findViewById(R.id.description);
        description.setText(getString(R.string.disableChatDescription));

        RelativeLayout btnParent = (RelativeLayout) footerView.findViewById(R.id.button);
        ViewUtils.setBackground(getResources(), btnParent, R.color.app_blue, R.drawable.special_chat_button_bg);

        // The cast requires the parent's background to be a GradientDrawable; it gets a 1dp
        // app-blue stroke.
        GradientDrawable drawable = (GradientDrawable) parent.getBackground();
        drawable.setStroke(GeneralHelper.dipToPx(getResources(), 1), getResources().getColor(R.color.app_blue));

        TextView leftBtnTitle = (TextView) footerView.findViewById(R.id.txtFooterButtonTitle);
        TextView leftBtnIcon = (TextView) footerView.findViewById(R.id.txtFooterButtonIcon);
        leftBtnTitle.setText(getString(R.string.settings));
        leftBtnIcon.setText(getString(R.string.icon_material_setting));

        // Visibility is switched on in onAnimationStart, so the banner appears together with the
        // 600 ms bounce rather than before it.
        YoYo.with(Techniques.BounceInDown)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        parent.setVisibility(View.VISIBLE);
                    }
                })
                .duration(600)
                .playOn(parent);

        footerView.findViewById(R.id.btnRipple).setOnClickListener(openSettingClickListener);

        // Closing only empties the container; the banner returns if addChatDisabledToFooter runs
        // again.
        footerView.findViewById(R.id.footer_closeButton).setOnClickListener(v -> removeFooterView());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause undoes what onResume set up: the chat-list-up preference, the receiver
        // registration and any selection.
        updateList = true;
        PreferenceHandler.setChatListIsUp(getActivity(), false);
        // Paired with the registration in onResume; unregistering here stops reloads while the
        // list is not in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateUserListReceiver);

        hideSelectedToolbar();

        if(adapter != null){
            adapter.clearAllSelectedUser();
        }
        // Static, so leaving select mode here also resets it for any other instance.
        selectMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a tap guard left set by a request whose callback ran while the fragment was
        // paused.
        isClicked = false;

        try {
            PreferenceHandler.setChatListIsUp(getActivity(), true);
            // Chat notifications are cancelled while the list is shown, and the preference records
            // that state so it can be checked elsewhere.
            NotificationHelper.cancelChatNotifications(getActivity());
            // Listens for the local "updateMessageList" action; onReceive reloads up to
            // CHAT_PAGE_INATION_LIMIT rows.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateUserListReceiver, new IntentFilter("updateMessageList"));
            // The empty-state page is hidden only when the adapter has rows; it is never shown
            // again here.
            if (adapter != null && adapter.getCount() > 0) {
                if (noDataPage != null)
                    noDataPage.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            if (chatUsers != null) {
                chatUsers.clear();
            }
            // Drops every pending callback and message on the handler so none runs after the view
            // is gone.
            adHandler.removeCallbacksAndMessages(null);
            // Paired with the guarded register in onCreateView.
            EventBus.getDefault().unregister(this);
            if (adapter != null) {
                adapter.clearArrays();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    public void setUpdateListener(MessagesFragment.OnListUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * The fragment host calls this when the page becomes current or stops being current, and the
     * value is stored before delegating.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        this.isFragmentVisible = menuVisible;
        super.setMenuVisibility(menuVisible);
    }

    @Subscribe
    public void onSelectedPositionActions(SelectedToolbarEvent event) {
        try {
            if (isAdded() && isFragmentVisible) {
                // The toolbar buttons act on the adapter's current selection; any exception, such
                // as an empty selection reaching get(0), is printed and ignored.
                switch (event.getButtonPressed()) {
                    case SelectedToolbarEvent.BACK_PRESSED: {
                        adapter.clearAllSelectedUser();
                        adapter.notifyDataSetChanged();
                        selectMode = false;
                        hideSelectedToolbar();
                        break;
                    }

                    case SelectedToolbarEvent.DELETE_ALL_BTN: {
                        showDeleteDialog();
                        break;
                    }

                    case SelectedToolbarEvent.BLOCK_ALL_BTN: {
                        // The dialog choice follows only the first selected user's blocked flag,
                        // because the block button is shown only when exactly one row is selected.
                        if (DataBaseManager.getInstance().isUserBlocked(adapter.getItem(adapter.getSelectedPosition().get(0)).getUserId())) {
                            showUnBlockDialog();
                        } else {
                            showBlockDialog();
                        }
                        break;
                    }

                    // Clears the selection state without redrawing the list or closing the
                    // toolbar.
                    case SelectedToolbarEvent.CLEAR_SELECTED_BTN: {
                        selectMode = false;
                        adapter.clearAllSelectedUser();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onMoreOptionItemClicked(MoreOptionItemClicked event) {
        try {
            if (isAdded() && isFragmentVisible) {
                String action = event.getAction();
                // Actions arrive as fixed strings from the more-options menu; unknown strings do
                // nothing.
                switch (action) {
                    case "showBlockUser": {
                        try {
                            ((MainActivity) getActivity()).showBlockedFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    case "selectAll": {
                        try {
                            if (adapter.getCount() > 0) {
                                // Adds each position not already selected. For example, with 3
                                // rows and row 1 selected, rows 0 and 2 are added and the toolbar
                                // count shows 3.
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    if (!adapter.selectedPosition.contains(i)) {
                                        adapter.addSelectedUser(i);
                                    }
                                }

                                showSelectedToolbar();
                                selectMode = true;
                                // The block button is hidden when more than one row ends up
                                // selected; a single-row list keeps it as it was.
                                if (adapter.getSelectedPosition().size() > 1) {
                                    ((MainActivity) getActivity()).hideBlockSelectedButton();
                                }
                                ((MainActivity) getActivity()).setSelectedCount(adapter.getSelectedPosition().size());
                            } else {
                                Toaster.toast(getActivity(), getString(R.string.list_is_empty));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    case "deleteAll": {
                        if (adapter.getCount() > 0) {
                            showDeleteAllDialog();
                        } else {
                            Toaster.toast(getActivity(), getString(R.string.list_is_empty));
                        }

                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Subscribe
    public void onUpdateList(RecreateAdapter event) {
        // Only events aimed at the chat list adapter trigger a refresh; other adapter types are
        // ignored.
        if (event.getAdapterType() == RecreateAdapter.CHAT_LIST_ADAPTER) {
            try {
                if (adapter != null) {
                    adapter.update();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps the more-options container for the selection toolbar without animation and hides the
     * tab indicator through updateListener.
     */
    private void showSelectedToolbar() {
        try {
            ((MainActivity) getActivity()).hideMoreOptionContainerWithoutAnimation();
            ((MainActivity) getActivity()).showSelectedToolbar();
            updateListener.hideTabIndicatore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on every reload and pause, even when the toolbar isn't open.
     */
    private void hideSelectedToolbar() {
        try {
            ((MainActivity) getActivity()).hideSelectedToolbar();
            updateListener.showTabIndicator();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The database is marked unblocked only after the server confirms, and the list is then
     * reloaded.
     */
    private void unBlockOtherUser(final int userId) {
        // A local dialog, separate from the loadingDialog field, so it cannot be mixed up with a
        // user-info request.
        final DialogFragment loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().unBlockFriend(userId, new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse response, Response response2) {
                dismissDialog(loadingDialog);

                try {
                    DataBaseManager.getInstance().blockUser(userId, false);
                    updateAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * After the server confirms, the user is marked blocked, their profile-visit records are
     * deleted and the list is reloaded; on failure the database is left unchanged.
     */
    private void blockOtherUser(final int userId) {
        final DialogFragment loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().blockFriend(userId, new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse response, Response response2) {
                dismissDialog(loadingDialog);

                try {
                    DataBaseManager.getInstance().blockUser(userId, true);
                    DataBaseManager.getInstance().deleteVisitProfileModelByUser(userId);
                    Toaster.toast(getActivity(), getString(R.string.userBlockedToast));
                    updateAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(loadingDialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Left (yes) blocks the first selected user; no and dismiss both reload, which also clears the
     * selection and closes the toolbar.
     */
    private void showBlockDialog() {
        DialogHelper.showDialog(getFragmentManager(),
                R.string.dialog_block,
                R.string.dialog_block_description,
                getString(R.string.icon_cartooni_lock),
                R.string.yes,
                R.drawable.popup_btn_gray_selector,
                R.string.no,
                R.drawable.popup_btn_green_selector,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        blockOtherUser(adapter.getItem(adapter.getSelectedPosition().get(0)).userId);
                    }

                    @Override
                    public void onRightButtonClick() {
                        updateAdapter();
                    }

                    @Override
                    public void onDismissed() {
                        updateAdapter();
                    }
                });
    }

    /**
     * The message names the first selected user; left unblocks that same user, and no or dismiss
     * reload the list.
     */
    private void showUnBlockDialog() {
        DialogHelper.showDialog(getFragmentManager(),
                R.string.dialog_unblock,
                getString(R.string.doyouwant_unblock, adapter.getItem(adapter.getSelectedPosition().get(0)).getName()),
                getString(R.string.icon_cartooni_unlock),
                R.string.yes,
                R.drawable.popup_btn_gray_selector,
                R.string.no,
                R.drawable.popup_btn_green_selector,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        unBlockOtherUser(adapter.getItem(adapter.getSelectedPosition().get(0)).userId);
                    }

                    @Override
                    public void onRightButtonClick() {
                        updateAdapter();
                    }

                    @Override
                    public void onDismissed() {
                        updateAdapter();
                    }
                });
    }

    /**
     * Null-safe companion to the block and unblock calls; any dismiss failure is printed and
     * ignored.
     */
    private void dismissDialog(DialogFragment loadingDialog) {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDeleteDialog() {

        String description;
        // Picks the plural message only when more than one row is selected.
        if (adapter != null && adapter.getSelectedPosition().size() > 1) {
            description = getString(R.string.doyouwant_delete_users);
        } else {
            description = getString(R.string.doyouwant_delete_user);
        }

        DialogHelper.showDialog(getFragmentManager(),
                R.string.dialog_delete,
                description,
                getString(R.string.icon_cartooni_trash),
                R.string.yes,
                R.drawable.popup_btn_gray_selector,
                R.string.no,
                R.drawable.popup_btn_green_selector,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        try {
                            // Deletes first and then reloads from the database, so the list shows
                            // what remains and the toolbar closes.
                            deleteAllUser();
                            updateAdapter();
                            hideSelectedToolbar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRightButtonClick() {
                        updateAdapter();
                    }

                    @Override
                    public void onDismissed() {
                        updateAdapter();
                    }
                });
    }

    private void showDeleteAllDialog() {
        DialogHelper.showDialog(getFragmentManager(),
                R.string.dialog_delete,
                R.string.doyouwant_delete_all_user,
                getString(R.string.icon_cartooni_trash),
                R.string.yes,
                R.drawable.popup_btn_gray_selector,
                R.string.no,
                R.drawable.popup_btn_green_selector,
                false, false, new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        try {
                            // Clears both chat users and chat models in the database, then empties
                            // the adapter directly and shows the empty-state page.
                            DataBaseManager.getInstance().deleteAllChatUser();
                            DataBaseManager.getInstance().deleteAllChatModel();
                            adapter.renew_items(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                            noDataPage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRightButtonClick() {
                        updateAdapter();
                    }

                    @Override
                    public void onDismissed() {
                        updateAdapter();
                    }
                });
    }


    /**
     * Reloads the adapter with the first 100 users sorted from offset 0. This drops any selection
     * state the adapter held.
     */
    private void updateAdapter() {
        try {
            selectMode = false;
            adapter.clearAllSelectedUser();
            chatUsers = new ArrayList<>();
            // Reads the first 100 users in sorted order from offset 0; the list is rebound to the
            // adapter so the rows and chatUsers stay aligned.
            chatUsers = DataBaseManager.getInstance().getChatUsersSorted(100, 0);
            adapter.renew_items(chatUsers);
            chatUserList.setAdapter(adapter);

            // Lets the parent tab know the list contents changed.
            if (updateListener != null) {
                updateListener.listUpdated();
            }

            hideSelectedToolbar();

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteAllUser() {
        if (adapter != null) {
            // For each selected row, the user id is read before any removal, then the
            // conversation, the chat user row and the user history are deleted. A failure on one
            // row is printed and the loop moves on.
            for (int position : adapter.getSelectedPosition()) {
                try {
                    int userId = adapter.getItem(position).userId;
                    adapter.removeSelectedUser(position);
                    deleteConversation(adapter.getItem(position).conversationId);
                    DataBaseManager.getInstance().deleteChatUser(userId);
                    DataBaseManager.getInstance().clearUserHistory(userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void getChatConversations(){
    }

    private void deleteConversation(String conversationId){
    }


    /**
     * Reloads chatUsers and the adapter from the database on the "updateMessageList" broadcast,
     * keeping the two lists aligned for taps; it is active only between onResume and onPause.
     */
    BroadcastReceiver updateUserListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                chatUsers = DataBaseManager.getInstance().getChatUsersSorted(CHAT_PAGE_INATION_LIMIT, 0);
                adapter.renew_items(chatUsers);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
