/*
 * Screen for sending one forum entry, either a new topic in a category or an answer to a topic,
 * chosen by which intent extra is present. The send button checks that both fields are filled and
 * then starts a background SendTask. The task shows a progress dialog, passes both ids to the
 * gateway (one of them null) and either closes the screen or shows a toast.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Writes a new forum topic into the category given by CATEGORY_ID_EXTRA, or an answer to the topic
 * given by TOPIC_ID_EXTRA. Closes after a successful send.
 */
public class TopicCreateAc extends Activity implements View.OnClickListener
{
    public static final String CATEGORY_ID_EXTRA = "CATEGORY_ID_EXTRA";
    public static final String TOPIC_ID_EXTRA = "TOPIC_ID_EXTRA";

    private EditText m_subject = null;
    private EditText m_message = null;

    /** Exactly one of the two is set: the topic for an answer, the category for a new topic. */
    private Integer m_topicId = null;
    private Integer m_categoryId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_community_topic_create);

        // If both extras are given, the topic wins and the entry is an answer. A missing category
        // extra becomes category 0.
        if (getIntent().hasExtra(TOPIC_ID_EXTRA))
            m_topicId = getIntent().getIntExtra(TOPIC_ID_EXTRA, 0);
        else
            m_categoryId = getIntent().getIntExtra(CATEGORY_ID_EXTRA, 0);

        ((TextView) findViewById(R.id.title_txt)).setText(m_topicId != null ? R.string.answer_topic : R.string.create_topic);
        // These lookups must follow setContentView, or findViewById returns null.
        m_subject = (EditText) findViewById(R.id.subject_edt);
        m_message = (EditText) findViewById(R.id.message_edt);
        findViewById(R.id.send_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View _v)
    {
        if (_v.getId() == R.id.send_btn)
        {
            String subject = m_subject.getText().toString();
            String message = m_message.getText().toString();
            // The check is on raw length, so a subject made only of spaces counts as filled.
            if (subject.length() == 0 || message.length() == 0)
                Toast.makeText(this, R.string.empty_msg, Toast.LENGTH_SHORT).show();
            else
                new SendTask(subject, message).execute();
        }
    }

    /**
     * Sends the entry; on success the screen closes, on failure the input stays for a retry.
     */
    private final class SendTask extends AsyncTask<Void, Void, Boolean>
    {
        private final String m_subjectText;
        private final String m_messageText;
        private ProgressDialog m_progress = null;

        SendTask(String _subject, String _message)
        {
            m_subjectText = _subject;
            m_messageText = _message;
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the UI thread before the background work, so the dialog is
            // showing while the request runs.
            m_progress = new ProgressDialog(TopicCreateAc.this);
            m_progress.setTitle(R.string.send_dlg_title);
            m_progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // This runs off the UI thread. It reads the activity's ids, which onCreate set and
            // which nothing changes afterwards.
            return UpmoveApiGateway.getInstance().createForumEntry(m_subjectText, m_messageText, m_topicId, m_categoryId);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // onPostExecute is back on the UI thread. The dialog is dismissed first, so it is
            // closed before the activity finishes.
            m_progress.dismiss();
            if (result)
                finish();
            else
                Toast.makeText(TopicCreateAc.this, R.string.sending_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }
}
