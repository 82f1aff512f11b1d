/*
 * Pairs one shadow Bluetooth device with the enabled default adapter and opens DeviceListActivity.
 * The paired list must show the device as its name, a newline and its address. Tapping the entry
 * must finish the activity with RESULT_OK and the address in EXTRA_DEVICE_ADDRESS.
 */
package com.zalledor.upmove.sensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.zalledor.upmove.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	@Test
	public void aTappedPairedStrapReturnsItsAddress() {
		BluetoothDevice strap = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(strap).setName("HRM");
		// The adapter is enabled and its bonded set filled before the activity is built, because
		// the list is checked right after setup.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(strap));
		DeviceListActivity ac = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView paired = (ListView) ac.findViewById(R.id.paired_devices);
		assertEquals("HRM\n00:11:22:33:44:55", paired.getAdapter().getItem(0));
		shadowOf(paired).performItemClick(0);
		assertTrue(ac.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
		assertEquals("00:11:22:33:44:55", shadowOf(ac).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
