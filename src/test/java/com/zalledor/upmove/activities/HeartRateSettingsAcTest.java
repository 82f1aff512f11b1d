/*
 * Checks that the heart-rate settings screen shows the stored maximum heart rate, saves an edited
 * value to shared preferences when the keyboard's done action fires, and refuses an out-of-range
 * value with a toast while keeping the old one. The zone colours are read back through a helper
 * that makes HeartRateZone draw into a fresh ImageView, so each check reflects whatever value is
 * stored at that moment.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.sensor.HeartRateZone;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeartRateSettingsAcTest {
	/**
	 * Returns the drawable resource id that HeartRateZone sets on a throwaway ImageView for this
	 * heart rate; the activity only serves as the view's context.
	 */
	private static int zoneButton(int heartRate, HeartRateSettingsAc ac) {
		ImageView button = new ImageView(ac);
		new HeartRateZone().calculateAndDisplayHRZ(heartRate, null, button);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void maximumHeartRateIsStoredInItsRangeAndSetsTheZones() {
		HeartRateSettingsAc ac = Robolectric.buildActivity(HeartRateSettingsAc.class).setup().get();
		EditText mhf = ac.findViewById(R.id.hrsetting_mhf);
		assertEquals("195", mhf.getText().toString());
		assertEquals(R.drawable.ic_antplus_active_green, zoneButton(150, ac)); // 77 % of 195

		mhf.setText("180");
		// The done action is what commits the value; setText alone is not checked to store
		// anything.
		mhf.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(180, UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.maxheartrate", 0));
		assertEquals(R.drawable.ic_antplus_active_orange, zoneButton(150, ac)); // 83 % of 180

		mhf.setText("300");
		mhf.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("MHF außerhalb des sinnvollen Bereichs!", ShadowToast.getTextOfLatestToast());
		// The refused 300 leaves the earlier 180 in place, so a bad entry never overwrites a good
		// one.
		assertEquals(180, UpmoveApiGateway.getInstance().getShared().getInt("com.brisalor.maxheartrate", 0));
	}
}
