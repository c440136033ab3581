/*
 * Parses one listing's JSON in the constructor into final fields. Only productId is required, and
 * getSkuDetails keys the results by it.
 */
package com.dalrerio.browser.other.purchase.manager.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing, parsed from the JSON that Google Play's billing service gives for it.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        // Micros are millionths of the currency unit: "$4.99" comes with 4990000. A missing value
        // gives 0.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        // An ISO 4217 code such as "USD"; a missing value gives "".
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
