/*
 * Lists OnTour entries found by a text search and opens the detail screen for a tapped one. Two
 * toggle labels choose between location and all; the choice is stored in m_isFilterLocation, shown
 * through the label colors, and takes effect only at the next search. Pressing search or done in
 * the field runs launchSearchTask, which takes the last known position and starts SearchTask. That
 * task fetches results in the background, fills the shared adapter, and covers the wait with a
 * progress dialog. Entries reach CommunityOnTourDetailAc through ONTOUR_EXTRA.
 */
package com.zalledor.upmove.activities.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.zalledor.upmove.adapter.community.OnToursAdapter;
import com.zalledor.upmove.config.ApiConstants;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.parameter.FindOnTourParameter;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

@SuppressLint("Registered")
public class CommunityOnTourListAc extends Activity implements View.OnClickListener, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener
{
    // ================================================================================
    // FIELDS
    // ================================================================================
    
    private ListView m_searchList = null;
    private EditText m_searchField = null;
    private TextView m_filterLocation = null;
    private TextView m_filterAll = null;
    /**
     * True means results are sorted by distance and false means by name. It starts true, which
     * matches the highlighted label set in onCreate.
     */
    private boolean m_isFilterLocation = true;
    
    /**
     * Created once in onCreate without data and refilled by each SearchTask result.
     */
    private OnToursAdapter m_onToursAdapter = null;
    
    
    // ================================================================================
    // METHODS
    // ================================================================================
    
    class SearchTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Shown from onPreExecute until onPostExecute, both on the UI thread, so it covers the
         * whole request.
         */
        private ProgressDialog m_progress = null;
        
        private FindOnTourParameter m_parameter = null;
        /**
         * Written on the background thread and read in onPostExecute. AsyncTask orders these two
         * steps, so no extra locking is used.
         */
        private OnTour[] m_onTours = null;
        
        protected SearchTask(FindOnTourParameter _parameter)
        {
            m_parameter = _parameter;
        }

        @Override
        protected void onPreExecute()
        {                        
            m_progress = new ProgressDialog(CommunityOnTourListAc.this);        
            m_progress.setTitle(R.string.search_dlg_title);
            m_progress.show();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            m_onTours = UpmoveApiGateway.getInstance().getOnTour(m_parameter);
            return null;
        }

        @Override
        protected void onPostExecute(Void parameter)
        {
            // A null result shows a notice, and null is still handed to the adapter afterwards.
            if (m_onTours == null)
            {
                Toast.makeText(CommunityOnTourListAc.this, R.string.events_search_null, Toast.LENGTH_LONG).show();
            }
            m_onToursAdapter.setData(m_onTours);
            // The dialog is dismissed last, after the adapter has the new data.
            m_progress.dismiss();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.ac_community_event_list);
        
        m_searchList = (ListView) findViewById(R.id.events_list);
        m_searchList.setOnItemClickListener(this);
        // The adapter starts without data until the first search completes.
        m_onToursAdapter = new OnToursAdapter(null, LayoutInflater.from(this));
        m_searchList.setAdapter(m_onToursAdapter);
        
        m_searchField = (EditText) findViewById(R.id.event_search_field);
        m_filterLocation = (TextView) findViewById(R.id.event_search_filter_location);
        m_filterAll = (TextView) findViewById(R.id.event_search_filter_all);
        
        m_searchField.setOnEditorActionListener(this);
        m_filterLocation.setOnClickListener(this);
        m_filterAll.setOnClickListener(this);

        // m_isFilterLocation is always true at this point, so the first branch sets the initial
        // look. onClick repeats the same styling when the user switches.
        if (m_isFilterLocation)
        {
            m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
            m_filterLocation.setTextColor(Color.WHITE);
            m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
            m_filterAll.setTextColor(Color.BLACK);
        }
        else
        {
            m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
            m_filterLocation.setTextColor(Color.BLACK);
            m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
            m_filterAll.setTextColor(Color.WHITE);
        }
        ((TextView) findViewById(R.id.tab_title_txt)).setText("OnTour"); // TODO de-hardcode
        Analytics.view("Community On Tour");
    }

    private void launchSearchTask()
    {
        String searchText = m_searchField.getText().toString();
        GPSPosition gp = null;
        
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The network provider's last fix is preferred, and GPS is asked only when it has none.
        // Neither call waits for a new fix, and if both have none gp stays null and is passed on
        // as null.
        Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        if (loc != null)
        {
            gp = new GPSPosition(loc.getLatitude(), loc.getLongitude());
        }
        else
        {
            Location locGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (locGPS != null)
            {
                gp = new GPSPosition(locGPS.getLatitude(), locGPS.getLongitude());
            }
        }
                
        if (!m_isFilterLocation) // filter all
        {
            // The two modes differ only in the third FindOnTourParameter argument: by name here and
            // by distance for the location filter. The position is passed in both.
            FindOnTourParameter parameter = new FindOnTourParameter(searchText, gp, ApiConstants.SORT_BY_NAME, 0);
            // Each search starts a new task. An earlier one that is still running is not
            // cancelled, so whichever finishes last sets the list.
            new SearchTask(parameter).execute();
        }
        else // filter location
        {            
            FindOnTourParameter parameter = new FindOnTourParameter(searchText, gp, ApiConstants.SORT_BY_DISTANCE, 0);
            new SearchTask(parameter).execute();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onEditorAction(TextView _v, int _actionId, KeyEvent _event)
    {
        boolean processed = false;
        if (_v == m_searchField)
        {
            // Only the search and done actions trigger a search. The non-short-circuit | gives the
            // same result here as || because both sides are plain int comparisons.
            processed = _actionId == EditorInfo.IME_ACTION_SEARCH | _actionId == EditorInfo.IME_ACTION_DONE;
            if (processed)
            {
                launchSearchTask();
            }
        }
        // Returns false even after a search, which tells the framework the action was not
        // consumed, so its default handling still runs.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
    {
        if (_parent == m_searchList)
        {
            Intent i = new Intent(CommunityOnTourListAc.this, CommunityOnTourDetailAc.class);
            // The position indexes into the adapter's current data, which the latest SearchTask
            // set.
            OnTour onTour = m_onToursAdapter.getItem(_position);
            i.putExtra(CommunityOnTourDetailAc.ONTOUR_EXTRA, onTour);
            startActivity(i);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View _v)
    {
        // A view tagged with an OnTour opens that entry's details directly. This check runs before
        // the filter labels are matched.
        if (_v.getTag() != null && _v.getTag() instanceof OnTour)
        {
            Intent i = new Intent(CommunityOnTourListAc.this, CommunityOnTourDetailAc.class);
            i.putExtra(CommunityOnTourDetailAc.ONTOUR_EXTRA, (OnTour) _v.getTag());
            startActivity(i);
        }
        else if (_v == m_filterLocation)
        {
            // Switching the filter only changes the flag and the label colors. The shown results
            // stay until the next search.
            this.m_isFilterLocation = true;
            m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
            m_filterLocation.setTextColor(Color.WHITE);
            m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
            m_filterAll.setTextColor(Color.BLACK);
        }
        else if (_v == m_filterAll)
        {
            this.m_isFilterLocation = false;
            m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
            m_filterLocation.setTextColor(Color.BLACK);
            m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
            m_filterAll.setTextColor(Color.WHITE);
        }
    }

}
