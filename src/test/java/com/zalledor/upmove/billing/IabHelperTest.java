/*
 * Exercises IabHelper's setup, inventory query and purchase flow against IInAppBillingService,
 * whose purchases a test can preset with setPurchase and which tearDown clears, so no owned item
 * carries over into the next test. Each flow reports through a listener that stores its result in
 * the fields. The helpers setUp, queryInventory and buy reset those fields and drive the main
 * looper or wait, so the listener has run before the assertions read them. The tests cover an
 * account that owns nothing, one with preset in-app and subscription purchases, and calls made
 * before setup.
 */
package com.zalledor.upmove.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private final Activity m_activity = Robolectric.setupActivity(Activity.class);
    private final IabHelper m_helper = new IabHelper(m_activity, "key");
    private IabResult m_result;
    private Inventory m_inventory;
    private Purchase m_purchase;

    @After
    public void tearDown() {
        IInAppBillingService.clearPurchases();
    }

    private void setUp() {
        // The setup listener runs when the main looper is idled on the next line.
        m_helper.startSetup(r -> m_result = r);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_result.isSuccess());
        assertTrue(m_helper.checkSetupDone());
    }

    private void queryInventory() throws InterruptedException {
        m_result = null;
        m_helper.queryInventoryAsync((r, inv) -> { m_result = r; m_inventory = inv; });
        // Polls for about five seconds (500 rounds of 10 ms), idling the main looper each round so
        // a result posted back by the asynchronous query gets delivered. It stops early once the
        // listener has set a result.
        for (int i = 0; i < 500 && m_result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void buy(String sku) {
        m_result = null;
        m_purchase = null;
        // 10001 is the request code. The assertion after the call expects the listener to have run
        // before launchPurchaseFlow returns, as it does for the cancelled, already-owned and
        // unavailable cases tested here.
        m_helper.launchPurchaseFlow(m_activity, sku, 10001, (r, p) -> { m_result = r; m_purchase = p; }, "");
        assertNotNull(m_result);
    }

    @Test
    public void unpaidOwnsNothingAndEveryPurchaseEndsNotCompleted() throws Exception {
        setUp();
        queryInventory();
        assertTrue(m_result.isSuccess());
        assertNull(m_inventory.getPurchase("upmove.billing.gpsexpansion"));

        buy("upmove.billing.gpsexpansion");
        assertTrue(m_result.isFailure());
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, m_result.getResponse());
        assertNull(m_purchase);
        // a result for another request (MainAc's own codes) is left to the activity
        assertFalse(m_helper.handleActivityResult(1, Activity.RESULT_OK, null));
    }

    @Test
    public void purchaseSetByTestIsInInventoryAndCannotBeBoughtAgain() throws Exception {
        IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_INAPP, "upmove.billing.cyclocomp");
        IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_SUBS, "upmove.billing.downloadsub");
        setUp();
        queryInventory();
        assertTrue(m_result.isSuccess());
        assertEquals("upmove.billing.cyclocomp", m_inventory.getPurchase("upmove.billing.cyclocomp").getSku());
        assertTrue(m_inventory.getPurchase("upmove.billing.downloadsub").getPurchaseTime() > 0);
        assertNull(m_inventory.getPurchase("upmove.billing.nobanner"));

        buy("upmove.billing.cyclocomp");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, m_result.getResponse());
    }

    @Test
    public void withoutSetupFlowsFailThroughTheListener() throws Exception {
        IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_INAPP, "upmove.billing.cyclocomp");
        assertFalse(m_helper.checkSetupDone());
        buy("upmove.billing.cyclocomp");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, m_result.getResponse());
        queryInventory();
        assertTrue(m_result.isFailure());
        assertNull(m_inventory.getPurchase("upmove.billing.cyclocomp"));
    }
}
