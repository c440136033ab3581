/*
 * Callback for a purchase's outcome: the parsed purchase, or a message and code.
 */
package com.dalrerio.browser.other.purchase.manager.iap;

public interface OnPurchaseListener {
    void onSuccess(Purchase purchase);

    void onFailure(String message, int code);
}
