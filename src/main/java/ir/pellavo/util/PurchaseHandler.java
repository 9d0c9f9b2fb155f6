/*
 * Wraps one process-wide IabHelper for in-app billing, forwarding setup, inventory queries,
 * purchase launches and consumption to it. connectToIab must run first: it disposes any earlier
 * helper and starts setup on a new one, while the other instance methods use mHelper without a
 * null check. The constants give callers shared status codes, SKUs and a request code.
 */
package ir.pellavo.util;

import android.app.Activity;
import android.content.Context;

import ir.pellavo.model.rest.CoinResponse;
import ir.pellavo.model.store.PurchaseItem;

public class PurchaseHandler {

    public static final int PURCHASE_SUCCESSFUL = 200;
    public static final int PURCHASE_INVALID_TOOKEN = 401;
    public static final int PURCHASE_CONSUMED = 403;
    public static final int PURCHASE_NOT_FOUND = 404;


    public static final String SPECIAL_ONE_MONTH_PACKAGE = "special_package_one_month_sku";
    public static final String SPECIAL_THREE_MONTH_PACKAGE = "special_package_three_month_sku";
    public static final String SPECIAL_SIX_MONTH_PACKAGE = "special_package_six_month_sku";
    public static final String DAILY_PRIZE_EXTRA_SPIN_PACKAGE = "daily_prize_extra_package";
    public static final int BAZZAR_REQUEST_CODE = 5788;
    public static PurchaseHandler instance;

    public static final String CAFE_BAZZAR_PACKAGE_NAME = "com.farsitel.bazaar";


    private IabHelper mHelper;

    public static PurchaseHandler getInstance() {
        if (instance == null) {
            instance = new PurchaseHandler();
        }
        return instance;
    }

    public PurchaseHandler() {
    }


    public void disconnectFromIab() {
        // Skips dispose when no helper exists yet or its mDisposed flag is already set.
        if (mHelper != null) if (!mHelper.mDisposed) {
            mHelper.dispose();
        }
    }

    public IabHelper getHelper() {
        return mHelper;
    }


    /**
     * Only a Double coin value is converted, truncated toward zero (12.9 becomes 12); any other
     * type, or null, yields 0.
     */
    public static int changeCoin(CoinResponse response) {
        if (response.coin instanceof Double) {
            return (int) ((Double) response.coin).doubleValue();
        }
        return 0;
    }

    public void connectToIab(Context context, IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener) {
        // The previous helper is disposed before being replaced, so two helpers are never left set
        // up at once.
        disconnectFromIab();
        mHelper = new IabHelper(context);
        mHelper.startSetup(mIabSetupFinishedListener);
    }

    public void consumedItem(Purchase purchase, IabHelper.OnConsumeFinishedListener consumeFinishedListener) {
        mHelper.consumeAsync(purchase, consumeFinishedListener);
    }

    public void getPurchasedItem(IabHelper.QueryInventoryFinishedListener listener) {
        mHelper.queryInventoryAsync(listener);
    }

    public void purchasedItem(Context context, PurchaseItem purchaseItem, IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener, String payload) {
        // The context is cast to Activity, so it must be one; the purchase result comes back
        // tagged with BAZZAR_REQUEST_CODE.
        mHelper.launchPurchaseFlow((Activity) context, purchaseItem.getSkU(), BAZZAR_REQUEST_CODE, purchaseFinishedListener, payload);
    }
}
