/*
 * Robolectric tests for the shop screens UpgradeAc and UpgradeALStandalonAc, with owned products
 * faked through IInAppBillingService and purchases recorded by the server of the TestServer rule.
 * Each test sets what is owned, opens a shop, and taps products or restore. It then checks alerts,
 * toasts, the unlock flags read through gw and the AddPurchase records the server keeps per
 * member. Owned products are set through static calls on IInAppBillingService, outside any
 * activity, so tearDown clears them after every test.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.zalledor.upmove.R;
import com.zalledor.upmove.billing.IabHelper;
import com.zalledor.upmove.billing.IabResult;
import com.zalledor.upmove.billing.Purchase;
import com.zalledor.upmove.data.parameter.AddPurchaseParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class UpgradeAcTest {
	@Rule public TestServer stand = new TestServer();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * gw is the instance returned by getInstance; the assertions read its login, shared
	 * preferences and unlock flags.
	 */
	private final UpmoveApiGateway gw = UpmoveApiGateway.getInstance();

	@After
	public void tearDown() {
		// Purchases set with setPurchase are static state and would otherwise still be owned in
		// the next test.
		IInAppBillingService.clearPurchases();
	}

	private void login(String user) {
		// The second argument is the part before '@', for example "gipfel". A user without '@'
		// makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		gw.changeUserLogin(app, user, user.substring(0, user.indexOf('@')));
	}

	private static String latestAlert() {
		// Casts the newest dialog to AlertDialog, so it fails when the latest dialog shown is of
		// another kind.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	private List<AddPurchaseParameter> purchases(String email) {
		// The server's list for that member, read in the order the tests expect the AddPurchase
		// calls to arrive.
		return stand.server.member(email).purchases;
	}

	@Test
	public void unpaidPurchaseIsNotCompletedAndTheSubscriptionNeedsLogin() {
		// Logged out and with nothing owned, the GPS product's buy ends unfinished: no unlock and
		// no AddPurchase call.
		gw.logout(app);
		UpgradeAc ac = Robolectric.buildActivity(UpgradeAc.class).setup().get();
		ac.findViewById(R.id.upgrade_gps).performClick();
		assertEquals("Einkauf wurde nicht abgeschlossen.", latestAlert());
		assertFalse(gw.isGPSExpansionEnabled());
		assertFalse(stand.server.calls.stream().anyMatch(c -> c.endsWith("AddPurchase")));

		View subscription = ac.findViewById(R.id.upgrade_downloads);
		assertEquals(View.VISIBLE, subscription.getVisibility());
		subscription.performClick();
		assertEquals("Um diese Subscription kaufen zu können, musst du eingeloggt sein.", latestAlert());

		ac.mHelper.dispose(); // billing no longer reachable
		ac.findViewById(R.id.upgrade_email).performClick();
		// With the helper disposed, tapping a product reports that an update is needed instead of
		// starting a purchase.
		assertTrue(latestAlert().endsWith("Bitte aktualisieren um InApp Käufe tätigen zu können."));
	}

	@Test
	public void restoreUnlocksWhatWasBoughtAndReportsTheSubscription() throws InterruptedException {
		login("gipfel@upmove.example");
		IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_INAPP, "upmove.billing.cyclocomp");
		IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_SUBS, "upmove.billing.downloadsub");
		UpgradeAc ac = Robolectric.buildActivity(UpgradeAc.class).setup().get();
		View restore = ac.findViewById(R.id.restore), progress = ac.findViewById(R.id.progress);
		// Restore swaps the button for the progress indicator until it finishes, then swaps back,
		// so the button's return is the wait condition.
		restore.performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, restore.getVisibility());

		await(() -> restore.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals("In-App Produkte wieder hergestellt.", ShadowToast.getTextOfLatestToast());
		assertTrue(gw.isCycloCompEnabled());
		// Only what was set is unlocked: cyclocomp is on and nobanner stays off, while the
		// subscription is stored as a preference and reported to the server.
		assertFalse(gw.isNoBannerEnabled());
		assertTrue(gw.getShared().getBoolean("com.brisalor.billing.downloadsub", false));
		await(() -> !purchases("gipfel@upmove.example").isEmpty());
		assertEquals("upmove.billing.downloadsub", purchases("gipfel@upmove.example").get(0).getPurchaseIdentifier());

		// the bike computer is open now: the shop no longer sells it
		ac.findViewById(R.id.upgrade_cyclometer).performClick();
		assertEquals("Produkt bereits gekauft.", latestAlert());
	}

	@Test
	public void paidPurchaseUnlocksAndIsRecordedOnTheServer() throws InterruptedException {
		login("gipfel@upmove.example");
		UpgradeAc ac = Robolectric.buildActivity(UpgradeAc.class).setup().get();
		// the buy screen answers paid: the test's own purchase, as the billing service then reports it
		IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_INAPP, "upmove.billing.nobanner");
		IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_SUBS, "upmove.billing.downloadsub");
		// An array lets the lambda hand its results out. Waiting on owned[0] is enough, since both
		// entries are set in the same callback.
		Purchase[] owned = new Purchase[2];
		ac.mHelper.queryInventoryAsync((r, inv) -> {
			owned[0] = inv.getPurchase("upmove.billing.nobanner");
			owned[1] = inv.getPurchase("upmove.billing.downloadsub");
		});
		await(() -> owned[0] != null);

		// Calls the purchase listener directly with an OK result, as the buy screen would.
		ac.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), owned[0]);
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Kauf erfolgreich", shadowOf(done).getTitle().toString());
		assertTrue(gw.isNoBannerEnabled());
		await(() -> purchases("gipfel@upmove.example").size() == 1);
		AddPurchaseParameter p = purchases("gipfel@upmove.example").get(0);
		assertEquals("upmove.billing.nobanner", p.getPurchaseIdentifier());
		// The server gets the purchase time in seconds while getPurchaseTime is in milliseconds,
		// so 12,345,678 ms becomes 12,345.
		assertEquals(owned[0].getPurchaseTime() / 1000, (long) p.getTimestamp());

		// The subscription takes the same path: it sets its preference flag and adds a second
		// record after the first.
		ac.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), owned[1]);
		assertTrue(gw.getShared().getBoolean("com.brisalor.billing.downloadsub", false));
		await(() -> purchases("gipfel@upmove.example").size() == 2);
		assertEquals("upmove.billing.downloadsub", purchases("gipfel@upmove.example").get(1).getPurchaseIdentifier());
	}

	@Test
	public void standaloneShopSellsItsTwoProducts() throws InterruptedException {
		IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_INAPP, "upmove.billing.heartrate");
		UpgradeALStandalonAc ac = Robolectric.buildActivity(UpgradeALStandalonAc.class).setup().get();
		// Nothing for ocm is owned, so its buy ends unfinished. Heartrate is owned, so the shop
		// refuses to sell it again even though it is not yet unlocked.
		ac.findViewById(R.id.upgrade_ocm).performClick();
		assertEquals("Einkauf wurde nicht abgeschlossen.", latestAlert());
		ac.findViewById(R.id.upgrade_heartrate).performClick();
		assertEquals("Produkt bereits gekauft.", latestAlert());
		assertFalse(gw.isHeartRateEnabled());

		// a second after billing is set up, the owned products are restored
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> gw.isHeartRateEnabled());
		// Restoring unlocks only the owned product; ocm stays locked.
		assertFalse(gw.isALOCMEnabled());
	}
}
