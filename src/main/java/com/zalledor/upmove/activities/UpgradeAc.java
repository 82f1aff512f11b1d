/*
 * Shows the in-app upgrade screen, where each row either starts a purchase or restores earlier
 * ones through the billing helper `mHelper` inherited from `BillingActivity`. A tap first needs
 * billing setup to be done. A product tap then checks `UpmoveApiGateway` to see whether the
 * feature is already unlocked, and only otherwise shows the wait screen and launches a purchase
 * flow. That flow reports back through `mPurchaseFinishedListener`. Restore asks asynchronously
 * for owned items and subscriptions, with the result going to `mGotInventoryListener`.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.ProviderHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Util;

public class UpgradeAc extends BillingActivity implements View.OnClickListener
{ 
	private static final String TAG = UpgradeAc.class.getSimpleName();

	/** Static Upgrade members */
	public static boolean m_refreshed = false;
	/**
	 * `m_progress` and `m_restore` are static, so they always hold the views from the most recent
	 * `onCreate`. The restore branch of `onClick` shows the first, hides the second and sets
	 * `m_refreshed`.
	 */
	public static View m_progress;
	static View m_restore;
	
	/** Upgrade view members */
	private View m_GPS, m_Email, m_Wanderkarte, m_OCM, m_Wintermap, m_Cyclometer, m_Downloads, m_NoBanner;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState)
	{
		Log.v(TAG, "onCreate");
		
		super.onCreate(_savedInstanceState);
        setContentView(R.layout.ac_upgrade);
        
        // Remove default window transition effect
        this.getWindow().setWindowAnimations(0);
        
        // Get all views
        m_restore = findViewById(R.id.restore);
        m_progress = findViewById(R.id.progress);
        m_GPS = findViewById(R.id.upgrade_gps);
        m_Email = findViewById(R.id.upgrade_email);
        m_Wanderkarte = findViewById(R.id.upgrade_wanderkarte);
        m_OCM = findViewById(R.id.upgrade_ocm);
        m_Wintermap = findViewById(R.id.upgrade_wintermap);
        m_Cyclometer = findViewById(R.id.upgrade_cyclometer);
        m_NoBanner = findViewById(R.id.upgrade_nobanner);
        m_Downloads = findViewById(R.id.upgrade_downloads);
        
        // Set click listener
        m_restore.setOnClickListener(this);
        m_GPS.setOnClickListener(this);
        m_Email.setOnClickListener(this);
        m_Wanderkarte.setOnClickListener(this);
        m_OCM.setOnClickListener(this);
        m_Wintermap.setOnClickListener(this);
        m_Cyclometer.setOnClickListener(this);
        m_NoBanner.setOnClickListener(this);
        
        // Set click listener for free users and no DREI-Logo user
        if(UpmoveApiGateway.getInstance().isLiteUser() && !ProviderHelper.isProvider(UpgradeAc.this, ProviderHelper.DREI_HUTCHINGSON))
        {
        	// The downloads subscription row is clickable only for lite users who do not match the
        	// provider check. For everyone else it is removed from the layout, so its branch in
        	// `onClick` cannot be reached.
        	m_Downloads.setOnClickListener(this);
        }
        else
        	m_Downloads.setVisibility(View.GONE);
        
        // Hide Wintermap for skiapp
        if(UpmoveApiGateway.getInstance().isSkiApp())
        	m_Wintermap.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Analytics
		Analytics.view("Upgrade");
	}
	
	@Override 
	protected void onDestroy() 
	{
		Log.w(TAG, "[onDestroy]");
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View _v)
	{
		// Until billing setup is done, every tap, restore included, only shows this alert and
		// returns. No purchase or inventory query starts.
		if(!mHelper.checkSetupDone())
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage("Google Play Services nicht erreichbar oder nicht auf dem neuesten Stand. Bitte aktualisieren um InApp Käufe tätigen zu können.");
			bld.setNeutralButton("OK", null);
		    bld.create().show();
		    
		    return;
		}
		
		// Each product branch follows the same pattern. If the gateway reports the feature as
		// unlocked, it only complains that it was already bought. Otherwise it shows the wait
		// screen before launching the flow with that product's ID. Every branch passes the same
		// value 10001 and the same finish listener.
		if (_v == m_GPS)
		{
			if(UpmoveApiGateway.getInstance().isGPSExpansionEnabled())
			{
				complain("Produkt bereits gekauft.");
			}
			else
			{
				// Set progress view
				setWaitScreen(true);
			
				mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001, mPurchaseFinishedListener, "");
			}
		}		
		else if (_v == m_Email)
		{
			if(UpmoveApiGateway.getInstance().isShareEmailEnabled())
			{
				complain("Produkt bereits gekauft.");
			}
			else
			{
				// Set progress view
				setWaitScreen(true);
			
				mHelper.launchPurchaseFlow(this, "upmove.billing.shareemail", 10001, mPurchaseFinishedListener, "");
			}
		}		
		else if (_v == m_Wanderkarte)
		{
			if(UpmoveApiGateway.getInstance().isWanderkarteEnabled())
			{
				complain("Produkt bereits gekauft.");
			}
			else
			{
				// Set progress view
				setWaitScreen(true);
			
				mHelper.launchPurchaseFlow(this, "upmove.billing.wanderkarte", 10001, mPurchaseFinishedListener, "");
			}	
		}
		else if (_v == m_OCM)
		{
			if(UpmoveApiGateway.getInstance().isOCMEnabled())
			{
				complain("Produkt bereits gekauft.");
			}
			else
			{
				// Set progress view
				setWaitScreen(true);
			
				mHelper.launchPurchaseFlow(this, "upmove.billing.opencyclemap", 10001, mPurchaseFinishedListener, "");
			}
		}
		else if (_v == m_Wintermap)
		{
			if(UpmoveApiGateway.getInstance().isWinterMapEnabled())
			{
				complain("Produkt bereits gekauft.");
			}
			else
			{
				// Set progress view
				setWaitScreen(true);
			
				mHelper.launchPurchaseFlow(this, "upmove.billing.wintermap", 10001, mPurchaseFinishedListener, "");	
			}
		}
		else if (_v == m_Cyclometer)
		{
			if(UpmoveApiGateway.getInstance().isCycloCompEnabled())
			{
				complain("Produkt bereits gekauft.");
			}
			else
			{
				// Set progress view
				setWaitScreen(true);
			
				mHelper.launchPurchaseFlow(this, "upmove.billing.cyclocomp", 10001, mPurchaseFinishedListener, "");	
			}		
		}
		else if (_v == m_NoBanner)
		{
			if(UpmoveApiGateway.getInstance().isNoBannerEnabled())
			{
				complain("Produkt bereits gekauft.");
			}
			else
			{
				// Set progress view
				setWaitScreen(true);
			
				mHelper.launchPurchaseFlow(this, "upmove.billing.nobanner", 10001, mPurchaseFinishedListener, "");	
			}			
		}
		else if (_v == m_Downloads)
		{
			// Unlike the one-time products, the download subscription does not check ownership. It
			// requires a logged-in user and uses the subscription flow instead of the item flow.
			if(UpmoveApiGateway.getInstance().isLoggedIn()) 
			{
				// Set progress view
				setWaitScreen(true);

				mHelper.launchSubscriptionPurchaseFlow(this, "upmove.billing.downloadsub", 10001, mPurchaseFinishedListener, "");
			}
			else
			{
				Util.showAlert(UpgradeAc.this, "Bitte einloggen", "Um diese Subscription kaufen zu können, musst du eingeloggt sein.");
			}
		}
		else if (_v == m_restore)
		{
			// Set progress view
			m_progress.setVisibility(View.VISIBLE);
			// Making the restore button `GONE` means it cannot be tapped again while the inventory
			// query runs.
			m_restore.setVisibility(View.GONE);
			m_refreshed = true;

            // Query all items and subscriptions we own
            Log.d(TAG, "Setup successful. Querying inventory (restore).");
            try 
            {
            	// The answer arrives later at `mGotInventoryListener`. An exception thrown here is
            	// only printed as a stack trace and nothing is shown to the user.
            	mHelper.queryInventoryAsync(mGotInventoryListener);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
		}
	}
}
