/*
 * Presents a purchase dialog for a time-limited premium package: an auto-advancing pager describes
 * six benefits, three tiles pick a one-, three- or six-month SKU, and a button runs the in-app
 * billing flow. onCreateView parses prices from a JSON preference, builds every view in initViews
 * and then plays an entry animation. The purchase is a chain of callbacks: connecting to billing
 * calls setupFinishedListener, which starts buyGoldenPackage; purchaseFinishedListener then
 * consumes the item, and onConsumeFinishedListener writes the package time to the stored profile,
 * posts SpecialPackageUpdated on EventBus and closes the dialog. The pager, indicator dots, the
 * two icons and the pager background all index into specialPackageItemList, so their positions
 * must stay aligned.
 */
package ir.pellavo.ui.customui.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import ir.pellavo.R;
import ir.pellavo.core.DataBaseManager;
import ir.pellavo.event.SpecialPackageUpdated;
import ir.pellavo.helper.GeneralHelper;
import ir.pellavo.helper.IntentHelper;
import ir.pellavo.model.SpecialPackagePrice;
import ir.pellavo.model.db.Profile;
import ir.pellavo.model.store.PurchaseItem;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.Listeners.DialogButtonsClickListenerAdapter;
import ir.pellavo.ui.customui.Toaster;
import ir.pellavo.util.AnimationHelper;
import ir.pellavo.util.FontUtils;
import ir.pellavo.util.IabHelper;
import ir.pellavo.util.PreferenceHandler;
import ir.pellavo.util.Purchase;
import ir.pellavo.util.PurchaseHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog-to show Golden Package offers use bazaar payments
 */
public class SpecialPackageDialog extends BaseDialog {

    /**
     * Page indices 0 to 5, the same range as the six entries createPackageItems adds, in the form
     * setMCurrentPageNumber accepts.
     */
    public static final int CHAT_POSITION = 0;
    public static final int RECENT_PLAYER_POSITION = 1;
    public static final int CATEGORIES_POSITION = 2;
    public static final int AD_POSITION = 3;
    public static final int INVISIBLE_VISIBLE_POSITION = 4;
    public static final int KORI_POSITION = 5;
    /**
     * Delay in milliseconds between automatic page turns, used both for the first post and for
     * every repost in initViews.
     */
    private final int SLIDER_CHANGE_INTERVAL = 5000;
    private ViewPager introPager;
    private LinearLayout indicatorParent;
    //lastPosition use in onPageSelected method
    private int lastPosition = 0;
    /**
     * Page the pager last settled on; the scroll listener uses it to decide which neighbour's icon
     * to preload into backgroundIcon.
     */
    private int currentPosition;
    private View rootView;
    private LinearLayout button;
    /**
     * icon shows the current page's glyph and backgroundIcon the neighbour being swiped toward;
     * the scroll listener cross-fades and scales the two against each other.
     */
    private TextView icon, backgroundIcon;
    /**
     * Parsed in onCreateView; the three- and six-month values are per-month figures, multiplied by
     * 3 or 6 for the totals shown and for the fee.
     */
    private SpecialPackagePrice specialPackagePrice;
    private LinearLayout oneMonthContainer, threeMonthContainer, sixMonthContainer;
    private TextView oneMonthPrice, threeMonthPrice, sixMonthPrice;
    private FrameLayout iconContainer;
    /**
     * Loading dialog shown while a purchase is consumed; null until the first successful purchase.
     */
    private DialogFragment loadingDialog;
    private TextView mostPopular;
    private TextView mostDiscount;
    private LinearLayout pagerContainer;
    /**
     * Page content in pager order; it must be filled before the adapter is set, because getCount
     * reads its size.
     */
    private List<SpecialPackageItem> specialPackageItemList = new ArrayList<>();
    /**
     * Main-thread handler holding the auto-slide runnable; onDismiss clears it so the slider stops
     * with the dialog.
     */
    private Handler handler = new Handler();
    /**
     * SKU of the selected tile, starting at the three-month SKU; buyGoldenPackage switches on
     * these exact strings to set the fee.
     */
    private String currentPackage = "special_package_three_month_sku";
    /**
     * Package length in days, which onConsumeFinishedListener converts to seconds for the profile.
     */
    private int goldenPackageDays = 0;
    /**
     * Starting page, and afterwards the auto-slide counter; it must lie between 0 and item count
     * minus 1 when initViews runs, since it indexes both the item list and the indicator children.
     */
    private int mCurrentPageNumber = 0;

