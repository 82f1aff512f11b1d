/*
 * Shows community messages from the last fourteen days, loaded through the server gateway on a
 * background task and shown by a list adapter; tapping an entry opens the message detail screen.
 * onCreate works out the cutoff timestamp once and attaches an adapter that starts with no data.
 * onResume decides whether to reload, and FillListTask hands the result to the adapter and records
 * the refresh time that the next onResume checks.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.CommunityMessagesAdapter;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Compat;

import java.util.Date;

public final class CommunityMsgListAc extends Activity implements AdapterView.OnItemClickListener {

    public static final String LIST_CONTENT_TYPE_EXTRA = "LIST_CONTENT_TYPE_EXTRA";
    
    private final int DAYS_SPAN = 14;
    /**
     * Window length in seconds: 60 * 60 * 24 * 14 = 1,209,600.
     */
    private final int TIMESPAN_SECONDS =  60 * 60 * 24 * DAYS_SPAN;
    
    /**
     * Cutoff in Unix seconds, not milliseconds, sent to the gateway as the lower bound for
     * messages.
     */
    private Long mSince;
    
    private ListView mList = null;
    
    private CommunityMessagesAdapter mAdapter = null;
    
    /**
     * Wall-clock milliseconds of the last finished load; 0 means nothing has loaded yet.
     */
    private long mLastUpdate = 0;
 
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
               
        setContentView(R.layout.ac_community_list);
        
        // Current seconds minus the window; for example, 1,300,000,000 s gives 1,298,790,400. The
        // result is clamped to zero so the cutoff never goes negative.
        mSince = (System.currentTimeMillis() / 1000) - TIMESPAN_SECONDS;
        if(mSince < 0) mSince = 0L;
        
        Log.i(getClass().getSimpleName(), "timestamp: " + new Date(mSince).toGMTString());
        
        ((TextView) findViewById(R.id.tab_title_txt)).setText("Community");
        ((RelativeLayout) findViewById(R.id.header_bar)).setVisibility(View.GONE);
        
        mList = (ListView) findViewById(R.id.community_list);
        
        // Init adapter
        mAdapter = new CommunityMessagesAdapter(null, LayoutInflater.from(this));
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Reloads when nothing has loaded yet, when the adapter is empty, or when more than 30,000
        // ms have passed since the last load. Returning within 30 seconds keeps the current list.
        if (mLastUpdate == 0 || mAdapter.getCount() == 0
                || mLastUpdate + 30000L < System.currentTimeMillis()) {
            // Kick off AsyncTask
            Compat.executeAsyncTask(new FillListTask());
        }
        
        Analytics.view("Community List");
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it, so the
     * adapter is only touched on the UI thread. The progress dialog created before the fetch is
     * dismissed after the data is set.
     */
    class FillListTask extends AsyncTask<Void, Void, CommunityMessage[]> {
        private ProgressDialog mProgress = null;
        
        @Override
        protected void onPreExecute() {
            mProgress = new ProgressDialog(CommunityMsgListAc.this);
            mProgress.setMessage("Aktualisieren");
            mProgress.show();
        }

        @Override
        protected CommunityMessage[] doInBackground(Void... params) {
            return UpmoveApiGateway.getInstance().getCommunityMessages(mSince);
        }

        @Override
        protected void onPostExecute(CommunityMessage[] result) {
            mAdapter.setData(result);
            mProgress.dismiss();
            // The timestamp is taken only after a load finishes, so a load that is still running
            // does not hold off another one.
            mLastUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id) {
        if(_parent == mList){
            Intent i = new Intent(this, CommunityMsgDetailAc.class);
            
            // Entries without a user are ignored and open nothing.
            CommunityMessage msg = mAdapter.getItem(_position);
            if(msg != null && msg.getUser() != null) {
                i.putExtra("MESSAGE_EXTRA", msg);
                startActivity(i);
            }
        }
    }
}
