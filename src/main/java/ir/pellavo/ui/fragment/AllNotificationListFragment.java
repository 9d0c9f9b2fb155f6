/*
 * Shows the stored notifications in a list and lets the user filter it, open or delete single
 * rows, block a user, and mark rows for bulk actions. Rows come from DataBaseManager into the
 * inner AllNotificationListAdapter, and update() rebuilds them from the database after most
 * changes. The fragment and adapter share selectMode, selectedPosition and animatedPosition. A
 * long press or "selectAll" fills the selection, the MainActivity toolbar buttons follow its size,
 * and updateAdapter() empties it again. Toolbar and menu actions arrive as EventBus events, and
 * refresh requests arrive as a local broadcast that is registered between onResume and onPause.
 */
package ir.pellavo.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.event.MoreOptionItemClicked;
import ir.pellavo.event.RecreateAdapter;
import ir.pellavo.event.SelectedToolbarEvent;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.helper.PushNotificationHelper;
import ir.pellavo.model.ChooseDialogItem;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.NotificationModel;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Many steps cast getActivity() to MainActivity, so this fragment only works when MainActivity
 * hosts it; most of those casts sit inside try blocks that print and swallow the
 * ClassCastException.
 */
public class AllNotificationListFragment extends SwitchableFragment {

    /**
     * Created in initViews, so it is null until onCreateView runs; onResume and onDestroyView
     * check for that.
     */
    private AllNotificationListAdapter adapter;
    private RelativeLayout header;
    private ListView listView;
    /**
     * While true, a row click toggles that row's mark instead of opening the notification.
     */
    private boolean selectMode = false;
    /**
     * Holds adapter positions, not ids, so the entries index the adapter's current items list; any
     * reload must clear them, as updateAdapter does, or they would point at different rows.
     */
    private List<Integer> selectedPosition = new ArrayList<>();
    /**
     * Positions whose check mark has already played its bounce, so rebinding a recycled row
     * doesn't replay it; getView drops a position once that row is unmarked.
     */
    private List<Integer> animatedPosition = new ArrayList<>();
    private NoDataPage noDataPage;
    private TextView filterName, btnCloseFilter;
    /**
     * Optional owner callback that hides or shows the tab indicator along with the select toolbar
     * and hears listUpdated after list changes.
     */
    private MessagesFragment.OnListUpdateListener updateListener;
    /**
     * True as a fragment's menu is until a pager hides it (setMenuVisibility): MainActivity shows
     * this list directly, and no pager ever sets it.
     */
    private boolean isFragmentVisible = true;
    /**
     * Loaded in onCreateView; getView sets awesome or customDraw on each row's type badge.
     */
    private Typeface awesome, iranian, customDraw;
    /**
     * Used by the adapter constructor instead of a fresh database read when it is non-empty;
     * onPause stores the adapter's live list here, not a copy.
     */
    private List<NotificationModel> savedItems = new ArrayList<>();
    /**
     * Counts failed getUserInfo calls in checkEnemyAppVersion; it is a field so that each retry in
     * the chain sees the same count.
     */
    private int checkEnemyAppVersionRetry = 0;

