/*
 * Lists the items of one StorePackage in a dialog and buys a chosen item through ServiceHelper.
 * The package, and optionally a target item id, context, redirect flag and dismiss listener, must
 * be set before the view is created, because onCreateView reads storePackage without checking it.
 * initViews colours the header from the package colour and picks the complex adapter when the
 * first item has sub-items, or the simple one otherwise. When a target id is given, it scrolls to
 * that item and pulses its row again and again. A click goes through listItemClickListener to
 * buyItem, which blocks overlapping purchases and on success writes the returned coins, counts and
 * bought item to DataBaseManager and posts StoreItemBought.
 */
package ir.pellavo.ui.customui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.StoreItemBought;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.model.rest.Achievements;
import ir.pellavo.model.store.StoreItem;
import ir.pellavo.model.store.StorePackage;
import ir.pellavo.model.store.StoreResponse;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.StoreItemsComplexAdapter;
import ir.pellavo.ui.adapter.StoreItemsSimpleAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.ViewUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StoreItemListDialogFragment extends BaseDialog {
    /**
     * Coin threshold used after a purchase when a target item was given. The list stays open only
     * if the stored coin count is at least 80.
     */
    private static final int COLOR_MIN_PRICE = 80;
    public static final String STORE_EVENT_CATEGORY = "Store Bought Items";
    private StorePackage storePackage;
    /**
     * Loading dialog shown while a purchase request is in flight. dismissDialog closes it in both
     * callbacks.
     */
    private DialogFragment dialog;
    private DialogButtonsClickListenerAdapter dilaogButtonListener;
    /**
     * Context used by showZarrabkhune and the achievement popups. It is separate from
     * getActivity() and is only set through setContext.
     */
    private Context context;
    /**
     * Chooses between redirecting to the store and only showing a toast when a purchase fails for
     * lack of coins.
     */
    private boolean showZarrabkhune;
    /**
     * Holds an item id, not a list index: buyItem compares it with storeItem.getId(), and
     * findItemPosition turns it into a row. -1 means no target.
     */
    private int scrollToPosition = -1;
    /**
     * Set while a purchase request is pending, so a second click only shows a please-wait toast.
     */
    private boolean isBuyingProcess = false;
    private StoreItemsSimpleAdapter storeItemsSimpleAdapter;
    private StoreItemsComplexAdapter storeItemsComplexAdapter;
    /**
     * Cleared when the target item is bought, which ends the pulse loop at its next round.
     */
    private boolean playInfiniteAnimation = true;


    /**
     * Fragments are recreated through a public no-argument constructor, so all settings come
     * through setters instead.
     */
    public StoreItemListDialogFragment() {
    }


    public void setScrollToPosition(int scrollToPosition) {
        this.scrollToPosition = scrollToPosition;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // getDialog() can be null when the fragment is not shown as a dialog, so the touch-outside
        // setting is applied only when it exists.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);

        }
        try {
            // The shuffled array is written back into the package object itself, so the new order
            // stays in that package. If no package was set, both this step and initViews throw and
            // are swallowed, leaving the layout unfilled.
            if (storePackage.isShuffle())
                storePackage.setItems(GeneralHelper.shuffleStoreItems(storePackage.getItems()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        View rootView = inflater.inflate(R.layout.dialog_store_list, container);

        try {
            initViews(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posting delays the bounce-in until the view is attached.
        rootView.post(() -> {
            YoYo.with(Techniques.BounceInUp).playOn(rootView);
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The same adapter that setDismissListener stores gets onDismissed for every dismissal
        // path, including the close button and the purchase outcomes.
        if (dilaogButtonListener != null) {
            dilaogButtonListener.onDismissed();
        }
    }


    private void initViews(View rootView) {
        RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.header);
        TextView titleView = (TextView) rootView.findViewById(R.id.headerTitle);
        TextView descView = (TextView) rootView.findViewById(R.id.headerDescription);
        TextView iconView = (TextView) rootView.findViewById(R.id.headerIcon);
        final ListView storeListView = (ListView) rootView.findViewById(R.id.storeItemsList);
        View closeButton = rootView.findViewById(R.id.closeButton);


        titleView.setText(getString(R.string.what_are, storePackage.getTitle()));
        // Bright package colours get black description text with no shadow; darker ones get white.
        // A malformed colour string throws here and stops the rest of initViews.
        int desColor = ViewUtils.isColorBright(Color.parseColor(storePackage.getColor())) ? Color.BLACK : Color.WHITE;
        descView.setText(storePackage.getDescription());
        descView.setTextColor(desColor);
        if (desColor == Color.BLACK)
            descView.setShadowLayer(0,0,0,0);
        iconView.setText(storePackage.getIconFontCharacter());
        StoreItem[] storeItems = storePackage.getItems();

        // The adapter type is decided by the first item alone, and an empty items array throws
        // here.
        if (storeItems[0].hasSubItems()) {
            storeItemsComplexAdapter = new StoreItemsComplexAdapter(storePackage, getActivity(), listItemClickListener);
            storeListView.setAdapter(storeItemsComplexAdapter);
            // The scroll waits 1000 ms so the list has time to lay out its rows.
            if (scrollToPosition >= 0)
                storeListView.postDelayed(() -> {
                    try {
                        // findItemPosition returns 0 when the id is not in the list, so the list
                        // then scrolls to the top.
                        int positiontoScroll = findItemPosition(scrollToPosition, storeItemsComplexAdapter.getItems());
                        storeListView.smoothScrollToPosition(positiontoScroll);
                        if (storeListView.getChildAt(positiontoScroll) != null) {
                            // This turns an adapter position into a child index among the visible
                            // rows. For example, position 7 with the first visible position at 4
                            // and no headers gives child 3. An index outside the visible children
                            // skips the pulse.
                            int index = positiontoScroll - (storeListView.getFirstVisiblePosition() - storeListView.getHeaderViewsCount());
                            if (index < 0 || index >= storeListView.getChildCount()) {
                                return;
                            }
                            setInfiniteAnimation(storeListView.getChildAt(index));
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }, 1000);
        } else {
            // Same scroll-and-pulse sequence as the complex branch, using the simple adapter's
            // items.
            storeItemsSimpleAdapter = new StoreItemsSimpleAdapter(storePackage, getActivity(), listItemClickListener);
            storeListView.setAdapter(storeItemsSimpleAdapter);

            if (scrollToPosition >= 0)
                storeListView.postDelayed(() -> {
                    try {
                        int positiontoScroll = findItemPosition(scrollToPosition, storeItemsSimpleAdapter.getItems());
                        storeListView.smoothScrollToPosition(positiontoScroll);
                        if (storeListView.getChildAt(positiontoScroll) != null) {
                            int index = positiontoScroll - (storeListView.getFirstVisiblePosition() - storeListView.getHeaderViewsCount());
                            if (index < 0 || index >= storeListView.getChildCount()) {
                                return;
                            }
                            setInfiniteAnimation(storeListView.getChildAt(index));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, 1000);
        }

        Drawable headBackground = header.getBackground();

        // The header background must be a LayerDrawable whose dialog_header_bg layer is a
        // GradientDrawable. Otherwise a ClassCastException ends initViews here, before the close
        // button gets its listener.
        LayerDrawable gradients = (LayerDrawable) headBackground;
        GradientDrawable topGradient = (GradientDrawable) gradients.findDrawableByLayerId(R.id.dialog_header_bg);

        topGradient.setColor(Color.parseColor(storePackage.getColor()));

        // The close button slides the dialog out over 350 ms before dismissing. The only callback
        // the listener gets is onDismissed from onDismiss.
        closeButton.setOnClickListener(v -> {
                    try {
                        AnimationHelper.clickAnimation(closeButton, () -> {
                            try {
                                YoYo.with(Techniques.SlideOutDown)
                                        .duration(350)
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                try {
                                                    dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .playOn(rootView);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        );

    }


    /**
     * Each 500 ms reverse pulse schedules the next one from its completion callback. The loop
     * stops once the view is no longer visible, playInfiniteAnimation is false, or the fragment is
     * detached.
     */
    private void setInfiniteAnimation(View view) {
        try {
            if (view.getVisibility() == View.VISIBLE && playInfiniteAnimation)
                AnimationHelper.reversePulse(view, 500, () -> {
                    try {
                        if (isAdded()) {
                            setInfiniteAnimation(view);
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
     * Adapters report the clicked item's id, sub-item id and item. Only the item itself is used by
     * listItemClickListener.
     */
    public interface ClickListener {
        void onItemClicked(int itemId, int subItemId, StoreItem storeItem);
    }

    private ClickListener listItemClickListener = (itemId, subItemId, storeItem) -> {
        try {
            if (isAdded()) {
                // Guest profiles are sent to the login screen instead of buying. The cast assumes
                // the host is MainActivity; any other host throws, and the exception is caught
                // below.
                if (DataBaseManager.getInstance().getProfile().isGuest()) {
                    ((MainActivity) getActivity()).showLoginActivity(85);
                } else {
                    try {
                        // Offline users get a retry toast and no request is sent.
                        if (GeneralHelper.isOnline(getActivity())) {
                            buyItem(storeItem);
                        } else {
                            Toaster.toast(getActivity(), getString(R.string.checkInternetConnectionAndRetry));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    };

    private void buyItem(StoreItem storeItem) {
        if (!isBuyingProcess) {
            isBuyingProcess = true;
            // Buying the item that is being pulsed stops its pulse loop.
            if (storeItem.getId() == scrollToPosition)
                playInfiniteAnimation = false;
            dialog = DialogHelper.showLoadingDialog(getFragmentManager());
            ServiceHelper.getInstance().buyStoreItem(storeItem.getId(), new Callback<StoreResponse>() {
                @Override
                public void success(StoreResponse storeResponse, Response response) {
                    isBuyingProcess = false;
                    // Coin totals always come from the server response.
                    DataBaseManager.getInstance().setCoinNum(storeResponse.getCoin(), storeResponse.getTimedCoin());
                    // Chat and help counts are written only when the response carries a positive
                    // value, so zero keeps the stored counts.
                    if (storeResponse.getChatCount() > 0)
                        DataBaseManager.getInstance().setChatNum(storeResponse.getChatCount());
                    if (storeResponse.getHelpCount() > 0)
                        DataBaseManager.getInstance().setHelpNum(storeResponse.getHelpCount());
                    if (storeResponse.getBoughtItems() != null) {
                        // The server sends a duration in seconds, which is turned into an absolute
                        // time in milliseconds. For example, 3600 becomes now + 3,600,000.
                        storeResponse.getBoughtItems().setExpireTime(System.currentTimeMillis() + storeResponse.getBoughtItems().getExpireTime() * 1000);
                        DataBaseManager.getInstance().insertBoughtItem(storeResponse.getBoughtItems());
                    }
                    // Posted on the default EventBus so other screens can refresh after the
                    // purchase.
                    EventBus.getDefault().post(new StoreItemBought());
                    try {
                        MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                        Toaster.toast(getActivity(), getString(R.string.storeItem_purchased));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The loading dialog is closed before any achievement popups are shown.
                    dismissDialog();
                    if (storeResponse.getAchievement() != null && storeResponse.getAchievement().size() > 0) {
                        showAchievementDialog(storeResponse.getAchievement());
                    }

                    try {
                        // The list stays open and refreshes only when a target item was given and
                        // the coin count is still at least 80. For example, 120 coins keeps it
                        // open and 50 closes it.
                        if (scrollToPosition != -1 && DataBaseManager.getInstance().getCoinNum() >= COLOR_MIN_PRICE) {
                            if (storeItemsSimpleAdapter != null)
                                storeItemsSimpleAdapter.notifyDataSetChanged();
                            if (storeItemsComplexAdapter != null)
                                storeItemsComplexAdapter.notifyDataSetChanged();
                        } else
                            dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void failure(RetrofitError error) {

                    // The flag is reset first so the user can try again whatever the error was.
                    isBuyingProcess = false;
                    dismissDialog();
                    try {
                        // "Payment required" goes to showZarrabkhune. "Forbidden" means the item
                        // was already bought. Any other error shows a generic problem toast, and
                        // both of these close the list.
                        if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                            showZarrabkhune();
                        } else if (RetrofitErrorHandler.isForbiddenError(error)) {
                            Toaster.toast(getActivity(), getString(R.string.alreadyBoughtFromStore));
                            dismiss();
                        } else {
                            Toaster.toast(getActivity(), getString(R.string.thereIsProblemInBuying));
                            dismiss();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });

        } else {
            Toaster.toast(getActivity(), getString(R.string.please_be_patient));
        }

    }

    /**
     * dismissDialog only touches the loading dialog, never this list dialog.
     */
    private void dismissDialog() {
        try {
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null package leaves the previous package in place and calls dismiss(). If the dialog is
     * not shown yet, that call can throw, and the exception is caught here.
     */
    public void setStorePackage(StorePackage storePackage) {
        try {
            if (storePackage != null)
                this.storePackage = storePackage;
            else
                this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setShowZarrabkhune(boolean showZarrabkhune) {
        this.showZarrabkhune = showZarrabkhune;
    }


    public void setDismissListener(DialogButtonsClickListenerAdapter dismissListener) {
        this.dilaogButtonListener = dismissListener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * With the flag set, this shows a toast through the stored context, closes the list and, after
     * 500 ms, opens the store. That happens directly on a MainActivity context, or by starting
     * MainActivity with the action "showStore" from any other activity that is not finishing.
     * Without the flag, it only shows a toast and dismisses.
     */
    public void showZarrabkhune() {
        try {
            if (showZarrabkhune) {
                Toaster.toast(context, context.getString(R.string.youNeedMoreCoin), Toast.LENGTH_LONG);
                dismiss();
                new Handler().postDelayed(() -> {
                    try {
                        // A context that is neither an activity nor null does nothing here.
                        if (context != null && context instanceof MainActivity) {
                            ((MainActivity) context).showStoreFragment();
                        } else if (context instanceof Activity) {
                            if (!((Activity) context).isFinishing()) {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.setAction("showStore");
                                context.startActivity(intent);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500);


            } else {
                Toaster.toast(getActivity(), getString(R.string.getCoinAfterGame));
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One achievement popup is shown for each achievement, in list order, using the stored
     * context.
     */
    private void showAchievementDialog(List<Achievements> achievements) {
        try {
            for (Achievements achievement : achievements) {
                DialogHelper.showAchievementPopup(context, getFragmentManager(), false, achievement, true, true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that returns the index of the first item with a matching id. It returns 0 when
     * there is no match or when items is null. For example, ids [5, 9, 12] with id 9 give 1.
     */
    private int findItemPosition(int id, StoreItem[] items) {
        int position = 0;
        try {
            for (int i = 0; i < items.length; i++) {
                try {
                    if (items[i].getId() == id) {
                        position = i;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return position;
    }

}
