/*
 * Offers the player three categories in a grid and reports the id of the tapped one to a
 * CategorySelectedListener before dismissing. The three ids are kept in preferences as a
 * '#'-joined string, so the same set returns each time the dialog opens until the player changes
 * it. The change button costs coins decoded from an encoded constant: guests pay from locally
 * stored coins, players with a running golden package change for free, and others are charged
 * through the server before new ids are drawn and the grid adapter rebuilt. A flag and a loading
 * dialog block repeat presses while the server request is pending.
 */
package ir.pellavo.ui.customui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.model.db.Category;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.service.RetrofitErrorHandler;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.Listener.CategorySelectedListener;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.adapter.GridCategoryAdapter;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.ui.customui.WrapGridView;
import ir.pellavo.util.EncodeUtils;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.Logger;
import ir.pellavo.util.MediaHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.PurchaseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectCategoryDialogFragment extends BaseDialog {

    private WrapGridView gridView;
    private GridCategoryAdapter categoryListAdapter;
    /**
     * Categories currently shown, rebuilt from the stored id string by getRandomCategories; grid
     * click positions index into this list.
     */
    private List<Category> randomSelectedCategories = new ArrayList<>();
    /**
     * Encoded cost of one change: decoded with EncodeUtils.decodeNumber for display and
     * comparison, but passed still encoded to PreferenceHandler and to the coin service.
     */
    private static final String COIN_NUM_4_CHANGE_CATEGORY = "wFyP#jFgA";
    private LinearLayout changeCategoriesBtn;
    private TextView changeCategoriesCost;
    /**
     * True while a paid change request is in flight; set before the server call and cleared on
     * success, failure and the not-enough-coins path so later taps work again.
     */
    private boolean changeCategoryClicked;
    private DialogFragment loadingDialog;
    private CategorySelectedListener categorySelectedListener;


    /**
     * Without a listener, tapping a category only dismisses the dialog.
     */
    public void setCategorySelectedListener(CategorySelectedListener categorySelectedListener) {
        this.categorySelectedListener = categorySelectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_select_category, container);
        if (isAdded()) {
            try {
                initView(rootView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        rootView.post(() -> YoYo.with(Techniques.BounceInUp).playOn(rootView));

        return rootView;
    }

    private void initView(View rootView) {
        // Loads the stored ids first because the adapter below is built over
        // randomSelectedCategories.
        getRandomCategories();
        gridView = rootView.findViewById(R.id.popup_gridView);
        categoryListAdapter = new GridCategoryAdapter(getActivity(), randomSelectedCategories, (adapterView, view, i, l) -> {
                if (categorySelectedListener != null) {
                    // The click position i is used directly as an index into
                    // randomSelectedCategories.
                    categorySelectedListener.onCategorySelected(randomSelectedCategories.get(i).getId());
                }
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

        });
        gridView.setAdapter(categoryListAdapter);
        changeCategoriesBtn = rootView.findViewById(R.id.popup_button);
        changeCategoriesBtn.setOnClickListener(changeCategoryOnclick);
        changeCategoriesCost = rootView.findViewById(R.id.popup_button_coin_count);
        // Cost label shows the decoded constant in Persian digits.
        changeCategoriesCost.setText(FontUtils.toPersianNumber(EncodeUtils.decodeNumber(COIN_NUM_4_CHANGE_CATEGORY)));
        TextView icon = rootView.findViewById(R.id.popup_button_icon);
        Profile profile = DataBaseManager.getInstance().getProfile();

        //checking special package is enabled or not here
        if (!profile.isGuest()) {
            // The golden package value is compared against the current epoch milliseconds, so a
            // positive difference means the package is still running; changes are then free, so
            // the cost and its icon are hidden.
            if (profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() > 0) {
                Logger.d("SPECIAL PACKAGE", "special package is enabled, returned");
                icon.setVisibility(View.GONE);
                changeCategoriesCost.setVisibility(View.GONE);
            }
        }

        View closeButton = rootView.findViewById(R.id.popup_closeButton);
        // Slides the dialog out over 350 ms and dismisses at the end if still attached.
        closeButton.setOnClickListener(view -> YoYo.with(Techniques.SlideOutDown).duration(350)
                .withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        try {
                            if (isAdded())
                                dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).playOn(rootView));
    }


    private View.OnClickListener changeCategoryOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a server request is pending, new taps only get a wait toast.
            if (changeCategoryClicked) {
                Toaster.toast(getActivity(), getString(R.string.please_be_patient));
                return;
            }
            Profile profile = DataBaseManager.getInstance().getProfile();
            if (profile.isGuest()) {
                // Guests pay locally: if their stored coins cover the decoded cost, the coins are
                // decreased and the categories redrawn at once with no server call; otherwise
                // MainActivity's showZarrabkhune is opened.
                if (PreferenceHandler.getGuestCoin(getActivity()) >= EncodeUtils.decodeNumber(COIN_NUM_4_CHANGE_CATEGORY)) {
                    changeCategoryClicked = false;
                    dismissLoadingDialog();
                    PreferenceHandler.decreaseGuestCoin(getActivity(), COIN_NUM_4_CHANGE_CATEGORY);
                    try {
                        resetCategories();
                        MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    ((MainActivity) getActivity()).showZarrabkhune();
                }
                return;
            }
            //checking special package or normal package
            if (profile.getGoldenPackageTimeLeft() - System.currentTimeMillis() > 0) {
                Logger.d("SPECIAL PACKAGE", "special package is enabled, returned");
                resetCategories();
                return;
            }

            // The loading dialog and flag are set before the coin check, so the else branch below
            // has to undo both.
            loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
            changeCategoryClicked = true;
            // The local coin count is a pre-check; the server call with the encoded cost is made
            // only when the local count covers it.
            if (DataBaseManager.getInstance().getCoinNum() >= EncodeUtils.decodeNumber(COIN_NUM_4_CHANGE_CATEGORY)) {
                ServiceHelper.getInstance().addUserCoin(COIN_NUM_4_CHANGE_CATEGORY, false, new Callback<CoinResponse>() {
                    @Override
                    public void success(CoinResponse coinResponse, Response response) {
                        changeCategoryClicked = false;
                        dismissLoadingDialog();
                        // The stored balance is replaced from the server response through
                        // PurchaseHandler.changeCoin together with the timed coins, keeping the
                        // local count in step with the server.
                        DataBaseManager.getInstance().setCoinNum(PurchaseHandler.changeCoin(coinResponse), coinResponse.getTimedCoin());
                        try {
                            resetCategories();
                            MediaHelper.getInstance().playSoundEffect(R.raw.pay_coin, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        changeCategoryClicked = false;
                        dismissLoadingDialog();
                        // A payment-required error opens showZarrabkhune; any other failure shows
                        // a connection toast.
                        if (RetrofitErrorHandler.isPaymentRequaired(error)) {
                            try {
                                ((MainActivity) getActivity()).showZarrabkhune();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                // Not enough local coins: undo the flag and loading dialog and show the
                // getCoinAfterGame message.
                changeCategoryClicked = false;
                dismissLoadingDialog();
                try {
                    Toaster.toast(getActivity(), getString(R.string.getCoinAfterGame));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Draws three ids and saves them as 'a#b#c'. Slot i takes the i-th top category when it
     * exists, otherwise the i-th entry of the shuffled non-top list. Example: with one top
     * category, slot 0 is that top category and slots 1 and 2 are shuffled non-top entries at
     * indexes 1 and 2. Top categories are not shuffled, so they hold the same slots on every draw.
     */
    private void updateRandomCategories() {
        StringBuilder builder = new StringBuilder();
        List<Category> categories = DataBaseManager.getInstance().getNotTopCategory();
        List<Category> topCategories = DataBaseManager.getInstance().getTopsCategory();
        Collections.shuffle(categories);

        for (int i = 0; i < 3; i++) {
            if (topCategories == null || topCategories.size() <= i) {
                builder.append(categories.get(i).getId());
                Logger.d("CAT", "not tops : " + categories.get(i).getId());
            } else {
                builder.append(topCategories.get(i).getId());
                Logger.d("CAT", "tops : " + topCategories.get(i).getId());

            }
            // The separator goes only between entries, so three ids give two '#'.
            if (i < 2)
                builder.append("#");
        }
        PreferenceHandler.setRandomCategories(getActivity(), builder.toString());
    }

    /**
     * Turns the stored string into Category objects through DataBaseManager; when nothing is
     * stored yet, it draws and saves a new set, then calls itself again to read it back.
     */
    private void getRandomCategories() {
        String randomCategoriesString = PreferenceHandler.getRandomCategories(getActivity());
        if (!TextUtils.isEmpty(randomCategoriesString)) {
            // Cleared first so each load replaces the list instead of appending to it.
            randomSelectedCategories.clear();
            String[] categories = randomCategoriesString.split("#");
            for (String category : categories) {
                // Each piece must parse as an integer id, or Integer.parseInt throws
                // NumberFormatException.
                Category cat = DataBaseManager.getInstance().getCategory(Integer.parseInt(category));
                randomSelectedCategories.add(cat);
            }
        } else {
            updateRandomCategories();
            getRandomCategories();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dismisses the loading dialog if one was shown; exceptions are printed.
     */
    private void dismissLoadingDialog() {
        try {

            if (loadingDialog != null)
                loadingDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the old adapter, draws and stores a new set, reloads it into the shared list and
     * installs a fresh adapter; any exception is printed.
     */
    private void resetCategories() {
        try {

            categoryListAdapter.clearItems();
            updateRandomCategories();
            getRandomCategories();
            // The new adapter wraps the same list object and repeats the click handling from
            // initView.
            categoryListAdapter = new GridCategoryAdapter(getActivity(), randomSelectedCategories, (adapterView, view, i, l) -> {
                    if (categorySelectedListener != null) {
                        categorySelectedListener.onCategorySelected(randomSelectedCategories.get(i).getId());
                    }
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            });
            gridView.setAdapter(categoryListAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
