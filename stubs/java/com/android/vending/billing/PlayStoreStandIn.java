/*
 * Stand-in for the Play store's billing service, which is not rebuilt here. It answers unpaid: no
 * owned items and no subscriptions, a price only for products it was told about, and a buy intent
 * that never completes a purchase by itself. Only a test's own call adds an owned item.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context mContext;
    private final Map<String, ArrayList<String>> mOwned = new HashMap<>();
    private final Map<String, String> mPrices = new HashMap<>();

    public PlayStoreStandIn(Context context) {
        mContext = context;
    }

    /** For tests: the user owns this item ("inapp") or subscription ("subs"). */
    public void addOwned(String type, String sku) {
        owned(type).add(sku);
    }

    public void addProduct(String sku, String price) {
        mPrices.put(sku, price);
    }

    private ArrayList<String> owned(String type) {
        if (!mOwned.containsKey(type)) {
            mOwned.put(type, new ArrayList<String>());
        }
        return mOwned.get(type);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned(type)));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("type", type);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mPrices.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("price", mPrices.get(sku)).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }
}
