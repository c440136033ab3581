/*
 * Callback pair for an inventory load: success or failure, with no payload.
 */
package com.dalrerio.browser.other.purchase.manager.iap;

public interface OnInventoryLoadListener {
    void onInventoryLoad();

    void onFailed();
}
