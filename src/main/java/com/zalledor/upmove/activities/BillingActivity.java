/*
 * Runs in-app billing for the app: onCreate builds a progress dialog and an IabHelper, and a
 * successful asynchronous setup schedules an inventory query one second later to restore earlier
 * purchases. Both the inventory listener and the purchase listener map each known store SKU to a
 * boolean flag in the shared preferences held by the UpmoveApiGateway singleton. They also start
 * an UpdateAcountData task that reports the SKU and purchase time to the server. onActivityResult
 * hands the purchase flow's result to the helper. The helper field is shared by every callback and
 * is nulled in onDestroy, so delayed work checks it before use.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zalledor.upmove.billing.IabHelper;
import com.zalledor.upmove.billing.IabResult;
import com.zalledor.upmove.billing.Inventory;
import com.zalledor.upmove.billing.Purchase;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Manages inapp purchases and keeps account data in sync with purchased items. <br>
 * <br>
 * Creates the billing dialog and update the local settings.
 */
public class BillingActivity extends Activity {
    // Debug tag, for logging
    private static final String TAG = BillingActivity.class.getSimpleName();

    // IAB Helper
    protected IabHelper mHelper;

    // Public key used by the helper to verify purchase signatures
    String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuRRiKKzweo01+rizXoTP/txHzShC08JbVtYtvKI7E8M7m2bpMTlEDUNw/qXwcGDaPl3HuxZMyESzPZa2qpQ1oOY/eLzgJAoeRZvwa1h0eDwOVeWQ2WTG51pB8Etjmi4YRrLzffLhhVHbYKjJ92w0Wg2FfrNIeVBc3sFKQwPwBNuVQ5kGIwHTovxLXbLbBK2EMCDlgKY34/LVI8gr6H42gQFCKsChcKKq2RrF6TPEv1vV0tNGJhTf/ACsQG/0y6HBZAV/oT48OIphzg9a0kEwwgKmsnFquoq8trSeyeJdQ8OCj3cgkXnRcIuBL3KRqfiq8N6n9xIQ+ZsUBXtsdQsUrQIDAQAB";

