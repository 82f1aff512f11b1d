/*
 * Parses one purchase JSON string in the constructor and keeps the raw text beside the extracted
 * fields.
 */
package com.zalledor.upmove.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the billing service's JSON purchase data.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;

    /**
     * productId is required, and its absence or malformed JSON throws JSONException. purchaseTime
     * falls back to 0 and developerPayload to an empty string.
     */
    Purchase(final String itemType, final String jsonPurchaseInfo) throws JSONException {
        final JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        // The raw text is read only by toString.
        mOriginalJson = jsonPurchaseInfo;
        mSku = o.getString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    /** Time of purchase in epoch milliseconds. */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
