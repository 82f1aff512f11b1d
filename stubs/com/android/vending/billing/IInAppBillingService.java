// Stand-in for the Google Play in-app billing service (IInAppBillingService, API 3) behind the app's IabHelper.
// Plain: nothing is owned and every purchase flow ends cancelled. Only a test's own call (setPurchase) sets a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IInAppBillingService {
    private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>(); // sku -> {type, time}

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // packageName and type are ignored: every version from 3 up counts as supported.
        return apiVersion >= 3 ? 0 : 3;
    }

    /** Answers with the purchases of one item type: RESPONSE_CODE and INAPP_PURCHASE_DATA_LIST (JSON). */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        synchronized (sOwned) {
            for (Map.Entry<String, String[]> e : sOwned.entrySet()) {
                if (e.getValue()[0].equals(type)) {
                    data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + e.getKey()
                            + "\",\"purchaseTime\":" + e.getValue()[1]
                            + ",\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token." + e.getKey() + "\"}");
                }
            }
        }
        // Unlike the Play billing service, no INAPP_PURCHASE_ITEM_LIST or
        // INAPP_DATA_SIGNATURE_LIST is added, and continuationToken is ignored.
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    /** No buy screen here: an owned item answers 7 (already owned), any other the user cancelled (1). */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        synchronized (sOwned) {
            b.putInt("RESPONSE_CODE", sOwned.containsKey(sku) ? 7 : 1);
        }
        return b;
    }

    /** Test hook only: the item counts as bought. */
    public static void setPurchase(String type, String sku) {
        synchronized (sOwned) {
            sOwned.put(sku, new String[] { type, "" + System.currentTimeMillis() });
        }
    }

    /** Test hook only: back to nothing owned. */
    public static void clearPurchases() {
        synchronized (sOwned) {
            sOwned.clear();
        }
    }
}
