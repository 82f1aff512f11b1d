/*
 * Lists the messages of one folder, chosen by FOLDER_EXTRA. Incoming messages are fetched through
 * the server gateway; outgoing messages are read from the local database, where the compose screen
 * stores successful sends. onCreate reads the folder and attaches an adapter with no data. Every
 * onResume starts a fresh load task, whose onPostExecute passes the folder and items to the
 * adapter and shows or hides the no-messages text. Tapping an item opens CommunityMyMsgDetailAc
 * with the message and the folder name.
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
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.MyMessagesAdapter;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.persistence.UpmoveDataBaseHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class CommunityMyMessageListAc extends Activity implements AdapterView.OnItemClickListener {

    public static final String FOLDER_EXTRA = "FOLDER_EXTRA";
    
    public enum FOLDER {
        INCOMING,
        OUTGOING
    }
    
    /**
     * Defaults to INCOMING until onCreate reads the extra.
     */
    private FOLDER       m_folder     = FOLDER.INCOMING;
    private ListView     m_list       = null;
    private TextView     m_noMessages_txt;
    
    private MyMessagesAdapter m_myMsgAdapter = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_community_my_message_list);
        
        m_noMessages_txt = (TextView)findViewById(R.id.no_messages_txt);
        
        String folderName = getIntent().getStringExtra(FOLDER_EXTRA);
        if (folderName == null) {
            Log.e(getClass().getSimpleName(),
                  getClass().getSimpleName() + " was called without intent extra " + FOLDER_EXTRA + " -> return to previous activity");
            // Calling finish in onCreate skips onResume, so no load task starts for a missing
            // folder.
            finish();
        }
        else {
            // Names come from FOLDER.INCOMING.name() or FOLDER.OUTGOING.name(), as set by
            // CommunityMyMessageAc.
            m_folder = FOLDER.valueOf(folderName);
            if (m_folder == null) {
                Log.e(getClass().getSimpleName(), getClass().getSimpleName() + " was called with invalid " + "folder name extra " + folderName
                        + " -> return to previous activity");
                finish();
            }
            else {
                m_list = (ListView)findViewById(R.id.my_messages_list);
                m_list.setOnItemClickListener(this);
                
                // The folder given here is only a starting value; each task's setData call passes
                // the actual folder together with the items.
                m_myMsgAdapter = new MyMessagesAdapter(null, FOLDER.INCOMING, LayoutInflater.from(CommunityMyMessageListAc.this));
                m_list.setAdapter(m_myMsgAdapter);
            }
        }     
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(getClass().getSimpleName(), "onResume");
        // Reloads on every resume, so coming back to this tab always shows fresh data.
        if(m_folder == FOLDER.INCOMING){
            new GetIncomingMsgTask().execute();
            Analytics.view("Community My Messages");
        }else{
            new GetOutgoingMsgTask().execute();
            Analytics.view("Community Outbox");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id) {
        if(_parent == m_list){
            Intent i = new Intent(this, CommunityMyMsgDetailAc.class);
            
            i.putExtra("MY_MESSAGE_EXTRA", m_myMsgAdapter.getItem(_position));
            // The folder name is taken from the adapter, which matches the folder of the data it
            // last received.
            i.putExtra("FOLDER_TYPE_EXTRA", m_myMsgAdapter.getFolderType().name());
            startActivity(i);
        }
    }
    
    
    class GetIncomingMsgTask extends AsyncTask<Void, Void, Void>{
        private ProgressDialog m_progress = null;
        private MyMessage[]    m_items    = null;
        
        public GetIncomingMsgTask() {
        }
        
        @Override
        protected void onPreExecute() {
            // The dialog is attached to the hosting tab activity; the two true arguments make it
            // indeterminate and cancelable.
            m_progress = ProgressDialog.show(CommunityMyMessageListAc.this.getParent(), null, "Lade Nachrichten", true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            m_items = UpmoveApiGateway.getInstance().getMyMessages(false, null);
       
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null or empty result shows the placeholder text; the adapter receives the same
            // value either way.
            if(m_items == null || m_items.length == 0)
                m_noMessages_txt.setVisibility(View.VISIBLE);
            else
                m_noMessages_txt.setVisibility(View.GONE);
            m_myMsgAdapter.setData(FOLDER.INCOMING, m_items);
            m_progress.dismiss();
        }
    };
    
    class GetOutgoingMsgTask extends AsyncTask<Void, Void, Void>{
        private ProgressDialog m_progress  = null;
        private MyMessage[]    m_items     = null;
        
        public GetOutgoingMsgTask() {
            Log.i(getClass().getSimpleName(), "constructor");
        }
        
        @Override
        protected void onPreExecute() {
            String dialogTitle = getResources().getString(R.string.search_dlg_title);
            m_progress = ProgressDialog.show(CommunityMyMessageListAc.this.getParent(), null, dialogTitle, true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Outgoing messages come only from the local database, so messages sent from elsewhere
            // do not appear here.
            m_items = new UpmoveDataBaseHelper(CommunityMyMessageListAc.this).getSentMessages();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(m_items == null || m_items.length == 0)
                m_noMessages_txt.setVisibility(View.VISIBLE);
            else
                m_noMessages_txt.setVisibility(View.GONE);
            m_myMsgAdapter.setData(FOLDER.OUTGOING, m_items);
            m_progress.dismiss();
        }
    };
}
