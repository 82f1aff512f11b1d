/*
 * Lets the user pick message receivers from a list of users and sends the selection back by
 * broadcast. onCreate loads the friend list with FindFriendsTask, and a search or done action in
 * the field replaces it with FindUsersTask results for the typed text. Tapping a row passes its
 * position to the shared FriendsAdapter, which holds the selection. The choose button broadcasts
 * GET_MSG_RECEIVERS_ACTION with the adapter's selected users and closes the screen. Both tasks
 * show a progress dialog while they run and hand their array to the adapter.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.FriendsAdapter;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class CommunitySearchUsersAc extends Activity implements TextView.OnEditorActionListener, View.OnClickListener,
        AdapterView.OnItemClickListener
{
    // ================================================================================
    // FIELDS
    // ================================================================================
    
    private ListView m_list = null;
    /**
     * Shared by both tasks and both click handlers. It holds the list data and the selection that
     * the choose button reads.
     */
    private FriendsAdapter m_friendsAdapter = null;
        
    // ================================================================================
    // INTENT FIELDS / EXTRAS
    // ================================================================================
    
    /**
     * selected users, sent with the GET_MSG_RECEIVERS_ACTION broadcast
     */
    public static final String SELECTED_USERS_RESULT_EXTRA = "SELECTED_USERS_RESULT_EXTRA";
    
    // ================================================================================
    // METHODS
    // ================================================================================
    
    
    class FindFriendsTask extends AsyncTask<Void, Void, User[]>
    {
        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private ProgressDialog m_progress = null;

        @Override
        protected void onPreExecute()
        {                        
            m_progress = new ProgressDialog(CommunitySearchUsersAc.this);        
            m_progress.setTitle(R.string.search_dlg_title);
            m_progress.show();
        }

        @Override
        protected User[] doInBackground(Void... params)
        {
            // The array goes to onPostExecute unchanged, including when it is null.
            return UpmoveApiGateway.getInstance().getFriends();
        }

        @Override
        protected void onPostExecute(User[] result)
        {
            super.onPostExecute(result);
            m_friendsAdapter.setData(result);
            m_progress.dismiss();

        }
    }
    
    class FindUsersTask extends AsyncTask<Void, Void, User[]>
    {
        private String m_criteria = "";
        private ProgressDialog m_progress = null;
        
        public FindUsersTask(String _criteria)
        {
            // A null criteria keeps the empty default, so findUsers never receives null.
            if (_criteria != null) m_criteria = _criteria;
        }

        @Override
        protected void onPreExecute()
        {                        
            m_progress = new ProgressDialog(CommunitySearchUsersAc.this);        
            m_progress.setTitle(R.string.search_dlg_title);
            m_progress.show();
        }

        @Override
        protected User[] doInBackground(Void... params)
        {
            return UpmoveApiGateway.getInstance().findUsers(m_criteria, 1);
        }

        @Override
        protected void onPostExecute(User[] result)
        {
            super.onPostExecute(result);
            // Search results go into the same adapter that held the friend list, replacing its
            // data.
            m_friendsAdapter.setData(result);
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
        setContentView(R.layout.ac_community_search_users);
                        
        m_list = (ListView) findViewById(R.id.user_list);
        m_list.setOnItemClickListener(this);
        m_friendsAdapter = new FriendsAdapter(null, LayoutInflater.from(this));
        m_list.setAdapter(m_friendsAdapter); 
        
        EditText searchField = (EditText) findViewById(R.id.friend_search_field);
        searchField.setOnEditorActionListener(this);
        findViewById(R.id.choose_receivers_btn).setOnClickListener(this);  
        
        // The friend list loads at once, so the screen shows users before any search.
        new FindFriendsTask().execute();      
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Analytics.view("Community Messages Search User");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onEditorAction(TextView _v, int _actionId, KeyEvent _event)
    {
        // Search and done both start a lookup with the field's current text, and each action
        // starts a new task.
        boolean processed = _actionId == EditorInfo.IME_ACTION_DONE | _actionId == EditorInfo.IME_ACTION_SEARCH;
        if (processed)
        {
            String criteria = _v.getText().toString();
            new FindUsersTask(criteria).execute();
        }
        // Returns false in every case, so the framework's default handling of the action still
        // runs.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View _v)
    {
        Log.i(getClass().getSimpleName(), _v.getId() + " shall be " + R.id.choose_receivers_btn
            + " m_list: " + m_list + " m_friendsAdapter: " + m_friendsAdapter);        
        // Only the choose button is handled, and only once onCreate has set up the list and the
        // adapter.
        if (_v.getId() == R.id.choose_receivers_btn && m_list != null && m_friendsAdapter != null)
        {
            // send the selected users back via broadcast
            Intent resultIntent = new Intent("GET_MSG_RECEIVERS_ACTION");
            // The selection is read from the adapter at tap time. The broadcast is addressed only
            // by its action string, so any receiver registered for that action gets it.
            resultIntent.putExtra(SELECTED_USERS_RESULT_EXTRA, m_friendsAdapter.getSelectedUsers());
            sendBroadcast(resultIntent);
            // The screen closes right after sending, whether or not any user was selected.
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id)
    {
        Log.i(getClass().getSimpleName(), _v.getId() + " onItemSelected");
        if (_parent == m_list)
        {
            // Selection state is kept in the adapter, not in the list view. The choose button
            // later reads it through getSelectedUsers.
            m_friendsAdapter.setCheckboxState(_position);
        }
    }
}
