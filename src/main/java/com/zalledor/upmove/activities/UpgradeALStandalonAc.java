/*
 * Shop screen with two image buttons, each starting an in-app purchase through the billing helper
 * inherited from BillingActivity. onCreate sets the activity as click listener for both images.
 * onClick first requires mHelper.checkSetupDone; if that fails, it shows a dialog and starts no
 * purchase. Otherwise it shows the wait screen and launches the purchase flow for the chosen
 * product, passing the inherited mPurchaseFinishedListener.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.Analytics;

/**
 * Upgrade shop of the standalone activity log: offers the OpenCycleMap and the heart-rate product.
 */
public class UpgradeALStandalonAc extends BillingActivity implements View.OnClickListener
{
	private static final String TAG = UpgradeALStandalonAc.class.getSimpleName();

    private ImageView m_ocm;
	private ImageView m_heartrate = null;

    @Override
	protected void onCreate(Bundle _savedInstanceState)
	{
		Log.v(TAG, "onCreate");
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.ac_upgrade_alstandalone);

		m_ocm = (ImageView) this.findViewById(R.id.upgrade_ocm);
		m_heartrate = (ImageView) this.findViewById(R.id.upgrade_heartrate);

		m_ocm.setOnClickListener(this);
		m_heartrate.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.view("Upgrade");
	}

	@Override
	public void onClick(View _v)
	{
		// This check precedes both purchase branches, so no flow starts before the helper's setup
		// is done.
		if (!mHelper.checkSetupDone())
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage("Google Play Services nicht erreichbar oder nicht auf dem neuesten Stand. " +
					"Bitte aktualisieren um InApp Käufe tätigen zu können.");
			bld.setNeutralButton("OK", null);
			bld.create().show();
			return;
		}
		// A reference comparison is enough here, because the listener is attached only to the two
		// views stored in onCreate.
		if (_v == m_ocm)
		{
			setWaitScreen(true);
			// Both products use the same request code, 10001, and the same finish listener.
			mHelper.launchPurchaseFlow(this, "upmove.billing.ocm", 10001, mPurchaseFinishedListener, "");
		}
		else if (_v == m_heartrate)
		{
			setWaitScreen(true);
			mHelper.launchPurchaseFlow(this, "upmove.billing.heartrate", 10001,  mPurchaseFinishedListener, "");
		}
	}
}
