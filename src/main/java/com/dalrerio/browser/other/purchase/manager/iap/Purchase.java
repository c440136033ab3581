/*
 * Parses the JSON once in the constructor into final fields and keeps the raw text only for
 * toString. IabHelper builds these objects from the service's purchase answers.
 */
package com.dalrerio.browser.other.purchase.manager.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the JSON that Google Play's billing service gives for it.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;
    private final boolean mAutoRenewing;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing productId throws JSONException, which IabHelper reports as -1002.
        mSku = o.getString("productId");
        // Missing keys give "" and false instead of throwing.
        mDeveloperPayload = o.optString("developerPayload");
        mAutoRenewing = o.optBoolean("autoRenewing");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public boolean isAutoRenewing() {
        return mAutoRenewing;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
