/*
 * Wires five menu buttons in the activity's layout to open other activities, each click handled by
 * onClick. A target opens only if the current activity is not already of that type, so tapping the
 * current screen's button does nothing. The standalone flag changes two buttons: gps finishes the
 * current activity instead of opening MainAc, and upgrade opens UpgradeALStandalonAc instead of
 * UpgradeAc. Every opened activity starts without a transition animation.
 */
package com.zalledor.upmove.utilities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.MainAc;
import com.zalledor.upmove.activities.MoreAc;
import com.zalledor.upmove.activities.TourAc;
import com.zalledor.upmove.activities.UpgradeALStandalonAc;
import com.zalledor.upmove.activities.UpgradeAc;
import com.zalledor.upmove.activities.community.CommunityAc;

public final class Menu implements View.OnClickListener {
	
	private static final String TAG = Menu.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

	private Activity activity;
	/**
	 * The button views are kept only so onClick can tell which one was tapped.
	 */
	private View gps;
	private View tour;
	private View community;
	private View upgrade;
	private View more;
	/**
	 * Chosen once in the constructor; it selects the gps and upgrade behaviour described above.
	 */
	private boolean standalone;
	

	// ===========================================================
	// Constructors
	// ===========================================================
	
	public Menu(final Activity pActivity, final boolean pStandalone) {
		// Store extras
		this.activity = pActivity;
		this.standalone = pStandalone;
		
		// Retrieve the buttons
		this.gps = pActivity.findViewById(R.id.menu_gps);
		this.tour = pActivity.findViewById(R.id.menu_tour);
		this.community = pActivity.findViewById(R.id.menu_community);
		this.upgrade = pActivity.findViewById(R.id.menu_upgrade);
		this.more = pActivity.findViewById(R.id.menu_more);
		
		// Register for their clicks
		this.gps.setOnClickListener(this);
		this.tour.setOnClickListener(this);
		this.community.setOnClickListener(this);
		this.upgrade.setOnClickListener(this);
		this.more.setOnClickListener(this);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onClick(final View pView) {
		Intent t;
		Log.v(TAG, "[onClick] " + pView);
		
		// In standalone mode the gps button closes the current screen, returning to whatever
		// activity lies beneath it, rather than opening MainAc.
		if(pView.equals(this.gps)) {
			if(this.standalone) {
				this.finish();
			}else{
				// instanceof also matches subclasses, so a subclass of MainAc counts as already
				// being there.
				if(!(this.activity instanceof MainAc)) {
					t = new Intent(this.activity, MainAc.class);
					this.startActivity(t);
				}
			}
		}else if(pView.equals(this.tour)) {
			if(!(this.activity instanceof TourAc)) {
				t = new Intent(this.activity, TourAc.class);
				this.startActivity(t);
			}
		}else if(pView.equals(this.community)) {
			if(!(this.activity instanceof CommunityAc)) {
				t = new Intent(this.activity, CommunityAc.class);
				this.startActivity(t);
			}
		}else if(pView.equals(this.upgrade)) {
			if(this.standalone) {
				// Same upgrade button, but the standalone variant opens a different upgrade
				// screen.
				if(!(this.activity instanceof UpgradeALStandalonAc)) {
					t = new Intent(this.activity, UpgradeALStandalonAc.class);
					this.startActivity(t);
				}
			}else{
				if(!(this.activity instanceof UpgradeAc)) {
					t = new Intent(this.activity, UpgradeAc.class);
					this.startActivity(t);
				}
			}
		}else if(pView.equals(this.more)) {
			if(!(this.activity instanceof MoreAc)) {
				Intent i = new Intent(this.activity, MoreAc.class);
				this.startActivity(i);
			}
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	
	private void finish(){
		this.activity.finish();
	}

	private void startActivity(final Intent pIntent) {
		// Flags must be applied before startActivity reads the intent.
		Menu.this.applyIntentModifications(pIntent);
		Menu.this.activity.startActivity(pIntent);
		// Android applies overridePendingTransition only right after startActivity or finish, so
		// this call must follow it.
		this.overridePendingTransition();
	}
	
	private final void overridePendingTransition() {
		Menu.this.activity.overridePendingTransition(0,0);
	}
	
	/**
	 * setFlags replaces any flags already on the intent rather than adding to them.
	 */
	private final void applyIntentModifications(final Intent pIntent) {
		/* This suppresses the transition animation. */
		pIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}

}
