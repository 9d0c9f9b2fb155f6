/*
 * startSetup must run first: its connection callback stores the binder in mService, and every
 * other call checks that field and reports NOT_SET_UP without it. Each remote call is a hand-built
 * Parcel transaction. request writes the common header and the caller adds its own arguments. call
 * sends it and recycles the arguments, then readInt or readBundle reads and recycles the reply.
 * Inventory and consume run on a new thread and post back through mHandler. A buy's answer arrives
 * later through the activity and is matched by request code.
 */
package ir.pellavo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Bazaar store. The store app serves the version 3 billing interface
 * as a bound service; this helper binds to it, checks that billing is supported, starts a buy,
 * reads the buy's result in handleActivityResult, lists owned items and consumes them. Without
 * the store app nothing answers the bind, so setup reports billing unavailable and nothing is
 * bought.
 */
public class IabHelper {

    /**
     * Codes 0 and up come from the store; the negative ones are made here for failures the store
     * itself never reported.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int API_VERSION = 3;
    // Transaction codes of the interface's calls, which follow its declared order.
    private static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
    private static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
    private static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;
    /**
     * Shared result for calls made before setup has connected or after dispose.
     */
    private static final IabResult NOT_SET_UP = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
            "Billing is not set up.");

    /**
     * Set by dispose; a connection that arrives afterwards is then ignored.
     */
    boolean mDisposed = false;
    private final Context mContext;
    /**
     * Posts the results of the background calls, so those listeners always run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IBinder mService;
    private ServiceConnection mServiceConn;
    /**
     * The running buy: handleActivityResult answers only a result with this request code, and only
     * while a listener is set.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, List<Purchase> purchases);
    }

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Binds to the store's billing service. The listener hears once: success when the service
     * supports in-app items, else why not.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(PurchaseHandler.CAFE_BAZZAR_PACKAGE_NAME);
        // When no service answers the intent, the listener hears synchronously and nothing is
        // bound.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The connection arrives on the main thread, so the support check below is a
                // blocking call made there.
                if (mDisposed) return;
                mService = service;
                int response;
                try {
                    Parcel data = request();
                    data.writeString(ITEM_TYPE_INAPP);
                    response = readInt(call(IS_BILLING_SUPPORTED, data));
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing of in-app items is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect every call reports NOT_SET_UP until the service connects
                // again.
                mService = null;
            }
        };
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not try to unbind a connection that never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service could not be bound."));
        }
    }

    /**
     * Opens the store's buy screen for sku; its answer comes back to the activity's
     * onActivityResult under requestCode, which hands it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        if (mService == null) {
            listener.onIabPurchaseFinished(NOT_SET_UP, null);
            return;
        }
        try {
            Parcel data = request();
            // The arguments follow the header in this order: item id, type, then payload.
            data.writeString(sku);
            data.writeString(ITEM_TYPE_INAPP);
            data.writeString(payload);
            Bundle buyIntentBundle = readBundle(call(GET_BUY_INTENT, data));
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts so that its answer can be matched; cleared again
            // below if the start fails.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // The listener was not stored yet when the remote call fails, so nothing waits on an
            // answer.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Returns false for a result that is not the answer to the running buy, so the activity
     * handles it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A second result for a buy that was already answered also returns false, since the
        // listener is gone by then.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before calling out, so each buy is answered only once, and a new buy started
        // from the listener keeps its own listener.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Success needs all three: an OK result code, an OK store response and purchase data. With
        // OK on both but no data, the last branch reports -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // A store error code is passed on as it is; the helper's own code replaces it only
            // when the store claimed success.
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
                    : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase failed."), null);
        }
        return true;
    }

    /**
     * Lists the in-app items the user owns, off the main thread; the listener hears on it.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        if (mService == null) {
            listener.onQueryInventoryFinished(NOT_SET_UP, null);
            return;
        }
        new Thread(() -> {
            List<Purchase> purchases = new ArrayList<>();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            String continueToken = null;
            try {
                // The store returns owned items in pages, and each answer may carry a token for
                // the next one. The first request sends a null token, and the loop runs until the
                // token is null or empty.
                do {
                    Parcel data = request();
                    data.writeString(ITEM_TYPE_INAPP);
                    data.writeString(continueToken);
                    Bundle owned = readBundle(call(GET_PURCHASES, data));
                    int response = getResponseCode(owned);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory.");
                        // An error stops the paging, and the purchases gathered from earlier pages
                        // are still passed on with it.
                        break;
                    }
                    ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; dataList != null && i < dataList.size(); i++) {
                        // A missing or shorter signature list leaves that purchase's signature
                        // null rather than failing.
                        purchases.add(new Purchase(ITEM_TYPE_INAPP, dataList.get(i),
                                signatureList != null && i < signatureList.size() ? signatureList.get(i) : null));
                    }
                    continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (continueToken != null && continueToken.length() > 0);
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            final IabResult finalResult = result;
            // The list is filled only on this thread and handed over once it is complete.
            mHandler.post(() -> listener.onQueryInventoryFinished(finalResult, purchases));
        }).start();
    }

    /**
     * Uses the bought item up in the store, so it can be bought again; off the main thread, and
     * the listener hears on it.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (mService == null) {
            listener.onConsumeFinished(purchase, NOT_SET_UP);
            return;
        }
        new Thread(() -> {
            IabResult result;
            try {
                Parcel data = request();
                // Only the purchase's token identifies the item to consume.
                data.writeString(purchase.getToken());
                int response = readInt(call(CONSUME_PURCHASE, data));
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume." : "Error consuming item.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
            }
            final IabResult finalResult = result;
            mHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
        }).start();
    }

    /**
     * Unbinds from the store. The helper is not used again after this.
     */
    public void dispose() {
        // Set first so that a connection still on its way is ignored.
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * A call's arguments, starting with the interface token, the API version and this app.
     */
    private Parcel request() {
        // The caller must pass this Parcel to call, which recycles it.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(API_VERSION);
        data.writeString(mContext.getPackageName());
        return data;
    }

    private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            mService.transact(code, data, reply, 0);
            // Rethrows any exception the service wrote into the reply.
            reply.readException();
        } finally {
            // The arguments are recycled whether or not the call worked; the reply belongs to the
            // caller, who hands it to readInt or readBundle.
            data.recycle();
        }
        return reply;
    }

    private static int readInt(Parcel reply) {
        int value = reply.readInt();
        reply.recycle();
        return value;
    }

    private static Bundle readBundle(Parcel reply) {
        // A bundle reply starts with a non-zero flag; a zero flag means no bundle was sent, and
        // getResponseCode then reports a bad response.
        Bundle bundle = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return bundle;
    }

    /**
     * The store leaves the code out for success and sends it as an int or a long.
     */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) return IABHELPER_BAD_RESPONSE;
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        // Number covers both forms, so a Long 7L and an Integer 7 both give 7; any other type
        // counts as a bad response.
        if (code instanceof Number) return ((Number) code).intValue();
        return IABHELPER_BAD_RESPONSE;
    }
}
