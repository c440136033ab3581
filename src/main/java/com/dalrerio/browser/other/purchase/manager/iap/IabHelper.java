/*
 * Binds the billing service in startSetup and sets mSetupDone only once subscriptions are
 * confirmed; queryPurchases, launchPurchaseFlow and getSkuDetails check that flag and mService
 * before calling the service. Queries call the service on the caller's thread and post their
 * results to the main thread through MainHandler. A purchase spans two calls: launchPurchaseFlow
 * stores the request code and listener, and handleActivityResult consumes them. mAsyncOperation
 * names the running inventory or purchase operation between flagStartAsync and flagEndAsync, so
 * starting a second one throws. disposeWhenFinished unbinds the service and resets the setup
 * state.
 */
package com.dalrerio.browser.other.purchase.manager.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dalrerio.browser.other.rate.MainHandler;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to Google Play's in-app billing service (API version 3, and 5 for replacing skus):
 * setup, owned subscriptions, prices and the purchase flow. One async operation runs at a time;
 * results are given on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes 0 and 3 come from the billing service; the negative codes are made here for local
     * failures, so both kinds can travel in one IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * Item type used for setup, owned-purchase and price queries; the purchase flow takes its item
     * type from the caller instead.
     */
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Bundle and extra keys of the billing service's protocol; changing one breaks reading the
     * service's answers.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Holds the application context, so the binding and the package-name lookups don't keep an
     * Activity alive.
     */
    private final Context mContext;
    // Kept for a signature check; none is made.
    private final String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * True only after a successful subscription check in startSetup; disposeWhenFinished clears
     * it.
     */
    private boolean mSetupDone;
    private boolean mSubscriptionsSupported;
    /**
     * Empty means idle, otherwise it holds the name of the running operation; it is read and
     * written only inside the two synchronized flag methods.
     */
    private String mAsyncOperation = "";
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose, which is
     * why the guards test it as well as mSetupDone.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private int mRequestCode;
    /**
     * Non-null while a launched purchase awaits its result; handleActivityResult pairs it with
     * mRequestCode.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnGetSkuDetailsListener {
        /**
         * Called only on success; on every failure path getSkuDetails logs or returns, and this
         * method is not called.
         */
        void onSuccess(Map<String, SkuDetails> skuDetails);
    }

    /**
     * Thrown when an async operation is asked for while another one runs.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds Google Play's billing service and asks whether it supports subscriptions.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A new connection is made per call; mServiceConn keeps it so disposeWhenFinished can
        // unbind it.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface gives null for a null binder, so a connection without a service ends
                // setup with code 3.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Uses API version 3; any non-zero answer becomes the result code, and setup
                    // stays incomplete.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_SUBS);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Subscriptions are not available."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Both flags are set only on this path, after every check has passed.
                mSubscriptionsSupported = true;
                mSetupDone = true;
                logDebug("Setup successful.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true here, so later calls depend on their mService null check.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires from Android
        // 5.0 onward.
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused, the failure is reported on the caller's thread before
        // startSetup returns, and no connection is kept for unbinding.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Asks for the owned subscriptions; the listener gets them on the main thread after this call
     * has returned.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before doing any work when another operation is flagged; the listener is then not
        // called.
        flagStartAsync("refresh inventory");
        Inventory inventory = new Inventory();
        IabResult result;
        // The binder calls run on the calling thread and block it until every page has been read.
        try {
            int response = queryPurchases(inventory);
            result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Inventory refresh successful." : "Error refreshing inventory (querying owned subscriptions).");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        final IabResult finalResult = result;
        // A failed query gives a null inventory, even when earlier pages had already filled it.
        final Inventory finalInventory = result.isSuccess() ? inventory : null;
        MainHandler.getInstance().post(() -> {
            // The flag clears only when this posted result runs, so an operation started before
            // the main looper runs it throws IabAsyncInProgressException.
            flagEndAsync();
            listener.onQueryInventoryFinished(finalResult, finalInventory);
        });
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // Reported as a code instead of thrown, so queryInventoryAsync still posts a result with
        // -1008.
        if (!mSetupDone || mService == null) {
            return IABHELPER_NOT_SET_UP;
        }
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            if (purchaseDataList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (String purchaseData : purchaseDataList) {
                // A malformed entry throws JSONException and ends the whole query as -1002; a sku
                // repeated on a later page replaces the earlier entry.
                inventory.addPurchase(new Purchase(purchaseData));
            }
            // Paging works like this: an answer carrying token "t1" makes the next call pass "t1",
            // and an answer with a missing or empty token ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Takes the buy intent from the service and starts it; the outcome comes back through
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Checked before flagStartAsync, so this failure leaves no operation flagged and is
        // reported synchronously.
        if (!mSetupDone || mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // With no old skus this is a plain buy on API 3. Otherwise the service is asked, on
            // API 5, for a buy that replaces them; for example, ["sub_old"] is swapped for the new
            // sku.
            Bundle buyIntentBundle = oldSkus == null || oldSkus.isEmpty()
                    ? mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData)
                    : mService.getBuyIntentToReplaceSkus(5, mContext.getPackageName(), oldSkus, sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored before the screen starts so that handleActivityResult can match the
                // result; the async flag stays set until then.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // An empty fill-in intent and zero flags start the service's PendingIntent
                // unchanged.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path clears the flag before notifying the listener, so the listener may
        // retry at once.
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands the purchase screen's result to the purchase listener; false for another request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no purchase waiting, leaves the result to the caller, and
        // MainActivity then passes it to the superclass.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result for the same request returns
        // false and the listener can launch a new purchase.
        mPurchaseListener = null;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // The checks run in this order: cancel (-1005), missing data (-1002), the service's code,
        // missing purchase JSON (-1002), then parsing. For example, RESULT_OK with extras holding
        // unparsable JSON and no code ends as -1002 from the parse.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // Extras without RESPONSE_CODE count as success, so purchase JSON alone is enough.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            try {
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Problem purchasing item.");
                } else if (purchaseData == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in IAB result.");
                } else {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        // Called synchronously on the thread that delivers the activity result, unlike the posted
        // query results.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Gives the service's details for these subscription skus, by sku, on the main thread.
     */
    public void getSkuDetails(Context context, List<String> skus, final OnGetSkuDetailsListener listener) {
        // Returns without calling the listener when setup is not done.
        if (!mSetupDone || mService == null) {
            return;
        }
        Bundle querySkus = new Bundle();
        // Copied into an ArrayList because putStringArrayList accepts only that type.
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        final Map<String, SkuDetails> details = new HashMap<>();
        try {
            // The package name comes from the context argument, not from mContext.
            Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_SUBS, querySkus);
            int response = getResponseCode(skuDetails);
            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (response != BILLING_RESPONSE_RESULT_OK || responseList == null) {
                Log.w(TAG, "getSkuDetails failed: " + response);
                return;
            }
            for (String json : responseList) {
                SkuDetails d = new SkuDetails(json);
                // Keyed by productId, so a sku listed twice keeps its last entry, and skus the
                // service doesn't return are absent from the map.
                details.put(d.getSku(), d);
            }
        } catch (RemoteException | JSONException e) {
            Log.w(TAG, "getSkuDetails failed", e);
            return;
        }
        // Not guarded by the async flag, so it can run alongside a query or a purchase.
        MainHandler.getInstance().post(() -> listener.onSuccess(details));
    }

    public void disposeWhenFinished() {
        // Cleared first, so any call made afterwards reports not set up.
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            // Nulled so that a second dispose doesn't unbind the same connection again.
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    private static int getResponseCode(Bundle bundle) {
        // A missing bundle and a missing code both count as success (0); an Integer 4 gives 4, a
        // Long 7 gives 7, and a String gives -1002.
        Object o = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Synchronized so the check and the set happen as one step against flagEndAsync and other
     * callers.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // For example, a purchase launched while "refresh inventory" is flagged throws, and the
        // message names both operations.
        if (!mAsyncOperation.isEmpty()) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
