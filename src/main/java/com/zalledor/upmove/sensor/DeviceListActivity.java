/*
 * Builds two lists of "name, newline, address" rows: bonded devices when the screen opens, and
 * unbonded devices found after the scan button is pressed. The broadcast receiver is registered on
 * the first scan and unregistered in onDestroy only if it was registered. Discovery is cancelled
 * both when a device is picked and when the screen is destroyed. The result is preset to
 * cancelled, so every way out other than tapping a device reports cancellation, and the chosen
 * address is parsed from the text of the tapped row.
 */
package com.zalledor.upmove.sensor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;

/**
 * Lists the paired Bluetooth devices and, on request, the ones discovered nearby. A tapped device
 * returns RESULT_OK with its address in EXTRA_DEVICE_ADDRESS; leaving returns RESULT_CANCELED.
 * Bluetooth that is off is asked to be switched on first.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * Request code that onActivityResult matches for the system dialog that switches Bluetooth on.
	 */
	private static final int REQUEST_ENABLE_BT = 3;

	private BluetoothAdapter m_btAdapter;
	private ArrayAdapter<String> m_pairedDevices;
	private ArrayAdapter<String> m_newDevices;
	/**
	 * Tracks registration so that onDestroy does not unregister a receiver that was never
	 * registered, which throws, and so that repeated scans do not register it twice.
	 */
	private boolean m_isReceiverRegistered = false;

	private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _context, Intent _intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(_intent.getAction())) {
				BluetoothDevice device = _intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the paired list, so only unbonded devices are
				// added here, which avoids listing a device twice.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					m_newDevices.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(_intent.getAction())) {
				// When discovery ends with nothing found, a row without a newline is added, and
				// onItemClick ignores such rows.
				if (m_newDevices.getCount() == 0) {
					m_newDevices.add("Keine Ger\u00e4te gefunden");
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.dia_device_list);
		// Preset result: pressing back, having no adapter or declining the enable request all
		// leave RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		m_pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		m_newDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView paired = (ListView) findViewById(R.id.paired_devices);
		paired.setAdapter(m_pairedDevices);
		paired.setOnItemClickListener(this);
		ListView found = (ListView) findViewById(R.id.new_devices);
		found.setAdapter(m_newDevices);
		found.setOnItemClickListener(this);
		findViewById(R.id.button_scan).setOnClickListener(this);

		m_btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (m_btAdapter == null) {
			Toast.makeText(this, "Bluetooth ist nicht verf\u00fcgbar.", Toast.LENGTH_LONG).show();
			// finish does not end onCreate, but the else chain skips the rest; m_btAdapter stays
			// null here, which onDestroy checks for.
			finish();
		} else if (!m_btAdapter.isEnabled()) {
			// The paired list stays empty until onActivityResult reports that Bluetooth was
			// switched on.
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			listPairedDevices();
		}
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		if (_requestCode == REQUEST_ENABLE_BT) {
			if (_resultCode == Activity.RESULT_OK) {
				listPairedDevices();
			} else {
				Toast.makeText(this, "Bitte Bluetooth aktivieren.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	private void listPairedDevices() {
		// Clearing first keeps a repeated call from listing each device twice.
		m_pairedDevices.clear();
		for (BluetoothDevice device : m_btAdapter.getBondedDevices()) {
			m_pairedDevices.add(device.getName() + "\n" + device.getAddress());
		}
		if (m_pairedDevices.getCount() == 0) {
			m_pairedDevices.add("Keine gekoppelten Ger\u00e4te");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is null when the device has no Bluetooth and the activity finished in
		// onCreate.
		if (m_btAdapter != null) {
			m_btAdapter.cancelDiscovery();
		}
		if (m_isReceiverRegistered) {
			unregisterReceiver(m_receiver);
		}
	}

	// scan button
	public void onClick(View _view) {
		if (!m_isReceiverRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(m_receiver, filter);
			m_isReceiverRegistered = true;
		}
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// The scan button hides itself and nothing here shows it again, so only one scan is
		// possible per opening of the screen.
		_view.setVisibility(View.GONE);
		m_newDevices.clear();
		// A discovery that is already running is cancelled before a new one starts, so the cleared
		// list fills from a fresh scan.
		if (m_btAdapter.isDiscovering()) {
			m_btAdapter.cancelDiscovery();
		}
		m_btAdapter.startDiscovery();
	}

	public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
		// The address is parsed from the text of the tapped TextView row, not taken from adapter
		// data.
		String info = ((TextView) _view).getText().toString();
		// rows are "name\naddress"; the placeholder rows carry no address
		int newline = info.lastIndexOf('\n');
		// Example: for the row "Strap\n00:11:22:33:44:55" the newline is at index 5, so
		// substring(6) yields the address.
		if (newline < 0) {
			return;
		}
		// Discovery is stopped as soon as a device is picked.
		m_btAdapter.cancelDiscovery();
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(newline + 1));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