    /**
     * Called when the billing connection opened by buyGoldenPackageFromBazaar is ready: success
     * moves on to the purchase, failure shows the service-unavailable dialog. Exceptions are
     * printed and swallowed.
     */
    IabHelper.OnIabSetupFinishedListener setupFinishedListener = result -> {
        try {
            if (result.isSuccess()) {
                buyGoldenPackage();
            } else {
                showBazzarExceptionDialog();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    };
    /**
     * Runs when the purchase screen returns. Only a successful result continues, by consuming a
     * Purchase rebuilt from the item type, original JSON and signature; any other result does
     * nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = (result, purchase) -> {

        if (result.isSuccess()) {
            try {
                // Any earlier loading dialog is closed before a new one opens, so only one is on
                // screen.
                dismissLoadingDialog();
                loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
                PurchaseHandler.getInstance().consumedItem(new Purchase(purchase.getItemType(), purchase
                        .getOriginalJson(), purchase
                        .getSignature()), this.onConsumeFinishedListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Last step of the chain: on success it stores the package time, notifies subscribers and
     * closes both the loading dialog and this dialog.
     */
    IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = (purchase, result) -> {

        if (result.isSuccess()) {
            try {
                Profile profile = DataBaseManager.getInstance().getProfile();
                // Stored as seconds: 30 days gives 30 × 24 × 3600 = 2,592,000. The int product
                // overflows only past about 24,855 days.
                profile.setGoldenPackageTimeLeft(goldenPackageDays * 24 * 3600);
                DataBaseManager.getInstance().updateProfile(profile);
                // Posted after the profile is saved, so a subscriber that reads the profile sees
                // the new value.
                EventBus.getDefault().post(new SpecialPackageUpdated());
                dismissLoadingDialog();
                dismiss();
                Toaster.toast(getActivity(), getString(R.string.special_package_bought,
                        FontUtils.toPersianNumber(goldenPackageDays)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Must be called before the view is created, because initViews reads it to choose the first
     * page and the highlighted dot.
     */
    public void setMCurrentPageNumber(int mCurrentPageNumber) {
        this.mCurrentPageNumber = mCurrentPageNumber;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_special_package, container);
        // Prices are parsed before initViews, which reads them to fill the tiles and labels.
        specialPackagePrice = new Gson().fromJson(PreferenceHandler.getSpecialPrices
                (getActivity()), SpecialPackagePrice.class);
        // initViews calls getString and getActivity, which need the fragment to be attached.
        if (isAdded()) {
            try {
                initViews(rootView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Posted so the animation runs after the root view is laid out. The dialog bounces up
        // first, and the icon container is made visible only when its own bounce starts, so it
        // appears once the dialog has landed.
        rootView.post(() -> {
            try {
                YoYo.with(Techniques.BounceInUp).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    iconContainer.setVisibility(View.VISIBLE);
                                }
                            }).playOn(iconContainer);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).playOn(rootView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        return rootView;
    }


    /**
     * Binds all views and wires them in a fixed order: price tiles, tile listeners, buy button,
     * then items and dots before the pager, because the adapter and the dot lookups read the item
     * list and indicator children.
     */
    private void initViews(View view) {

            iconContainer = (FrameLayout) view.findViewById(R.id.icon_container);
            icon = (TextView) view.findViewById(R.id.icon);
            backgroundIcon = (TextView) view.findViewById(R.id.back_icon);
            oneMonthContainer = (LinearLayout) view.findViewById(R.id.one_month_package);
            threeMonthContainer = (LinearLayout) view.findViewById(R.id.three_month_package);
            sixMonthContainer = (LinearLayout) view.findViewById(R.id.six_month_package);

            oneMonthPrice = (TextView) view.findViewById(R.id.one_month_price);
            oneMonthPrice.setText(getString(R.string.special_package_price, FontUtils
                    .toPersianNumber(specialPackagePrice.getOneMonthPrice())));
            threeMonthPrice = (TextView) view.findViewById(R.id.three_month_price);
            // The totals shown are per-month price times months; a three-month per-month price of
            // 8 shows 24.
            threeMonthPrice.setText(getString(R.string.special_package_price, FontUtils
                    .toPersianNumber(specialPackagePrice.getThreeMonthPrice() * 3)));
            // The discount labels below compare each tile's total with the one-month price over
            // the same months, truncated to an int. With a one-month price of 10 and a three-month
            // price of 8 the label reads (30 − 24) / 30 × 100 = 20%.
            sixMonthPrice = (TextView) view.findViewById(R.id.six_month_price);
            sixMonthPrice.setText(getString(R.string.special_package_price, FontUtils
                    .toPersianNumber(specialPackagePrice.getSixMonthPrice() * 6)));

            ((TextView) view.findViewById(R.id.one_month_discount)).setText(getString(R
                    .string.special_package_without_discount));
            ((TextView) view.findViewById(R.id.three_month_discount)).setText(String.valueOf((int) ((specialPackagePrice.getOneMonthPrice() * 3f - specialPackagePrice.getThreeMonthPrice() * 3f) / (specialPackagePrice.getOneMonthPrice() * 3f) * 100f)) + "% " + getString(R.string.special_package_discount));
            ((TextView) view.findViewById(R.id.six_month_discount)).setText(String.valueOf((int) ((specialPackagePrice.getOneMonthPrice() * 6f - specialPackagePrice.getSixMonthPrice() * 6f) / (specialPackagePrice.getOneMonthPrice() * 6f) * 100f)) + "% " + getString(R.string.special_package_discount));

            ((TextView) view.findViewById(R.id.one_each_month)).setText(FontUtils.toPersianNumber("1 x " + specialPackagePrice.getOneMonthPrice() + " = "));
            ((TextView) view.findViewById(R.id.three_each_month)).setText(FontUtils.toPersianNumber("3 x " + specialPackagePrice.getThreeMonthPrice() + " = "));
            ((TextView) view.findViewById(R.id.six_each_month)).setText(FontUtils.toPersianNumber("6 x " + specialPackagePrice.getSixMonthPrice() + " = "));

            // Badges that showMostPopular and showmostDiscount animate in when the three- or
            // six-month tile is chosen.
            mostPopular = (TextView) view.findViewById(R.id.mostPopularOffer);
            mostDiscount = (TextView) view.findViewById(R.id.mostDiscountOffer);

            // Each tile listener disables the chosen tile so it can't be picked again, re-enables
            // the other two, moves the highlight background (resource id 0 clears a background),
            // toggles the badges and records the SKU.
            oneMonthContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    oneMonthContainer.setEnabled(false);
                    threeMonthContainer.setEnabled(true);
                    sixMonthContainer.setEnabled(true);

                    oneMonthContainer.setBackgroundResource(R.mipmap.blue_shadow_right);
                    threeMonthContainer.setBackgroundResource(0);
                    sixMonthContainer.setBackgroundResource(0);

                    hideMostPopular();
                    hideMostDiscount();

                    // Read later by buyGoldenPackage to pick the fee and the SKU.
                    currentPackage = "special_package_one_month_sku";
                }
            });

            threeMonthContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    oneMonthContainer.setEnabled(true);
                    sixMonthContainer.setEnabled(true);
                    threeMonthContainer.setEnabled(false);

                    threeMonthContainer.setBackgroundResource(R.mipmap.blue_shadow_center);
                    oneMonthContainer.setBackgroundResource(0);
                    sixMonthContainer.setBackgroundResource(0);

                    // Only the three-month tile shows the most-popular badge.
                    showMostPopular();
                    hideMostDiscount();

                    currentPackage = "special_package_three_month_sku";

                }
            });

            sixMonthContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    oneMonthContainer.setEnabled(true);
                    threeMonthContainer.setEnabled(true);
                    sixMonthContainer.setEnabled(false);

                    sixMonthContainer.setBackgroundResource(R.mipmap.blue_shadow_left);
                    threeMonthContainer.setBackgroundResource(0);
                    oneMonthContainer.setBackgroundResource(0);

                    hideMostPopular();
                    // Only the six-month tile shows the discount badge.
                    showmostDiscount();

                    currentPackage = "special_package_six_month_sku";

                }
            });

            button = (LinearLayout) view.findViewById(R.id.popup_buttonsContainer);
            // The purchase is passed to AnimationHelper as a callback for the click animation
            // rather than called directly.
            button.setOnClickListener(clickedView -> {
                try {
                    AnimationHelper.clickAnimation(button, this::buyGoldenPackageFromBazaar);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });

            // Looked up on rootView, which is the same view passed in as view.
            indicatorParent = (LinearLayout) rootView.findViewById(R.id.indicatorParent);
            // The items must exist before the dots and the adapter are created, since both take
            // their size from the list.
            createPackageItems();
            createViewPagerIndicators(specialPackageItemList.size());

            pagerContainer = (LinearLayout) view.findViewById(R.id.pagerContainer);
            introPager = (ViewPager) view.findViewById(R.id.viewPager);
            final IntroAdapter adapter = new IntroAdapter();
            introPager.setAdapter(adapter);
            // This runs before the listener is attached, so the jump does not fire onPageSelected;
            // the block after the listener applies the same state by hand.
            introPager.setCurrentItem(mCurrentPageNumber);

            lastPosition = introPager.getCurrentItem();
            // Tracks drags and cross-fades icon and backgroundIcon between the current page and
            // the neighbour being revealed.
            introPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // checkDirection is armed at the start of each drag so the first scroll callback
                // decides the direction once; swipeRight keeps that decision for the rest of the
                // drag.
                private boolean checkDirection;
                private boolean swipeRight;
                private boolean scrollStarted;
                private final float thresholdOffset = 0.5f;


                @Override
                public void onPageScrolled(int position, float positionOffset, int
                        positionOffsetPixels) {
                    // ViewPager reports the left-hand page as position. A small offset means the
                    // current page is moving toward the next one; an offset near 1 means position
                    // is the previous page. The matching neighbour's glyph and colour go into
                    // backgroundIcon, and the bounds check skips this at either end.
                    if (checkDirection) {

                        if (thresholdOffset > positionOffset) {
                            swipeRight = false;
                            int savePos = currentPosition + 1;
                            if (savePos >= 0 && savePos < specialPackageItemList.size()) {
                                SpecialPackageItem specialPackageItem = specialPackageItemList
                                        .get(savePos);
                                backgroundIcon.setText(specialPackageItem.getIcon());
                                backgroundIcon.setTextColor(specialPackageItem
                                        .getIconColor());
                            }
                        } else {
                            swipeRight = true;
                            int savePos = currentPosition - 1;
                            if (savePos >= 0 && savePos < specialPackageItemList.size()) {
                                SpecialPackageItem specialPackageItem = specialPackageItemList
                                        .get(savePos);
                                backgroundIcon.setText(specialPackageItem.getIcon());
                                backgroundIcon.setTextColor(specialPackageItem
                                        .getIconColor());
                            }
                        }

                        checkDirection = false;
                    }

                    // Moving back, the offset falls from 1 to 0. At 0.3, temp is 0.7, so
                    // backgroundIcon has alpha 0.7 and scale 0.7 while icon is hidden at scale
                    // 0.5; at exactly 0.5 both are hidden. Scales never drop below 0.5, and a zero
                    // offset leaves both unchanged.
                    if (swipeRight) { // swipe to right
                        if (positionOffset > 0) {
                            float temp = 1 - positionOffset;
                            if (temp > 0.5) {
                                backgroundIcon.setAlpha(temp);
                            } else {
                                backgroundIcon.setAlpha(0);
                            }
                            backgroundIcon.setScaleX(Math.max(temp, 0.5f));
                            backgroundIcon.setScaleY(Math.max(temp, 0.5f));
                            if (positionOffset <= 0.5f) {
                                icon.setAlpha(0);
                            } else {
                                icon.setAlpha(positionOffset);
                            }
                            icon.setScaleX(Math.max(positionOffset, 0.5f));
                            icon.setScaleY(Math.max(positionOffset, 0.5f));
                        }
                    } else { // swipe to left

                        // Moving forward, the offset rises from 0 to 1 and the effect is mirrored:
                        // at 0.8, backgroundIcon has alpha and scale 0.8 while icon (temp 0.2) is
                        // hidden at scale 0.5.
                        if ((positionOffset > thresholdOffset)) {
                            backgroundIcon.setAlpha(positionOffset);
                        } else {
                            backgroundIcon.setAlpha(0);
                        }
                        backgroundIcon.setScaleX(Math.max(positionOffset, 0.5f));
                        backgroundIcon.setScaleY(Math.max(positionOffset, 0.5f));

                        float temp = 1 - positionOffset;

                        if (temp <= 0.5f) {
                            icon.setAlpha(0);
                        } else {
                            icon.setAlpha(temp);
                        }
                        icon.setScaleX(Math.max(temp, 0.5f));
                        icon.setScaleY(Math.max(temp, 0.5f));
                    }
                }

                // Fires for both swipes and auto-slides. Dot child index equals page index because
                // the dots were added in order. Both icons are reset to the selected item so the
                // next cross-fade starts from a matching pair.
                @Override
                public void onPageSelected(int position) {
                    ((TextView) indicatorParent.getChildAt(lastPosition)).setTextColor
                            (getResources().getColor(R.color.black_transparent_25));
                    ((TextView) indicatorParent.getChildAt(position)).setTextColor(getResources()
                            .getColor(R.color.gray220));
                    lastPosition = position;
                    currentPosition = position;

                    icon.setText(specialPackageItemList.get(position).getIcon());
                    icon.setTextColor(specialPackageItemList.get(position).getIconColor());

                    backgroundIcon.setText(specialPackageItemList.get(position).getIcon());
                    backgroundIcon.setTextColor(specialPackageItemList.get(position).getIconColor());

                    pagerContainer.setBackgroundResource(specialPackageItemList.get(position)
                            .getBackgroundDrawable());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Only the first DRAGGING state of a gesture arms checkDirection; any other
                    // state, such as settling or idle, resets scrollStarted for the next drag.
                    if (!scrollStarted && state == ViewPager.SCROLL_STATE_DRAGGING) {
                        scrollStarted = true;
                        checkDirection = true;
                    } else {
                        scrollStarted = false;
                    }
                }
            });

