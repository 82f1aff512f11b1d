/*
 * Shows one forum topic passed in the intent: its title, its answers loaded from the server and,
 * unless the topic is locked, a button that opens TopicCreateAc to answer it. onCreate reads the
 * topic and wires the views. Each onResume then starts a fresh FillListTask, which fetches the
 * answers off the main thread and hands them to the AnswersAdapter behind the list. onPause closes
 * the progress dialog of a load that is still running.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.AnswersAdapter;
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class TopicDetailAc extends Activity implements View.OnClickListener
{
    /**
     * Intent extra key under which callers must put a Serializable ForumTopic; without it the
     * activity finishes at once.
     */
    public static final String TOPIC_EXTRA = "TOPIC_EXTRA";

    private ForumTopic m_topic;

    private ListView m_list = null;
    private AnswersAdapter m_answersAdapter = null;
    private FillListTask m_fillTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_community_topic_detail);

        m_list = (ListView) findViewById(R.id.answers_list);

        // The adapter starts with no data so the list is bound before the first load; FillListTask
        // fills it later.
        m_answersAdapter = new AnswersAdapter(null, LayoutInflater.from(this));
        m_list.setAdapter(m_answersAdapter);

        m_topic = (ForumTopic) getIntent().getSerializableExtra(TOPIC_EXTRA);

        if(m_topic == null)
        {
            Log.e(getClass().getSimpleName(), "activity was called with missing intent extra " + TOPIC_EXTRA + " -> return to previous activity");
            // Finishing from onCreate means the activity does not go on to onResume, so no load
            // runs with a null topic.
            finish();
        }
        else //init action
        {
            String topicTitle = m_topic.getName() == null ? "" : m_topic.getName();
            ((TextView)findViewById(R.id.title_txt)).setText(topicTitle);

            Button answerButton = (Button) findViewById(R.id.action_btn);
            answerButton.setText(R.string.answer_topic);
            // A locked topic gets no answer button at all, so it never receives a click listener.
            if(m_topic.isLocked())
                answerButton.setVisibility(View.GONE);
            else
                answerButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // An AsyncTask can run only once, so every resume needs a new one; this also means coming
        // back to this screen, for example from TopicCreateAc, reloads the answers.
        m_fillTask = new FillListTask();
        m_fillTask.execute();
    }

    @Override
    protected void onPause()
    {
        // A load still running must not keep its progress dialog open past the screen; onResume
        // loads again behind a new one.
        if(m_fillTask != null && m_fillTask.m_progress != null)
            m_fillTask.m_progress.dismiss();
        super.onPause();
    }

    @Override
    public void onClick(View _v)
    {
        if(_v.getId() == R.id.action_btn)
        {
            getSharedPreferences("com.zalledor.upmove", MODE_PRIVATE);
            String username = SettingsHelper.getUsername(this);

            // Answering needs a stored username; without one the user only sees a toast and stays
            // on this screen.
            if(username == null)
            {
                Toast.makeText(
                        this,
                        getResources().getString(R.string.login_necessary_toast),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent i = new Intent(this, TopicCreateAc.class);
                // TopicCreateAc receives the topic id under this literal key, not under
                // TOPIC_EXTRA.
                i.putExtra("TOPIC_ID_EXTRA", m_topic.getId());
                startActivity(i);
            }
        }
    }

    /**
     * Provides an async task for loading the topic's answers and updating the list when done.
     */
    class FillListTask extends AsyncTask<Void, Void, ForumAnswer[]>
    {
        /**
         * The activity's onPause reads this as well, so it can close the dialog of an unfinished
         * load.
         */
        private ProgressDialog m_progress = null;

        /**
         * Show progress indicator.
         */
        @Override
        protected void onPreExecute( )
        {
            m_progress = new ProgressDialog(TopicDetailAc.this);
            m_progress.setTitle(R.string.search_dlg_title);
            m_progress.show( );
        }

        /**
         * Load the answers in background
         */
        @Override
        protected ForumAnswer[] doInBackground(Void... params)
        {
            // Runs on a worker thread and reads m_topic, which onCreate set before any resume.
            return UpmoveApiGateway.getInstance().getTopicAnswers(m_topic.getId());
        }

        /**
         * Dismiss progress indicator and update answer list.
         */
        @Override
        protected void onPostExecute(final ForumAnswer[] result)
        {
            // Runs on the main thread once the fetch returns; the array goes to the adapter as it
            // is, whatever it holds.
            m_answersAdapter.setData(result);
            m_progress.dismiss();
        }
    }
}