    /**
     * Only the adapter constructor reads savedItems, so this matters only before the view is
     * created. The adapter then holds this same list object, and update() clears that object in
     * place when onResume reloads from the database.
     */
    public void setSavedItems(List<NotificationModel> items) {
        this.savedItems = items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_list, container, false);
        ((MainActivity) getActivity()).showToolbar();
        ((MainActivity) getActivity()).showToolbarCloseBtn();
        ((MainActivity) getActivity()).hideToolbarQuestionBtn();
        // initViews builds the adapter, which reads savedItems or the database right away.
        initViews(rootView);
        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // recreated view from failing; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // These load after the adapter is attached, but ListView binds rows during layout, after
        // this method returns, so getView sees them already set.
        awesome = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome));
        customDraw = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_custom_draw));
        iranian = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_iransans_light));
        return rootView;
    }

    @Override
    public String getName() {
        // Returns no plain name; getNameRes supplies the localized notifications title.
        return null;
    }

    @Override
    public String getNameRes() {
        return NinjaApp.getInstance().getString(R.string.notifications);
    }

    private void initViews(View rootView) {

        // noDataPage has to be found before the adapter is built, because the adapter constructor
        // changes its visibility.
        noDataPage = (NoDataPage) rootView.findViewById(R.id.noData);
        // Loads the same asset as awesome, separately, because onCreateView sets awesome only
        // after initViews returns.
        Typeface pellavoIcon = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome));
        noDataPage.setIconTypeface(pellavoIcon);
        noDataPage.setIcon(R.string.icon_bell_outline);
        noDataPage.setText(getString(R.string.visit_is_empty));
        noDataPage.hideButton();

        header = (RelativeLayout) rootView.findViewById(R.id.header);
        filterName = (TextView) rootView.findViewById(R.id.filter);
        btnCloseFilter = (TextView) rootView.findViewById(R.id.filterClose);
        listView = (ListView) rootView.findViewById(R.id.notificationList);
        // The constructor picks savedItems or the sorted database list, and it hides the empty
        // page when there are rows.
        adapter = new AllNotificationListAdapter(getActivity());
        listView.setAdapter(adapter);
        // The empty page is shown here and after deletes or reloads that leave nothing; onResume
        // and the broadcast receiver hide it again.
        if (adapter.getCount() == 0) {
            noDataPage.setVisibility(View.VISIBLE);
        }
        // Closing the filter swaps the adapter back to every notification, then slides the list up
        // and hides the header.
        btnCloseFilter.setOnClickListener(view -> {
            try {
                adapter.addItems(DataBaseManager.getInstance().getAllNotificationSorted());
                hideFilterTag();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // update() reloads every notification from the database on each resume, so a filter
            // applied before pausing does not survive.
            if (adapter != null) {
                adapter.update();
            }
            if (selectMode) {
                showSelectedToolbar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (adapter != null && adapter.getCount() > 0) {
            if (noDataPage != null) {
                noDataPage.setVisibility(View.INVISIBLE);
            }
        }
        // Registered on each resume and removed in onPause, so refresh broadcasts reach the list
        // only while it is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateNotificationReciever, new IntentFilter("updateMainNotif"));
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pausing abandons the selection: the select toolbar and more-option menu close, and
            // positions are dropped because the list may change while the fragment is away.
            hideSelectedToolbar();
            selectedPosition.clear();
            selectMode = false;
            ((MainActivity) getActivity()).hideMoreOption();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateNotificationReciever);
            // Stored so that an adapter built later can start from the same rows.
            savedItems = adapter.getAllItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroyView() {
        try {
            // Pairs with the registration in onCreateView; clearArrays then empties the selection,
            // animation and item lists.
            EventBus.getDefault().unregister(this);
            if (adapter != null)
                adapter.clearArrays();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The list is stored as a Serializable. The cast throws if the list's class doesn't
            // implement it, and the catch absorbs that.
            List<NotificationModel> mDataset = adapter.getAllItems();
            outState.putSerializable("savedItems", (Serializable) mDataset);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setUpdateListener(MessagesFragment.OnListUpdateListener updateListener) {
        this.updateListener = updateListener;
    }


    /**
     * Closes the more-option container without animation, then shows the select toolbar and hides
     * the owner's tab indicator.
     */
    private void showSelectedToolbar() {
        try {
            ((MainActivity) getActivity()).hideMoreOptionContainerWithoutAnimation();
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showSelectedToolbar();
            }
            if (updateListener != null)
                updateListener.hideTabIndicatore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from updateAdapter, onPause and the dialog callbacks, whether or not select mode was
     * active, and it restores the tab indicator each time.
     */
    private void hideSelectedToolbar() {
        try {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).hideSelectedToolbar();
            }
            if (updateListener != null)
                updateListener.showTabIndicator();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // Event handlers act only while this is true.
        isFragmentVisible = visible;
        super.setMenuVisibility(visible);
    }

    @Subscribe
    public void onSelectedPositionActions(SelectedToolbarEvent event) {
        try {
            // EventBus delivers each event to every registered subscriber; these checks make only
            // an attached, menu-visible instance react.
            if (isAdded() && isFragmentVisible) {
                int clickedbutton = event.getButtonPressed();
                switch (clickedbutton) {
                    // Back leaves select mode and hides the toolbar. CLEAR_SELECTED_BTN below also
                    // resets animatedPosition, so marks bounce again next time, but it does not
                    // hide the toolbar here.
                    case SelectedToolbarEvent.BACK_PRESSED:
                        //ends select mode
                        selectedPosition.clear();
                        adapter.notifyDataSetChanged();
                        selectMode = false;
                        hideSelectedToolbar();
                        break;
                    // Asks for confirmation before deleting every marked row.
                    case SelectedToolbarEvent.DELETE_ALL_BTN:
                        //click delete
                        showDeleteDialog();
                        break;
                    // Blocking uses the first marked row only; this fragment hides the block
                    // button whenever more than one row is marked.
                    case SelectedToolbarEvent.BLOCK_ALL_BTN:
                        //click block
                        showBlockDialog();
                        break;
                    case SelectedToolbarEvent.CLEAR_SELECTED_BTN:
                        selectMode = false;
                        selectedPosition.clear();
                        animatedPosition.clear();
                        adapter.notifyDataSetChanged();
                        break;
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
                // An action string that matches no case does nothing.
                final String action = event.getAction();
                switch (action) {
                    // Both delete options ask for confirmation, and only when the list has rows;
                    // otherwise the user sees a list-is-empty toast.
                    case "deleteAll":
                        if (adapter.getCount() > 0) {
                            showDeleteAllDialog();
                        } else {
                            Toaster.toast(getActivity(), getString(R.string.list_is_empty));
                        }
                        break;
                    case "deleteSeen":
                        if (adapter.getCount() > 0) {
                            showDeleteAllSeenDialog();
                        } else {
                            Toaster.toast(getActivity(), getString(R.string.list_is_empty));
                        }
                        break;
                    // A filter replaces the adapter contents with a typed query and drops in the
                    // header tag; an empty or null result leaves the list as it was and shows a
                    // toast.
                    case "showVisit":
                        try {
                            List<NotificationModel> visitNotifications = DataBaseManager.getInstance().getVisitNotificationSorted();
                            if (visitNotifications != null && visitNotifications.size() != 0) {
                                adapter.addItems(visitNotifications);
                                showFilterTag(getString(R.string.more_option_show_visits_tag), getString(R.string.icon_material_eye));
                            } else {
                                Toaster.toast(getActivity(), getString(R.string.nothing_for_view));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "showPlayInvite":
                        try {
                            List<NotificationModel> inviteNotifications = DataBaseManager.getInstance().getPlayInviteNotificationSorted();
                            if (inviteNotifications != null && inviteNotifications.size() != 0) {
                                adapter.addItems(inviteNotifications);
                                showFilterTag(getString(R.string.more_option_show_play_invite_tag), getString(R.string.icon_material_play));
                            } else {
                                Toaster.toast(getActivity(), getString(R.string.nothing_for_view));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "showBlockUser":
                        try {
                            ((MainActivity) getActivity()).showBlockedFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Marks rows by position and skips those already marked. With 5 rows and row 2
                    // already marked, it adds 0, 1, 3 and 4 for a count of 5, and it hides the
                    // block button because more than one row is marked.
                    case "selectAll":
                        try {
                            if (adapter.getCount() > 0) {
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    if (!selectedPosition.contains(i)) {
                                        selectedPosition.add(i);
                                    }
                                }
                                showSelectedToolbar();
                                selectMode = true;
                                if (selectedPosition.size() > 1) {
                                    ((MainActivity) getActivity()).hideBlockSelectedButton();
                                }
                                ((MainActivity) getActivity()).setSelectedCount(selectedPosition.size());
                            } else {
                                Toaster.toast(getActivity(), getString(R.string.list_is_empty));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the tag text and shows the header, then, once the header has been posted to the message
     * queue and laid out, slides the list down by the tag height over 500 ms so the list sits
     * below the tag.
     */
    private void showFilterTag(String message, String icon) {
        try {
            filterName.setText(message);
            header.setVisibility(View.VISIBLE);
            header.post(() -> {
                try {
                    int height = getResources().getDimensionPixelSize(R.dimen.tag_view_height);
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(listView, "translationY", 0, height);
                    animator.setDuration(500).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Slides the list from the tag height back to 0 and hides the header only when the animation
     * ends, so the tag stays visible until the list has moved back over it.
     */
    private void hideFilterTag() {
        try {
            int height = getResources().getDimensionPixelSize(R.dimen.tag_view_height);
            final ObjectAnimator animator = ObjectAnimator.ofFloat(listView, "translationY", height, 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    header.setVisibility(View.GONE);
                }
            });
            animator.setDuration(500).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The block action runs in onLeftButtonClick; the other button and dismissal both reload the
     * list, which clears the marks and closes the select toolbar.
     */
    private void showBlockDialog() {
        DialogHelper.showDialog(getFragmentManager(),
                R.string.dialog_block,
                R.string.dialog_block_description,
                getString(R.string.icon_cartooni_lock),
                R.string.yes,
                R.string.no, false, false,
                new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        // Reads the first marked row, so only that user is blocked even if other
                        // rows are marked.
                        int userId = adapter.getItem(selectedPosition.get(0)).getUserId();
                        blockOtherUser(userId);
                    }

                    @Override
                    public void onRightButtonClick() {
                        try {
                            updateAdapter();
                            hideSelectedToolbar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDismissed() {
                        try {
                            updateAdapter();
                            hideSelectedToolbar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Shows a loading dialog and asks the server to block the user. On success it deletes that
     * user's notification of the captured type, tells the chat list to rebuild through
     * RecreateAdapter, and reloads this list; on failure it only toasts.
     */
    private void blockOtherUser(int userId) {
        // Read now: the question's dismissal clears the selection before the server answers.
        final int type = adapter.getItem(selectedPosition.get(0)).getType();
        // Dismissed through dismissDialog in both the success and failure callbacks.
        final DialogFragment dialog = DialogHelper.showLoadingDialog(getFragmentManager());
        ServiceHelper.getInstance().blockFriend(userId, new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse friendRequestResponse, Response response) {
                dismissDialog(dialog);
                try {
                    Toaster.toast(getActivity(), getString(R.string.userBlockedToast));
                    DataBaseManager.getInstance().deleteVisitProfileModelByUserAndType(userId, type);
                    EventBus.getDefault().post(new RecreateAdapter(RecreateAdapter.CHAT_LIST_ADAPTER));
                    updateAdapter();
                    hideSelectedToolbar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    dismissDialog(dialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Plays the check mark's bounce at most once per marked position. The view becomes visible and
     * the position is recorded when the animation starts, so a rebind during the 500 ms run does
     * not start a second one.
     */
    private void bounceIn(final View view, final int position) {
        if (!animatedPosition.contains(position)) {
            YoYo.with(Techniques.BounceIn)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            animatedPosition.add(position);
                        }
                    })
                    .duration(500)
                    .playOn(view);
        }

    }

    /**
     * More than one mark uses the plural text with the count passed through
     * FontUtils.toPersianNumber; a single mark uses the singular text.
     */
    private void showDeleteDialog() {
        String description;
        if (selectedPosition != null && selectedPosition.size() > 1) {
            description = getString(R.string.doyouwant_delete_notifications, FontUtils.toPersianNumber(String.valueOf(selectedPosition.size())));
        } else {
            description = getString(R.string.doyouwant_delete_notification);
        }
        DialogHelper.showDialog(getFragmentManager(),
                R.string.dialog_delete,
                description,
                getString(R.string.icon_cartooni_trash),
                R.string.yes,
                R.string.no, false, false,
                new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        try {
                            // The deletes must run before updateAdapter, which clears
                            // selectedPosition and reloads items; after that the positions would
                            // no longer name the marked rows.
                            deleteAllUser();
                            updateAdapter();
                            hideSelectedToolbar();
                            // The empty page returns when the reload leaves no rows.
                            if (adapter.getCount() <= 0) {
                                noDataPage.setVisibility(View.VISIBLE);
                            }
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
     * Confirming wipes every stored notification and reloads; the other button and dismissal just
     * reload.
     */
    private void showDeleteAllDialog() {
        DialogHelper.showDialog(getFragmentManager(),
                R.string.dialog_delete,
                R.string.doyouwant_delete_all_notifications,
                getString(R.string.icon_cartooni_trash),
                R.string.yes,
                R.string.no, false, false,
                new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        try {
                            DataBaseManager.getInstance().deleteAllNotification();
                            updateAdapter();
                            if (adapter.getCount() <= 0) {
                                noDataPage.setVisibility(View.VISIBLE);
                            }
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
     * The confirming branch deletes seen rows in the database; the other two branches reload the
     * adapter.
     */
    private void showDeleteAllSeenDialog() {
        DialogHelper.showDialog(getFragmentManager(),
                R.string.dialog_delete,
                R.string.doyouwant_delete_all_seen_notifications,
                getString(R.string.icon_cartooni_trash),
                R.string.yes,
                R.string.no, false, false,
                new DialogButtonsClickListenerAdapter() {
                    @Override
                    public void onLeftButtonClick() {
                        DataBaseManager.getInstance().deleteAllSeenNotification();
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
     * Resets all selection state before reloading, because the positions refer to the old list. It
     * then notifies the listener and hides the select toolbar.
     */
    private void updateAdapter() {
        try {
            selectMode = false;
            selectedPosition.clear();
            animatedPosition.clear();
            adapter.update();
            if (updateListener != null)
                updateListener.listUpdated();
            hideSelectedToolbar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves each marked position to a user id and type against the current items. A failure on
     * one row is printed and the loop moves on, so the other rows are still deleted.
     */
    private void deleteAllUser() {
        if (selectedPosition != null) {
            try {
                for (int position : selectedPosition) {
                    try {
                        DataBaseManager.getInstance().deleteVisitProfileModelByUserAndType(adapter.getItem(position).getUserId(), adapter.getItem(position).getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-row form of deleteAllUser, used by both choose dialogs before they reload.
     */
    private void deleteUser(int position) {
        try {
            DataBaseManager.getInstance().deleteVisitProfileModelByUserAndType(adapter.getItem(position).getUserId(), adapter.getItem(position).getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On an updateMainNotif broadcast it reloads all sorted notifications, removes a visible
     * filter tag, and hides the empty page even if the reload turns out empty.
     */
    private BroadcastReceiver updateNotificationReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.addItems(DataBaseManager.getInstance().getAllNotificationSorted());
                if (header != null && header.getVisibility() == View.VISIBLE) {
                    hideFilterTag();
                }
            }
            if (noDataPage != null) {
                noDataPage.setVisibility(View.GONE);
            }
        }
    };

    /**
     * An inner class, so it reads the fragment's selection lists, typefaces and noDataPage
     * directly; its items list is the one that selectedPosition indexes.
     */
    public class AllNotificationListAdapter extends BaseAdapter {

        /**
         * The constructor, update and addItems replace this list wholesale.
         */
        private List<NotificationModel> items = new ArrayList<>();
        private Context context;

        AllNotificationListAdapter(Context context) {
            // A non-empty savedItems is used as it is, so the adapter and fragment share one list
            // object.
            if (savedItems != null && savedItems.size() > 0) {
                items = savedItems;
            } else {
                items = DataBaseManager.getInstance().getAllNotificationSorted();
            }
            if (items.size() > 0) {
                // Needs noDataPage to be set already, which initViews does before it builds the
                // adapter.
                noDataPage.setVisibility(View.INVISIBLE);
            }
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public NotificationModel getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the user id, so two notifications from the same user with different types
            // share one id.
            return items.get(position).userId;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder recycling inflates each row once and reuses its tagged holder. Every
            // branch below therefore has to reset each piece of view state it sets, or a recycled
            // row keeps the previous item's look.
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().
                        inflate(R.layout.row_visited_profile, parent, false);
                holder = new ViewHolder();
                holder.parent = (RelativeLayout) convertView.findViewById(R.id.parent);
                holder.userImage = (PicHolder) convertView.findViewById(R.id.userimage);
                holder.userName = (TextView) convertView.findViewById(R.id.username);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.backArrow = (TextView) convertView.findViewById(R.id.iconCarrot);
                holder.checkedView = (TextView) convertView.findViewById(R.id.checkView);
                holder.notification_mode = (TextView) convertView.findViewById(R.id.mode);
                // Set once per inflated row, because the check view's background does not depend
                // on the item.
                ViewUtils.setBackground(getResources(), holder.checkedView, R.color.native_blue_light_2, R.drawable.oval_shape_blue);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NotificationModel item = getItem(position);
            // Friend requests get a colored placeholder instead of a loaded avatar.
            if (item.getType() == NotificationModel.FRIEND_REQUEST_TYPE) {
                holder.userImage.customPlaceHolder("", R.color.badge_red);
            } else {
                ImageLoaderHelper.load(getActivity(), holder.userImage, item.getAvatarLink(), item.getSex());
            }

            String date = GeneralHelper.getComparedDate(context, item.date);
            // default is written first but is still taken only when no case matches, so any type
            // other than the three named cases renders as the eye-badge row.
            switch (item.getType()) {
                default:
                    holder.userName.setText("\u200F" + item.getUserName() + " " + getString(R.string.visit_your_profile));
                    holder.notification_mode.setVisibility(View.VISIBLE);
                    changeColorbackground(holder.notification_mode, getResources().getColor(R.color.app_yellow));
                    holder.notification_mode.setTypeface(awesome);
                    holder.notification_mode.setText(getString(R.string.icon_eye));
                    holder.notification_mode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    holder.date.setText(context.getString(R.string.visitDate) + FontUtils.toPersianNumber(date));
                    break;
                case NotificationModel.PLAY_INVITE_TYPE:
                    // A missing category is replaced by an empty Category so the invite's date
                    // line can still be built.
                    Category category = DataBaseManager.getInstance().getCategory(item.getCategoryId());
                    if (category == null) {
                        category = new Category();
                    }
                    holder.userName.setText("\u200F" + item.getUserName() + getString(R.string.invite_you_to_play));
                    holder.notification_mode.setVisibility(View.VISIBLE);
                    changeColorbackground(holder.notification_mode, getResources().getColor(R.color.app_green2));
                    holder.notification_mode.setTypeface(customDraw);
                    holder.notification_mode.setText(getString(R.string.icon_custom_play));
                    holder.notification_mode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    holder.date.setText(context.getString(R.string.invite_to_play_date) + FontUtils.toPersianNumber(date) + "، " + getString(R.string.in) + category.getName());
                    break;
                case NotificationModel.FRIEND_REQUEST_ACCEPTED_TYPE:
                    holder.userName.setText("\u200F" + item.getUserName() + " " + getString(R.string.user_request_accepted));
                    holder.notification_mode.setVisibility(View.VISIBLE);
                    changeColorbackground(holder.notification_mode, getResources().getColor(R.color.app_blue));
                    holder.notification_mode.setTypeface(awesome);
                    holder.notification_mode.setText(getString(R.string.icon_user));
                    holder.notification_mode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    holder.date.setText(context.getString(R.string.user_request_accepted_date) + " " + FontUtils.toPersianNumber(date));
                    break;
                case NotificationModel.ADMIN_TYPE:
                    // Admin rows show the title, or a generic admin label when the title is null.
                    String senderName = (item.getTitle() != null) ? item.getTitle() : context.getString(R.string.admin_message);
                    holder.userName.setText("\u200F" + senderName);
                    holder.notification_mode.setVisibility(View.VISIBLE);
                    changeColorbackground(holder.notification_mode, getResources().getColor(R.color.red_parde));
                    holder.notification_mode.setTypeface(awesome);
                    holder.notification_mode.setText(getString(R.string.icon_user));
                    holder.date.setText(context.getString(R.string.receivedDate) + FontUtils.toPersianNumber(date));
                    break;

            }
            // Marked rows show the check mark and hide the arrow and badge; their darker
            // background depends on the seen state.
            if (selectedPosition != null && selectedPosition.contains(position)) {
                bounceIn(holder.checkedView, position);
                holder.backArrow.setVisibility(View.INVISIBLE);
                holder.notification_mode.setVisibility(View.INVISIBLE);
                if (item.state == NotificationModel.STATE_SEEN) {
                    holder.parent.setBackgroundResource(R.color.gray210);
                } else if (item.state == NotificationModel.STATE_NOT_SEEN) {
                    holder.parent.setBackgroundResource(R.color.app_inside_lime_dark);
                }
            } else {
                holder.checkedView.setVisibility(View.INVISIBLE);
                holder.backArrow.setVisibility(View.VISIBLE);
                holder.notification_mode.setVisibility(View.VISIBLE);
                // indexOf returns an int, so remove(int) drops an entry by index, not by value.
                // For a position that never animated, indexOf gives -1 and remove throws; the
                // catch prints and ignores that.
                try {
                    animatedPosition.remove(animatedPosition.indexOf(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Friend requests always get the lime background; other rows are white once seen
                // and lime while unseen.
                if (item.getType() == NotificationModel.FRIEND_REQUEST_TYPE) {
                    holder.parent.setBackgroundResource(R.color.app_inside_lime);
                } else if (item.state == NotificationModel.STATE_SEEN) {
                    holder.parent.setBackgroundResource(R.color.white);
                } else if (item.state == NotificationModel.STATE_NOT_SEEN) {
                    holder.parent.setBackgroundResource(R.color.app_inside_lime);
                }
            }
            // The listener captures this binding's position and item; rebinding a recycled row
            // installs a new listener with new values.
            holder.parent.setOnClickListener(v -> {
                if (!selectMode) {
                    // Marks the in-memory row seen and writes STATE_SEEN to the database before
                    // anything is opened.
                    setViewed(position);
                    NotificationModel selectedItem = getItem(position);
                    DataBaseManager.getInstance().updateNotificationState(selectedItem.getUserId(), selectedItem.getType(), NotificationModel.STATE_SEEN);
                    if (context instanceof MainActivity) {
                        if (item.getType() == NotificationModel.PLAY_INVITE_TYPE) {
                            showChooseDailogForPlayInvite(selectedItem, position);
                        } else if (item.getType() == NotificationModel.ADMIN_TYPE) {
                            // Admin messages whose action type is action_league skip
                            // updateNotification; all admin messages then open
                            // NotificationDetailFragment.
                            if (!item.getActionType().equals("action_league")) {
                                DataBaseManager.getInstance().updateNotification(item);
                            }
                            ((MainActivity) context).showFragment(new NotificationDetailFragment().setArguments(item), true);
                        } else {
                            showChooseDailogForVisit(selectedItem, position);
                        }
                    }
                    if (updateListener != null) {
                        updateListener.listUpdated();
                    }
                } else {
                    if (selectedPosition.contains(position)) {
                        // Going through indexOf removes the entry by value. With marks [4, 7],
                        // unmarking 7 finds index 1 and removes it, whereas
                        // selectedPosition.remove(7) would treat 7 as an index and throw.
                        selectedPosition.remove(selectedPosition.indexOf(position));
                        // Zero remaining marks end select mode, exactly one shows the block button
                        // again, and more than one hides it.
                        if (selectedPosition == null || selectedPosition.size() == 0) {
                            hideSelectedToolbar();
                            selectMode = false;
                        } else if (selectedPosition.size() == 1) {
                            ((MainActivity) getActivity()).showBlockSelectedButton();
                        } else if (selectedPosition.size() > 1) {
                            ((MainActivity) getActivity()).hideBlockSelectedButton();
                        }
                        notifyDataSetChanged();
                    } else {
                        selectedPosition.add(position);
                        if (selectedPosition.size() > 1) {
                            ((MainActivity) getActivity()).hideBlockSelectedButton();
                        }
                        notifyDataSetChanged();
                    }
                    ((MainActivity) getActivity()).setSelectedCount(selectedPosition.size());
                }
            });
            // A long press starts select mode and marks this row; for friend requests it consumes
            // the press without selecting anything.
            holder.parent.setOnLongClickListener(view -> {
                if (item.getType() != NotificationModel.FRIEND_REQUEST_TYPE) {
                    showSelectedToolbar();
                    selectMode = true;
                    if (selectedPosition != null && !selectedPosition.contains(position)) {
                        selectedPosition.add(position);
                    }
                    if (selectedPosition.size() == 0) {
                        ((MainActivity) getActivity()).showBlockSelectedButton();
                    } else if (selectedPosition.size() > 1) {
                        ((MainActivity) getActivity()).hideBlockSelectedButton();
                    }
                    notifyDataSetChanged();
                    try {
                        ((MainActivity) getActivity()).setSelectedCount(selectedPosition.size());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return true;
            });
            return convertView;
        }

        /**
         * Removes and re-inserts the same object at the same index after setting its state, then
         * redraws, so the list size does not change.
         */
        public void setViewed(int position) {
            NotificationModel item = items.remove(position);
            item.setSeenState(NotificationModel.STATE_SEEN);
            items.add(position, item);
            notifyDataSetChanged();
        }

        /**
         * Clears the current list object in place before swapping in a fresh database list, so any
         * other holder of that object, such as savedItems, sees it emptied.
         */
        public void update() {
            if (items != null) {
                items.clear();
            }
            items = DataBaseManager.getInstance().getAllNotificationSorted();
            if (header != null && header.getVisibility() == View.VISIBLE) {
                hideFilterTag();
            }
            // A null or empty reload shows the empty page; this method never hides the page when
            // rows exist.
            if (items == null || items.size() == 0) {
                noDataPage.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        List<NotificationModel> getAllItems() {
            return items;
        }

        /**
         * Clears the held list in place, like update, then adopts the caller's list without
         * copying it. Passing the adapter's own current list would therefore empty it before it is
         * adopted.
         */
        void addItems(List<NotificationModel> list) {
            if (items != null) {
                items.clear();
            }
            items = list;
            notifyDataSetChanged();
        }

        /**
         * Called at view teardown to empty the selection positions, the animation positions and
         * the items list.
         */
        void clearArrays() {
            try {
                if (selectedPosition != null)
                    selectedPosition.clear();
                if (animatedPosition != null)
                    animatedPosition.clear();
                if (items != null)
                    items.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        private class ViewHolder {
            TextView notification_mode;
            TextView userName;
            TextView date;
            PicHolder userImage;
            RelativeLayout parent;
            TextView backArrow;
            TextView checkedView;
        }
    }

    /**
     * Recolors the badge's shape background in place. A background that is not a GradientDrawable
     * throws ClassCastException, which is printed and ignored.
     */
    private void changeColorbackground(View view, int color) {
        try {
            GradientDrawable drawable = (GradientDrawable) view.getBackground();
            drawable.setColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Two options: index 0 opens the user's profile, and index 1 deletes this notification,
     * reloads the list and shows the empty page if nothing is left.
     */
    private void showChooseDailogForVisit(NotificationModel item, int position) {
        try {
            final List<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.see_user_profile));
            items.add(getResources().getString(R.string.delete_this_notification));
            DialogHelper.showChooseDialog(
                    getFragmentManager(),
                    getString(R.string.what_do_u_want_to_do),
                    items,
                    (parent, itemView, which, id) -> {
                        try {
                            if (which == 0) {
                                ((MainActivity) getActivity()).showProfileFragment(false, item.getUserId());
                            } else if (which == 1) {
                                deleteUser(position);
                                updateAdapter();
                                hideSelectedToolbar();
                                if (adapter.getCount() <= 0) {
                                    noDataPage.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three options in order: 0 checks the other user's app and may start a match, 1 opens the
     * profile, and 2 deletes this notification and reloads.
     */
    private void showChooseDailogForPlayInvite(NotificationModel item, int position) {
        try {
            final List<ChooseDialogItem> items = new ArrayList<>();
            ChooseDialogItem view1 = new ChooseDialogItem(getString(R.string.send_play_invite2), R.drawable.popup_btn_green_selector);
            ChooseDialogItem view2 = new ChooseDialogItem(getString(R.string.see_user_profile), R.drawable.popup_btn_blue_selector);
            ChooseDialogItem view3 = new ChooseDialogItem(getString(R.string.delete_this_notification), R.drawable.popup_btn_gray_selector);
            items.add(view1);
            items.add(view2);
            items.add(view3);
            DialogHelper.showChooseDialog(
                    getFragmentManager(),
                    getString(R.string.what_do_u_want_to_do),
                    items,
                    (parent, itemView, which, id) -> {
                        try {
                            if (which == 0) {
                                checkEnemyAppVersion(item.getUserId(), item.getCategoryId());
                            } else if (which == 1) {
                                ((MainActivity) getActivity()).showProfileFragment(false, item.getUserId());
                            } else if (which == 2) {
                                deleteUser(position);
                                updateAdapter();
                                hideSelectedToolbar();
                                if (adapter.getCount() <= 0) {
                                    noDataPage.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses an invite to the user's own profile id. Otherwise it fetches the other user's info
     * and decides in order: an app version below 3 sends them an update push, a block_me friend
     * state shows a blocked toast, disabled play invites show a toast, and anything else starts a
     * multiplayer match in the given category.
     */
    private void checkEnemyAppVersion(int userId, int categoryId) {
        try {
            final Profile profile = DataBaseManager.getInstance().getProfile();
            if (profile.getId() == userId) {
                Toaster.toast(getActivity(), getString(R.string.itIsYou));
                return;
            }
            ServiceHelper.getInstance().getUserInfo(userId, new Callback<UserSerializer>() {
                @Override
                public void success(UserSerializer response, Response response2) {
                    try {
                        int enemy_ver = response.getAppData().getVer();
                        if (enemy_ver < 3) {
                            Toaster.toast(getActivity(), getString(R.string.enemyAppVersionIsOld), 1);
                            String description = getString(R.string.friend_app_version_old_description, profile.getDisplayName());
                            PushNotificationHelper.sendUpdateNotification(response.getId(), response.getGCMId(), profile.getId(), "\uD83C\uDF81" + getString(R.string.friend_app_version_old_title, profile.getDisplayName()), description, profile.getAvatarLink());
                        } else if (response.getFriend().equals("block_me")) {
                            Toaster.toast(getActivity(), getString(R.string.otherUserBlockedMe_play, response.getDisplayName()));
                        } else if (response.getAppData().disablePlayInvite) {
                            Toaster.toast(getActivity(), getString(R.string.enemyDisablePlayInvite), 1);
                        } else {
                            ((MainActivity) getActivity()).startMultiPlayerMatch(categoryId, userId, response.getUsername(), response.getGCMId(), false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Each failure uses the shared counter. Starting from 0, three failures each
                    // raise it and call again; the fourth failure sees 3, resets it to 0 and shows
                    // the connection toast, so at most four requests go out in one chain. The
                    // counter returns to zero only on that last path.
                    if (checkEnemyAppVersionRetry < 3) {
                        try {
                            checkEnemyAppVersionRetry++;
                            checkEnemyAppVersion(userId, categoryId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        checkEnemyAppVersionRetry = 0;
                        try {
                            Toaster.toast(getActivity(), getString(R.string.checkInternetConnectionAndRetry));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips a null dialog; any exception thrown by dismiss is printed and ignored.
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

}