            ((TextView) indicatorParent.getChildAt(lastPosition)).setTextColor(getResources()
                    .getColor(R.color.black_transparent_25));
            ((TextView) indicatorParent.getChildAt(mCurrentPageNumber)).setTextColor
                    (getResources().getColor(R.color.gray220));
            // Does by hand what onPageSelected would do for the starting page, since
            // setCurrentItem ran before the listener existed.
            lastPosition = mCurrentPageNumber;
            currentPosition = mCurrentPageNumber;

            icon.setText(specialPackageItemList.get(mCurrentPageNumber).getIcon());
            icon.setTextColor(specialPackageItemList.get(mCurrentPageNumber).getIconColor());

            backgroundIcon.setText(specialPackageItemList.get(mCurrentPageNumber).getIcon());
            backgroundIcon.setTextColor(specialPackageItemList.get(mCurrentPageNumber)
                    .getIconColor());

            pagerContainer.setBackgroundResource(
                    specialPackageItemList.get(mCurrentPageNumber).getBackgroundDrawable());

            // The auto-slide runs only when there is more than one page.
            if (adapter.getCount() > 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Advances one page and wraps to 0 after the last, so with six pages 5
                            // goes back to 0. It counts with mCurrentPageNumber, not the swiped
                            // position, so after a manual swipe the next turn continues from the
                            // slider's own count. Clearing queued callbacks before reposting keeps
                            // a single pending runnable.
                            if (mCurrentPageNumber < adapter.getCount() - 1)
                                mCurrentPageNumber += 1;
                            else
                                mCurrentPageNumber = 0;
                            introPager.setCurrentItem(mCurrentPageNumber, true);
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(this, SLIDER_CHANGE_INTERVAL);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, SLIDER_CHANGE_INTERVAL);
            }
    }

    /**
     * Appends the six pages in display order, each with an icon glyph, title, description, icon
     * colour and pager background. The list is not cleared first, and the method returns that same
     * list.
     */
    private List<SpecialPackageItem> createPackageItems() {
        specialPackageItemList.add(new SpecialPackageItem(getString(R.string
                .icon_cartooni_message3), getString
                (R.string.special_package_title_one), getString(R.string
                .special_package_one), ContextCompat.getColor(getActivity(), R.color.app_green65), R.drawable.special_pager_bg_five));
        specialPackageItemList.add(new SpecialPackageItem(getString(R.string
                .icon_cartooni_timer), getString
                (R.string.special_package_title_two), getString(R.string
                .special_package_two), ContextCompat.getColor(getActivity(), R.color.palette_pink), R.drawable.special_pager_bg_two));

        specialPackageItemList.add(new SpecialPackageItem(getString(R.string
                .icon_cartooni_refresh), getString
                (R.string.special_package_title_three), getString(R.string
                .special_package_three), ContextCompat.getColor(getActivity(), R.color.native_blue), R.drawable.special_pager_bg_three));

        // This entry and the next use literal glyph strings instead of string resources.
        specialPackageItemList.add(new SpecialPackageItem("\uE73A", getString
                (R.string.special_package_title_four), getString(R.string
                .special_package_four), ContextCompat.getColor(getActivity(), R.color.red_dark), R.drawable.special_pager_bg_four));

        specialPackageItemList.add(new SpecialPackageItem("\uE691", getString
                (R.string.special_package_title_five), getString(R.string
                .special_package_five), ContextCompat.getColor(getActivity(), R.color.app_yellow), R.drawable.special_pager_bg_one));

        specialPackageItemList.add(new SpecialPackageItem(getString(R.string
                .icon_cartooni_speaker), getString
                (R.string.special_package_title_six), getString(R.string
                .special_package_six), ContextCompat.getColor(getActivity(), R.color.category_orange), R.drawable.special_pager_bg_six));

        return specialPackageItemList;
    }

    /**
     * Hides the badge without animation; INVISIBLE keeps its space, so the layout around it does
     * not shift.
     */
    private void hideMostPopular() {
        try {
            mostPopular.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideMostDiscount() {
        try {
            mostDiscount.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posted so the badge is laid out before the bounce plays. It becomes visible when the 500 ms
     * bounce starts, not before.
     */
    private void showMostPopular() {
        try {
            mostPopular.post(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mostPopular.setVisibility(View.VISIBLE);
                        }
                    }).duration(500).playOn(mostPopular);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as showMostPopular, for the discount badge.
     */
    private void showmostDiscount() {
        try {
            mostDiscount.post(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.BounceIn).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mostDiscount.setVisibility(View.VISIBLE);
                        }
                    }).duration(500).playOn(mostDiscount);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops the auto-slide before the dialog goes away, so the runnable no longer moves the
        // pager.
        handler.removeCallbacksAndMessages(null);
        super.onDismiss(dialog);
    }

    /**
     * Shown when the billing connection fails. The single button opens support through
     * IntentHelper; closing or dismissing does nothing more.
     */
    private void showBazzarExceptionDialog() {
        try {
            DialogHelper.showOneBigButtonDialog(getFragmentManager(), getString(R.string
                            .bazzarNotAvailable_title), getString(R.string
                            .bazzarNotAvailable), "", getString(R
                            .string.go_to_support),
                    R.drawable.popup_btn_blue_selector,
                    true, new DialogButtonsClickListenerAdapter() {
                        @Override
                        public void onCloseButtonClick() {
                        }

                        @Override
                        public void onLeftButtonClick() {
                            try {
                                IntentHelper.showTelegramSupport(getActivity());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onDismissed() {
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * initialize and buy the purchase item from bazaar
     */
    public void buyGoldenPackageFromBazaar() {
        // Opens the billing connection; the rest of the purchase continues in
        // setupFinishedListener.
        try {
            PurchaseHandler.getInstance().connectToIab(getActivity(), setupFinishedListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the purchase from currentPackage. The fee is the per-month price times the months
     * times 1000, so a three-month per-month price of 8 gives 8 × 3 × 1000 = 24000. currentPackage
     * only ever holds the three SKUs handled here.
     */
    private void buyGoldenPackage() {
        PurchaseItem goldenPackage = new PurchaseItem();
        goldenPackage.setPurchaseType(PurchaseItem.PurchaseType.specialPackage);

        switch (currentPackage) {
            case "special_package_one_month_sku":
                goldenPackage.setFee(specialPackagePrice.getOneMonthPrice() * 1000);
                break;
            case "special_package_three_month_sku":
                goldenPackage.setFee((specialPackagePrice.getThreeMonthPrice() * 3) * 1000);
                break;
            case "special_package_six_month_sku":
                goldenPackage.setFee((specialPackagePrice.getSixMonthPrice() * 6) * 1000);
                break;
        }

        goldenPackage.setValue(100);
        goldenPackage.setSkU(currentPackage);
        // The result arrives in purchaseFinishedListener.
        PurchaseHandler.getInstance().purchasedItem(getActivity(), goldenPackage, purchaseFinishedListener, "");
    }

    /**
     * dismiss loading dialog when purchase in finished or error on purchase menu occurs
     */
    private void dismissLoadingDialog() {
        // Before the first purchase loadingDialog is null; the resulting exception is caught and
        // printed, so callers can call this unconditionally.
        try {
            loadingDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one circle glyph per page to indicatorParent, in order, so child index equals page
     * index; the dot at mCurrentPageNumber starts highlighted. All dots share one LayoutParams
     * with 2 dp margins on every side.
     */
    private void createViewPagerIndicators(int indicatorCount) {
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string
                .font_icon_fontawsome));
        int wrapContent = getResources().getDimensionPixelSize(R.dimen.colorIndicatorSize);
        int margin = GeneralHelper.dipToPx(getResources(), 2);

        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(wrapContent, wrapContent);
        margins.setMargins(margin, margin, margin, margin);
        for (int i = 0; i < indicatorCount; i++) {
            TextView indicatorTextView = new TextView(getActivity());
            indicatorTextView.setLayoutParams(margins);
            indicatorTextView.setTypeface(font);
            indicatorTextView.setText(getString(R.string.icon_circle));
            indicatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7);
            indicatorTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // The ids are the page indices 0, 1, 2 and so on; the lookups elsewhere use getChildAt
            // rather than these ids.
            indicatorTextView.setId(i);
            if (i == mCurrentPageNumber) {
                indicatorTextView.setTextColor(getResources().getColor(R.color
                        .gray220));
            } else {
                indicatorTextView.setTextColor(getResources().getColor(R.color
                        .black_transparent_25));

            }
            indicatorParent.addView(indicatorTextView);
        }
    }

    /**
     * Pager adapter with one page per item, each inflated from row_dialog_intro and filled with
     * that item's title and description.
     */
    private class IntroAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        IntroAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return specialPackageItemList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.row_dialog_intro, view, false);
            TextView description = (TextView) imageLayout.findViewById(R.id.description);
            TextView title = (TextView) imageLayout.findViewById(R.id.title);

            description.setText(specialPackageItemList.get(position).getDescription());
            title.setText(specialPackageItemList.get(position).getTitle());

            view.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the view it added.
            return view == object;
        }
    }

    /**
     * Holds one page's content, set once in the constructor.
     */
    private class SpecialPackageItem {
        private String icon;
        private String description;
        private String title;
        private int iconColor;
        private int backgroundDrawable;

        /**
         * The parameters run icon, title, description, an order that differs from the fields;
         * createPackageItems passes them in this order.
         */
        public SpecialPackageItem(String icon, String title, String description, int iconColor
                , int backgroundDrawable) {
            this.icon = icon;
            this.description = description;
            this.title = title;
            this.iconColor = iconColor;
            this.backgroundDrawable = backgroundDrawable;
        }

        public String getIcon() {
            return icon;
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public int getIconColor() {
            return iconColor;
        }

        public int getBackgroundDrawable() {
            return backgroundDrawable;
        }
    }
}
