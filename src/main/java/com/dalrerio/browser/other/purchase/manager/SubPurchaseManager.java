/*
 * Manages a Google Play subscription for one SKU through an IabHelper, held in a single shared
 * instance. init sets up the helper asynchronously. On success it registers a receiver for
 * purchase-update broadcasts and queries inventory. The inventory listener marks VIPManager as
 * synchronized, loads prices, and writes the active SKU and auto-renew state into VIPManager.
 * subscription launches the purchase flow, or first runs a private setup when no helper exists.
 * onDestroy disposes the helper and sets it to null, which makes every later helper callback here
 * return early.
 */
package com.dalrerio.browser.other.purchase.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.dalrerio.browser.other.purchase.manager.iap.IabBroadcastReceiver;
import com.dalrerio.browser.other.purchase.manager.iap.IabHelper;
import com.dalrerio.browser.other.purchase.manager.iap.IabResult;
import com.dalrerio.browser.other.purchase.manager.iap.Inventory;
import com.dalrerio.browser.other.purchase.manager.iap.OnInventoryLoadListener;
import com.dalrerio.browser.other.purchase.manager.iap.OnPurchaseListener;
import com.dalrerio.browser.other.purchase.manager.iap.Purchase;
import com.dalrerio.browser.other.purchase.manager.iap.SkuDetails;
import com.dalrerio.browser.utils.Preferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubPurchaseManager implements IabBroadcastReceiver.IabBroadcastListener, Serializable {
    private static final String TAG = "SubPurchaseManager";
    static final int RC_REQUEST = 10001; // 用于启动付款流程
    /**
     * The value is "sub_one_year", and VIPManager.isVIP compares mThemeSku against the same
     * literal, so the two must change together.
     */
    public final static String SKU_THEME_SUB_ONE_MONTH = "sub_one_year";
    // IAB帮助程序对象
    IabHelper mHelper;
    /**
     * Set by either init overload and used to register and unregister the broadcast receiver and
     * to request prices; loadPrice does nothing while it is null.
     */
    private Context ctx;

    // 广播接收器，用于接收有关库内物品的更新
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Set to this instance during setup, so purchase-update broadcasts reach receivedBroadcast.
     */
    IabBroadcastReceiver.IabBroadcastListener iabBroadcastListener;
    /**
     * Pending inventory listeners, created lazily in addInventoryListener; each notify call clears
     * the list, so a queued listener fires at most once.
     */
    private ArrayList<OnInventoryLoadListener> mInventoryLoadListeners;

    /**
     * Replaced wholesale by the map from a successful loadPrice; until then it is empty and the
     * price getters return null or 0.
     */
    private Map<String, SkuDetails> skuPrice = new HashMap<>();

    // 价格加载完成回调
    public interface OnLoadPriceCallback{
        void loadComplete();
    }

    /**
     * The holder class is initialised on the first call, so the instance is created lazily, and
     * JVM class initialisation makes that creation thread-safe.
     */
    public static SubPurchaseManager getInstance() {
        return AppSubsPurchaseHolder.mInstance;
    }

    /**
     * 初始化订阅
     *
     * @param context
     */
    public void init(Context context) {
        ctx = context;
        // 创建基于Google Play的帮助程序对象。
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(ctx, "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        );
        mHelper.enableDebugLogging(false);

        // 开始设置。这是异步的，将在完成时回调
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On setup failure, pending inventory listeners get onFailed and are cleared; no
                // receiver is registered and no inventory query is made.
                if (!result.isSuccess()) {
                    notifyInventoryLoadFailed();
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // helper 已释放时忽略结果
                if (mHelper == null) return;
                // 动态注册BroadcastReceiver，接收“PURCHASES_UPDATED”
                iabBroadcastListener = SubPurchaseManager.this;
                mBroadcastReceiver = new IabBroadcastReceiver(iabBroadcastListener);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // Registered on ctx; onDestroy unregisters it through the same ctx, so ctx must
                // not change between the two calls.
                ctx.registerReceiver(mBroadcastReceiver, broadcastFilter);
                // IAB设置完成。查询库存
                queryInventoryAsync();
            }
        });

    }


    /**
     * Used by subscription when no helper exists. It runs the same setup, but it also reports
     * setup failure or disposal to the purchase listener as ("", 0). When sku is non-empty it
     * continues into subscription after setup instead of querying inventory.
     */
    private void init(Activity act, String sku, final OnPurchaseListener onPurchaseListener) {
        ctx = act;
        // 创建基于Google Play的帮助程序对象。
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(ctx, "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        );
        subscriptionsSupported();

        mHelper.enableDebugLogging(false);

        // 开始设置。这是异步的，将在完成时回调
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    notifyInventoryLoadFailed();
                    complain("Problem setting up in-app billing: " + result);
                    if (onPurchaseListener != null)
                        onPurchaseListener.onFailure("", 0);
                    return;
                }

                // helper 已释放时回调失败
                if (mHelper == null) {
                    if (onPurchaseListener != null)
                        onPurchaseListener.onFailure("", 0);
                    return;
                }
                // 动态注册BroadcastReceiver，接收“PURCHASES_UPDATED”
                iabBroadcastListener = SubPurchaseManager.this;
                mBroadcastReceiver = new IabBroadcastReceiver(iabBroadcastListener);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                ctx.registerReceiver(mBroadcastReceiver, broadcastFilter);
                // 有 sku 时继续订阅，否则查询库存
                if (!TextUtils.isEmpty(sku)) {
                    // mHelper is set by now, so subscription takes the launch branch rather than
                    // calling init again.
                    subscription(act, sku, onPurchaseListener);
                } else {
                    queryInventoryAsync();
                }
            }
        });

    }

    /**
     * Results arrive in mGotInventoryListener; if the helper is busy with another async call,
     * pending inventory listeners are failed and cleared.
     */
    public void queryInventoryAsync() {
        Log.d(TAG, "Setup successful. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
            notifyInventoryLoadFailed();
        }
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // The flag is set before the null and failure checks, so even a failed query makes
            // later addInventoryListener calls fire onInventoryLoad immediately.
            VIPManager.getInstance().setSynchronizationCompleted(true);
            // helper 已释放时忽略结果
            if (mHelper == null) return;

            // Prices are requested after every completed query, whether or not it succeeded, as
            // long as the helper still exists.
            loadPrice();
            //检查结果是否失败。
            if (result.isFailure() || inventory == null) {
                notifyInventoryLoadFailed();
                return;
            }

            //每次检查潜在的活动订阅时，将字符串重置为空
            VIPManager.getInstance().setThemeSku("");
            VIPManager.getInstance().setAutoRenewEnabled(false);

            // Only this one SKU is looked up; any other purchase in the inventory leaves the VIP
            // state at the values just reset.
            Purchase p = inventory.getPurchase(SKU_THEME_SUB_ONE_MONTH);

            //检查有效的订阅并验证其完整性
            boolean verificationSuccess = (p != null && verifyDeveloperPayload(p));
            // No pending inventory listener is notified in this branch; they stay queued until a
            // later notify.
            if (!verificationSuccess) {
                Preferences.getBoolean("purchase_is_success", false);
            } else {
                VIPManager.getInstance().setThemeSku(SKU_THEME_SUB_ONE_MONTH);
                // Auto-renew becomes true only if the purchase reports it; otherwise it keeps the
                // false set above.
                if (p.isAutoRenewing()) {
                    VIPManager.getInstance().setAutoRenewEnabled(true);
                }
                notifyInventoryLoaded();

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        }
    };

    /**
     * Returns false before init and after onDestroy, when no helper exists.
     */
    public boolean subscriptionsSupported() {
        if (mHelper == null) return false;
        return mHelper.subscriptionsSupported();
    }

    /**
     * 订阅
     *
     * @param sku                  订阅
     * @param onPurchaseListener
     */
    public void subscription(Activity act, String sku, final OnPurchaseListener onPurchaseListener) {
        List<String> oldSku = null;
        // oldSku is non-null only when a different, non-empty SKU is already active. For example,
        // active "sub_one_year" and sku "sub_one_year" gives null, so this is not treated as an
        // upgrade.
        if (!TextUtils.isEmpty(VIPManager.getInstance().getThemeSku()) && !VIPManager.getInstance().getThemeSku().equals(sku)) {
            //如果用户当前具有一个订阅但具有不同的订阅，则它是一个升级
            oldSku = new ArrayList<>();
            oldSku.add(VIPManager.getInstance().getThemeSku());
        }

        String sig = "";

        Log.d(TAG, "Launching purchase flow for gas subscription.");
        // Without a helper, the private init sets one up asynchronously and then calls this method
        // again, so the purchase starts only after setup finishes.
        if (mHelper == null)
            init(act, sku, onPurchaseListener);
        else {
            try {
                // Failure codes passed to the listener: the billing response code when the result
                // fails, -1010 when payload verification fails, 0 when an unexpected SKU is
                // returned, and 1 when another async operation is running.
                mHelper.launchPurchaseFlow(act, sku, "subs",
                        oldSku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                                        + purchase);

                                // helper 已释放时忽略结果
                                if (mHelper == null) return;

                                //检查结果是否失败。
                                if (result.isFailure()) {
                                    onPurchaseListener.onFailure("Error purchasing: " + result, result.getResponse());
                                } else if (!verifyDeveloperPayload(purchase)) {
                                    onPurchaseListener.onFailure("Error purchasing. Authenticity verification failed.", -1010);
                                } else {
                                    Log.d(TAG, "Purchase successful.");

                                    if (purchase.getSku().equals(SKU_THEME_SUB_ONE_MONTH)) {
                                        Log.d(TAG, "Infinite gas subscription purchased.");
                                        // The listener runs before VIPManager is updated, so code
                                        // inside onSuccess that reads VIPManager still sees the
                                        // previous SKU and auto-renew state.
                                        onPurchaseListener.onSuccess(purchase);
                                        VIPManager.getInstance().setAutoRenewEnabled(true);
                                        VIPManager.getInstance().setThemeSku(purchase.getSku());
                                    } else {
                                        onPurchaseListener.onFailure("Error ", 0);
                                    }
                                }
                            }
                        }, sig);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                onPurchaseListener.onFailure("", 1);
            }
        }
    }

    /**
     * Each listener is called once, then the list is cleared, so a listener must be added again to
     * hear about a later query.
     */
    private void notifyInventoryLoaded() {
        if (mInventoryLoadListeners == null || mInventoryLoadListeners.size() == 0) return;
        for (OnInventoryLoadListener listener : mInventoryLoadListeners) {
            listener.onInventoryLoad();
        }
        mInventoryLoadListeners.clear();
    }

    private void notifyInventoryLoadFailed() {
        if (mInventoryLoadListeners == null || mInventoryLoadListeners.size() == 0) return;
        for (OnInventoryLoadListener listener : mInventoryLoadListeners) {
            listener.onFailed();
        }
        mInventoryLoadListeners.clear();
    }

    /**
     * After the first inventory query completes, a new listener is called at once and not stored;
     * before that, it is queued for the next notify.
     */
    public void addInventoryListener(OnInventoryLoadListener listener) {
        if (listener == null) return;
        if (VIPManager.getInstance().isSynchronizationCompleted()) {
            listener.onInventoryLoad();
        } else {
            if (mInventoryLoadListeners == null) {
                mInventoryLoadListeners = new ArrayList<>();
            }
            mInventoryLoadListeners.add(listener);
        }
    }

    public void removeInventoryListener(OnInventoryLoadListener listener) {
        if (listener == null) return;
        if (mInventoryLoadListeners == null || mInventoryLoadListeners.size() == 0) return;
        mInventoryLoadListeners.remove(listener);
    }

    /**
     * Returns null when prices have not loaded yet or the SKU is not in the loaded map.
     */
    public String getSkyPrice(String skuId) {
        String price = null;
        if (skuPrice != null) {
            SkuDetails details = skuPrice.get(skuId);
            if (details != null) {
                price = details.getPrice();
            }
        }
        return price;
    }

    /**
     * Returns the currency code from SkuDetails, or null if no details are loaded for skuId.
     */
    public String getSkyPriceSymbol(String skuId) {
        if (skuPrice == null) return null;
        SkuDetails details = skuPrice.get(skuId);
        return details == null ? null : details.getPriceCurrencyCode();
    }

    /**
     * Micros are millionths of the currency unit, so 1990000 means 1.99; returns 0 when no details
     * are loaded.
     */
    public long getSkyPriceAmountMicros(String skuId) {
        if (skuPrice == null) return 0;
        SkuDetails details = skuPrice.get(skuId);
        return details == null ? 0 : details.getPriceAmountMicros();
    }

    /**
     * Returns false when no helper exists; otherwise the helper decides whether the result belongs
     * to its purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return false;
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests details only for the subscription SKU. On success it replaces skuPrice and calls
     * every registered price callback; the listener defines no failure path, so callbacks run only
     * on success.
     */
    public void loadPrice() {
        if (mHelper == null || ctx == null) return;
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(SKU_THEME_SUB_ONE_MONTH);
        mHelper.getSkuDetails(ctx, skuList, new IabHelper.OnGetSkuDetailsListener() {
            @Override
            public void onSuccess(Map<String, SkuDetails> skuDetails) {
                skuPrice = skuDetails;
                for (OnLoadPriceCallback onLoadPrice : loadPriceCallbackList){
                    onLoadPrice.loadComplete();
                }
            }
        });
    }

    /**
     * Unlike inventory listeners, price callbacks are not cleared after firing; each stays
     * registered until unregisterLoadPriceListener removes it.
     */
    ArrayList<OnLoadPriceCallback> loadPriceCallbackList=new ArrayList<>();
    public void registerLoadPriceListener(OnLoadPriceCallback onLoadPrice){
        loadPriceCallbackList.add(onLoadPrice);
    }

    public void unregisterLoadPriceListener(OnLoadPriceCallback onLoadPrice) {
        loadPriceCallbackList.remove(onLoadPrice);
    }

    /**
     * Logs at error level and then calls alert, whose body is empty.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
    }

    /**
     * p must be non-null because getDeveloperPayload is called on it; the inventory listener
     * checks for null before calling this method.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // 未校验开发者负载，始终视为有效
        p.getDeveloperPayload();
        return true;
    }

    /**
     * After this, pending helper callbacks return early because mHelper is null, and a later
     * subscription call runs setup again through the private init.
     */
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
        if (ctx != null && mBroadcastReceiver != null) {
            ctx.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Inventory results go through mGotInventoryListener, the same listener queryInventoryAsync
     * uses. Unlike queryInventoryAsync, a busy helper here only logs and does not fail pending
     * listeners.
     */
    @Override
    public void receivedBroadcast() {
        // 收到Google Play的购买更新通知，重新查询库存
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    private static class AppSubsPurchaseHolder {
        private static SubPurchaseManager mInstance = new SubPurchaseManager();
    }

    /**
     * Being private, this constructor leaves getInstance as the only way to reach the manager.
     */
    private SubPurchaseManager() {
    }
}
