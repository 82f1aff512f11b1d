/*
 * Lets the user search community events by text, sorted either by distance or by name, and opens a
 * tapped event in CommunityEventDetailAc. The two filter buttons set m_isFilterLocation and
 * restyle themselves. The Done or Search action of the keyboard runs launchSearchTask, which
 * builds a FindEventsParameter from the text and the last known position and starts SearchTask.
 * SearchTask shows a progress dialog, fetches the events on a background thread, then hands the
 * array to the shared EventsAdapter, whose items onItemClick reads by position.
 */
package com.zalledor.upmove.activities.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.EventsAdapter;
import com.zalledor.upmove.config.ApiConstants;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.parameter.FindEventsParameter;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

@SuppressLint("Registered")
public class CommunityEventListAc extends Activity implements
		TextView.OnEditorActionListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView m_searchList = null;
	private EditText m_searchField = null;

	private TextView m_filterLocation = null;
	private TextView m_filterAll = null;

	/**
	 * Starts true. True sorts results by distance and false by name; the flag also decides which
	 * filter button is styled as selected.
	 */
	private boolean m_isFilterLocation = true; // true = FILTER_LOCATION

	private EventsAdapter m_eventsAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_event_list);

		// get list and adapter to set
		m_searchList = (ListView) findViewById(R.id.events_list);
		m_searchList.setOnItemClickListener(this);
		// The adapter starts with null data and is filled only by SearchTask.
		m_eventsAdapter = new EventsAdapter(null, LayoutInflater.from(this));
		m_searchList.setAdapter(m_eventsAdapter);

		// get edittext field
		m_searchField = (EditText) findViewById(R.id.event_search_field);
		m_filterLocation = (TextView) findViewById(R.id.event_search_filter_location);
		m_filterAll = (TextView) findViewById(R.id.event_search_filter_all);

		m_searchField.setOnEditorActionListener(this);

		m_filterLocation.setOnClickListener(this);
		m_filterAll.setOnClickListener(this);

		// refresh the filter view button backgrounds related to the initial
		// filter state
		if (m_isFilterLocation) {
			m_filterLocation
					.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			m_filterLocation.setTextColor(Color.WHITE);
			m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
			m_filterAll.setTextColor(Color.BLACK);
		} else {
			m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
			m_filterLocation.setTextColor(Color.BLACK);
			m_filterAll
					.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			m_filterAll.setTextColor(Color.WHITE);
		}
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.view("Community Events");
	}

	public boolean onEditorAction(TextView _v, int _actionId, KeyEvent _event) {
		// Only the Done and Search actions from the search field start a search; returning false
		// reports the action as not handled.
		if (_v == m_searchField
				&& ((_actionId == EditorInfo.IME_ACTION_DONE) | (_actionId == EditorInfo.IME_ACTION_SEARCH))) {
			launchSearchTask();
		}
		return false;
	}

	private void launchSearchTask() {
		String searchText = m_searchField.getText().toString();

		// get last known location from network, falling back to gps
		GPSPosition gp = null;
		// Tries the network provider first and then GPS; if both have no fix, gp stays null and is
		// passed into the search parameter as null.
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null)
			gp = new GPSPosition(loc.getLatitude(), loc.getLongitude());
		else {
			Location locGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (locGPS != null)
				gp = new GPSPosition(locGPS.getLatitude(), locGPS.getLongitude());
		}
		
		if (!m_isFilterLocation) {
			// The two filters differ only in the third argument: by name for all, by distance for
			// location. The text, position and last argument are the same.
			FindEventsParameter parameter = new FindEventsParameter(searchText,
					gp, new Integer(ApiConstants.SORT_BY_NAME), new Integer(0));
			// A new SearchTask is made for each search because an AsyncTask instance can be
			// executed only once.
			new SearchTask(parameter).execute();
		} else {
			FindEventsParameter parameter = new FindEventsParameter(searchText,
					gp, new Integer(ApiConstants.SORT_BY_DISTANCE), new Integer(0));
			new SearchTask(parameter).execute();
		}
	}

	public void onClick(View _v) {
		if (_v == m_filterLocation) {
			// Changing the filter only updates the flag and the styling; the list is not searched
			// again until the next editor action.
			m_isFilterLocation = true;

			m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			m_filterLocation.setTextColor(Color.WHITE);
			m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
			m_filterAll.setTextColor(Color.BLACK);
		} else if (_v == m_filterAll) {
			m_isFilterLocation = false;

			m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
			m_filterLocation.setTextColor(Color.BLACK);
			m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			m_filterAll.setTextColor(Color.WHITE);
		}
	}

	public void onItemClick(AdapterView<?> _parent, View _v, int _position,
			long _id) {
		Log.i(getClass().getSimpleName(), "onItemClick");
		if (_parent == m_searchList) {
			Intent i = new Intent(this, CommunityEventDetailAc.class);
			Log.i(getClass().getSimpleName(), "startActivity");
			// The position indexes the data from the most recent setData call.
			Event event = m_eventsAdapter.getItem(_position);
			// CommunityEventDetailAc reads this extra back with getSerializableExtra under the
			// same key.
			i.putExtra(CommunityEventDetailAc.EVENT_EXTRA, event);
			startActivity(i);
		}
	}

	// searches the events in the background and fills the list
	class SearchTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog m_progress = null;
		private FindEventsParameter m_parameter = null;
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step finishes.
		 */
		private Event[] m_searchEvents = null;

		protected SearchTask(FindEventsParameter _parameter) {
			m_parameter = _parameter;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is bound to the activity and shown on the UI thread before the background
			// fetch starts.
			m_progress = new ProgressDialog(CommunityEventListAc.this);
			m_progress.setTitle(R.string.search_dlg_title);
			m_progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			m_searchEvents = UpmoveApiGateway.getInstance().getEvents(
					m_parameter);
			return null;
		}

		@Override
		protected void onPostExecute(Void parameter) {
			// A null result shows a toast, but null is still handed to setData below.
			if (m_searchEvents == null)
				Toast.makeText(CommunityEventListAc.this,
						R.string.events_search_null, Toast.LENGTH_LONG).show();
			m_eventsAdapter.setData(m_searchEvents);
			// The dialog is dismissed whether or not the search returned events.
			m_progress.dismiss();
		}
	}

}
