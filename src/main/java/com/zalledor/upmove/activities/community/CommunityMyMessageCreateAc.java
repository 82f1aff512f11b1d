/*
 * Composes a message to one or more users and sends it. Receivers come either from
 * ANSWER_TO_USER_EXTRA when replying, or from a GET_MSG_RECEIVERS_ACTION broadcast that
 * MessageReceiversChoosen handles after the user search screen is opened. Both paths fill
 * m_selUsers and the receiver field. The send button starts SendTask, which sends through the
 * gateway and, only on success, stores a copy as an outgoing message in the local database. After
 * success the form is cleared, and the hosting CommunityMyMessageAc switches to tab index 1
 * (outgoing); without a host the activity finishes.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.persistence.UpmoveDataBaseHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class CommunityMyMessageCreateAc extends Activity implements View.OnClickListener {
    
    public static final String GET_MSG_RECEIVERS_ACTION  = "GET_MSG_RECEIVERS_ACTION";
    public static final String ANSWER_TO_USER_EXTRA      = "ANSWER_TO_USER_EXTRA";

    /**
     * Request code used when the user search screen is started from the receiver field.
     */
    private static final int RECEIVER_LIST_REQ_CODE      = 13;
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
     * whole lifetime of the activity.
     */
    private MessageReceiversChoosen m_receiver      = null;
    /**
     * Users currently chosen as receivers. It is null until a reply target or a broadcast fills
     * it, and is reset to null after a successful send.
     */
    private ArrayList<User>         m_selUsers      = null;
    private EditText                m_receivers_edt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_community_my_message_create);
        
        // inits controls
        m_receivers_edt = (EditText)findViewById(R.id.choose_receiver_txt);
        m_receivers_edt.setOnClickListener(this);
        (findViewById(R.id.send_btn)).setOnClickListener(this);
        
        // registers Broadcast receiver for notification about the message receivers choosen by the user
        IntentFilter filter = new IntentFilter(GET_MSG_RECEIVERS_ACTION);
        m_receiver = new MessageReceiversChoosen();
        // Registering the receiver in onCreate means a broadcast sent while the search screen is
        // in front still reaches this activity.
        registerReceiver(m_receiver, filter);
        
        Serializable recObj = getIntent().getSerializableExtra(ANSWER_TO_USER_EXTRA);
        // Reply case: the one user from the extra is preselected, and the field shows the nickname
        // only when there is one.
        if(recObj != null && recObj instanceof User){
            m_selUsers = new ArrayList<User>();
            m_selUsers.add((User)recObj);
            String nickname = ((User)recObj).getNickName();
            if(nickname != null)
                m_receivers_edt.setText(nickname);
        }     
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.view("Community New Messages");
    }

    @Override
    public void onClick(View _v) {
        if(_v.getId() == R.id.choose_receiver_txt){
            Intent i = new Intent(this, CommunitySearchUsersAc.class);
            startActivityForResult(i, RECEIVER_LIST_REQ_CODE);
        }
        else if(_v.getId() == R.id.send_btn){
            EditText subj_edt = (EditText)findViewById(R.id.subject_edt);
            String subject = "";
            if(subj_edt.getText() != null)
                subject = subj_edt.getText().toString();
            EditText msg_edt = (EditText)findViewById(R.id.message_edt);
            String messageText = "";
            if(msg_edt.getText() != null)
                messageText = msg_edt.getText().toString();
            EditText receivers_edt = (EditText)findViewById(R.id.choose_receiver_txt);
            String receiversString = "";
            if(receivers_edt.getText() != null)
                receiversString = receivers_edt.getText().toString();
            // Sending requires at least one user in m_selUsers; text typed into the receiver field
            // on its own is not enough.
            if(m_selUsers == null || m_selUsers.size() == 0)
                Toast.makeText(this, R.string.choose_receiver, Toast.LENGTH_SHORT).show();
            else{
                // The image URL of the last selected user becomes the preview stored with the
                // outgoing copy.
                new SendTask(m_selUsers, messageText, subject, receiversString, m_selUsers.get(m_selUsers.size() - 1).getImageUrl()).execute();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        if(m_receiver != null)
            unregisterReceiver(m_receiver);
        super.onDestroy();
    }
    
    // inner classes

    class SendTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * User ids are copied into a new array in the constructor, so later changes to m_selUsers
         * do not affect a send in progress. Three receivers give an array of length 3 in list
         * order.
         */
        private Integer[]        m_userIDs         = null;
        private String           m_messageText     = "";
        private String           m_receiversString = "";
        private String           m_previewUrl      = null;
        private String           m_subject         = "";
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these two calls,
         * so the UI thread sees the result.
         */
        private boolean          m_success         = false;
        private ProgressDialog   m_progress        = null;
       
        public SendTask(ArrayList<User> _receivers, String _messageText, String _subject, String _receiversString, String _previewUrl) {
            
            m_userIDs = new Integer[_receivers.size()];
            int i = 0;
            for(User user : _receivers){
                m_userIDs[i] = user.getId();
                i++;
            }
            if(_messageText != null)
                m_messageText = _messageText;
            if(_receiversString != null)
                m_receiversString = _receiversString;
            if(_subject != null)
                m_subject = _subject;
            m_previewUrl = _previewUrl;
        }

        @Override
        protected void onPreExecute() {
            String dialogTitle = getResources().getString(R.string.send_dlg_title);
            // Inside the tab host, getParent returns CommunityMyMessageAc and the dialog is
            // attached to it; otherwise the dialog uses this activity.
            CommunityMyMessageAc tabActivity = (CommunityMyMessageAc)getParent();
            if(tabActivity != null){
                m_progress = ProgressDialog.show(tabActivity, null, dialogTitle);
            }
            else{
                m_progress = ProgressDialog.show(CommunityMyMessageCreateAc.this, null, dialogTitle);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {                   
            UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
            final MyMessage myMessage = new MyMessage();
            myMessage.setSubject(m_subject);
            myMessage.setMessageText(m_messageText);
            // The same Date object is later stored in the database, so the local copy has the
            // timestamp that was sent.
            myMessage.setDateSent(new Date());
            m_success = gateway.sendMessage(m_userIDs, myMessage);
            if (m_success){
                // The local outgoing copy is written only after the gateway reports success, so
                // failed sends never show in the outgoing folder.
                UpmoveDataBaseHelper db_helper = new UpmoveDataBaseHelper(CommunityMyMessageCreateAc.this);
                db_helper.insertOutgoingMsg(m_receiversString, m_subject, m_messageText, myMessage.getDateSent(), m_previewUrl);
                db_helper.close();
            }            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            m_progress.dismiss();
            if(!m_success){
                Toast.makeText(CommunityMyMessageCreateAc.this, R.string.sending_failed_toast, Toast.LENGTH_SHORT).show();
            }
            else{
                ((EditText)findViewById(R.id.subject_edt)).setText("");
                ((EditText)findViewById(R.id.message_edt)).setText("");
                ((EditText)findViewById(R.id.choose_receiver_txt)).setText("");
                // Clearing the selection means the next message needs receivers chosen again.
                m_selUsers = null;
                
                CommunityMyMessageAc tabActivity = (CommunityMyMessageAc)getParent();
                if(tabActivity != null){
                    // Index 1 is the outgoing tab; switching there resumes its list activity,
                    // which reloads from the database where the message was just stored.
                    tabActivity.setActiveTab(1);
                }else
                    CommunityMyMessageCreateAc.this.finish();
            }
        }
    };
    
    /**
     * Receives the selected users as a serializable list under "SELECTED_USERS_RESULT_EXTRA" and
     * writes their nicknames into the receiver field.
     */
    class MessageReceiversChoosen extends BroadcastReceiver {

        @Override
        public void onReceive(Context _context, Intent _intent) {
            Log.i(getClass().getSimpleName(), "received broadcast with intent: " + _intent);
            if(_intent != null && _intent.getSerializableExtra("SELECTED_USERS_RESULT_EXTRA") != null){
                Serializable obj = _intent.getSerializableExtra("SELECTED_USERS_RESULT_EXTRA");
                Log.i(getClass().getSimpleName(), "received class: " + obj);
                if(obj != null && obj instanceof ArrayList){
                    try{
                        // Generics are erased, so this cast cannot check element types. A non-User
                        // element shows up as a ClassCastException in the loop below, and the
                        // catch logs it.
                        m_selUsers = (ArrayList<User>)obj;
                        StringBuilder receivers = new StringBuilder("");
                        int i;
                        // Joins nicknames with commas and no trailing comma. For A, B and C the
                        // loop appends "A," and "B,", then i is 2, which is less than 3, so "C" is
                        // appended, giving "A,B,C". For an empty list the loop does not run and
                        // the field is set to an empty string.
                        for(i = 0; i < m_selUsers.size() - 1; i++)
                            receivers.append(m_selUsers.get(i).getNickName()).append(",");
                        if(i < m_selUsers.size())
                            receivers.append(m_selUsers.get(i).getNickName());
                        ((EditText)findViewById(R.id.choose_receiver_txt)).setText(receivers.toString());
                        Log.i(getClass().getSimpleName(), "receivers: " + receivers.toString());
                    }catch(ClassCastException e){
                        Log.e(getClass().getSimpleName(), "returned receivers list was of wrong arraylist generic type!");
                    }
                }
            }
        }      
    }
}
