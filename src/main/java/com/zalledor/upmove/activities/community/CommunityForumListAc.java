package com.zalledor.upmove.activities.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.community.ForumAdapter;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * One activity serves all three forum levels. Tapping an area or category opens a new instance one
 * level deeper; tapping a topic opens TopicDetailAc.
 */
@SuppressLint("Registered")
public class CommunityForumListAc  extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	public static final String PARENT_ID_EXTRA = "PARENT_ID_EXTRA";
	public static final String PARENT_NAME_EXTRA = "PARENT_NAME_EXTRA";
	public static final String FORUM_LEVEL_EXTRA = "FORUM_LEVEL_EXTRA";
	public static final String LIST_CONTENT_TYPE_EXTRA = "LIST_CONTENT_TYPE_EXTRA";
	
	private static final String TAG = CommunityForumListAc.class.getSimpleName();

	private ListView m_list = null;
	private ForumAdapter m_forumAdapter = null;
	
	private Integer m_parentID = null;
	private FORUM_LEVEL m_forum_level = FORUM_LEVEL.AREA;
	
	/**
	 * Levels travel between instances as their ordinal in FORUM_LEVEL_EXTRA. Reordering or
	 * inserting constants changes which level a given int selects.
	 */
	public static enum FORUM_LEVEL {
		AREA,
		CATEGORY,
		TOPIC
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_list);

		//get list and adapter
		m_list = (ListView) findViewById(R.id.community_list);
		m_list.setOnItemClickListener(this);
		// Created at AREA with no items. FillListTask later supplies the actual level together
		// with the data.
		m_forumAdapter = new ForumAdapter(FORUM_LEVEL.AREA, null, LayoutInflater.from(this));
		m_list.setAdapter(m_forumAdapter);

		// Defaults to 0 when absent. At AREA level the fetch ignores the parent id.
		m_parentID = getIntent().getIntExtra(PARENT_ID_EXTRA, 0);
		int forumLevel = getIntent().getIntExtra(FORUM_LEVEL_EXTRA,
				m_forum_level.ordinal());
		// Without the extra, the default is the ordinal of the field's initial value, AREA. The
		// int indexes values() directly.
		m_forum_level = FORUM_LEVEL.values()[forumLevel];

		Log.i(getClass().getSimpleName(), "level at activity start: "
				+ m_forum_level + " int value: " + forumLevel);
		
		// Determine by level if in the scroll section the Community Forum
		// header should be shown or if the header with name needs to be shown
		// and configure the content accordingly.
		
		// Set the forum gfx title (in scroll section)
		((TextView) findViewById(R.id.tab_title_txt)).setText("Forum");

		RelativeLayout header_bar = (RelativeLayout) findViewById(R.id.header_bar);
		RelativeLayout tab_title_bar = (RelativeLayout) findViewById(R.id.tab_title_bar);

		// if we are in the first level just show the forum scroll section
		if (m_forum_level == FORUM_LEVEL.AREA) {
			header_bar.setVisibility(View.GONE);
		} 
		// otherwise hide the scroll section and show the header with name and
		// set the appropriate title text AND configure the button in the header
		// to show a topic creation dialog for the user or to show a message
		// to the user that he needs a login first.
		else {
			tab_title_bar.setVisibility(View.GONE);

			// Set the title text
			String parentLevelName = getIntent()
					.getStringExtra(PARENT_NAME_EXTRA);
			if (parentLevelName == null)
				parentLevelName = "";
			((TextView) findViewById(R.id.title_txt)).setText(parentLevelName);

			// Only the topic level can create a topic. INVISIBLE on the category level keeps the
			// button's space in the header layout.
			Button createButton = (Button) findViewById(R.id.action_btn);
			// if we are in topic level add the click listener to the button
			if (m_forum_level == FORUM_LEVEL.TOPIC)
				createButton.setOnClickListener(this);
			// otherwise hide the button
			else
				createButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(getClass().getSimpleName(), "fill task with level: " + m_forum_level);
		new FillListTask(m_forum_level, m_parentID).execute();
		Analytics.view("Community Forum");
	}
	
	public void onClick(View _v) {
		Log.i(TAG, "onClick");
		int id = _v.getId();
		if (id == R.id.action_btn) {
			// is a user logged in?
			getSharedPreferences("com.zalledor.upmove", MODE_PRIVATE);
			// A null username counts as not logged in, so only a toast is shown.
			String username = SettingsHelper.getUsername(this);
			if (username == null) {
				Toast.makeText(this, R.string.login_necessary_toast,
						Toast.LENGTH_LONG).show();
			} 
			// open topic creation dialog
			else {
				Intent subIntent = new Intent(this, TopicCreateAc.class);
				// At topic level the parent id is a category id, because category items open this
				// screen with their own id as PARENT_ID_EXTRA.
				subIntent.putExtra("CATEGORY_ID_EXTRA", m_parentID);
				startActivity(subIntent);
			}
		}
	}

	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id) {
		Log.i(TAG, "clicked onto item: ");
		if (_parent == m_list) {
			Log.i(TAG, "clicked onto item of class "
					+ String.valueOf(m_forumAdapter.getItem(_position).getClass()));
			// The type of the tapped item, not m_forum_level, decides where the tap leads.
			if (m_forumAdapter.getItem(_position) instanceof ForumArea) {
				Log.i(TAG, "clicked onto area");
				Intent subIntent = new Intent(this, CommunityForumListAc.class);
				subIntent.putExtra(CommunityForumListAc.FORUM_LEVEL_EXTRA,
						FORUM_LEVEL.CATEGORY.ordinal());
				subIntent.putExtra(PARENT_ID_EXTRA,
						((ForumArea) m_forumAdapter.getItem(_position)).getId());
				subIntent
						.putExtra(
								PARENT_NAME_EXTRA,
								((ForumArea) m_forumAdapter.getItem(_position)).getName());
				startActivity(subIntent);
			}
			else if (m_forumAdapter.getItem(_position) instanceof ForumCategory) {
				Log.i(TAG, "clicked onto category");
				Intent subIntent = new Intent(this, CommunityForumListAc.class);
				subIntent.putExtra(CommunityForumListAc.FORUM_LEVEL_EXTRA,
						FORUM_LEVEL.TOPIC.ordinal());
				subIntent.putExtra(PARENT_ID_EXTRA,
						((ForumCategory) m_forumAdapter.getItem(_position)).getId());
				subIntent.putExtra(PARENT_NAME_EXTRA,
						((ForumCategory) m_forumAdapter.getItem(_position)).getName());
				startActivity(subIntent);
			}
			else if (m_forumAdapter.getItem(_position) instanceof ForumTopic) {
				Intent subIntent = new Intent(this, TopicDetailAc.class);
				subIntent.putExtra("TOPIC_EXTRA",
						(ForumTopic) m_forumAdapter.getItem(_position));
				startActivity(subIntent);
			}
		}	
	}
	
	/**
	 * Loads the items of one level off the UI thread. The level selects the gateway call.
	 */
	class FillListTask extends AsyncTask<Void, Void, Object[]> {

		private FORUM_LEVEL m_level = FORUM_LEVEL.AREA;
		private int m_parentID = 0;
		private ProgressDialog m_progress = null;
		
		public FillListTask(FORUM_LEVEL _level, int _parentID) {
			m_level = _level;
			m_parentID = _parentID;
			Log.i(getClass().getSimpleName(), "fillTask: level: " + m_level + " parentID: "
					+ m_parentID);
		}
		
		protected void onPreExecute() {
			m_progress = new ProgressDialog(CommunityForumListAc.this);
			m_progress.setTitle(R.string.search_dlg_title);
			m_progress.show();
		}

		protected Object[] doInBackground(final Void... arg0) {

			// UPMOVE API GATEWAY
			UpmoveApiGateway gateway = UpmoveApiGateway.getInstance();
			Object[] items;

			if (m_level == FORUM_LEVEL.AREA)
				items = gateway.GetForumAreas();
			else if (m_level == FORUM_LEVEL.CATEGORY)
				items = gateway.GetForumCategories(m_parentID);
			else
				items = gateway.getForumTopics(m_parentID);

			return items;
		}

		protected void onPostExecute(final Object[] result) {
			// The level is passed along with the items so the adapter renders them as that level.
			m_forumAdapter.setData(m_level, result);
			m_progress.dismiss();
		}

	}
}
