/*
 * Holds the in-memory subscription state that SubPurchaseManager's inventory and purchase
 * callbacks write: the active SKU, the auto-renew flag, and whether an inventory query has
 * finished. Nothing here is persisted, so on each process start the values stay at their defaults
 * until a query finishes.
 */
package com.dalrerio.browser.other.purchase.manager;

import com.dalrerio.browser.utils.Preferences;

public class VIPManager {
    private VIPManager(){}
    public static VIPManager getInstance(){
        return VIPManagerHolder.mInstance;
    }
    // is auto renew enabled
    private boolean mAutoRenewEnabled = false;
    // 订阅类型
    private String mThemeSku = "";

    private boolean isSynchronizationCompleted = false;


    public void setAutoRenewEnabled(boolean mAutoRenewEnabled) {
        this.mAutoRenewEnabled = mAutoRenewEnabled;
    }

    public String getThemeSku() {
        return mThemeSku;
    }

    public void setThemeSku(String mThemeSku) {
        this.mThemeSku = mThemeSku;
    }


    public boolean isVIP(){
        // The user counts as VIP if either the active SKU equals the subscription id or the stored
        // preference flag is true.
        return "sub_one_year".equals(mThemeSku) || Preferences.getBoolean("purchase_is_success", false);
    }

    public boolean isSynchronizationCompleted() {
        return isSynchronizationCompleted;
    }

    public void setSynchronizationCompleted(boolean synchronizationCompleted) {
        isSynchronizationCompleted = synchronizationCompleted;
    }

    private static class VIPManagerHolder {
        private static VIPManager mInstance = new VIPManager() ;
    }

}
