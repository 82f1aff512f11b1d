/*
 * Shows one message from the user's own message list. onCreate reads the MyMessage and the folder
 * name from the starting intent and closes the screen if either is missing. It then fills in a
 * name, an avatar, the subject and the text, and the folder decides whose name and picture appear.
 * If the message has no read date, the title is recolored and MarkAsReadTask reports the view to
 * the server on a background thread. The answer button opens the compose screen with the sender as
 * addressee for a logged-in user, and it is hidden for outgoing messages.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityMyMessageListAc.FOLDER;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.persistence.OutgoingMessage;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class CommunityMyMsgDetailAc extends Activity implements View.OnClickListener
{
    // ================================================================================
    // FIELDS
    // ================================================================================
    
    private MyMessage m_msg = null;
    

    // ================================================================================
    // INTENT FIELDS / EXTRAS
    // ================================================================================
    
    /**
     * expects an object, type =</br> {</br>@see {@link MyMessage}</br>}</br>
     */
    public static final String MY_MESSAGE_EXTRA = "MY_MESSAGE_EXTRA";

    /**
     * expects the name of a {@link CommunityMyMessageListAc#FOLDER} constant
     */
    public static final String FOLDER_TYPE_EXTRA = "FOLDER_TYPE_EXTRA";

    
    // ================================================================================
    // METHODS
    // ================================================================================
    
    class MarkAsReadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Id reported to the server. It may be null, and then doInBackground makes no call.
         */
        private Integer m_msgID;
        
        public MarkAsReadTask(Integer _msgID)
        {
            m_msgID = _msgID;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // A message without an id is skipped rather than sent, so the task ends without using
            // the gateway.
            if (m_msgID != null)
            {
                // Runs off the UI thread. Nothing is returned or shown, so the screen never learns
                // whether marking as read succeeded.
                UpmoveApiGateway.getInstance().viewMessage(m_msgID);
            }
            
            return null;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.ac_community_my_message_detail);
        
        // The extra must hold a serializable MyMessage. If it is missing, m_msg stays null and the
        // branch below closes the activity.
        m_msg = (MyMessage) getIntent().getSerializableExtra(MY_MESSAGE_EXTRA);
        if (m_msg == null)
        {
            Log.e(getClass().getSimpleName(), getClass().getSimpleName()
                + " was called without intent extra " + MY_MESSAGE_EXTRA + " -> return to previous activity");
            // finish() only schedules closing. The rest of onCreate is skipped because all further
            // work sits in the else branch.
            finish();
        }
        else // message != null
        {
            /*
             * yet only working if the message was NOT read before
             * @todo: inform user about problem, if message could not be marked as read
             *        e.g. internet connection lost etc.
             */
            if (m_msg.getDateRead() == null)
            {
                // A null read date means the message is unread. The title is then drawn in the
                // highlight color and the server is told it was viewed, while already-read
                // messages skip both steps.
                Log.w(getClass().getSimpleName(), "date read: " + m_msg.getDateRead() + " for id " + m_msg.getId());
                TextView title_txt = (TextView) findViewById(R.id.message_title_txt);
                int color = getResources().getColor(R.color.upmove_blue);
                title_txt.setTextColor(color);
                
                // Runs asynchronously. The rest of onCreate fills the views without waiting for
                // it.
                new MarkAsReadTask(m_msg.getId()).execute();
            }
            
            // The value must match a FOLDER constant name exactly, because valueOf turns it back
            // into the enum below.
            String folderName = getIntent().getStringExtra(FOLDER_TYPE_EXTRA);
            if (folderName == null)
            {
                Log.e(getClass().getSimpleName(), getClass().getSimpleName()
                    + " was called without intent extra " + FOLDER_TYPE_EXTRA + " -> return to previous activity");
                finish();
            }
            else // folderName != null
            {
                FOLDER folder = FOLDER.valueOf(folderName);
                if (folder == null)
                {
                    Log.e(getClass().getSimpleName(), getClass().getSimpleName()
                        + " was called with invalid folder name extra " + folderName + " -> return to previous activity");
                    finish();
                }
                else // folder != null
                {
                    // Defaults used when the folder supplies nothing: an empty nickname and no
                    // avatar download.
                    String imgUrl = null;
                    String nickname = "";
                    if (folder == FOLDER.INCOMING)
                    {
                        // Incoming messages show the sender. A message without a sender keeps the
                        // empty name and gets no avatar.
                        if (m_msg.getFrom() != null)
                        {
                            User from = m_msg.getFrom();
                            nickname = from.getNickName();
                            imgUrl = from.getImageUrl();
                        }
                    }
                    else if (folder == FOLDER.OUTGOING)
                    {
                        // Only OutgoingMessage carries receiver data. Any other type in the
                        // outgoing folder is logged and shown without a name or picture.
                        if (m_msg instanceof OutgoingMessage)
                        {
                            Log.e(getClass().getSimpleName(), "receivers-nickname: " + ((OutgoingMessage) m_msg).getReceiversString());
                            if (((OutgoingMessage) m_msg).getReceiversString() != null)
                            {
                                // The receivers appear as the single string the message provides,
                                // and the same text goes into both title fields below.
                                nickname = ((OutgoingMessage) m_msg).getReceiversString();
                            }
                            
                            // TODO: handle case, if user has more than one receiver
                            imgUrl = ((OutgoingMessage) m_msg).getPreviewUrl();
                        }
                        else
                        {
                            Log.e(getClass().getSimpleName(), "wrong type of messages in outgoing folder! should be "
                                + OutgoingMessage.class.getName());
                        }
                    }
                    ((TextView) findViewById(R.id.user_title_txt)).setText(nickname);
                    ((TextView) findViewById(R.id.title_txt)).setText(nickname);
                    
                    ImageView avatar_imgvw = (ImageView) findViewById(R.id.avatar_title_img);
                    // Without a URL no download starts, and the avatar view keeps the image the
                    // layout gives it.
                    if (imgUrl != null)
                    {
                        // The gateway gets the target view itself, so nothing here waits for or
                        // handles the download result.
                        UpmoveApiGateway.getInstance().downloadImage(imgUrl, avatar_imgvw, R.drawable.ic_missing, null);
                    }
                    
                    // A null subject, like a null message text below, falls back to an empty
                    // string before it is set.
                    String subject = m_msg.getSubject();
                    if (subject == null) subject = "";
                    ((TextView) findViewById(R.id.message_title_txt)).setText(subject);
                    
                    String msgText = m_msg.getMessageText();
                    if (msgText == null) msgText = "";
                    ((TextView) findViewById(R.id.message_description_txt)).setText(msgText);
                    
                    Button answer_btn = (Button) findViewById(R.id.action_btn);
                    answer_btn.setOnClickListener(this);
                    
                    // Replies go to a sender, so outgoing messages hide the button. It keeps its
                    // listener but cannot be tapped while GONE.
                    if (folder == FOLDER.OUTGOING)
                    {
                        answer_btn.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports a screen view each time the activity comes to the front, not only when it is
        // created.
        Analytics.view("Community My Message Detail");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View _v)
    {
        // Only the answer button is handled here.
        if (_v.getId() == R.id.action_btn)
        {
            SharedPreferences sp = getSharedPreferences("com.zalledor.upmove",  Activity.MODE_PRIVATE); // TODO de-hardcode
            // answering requires a logged in user
            String username = SettingsHelper.getUsername(CommunityMyMsgDetailAc.this);
            // A null username counts as not logged in. The user gets a toast and stays on this
            // screen.
            if (username == null)
            {
                Toast.makeText(CommunityMyMsgDetailAc.this,
                    getResources().getString(R.string.login_necessary_toast), Toast.LENGTH_LONG).show();
            }
            else // username != null
            {
                Intent i = new Intent(this, CommunityMyMessageCreateAc.class);
                // The sender goes out as addressee under this literal key, which the compose
                // screen has to read with the same string. getFrom() may return null here.
                i.putExtra("ANSWER_TO_USER_EXTRA", m_msg.getFrom());
                startActivity(i);
            }
        }
    }
}
