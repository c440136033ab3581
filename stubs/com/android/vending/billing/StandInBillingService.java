/*
 * Keeps a sku-to-details catalogue and a list of paid purchases, and every call answers RESULT_OK
 * except a buy intent for a sku not in the catalogue.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service (not part of this app), in this process. It answers
 * unpaid: its catalogue and owned purchases stay empty until a test's own call adds a product or
 * pays for a sku. The purchase screen is a pending intent whose result the run or test delivers.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context mContext;
    private final Map<String, String> mCatalogue = new LinkedHashMap<>();
    private final ArrayList<String> mOwned = new ArrayList<>();

    public StandInBillingService(Context context) {
        mContext = context;
    }

    public void addProduct(String sku, String price, long priceAmountMicros, String currencyCode) throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "subs").put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode).toString());
    }

    /**
     * Pays for the sku, which is owned from then on, and gives the data that the purchase screen
     * returns with RESULT_OK.
     */
    public Intent pay(String sku) throws JSONException {
        String purchase = new JSONObject().put("orderId", "GPA.stand-in." + mOwned.size())
                .put("packageName", mContext.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", "").put("purchaseToken", "token." + sku)
                .put("autoRenewing", true).toString();
        mOwned.add(purchase);
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase);
    }

    /**
     * Always OK here, whereas Play's service answers an error code for an unsupported api version
     * or type.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        if (!mCatalogue.containsKey(newSku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", newSku)
                .putExtra("developerPayload", developerPayload);
        if (oldSkus != null) {
            screen.putStringArrayListExtra("skusToReplace", new ArrayList<>(oldSkus));
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(RESULT_OK);
        // Only the data list is returned here, with no item or signature lists and no continuation
        // token, unlike Play's service.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned));
        return bundle;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