    // Request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The progress dialog
    private ProgressDialog mProgressDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle _savedInstanceState) {
        // The progress dialog is built before billing starts, because both listeners call
        // setWaitScreen on it when they finish.
        super.onCreate(_savedInstanceState);

        // Initialize the Progress Dialog
        mProgressDialog = new ProgressDialog(this);

        // Initialize billing
        initBilling(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Nulling mHelper after dispose lets the delayed restore runnable and onActivityResult see
        // that the activity is gone and skip the helper.
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        super.onDestroy();
    }

    /**
     * Initializes billing for in-app purchases
     */
    private void initBilling(final Context _ctx) {
        // The helper is stored in mHelper before setup begins, so the setup callback, the restore
        // query and onActivityResult all use this one instance.
        Log.d(TAG, "[initBilling] Creating IAB helper.");

        // create the helper, passing it our context and the public key to
        // verify signatures with
        mHelper = new IabHelper(_ctx, base64EncodedPublicKey);

        // debug logging is disabled
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener will be
        // called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                Log.v(TAG, "[onIabSetupFinished] "
                        + (result == null ? "result null" : result));
                // Only a successful setup triggers the restore. After a failed setup nothing is
                // queried, and the purchase flags keep whatever values the preferences already
                // hold.
                if (result.isSuccess()) {
                    // The application is trying to restore any previous
                    // purchase
                    // automatically.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mHelper != null && mGotInventoryListener != null) {
                                    Log.v(TAG,
                                            "[onIabSetupFinished] Querying inventory (restore).");
                                    // Restore any previous purchase
                                    mHelper.queryInventoryAsync(mGotInventoryListener);
                                }
                            } catch (Exception e) {
                                // An exception from starting the query is only printed, so a
                                // failed restore leaves the stored flags as they were.
                                e.printStackTrace();
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // When mHelper is null, the result is dropped entirely: neither the helper nor
        // super.onActivityResult sees it.
        if (mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            // These views and the flag on UpgradeAc are used only when both views are set. The
            // toast shows once per true m_refreshed, since the flag is cleared right away. This
            // reset runs before the failure check, so it happens even when the query failed.
            if (UpgradeAc.m_restore != null && UpgradeAc.m_progress != null) {
                UpgradeAc.m_restore.setVisibility(View.VISIBLE);
                UpgradeAc.m_progress.setVisibility(View.GONE);

                if (UpgradeAc.m_refreshed) {
                    Toast.makeText(BillingActivity.this, "In-App Produkte wieder hergestellt.",
                            Toast.LENGTH_SHORT).show();
                    UpgradeAc.m_refreshed = false;
                }
            }

            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // On failure the method returns here. The preferences, the gateway's restore flag
                // and the setWaitScreen(false) call below are all left untouched.
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            } else {
                Log.d(TAG, "Query inventory was successful.");

                // Save everything in the shared preferences
                final SharedPreferences.Editor edit = UpmoveApiGateway.getInstance().getShared().edit();

                // Gps Paket
                if (inventory.getPurchase("upmove.billing.gpsexpansion") != null) {
                    edit.putBoolean("com.brisalor.billing.gpsexpansion", true);
                }

                // Share By Email Paket
                if (inventory.getPurchase("upmove.billing.shareemail") != null) {
                    edit.putBoolean("com.brisalor.billing.shareemail", true);
                }

                // Wanderkarte Paket
                if (inventory.getPurchase("upmove.billing.wanderkarte") != null) {
                    edit.putBoolean("com.brisalor.billing.wanderkarte", true);
                }

                // OpenCycleMap Paket
                if (inventory.getPurchase("upmove.billing.opencyclemap") != null) {
                    edit.putBoolean("com.brisalor.billing.opencyclemap", true);
                }

                // Winterkarte Paket
                if (inventory.getPurchase("upmove.billing.wintermap") != null) {
                    edit.putBoolean("com.brisalor.billing.wintermap", true);
                }

                // Radcomputer Paket
                if (inventory.getPurchase("upmove.billing.cyclocomp") != null) {
                    edit.putBoolean("com.brisalor.billing.cyclocomp", true);
                }

                // No Banner Paket
                if (inventory.getPurchase("upmove.billing.nobanner") != null) {
                    edit.putBoolean("com.brisalor.billing.nobanner", true);
                }

                // OCM Paket
                if (inventory.getPurchase("upmove.billing.ocm") != null) {
                    edit.putBoolean("com.brisalor.billing.ocm", true);
                }

                // Herzfrequenz Paket
                if (inventory.getPurchase("upmove.billing.heartrate") != null) {
                    edit.putBoolean("com.brisalor.billing.heartrate", true);
                }

                // Upload/Download Paket
                if (inventory.getPurchase("upmove.billing.downloadsub") != null) {
                    // This item also updates the server account, so every successful inventory
                    // query that finds it sends the purchase to the server again.
                    edit.putBoolean("com.brisalor.billing.downloadsub", true);

                    // Update account data
                    final Purchase purchase = inventory
                            .getPurchase("upmove.billing.downloadsub");
                    new UpdateAcountData(purchase.getSku(), purchase.getPurchaseTime()).execute();
                }

                // setRestoreTransactions(true) is called only after the commit, so anything
                // reading that state finds the flags already stored.
                edit.commit();
                UpmoveApiGateway.getInstance().setRestoreTransactions(true);
            }

            // Update the UI
            setWaitScreen(false);
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // 7: item already owned
            if (result.getResponse() == 7) {
                complain("Produkt bereits gekauft.");
                setWaitScreen(false);
                return;
            } else if (result.isFailure()) {
                complain("Einkauf wurde nicht abgeschlossen.");
                setWaitScreen(false);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                complain("Fehler beim Einkauf: Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Update the user account data
            new UpdateAcountData(purchase.getSku(), purchase.getPurchaseTime()).execute();

            // Update the user's account
            if (purchase.getSku().equalsIgnoreCase("upmove.billing.gpsexpansion")) {
                updatePurchasedPackage("com.brisalor.billing.gpsexpansion", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.shareemail")) {
                updatePurchasedPackage("com.brisalor.billing.shareemail", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.wanderkarte")) {
                updatePurchasedPackage("com.brisalor.billing.wanderkarte", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.opencyclemap")) {
                updatePurchasedPackage("com.brisalor.billing.opencyclemap", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.wintermap")) {
                updatePurchasedPackage("com.brisalor.billing.wintermap", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.cyclocomp")) {
                updatePurchasedPackage("com.brisalor.billing.cyclocomp", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.nobanner")) {
                updatePurchasedPackage("com.brisalor.billing.nobanner", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.ocm")) {
                updatePurchasedPackage("com.brisalor.billing.ocm", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.heartrate")) {
                updatePurchasedPackage("com.brisalor.billing.heartrate", purchase.getSku());
            } else if (purchase.getSku().equalsIgnoreCase("upmove.billing.downloadsub")) {
                updatePurchasedPackage("com.brisalor.billing.downloadsub", purchase.getSku());

                // This update also the downloads available
                UpmoveApiGateway.getInstance().loadAccountData(BillingActivity.this);
            }
        }

        // Shows the success dialog, naming the SKU, and hides the wait screen before committing
        // the flag. The commit happens in the same call, so the flag is stored by the time this
        // returns.
        private void updatePurchasedPackage(final String _package, final String _name) {
            final SharedPreferences.Editor edit = UpmoveApiGateway.getInstance().getShared().edit();
            edit.putBoolean(_package, true);
            updateUi(_name);
            setWaitScreen(false);
            edit.commit();
        }
    };

    /**
     * Manages server request to update the account data on upmove server. <br>
     * <br>
     * Is used when a user purchase a download/upload package for its account.
     */
    class UpdateAcountData extends AsyncTask<Void, Void, Void> {
        private String m_purchaseIdentifier;
        private long m_timestamp;

        /**
         * Both callers pass purchase.getPurchaseTime() as the second argument, and the Long is
         * unboxed into m_timestamp.
         */
        public UpdateAcountData(final String _purchaseIdentifier, final Long _price) {
            m_purchaseIdentifier = _purchaseIdentifier;
            m_timestamp = _price;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Integer division drops the millisecond part before the cast, for example
            // 1400000000999 becomes 1400000000.
            int timestampInt = (int) (m_timestamp / 1000);

            // This runs on the task's background thread, and the task returns null, so no result
            // is handed back to the activity.
            UpmoveApiGateway.getInstance().addPurchase(BillingActivity.this, m_purchaseIdentifier,
                    "", timestampInt);
            return null;
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(final Purchase purchase) {
        purchase.getDeveloperPayload();

        // The payload is not checked; every purchase is accepted.
        return true;
    }

    /**
     * Updates the UI with the purchased item
     */
    public void updateUi(final String _packageName) {
        // Display alert dialog successful purchase
        new AlertDialog.Builder(this).setTitle("Kauf erfolgreich")
                .setMessage("Das Paket " + _packageName + " wurde erfolgreich freigeschalten.")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The handler is empty because pressing the button already dismisses the
                    // dialog.
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {}
                }).show();
    }

    /**
     * Sets the progress dialog
     */
    void setWaitScreen(final boolean set) {
        // Shows or hides the same dialog instance created in onCreate. hide keeps that instance,
        // so a later call with true can show it again.
        if (mProgressDialog != null) {
            if (set) {
                mProgressDialog.show();
            } else {
                mProgressDialog.hide();
            }
        }
    }

    /**
     * Notifies about an error during a purchase
     */
    void complain(final String message) {
        // Every failure path in the purchase listener calls this and then setWaitScreen(false)
        // itself, because complain does not touch the progress dialog.
        Log.e(TAG, "upmove InApp Billing Fehler: " + message);
        alert("" + message);
    }

    /**
     * Prints alert to user
     */
    void alert(final String message) {
        // This builds and shows a dialog bound to this activity, so it must run on the UI thread
        // while the activity is alive.
        final AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // With a null listener, pressing OK only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Alertdialog: " + message);
        bld.create().show();
    }
}
