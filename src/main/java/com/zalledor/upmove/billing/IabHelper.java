/*
 * Wraps the billing service in steps that must run in order. startSetup connects and sets
 * mSetupDone; queries and purchase flows check that flag and report "not set up" otherwise. A
 * purchase spans two calls: launch stores the request code, item type and listener. The hosting
 * activity must then pass its activity result to handleActivityResult, which matches the code,
 * consumes the listener and parses the purchase. dispose drops the service and any pending
 * purchase listener.
 */
package com.zalledor.upmove.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing helper on the Play billing service (API 3): setup, inventory query and purchase flows.
 * Every listener is called on the main thread; a failure, also "not set up", reaches the listener as a
 * failed IabResult instead of an exception.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Play response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Any code not named here passes through IabResult unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    // The helper's own codes
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Produced only inside this class, for a missing or unparsable answer, a failed intent send
     * and a cancelled buy screen.
     */
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Item type strings sent to the service and stored in each Purchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private final Context mContext;
    /**
     * Bound to the main looper, so posted runnables such as setup and inventory results run on the
     * UI thread whatever thread posted them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    /**
     * queryInventoryAsync reads this before starting its worker, so the worker thread never reads
     * it itself.
     */
    private boolean mSetupDone = false;
    private boolean mDebugLog = false;
    /**
     * Request code of the latest launched purchase, matched by handleActivityResult. It is kept
     * after completion, but a null mPurchaseListener makes later matches return false.
     */
    private int mRequestCode;
    /**
     * Item type of the purchase in flight, used to build the Purchase when the result comes back.
     */
    private String mPurchasingItemType;
    /**
     * Non-null only while a buy screen is pending; handleActivityResult clears it before calling
     * it, so one result is delivered once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** The public key would verify Play's purchase signatures; the billing service here signs nothing. */
    public IabHelper(final Context ctx, final String base64PublicKey) {
        // The application context outlives any activity, so the helper keeps no activity alive.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(final boolean enable) {
        mDebugLog = enable;
    }

    /** Connects to the billing service; the listener hears on the main thread whether billing v3 is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Setup runs in a posted runnable, so the listener is always called after startSetup has
        // returned, never inside it.
        mHandler.post(new Runnable() {
            public void run() {
                mService = new IInAppBillingService();
                final int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                // Any response other than OK leaves the helper not set up, so later queries and
                // purchases fail with code 3.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Billing v3 not supported."));
            }
        });
    }

    public boolean checkSetupDone() {
        return mSetupDone;
    }

    /**
     * After dispose, startSetup must run again before queries or purchases. A buy result arriving
     * afterwards returns false because no listener is pending.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
    }

    /** Queries the owned items and subscriptions on a worker thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Taken on the calling thread, so the worker keeps this service reference even if dispose
        // runs meanwhile. A helper that is not set up yields null here, which becomes a code 3
        // result.
        final IInAppBillingService service = mSetupDone ? mService : null;
        new Thread(new Runnable() {
            public void run() {
                // The inventory reaches the listener even on failure, holding whatever was added
                // before the error. If subscriptions fail, the in-app purchases already read are
                // still in it.
                final Inventory inv = new Inventory();
                final IabResult result = service == null
                        ? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.")
                        : queryPurchases(service, inv);
                logDebug("Query inventory: " + result);
                // Posts back to the main thread so the listener never runs on the worker.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(final IInAppBillingService service, final Inventory inv) {
        // In-app items are read before subscriptions; the first failure returns at once, so later
        // types are not queried.
        for (final String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
            final Bundle owned = service.getPurchases(3, mContext.getPackageName(), itemType, null);
            // The code is checked before the list, so a service error is reported with its own
            // code rather than as a bad response.
            final int response = owned.getInt("RESPONSE_CODE");
            final ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            // An OK answer without a purchase list counts as a malformed reply.
            if (data == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "getPurchases() answered without purchase data.");
            }
            try {
                // Inventory keys by sku, so a purchase with the same product id as an earlier one
                // replaces it.
                for (final String json : data) {
                    inv.addPurchase(new Purchase(itemType, json));
                }
            } catch (JSONException e) {
                // One malformed entry fails the whole query, though purchases parsed before it
                // stay in the inventory.
                return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(final Activity act, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the service for a buy screen and starts it for a result that handleActivityResult reads. A refusal
     * (e.g. 7 already owned, 1 cancelled) ends the flow at once through the listener.
     */
    private void launch(final Activity act, final String sku, final String itemType, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) {
        // The listener is called synchronously here, on the caller's thread, unlike setup and
        // query results.
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
            return;
        }
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        final Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
        final int response = buy.getInt("RESPONSE_CODE");
        // A refusal is reported before any state is stored, so no pending purchase is left behind.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        final PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
        // Stored before the screen starts, because its result arrives later through
        // handleActivityResult.
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        try {
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so a later result with the same request code is not taken for this failed
            // launch.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Takes the result of a started buy screen. Returns false for any other request, so the activity handles
     * it itself.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Another request code, or no pending purchase, leaves the result to the activity.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any outcome is built, so each pending purchase is answered at most once.
        mPurchaseListener = null;
        // Missing data becomes a bad response. A missing code extra reads as 0, the OK code.
        final int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        final String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase = null;
        IabResult result;
        // Cancel comes first and wins even when the data carries an error code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || json == null) {
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Problem purchasing item.");
        } else {
            try {
                // Built with the item type saved by launch.
                purchase = new Purchase(mPurchasingItemType, json);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        // Called synchronously on the thread that delivered the activity result.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Messages are built even when logging is off; only the Log call is skipped.
     */
    private void logDebug(final String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
