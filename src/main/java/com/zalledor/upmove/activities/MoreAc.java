package com.zalledor.upmove.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.dialog.ChooseLoginDialog;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Compat;
import com.zalledor.upmove.utilities.Menu;

import java.util.Vector;

/**
 * More tab ListView
 *
 */
public final class MoreAc extends ListActivity implements AdapterView.OnItemLongClickListener
{
	private static final String TAG = MoreAc.class.getSimpleName();

	private RelativeLayout m_menu_gps;
	private RelativeLayout m_menu_tour;
	private RelativeLayout m_menu_community = null;

	/**
	 * Data in the list
	 */
	private Vector<String> m_listData = null;

	/**
	 * Intents for the list:s elements
	 */
	private Vector<Intent> m_listIntentData = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState)
	{
		Log.v(TAG, "[onCreate]");
		super.onCreate(_savedInstanceState);

		// Define GUI
		setContentView(R.layout.ac_more);

		// Remove animation on initial activity startup
		this.getWindow().setWindowAnimations(0);

		m_menu_gps = (RelativeLayout) findViewById(R.id.menu_gps);
		m_menu_tour = (RelativeLayout) findViewById(R.id.menu_tour);
		m_menu_community = (RelativeLayout) findViewById(R.id.menu_community);

		// Standalone mode hides the tour and community entries and relabels the GPS entry.
		if (UpmoveApiGateway.getInstance().isActivityLogStandalone())
		{
			m_menu_tour.setVisibility(View.GONE);
			m_menu_community.setVisibility(View.GONE);
			TextView gpsText = (TextView)m_menu_gps.findViewById(R.id.menu_gps_txt);
			gpsText.setText("ActivityLog");
		}

		// Define the data to use in the list
		this.m_listData = new Vector<String>();
		this.m_listData.add("Einstellungen");
		this.m_listData.add("Pulsmessung");
		this.m_listData.add("Anmeldung");
		this.m_listData.add("Impressum");
		this.m_listData.add("Feedback senden");
		this.m_listData.add("Upgrade");

		// Define the intents to use for the list elements
		this.m_listIntentData = new Vector<Intent>();
		this.m_listIntentData.add(new Intent(this, ConfigAc.class));
		this.m_listIntentData.add(new Intent(this, HeartRateSettingsAc.class));
		// Null marks the "Anmeldung" row; onListItemClick decides at click time, based on login
		// state, what it opens.
		this.m_listIntentData.add(null);
		this.m_listIntentData.add(new Intent(this, ImpressumAc.class));
		this.m_listIntentData.add(this.getIntentEmailFeedback());

		// Both branches fill position 5; only the target activity differs.
		if(UpmoveApiGateway.getInstance().isActivityLogStandalone())
			this.m_listIntentData.add(new Intent(this, UpgradeALStandalonAc.class));
		else
			this.m_listIntentData.add(new Intent(this, UpgradeAc.class));

		// Set the data to the list
		MoreAdapter sa = new MoreAdapter(this.getLayoutInflater(), this.m_listData);
		this.setListAdapter(sa);

		this.getListView().setOnItemLongClickListener(this);

		// Built only for its effect on this activity; the reference is not kept.
		new Menu(this, UpmoveApiGateway.getInstance().isActivityLogStandalone());
	}

	/**
	 * Retrieves an Intent to send an Email with predefined subject and adds
	 * device informations to the text of it.
	 *
	 * @return The email feedback intent
	 */
	private final Intent getIntentEmailFeedback()
	{
		// Define the Email intent
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// "message/rfc822" limits the candidates to email-capable apps.
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"android@feedback.example"});
		intent.putExtra(android.content.Intent.EXTRA_BCC, new String[] {"support@developer.example"});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback Upmove Android App");

		// Get device information to add to the email
		intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(
				"<br><br><br>--------------------<br>" +
                "AppVersion: " + UpmoveApiGateway.getAppVersionName(this) + "<br>" +
				"OS: " + Build.VERSION.RELEASE + "<br>" +
                "Device: " + Build.MANUFACTURER + " " + Build.MODEL));
		// A chooser makes the user pick the mail app each time instead of using a stored default.
		return(Intent.createChooser(intent, "Feedback"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.view("More");
	}

	@Override
	protected void onDestroy()
	{
		Log.w(TAG, "[onDestroy]");
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView _l, View _v, int _position, long _id)
	{
		// The list position indexes directly into the parallel intent vector.
		Intent i = this.m_listIntentData.get(_position);
		if(i == null) {
			// When logged in, LoginAc is opened and offers logout; otherwise the login choice
			// dialog is shown.
			if(UpmoveApiGateway.getInstance().isLoggedIn()) {
				// Open Login Activity -> this will handle logout
				Intent in = new Intent(this, LoginAc.class);
				this.startActivity(in);
			}
			else
				new ChooseLoginDialog(this).show();
		} else {
			this.startActivity(i);
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The literal 2 must match the index of "Anmeldung" in m_listData. The long press starts a
		// logout without confirmation, whatever the login state. Returning true consumes the
		// event, so no click follows.
		if(position == 2) // Login Position
		{
			Compat.executeAsyncTask(new LogoutTask());
			return true;
		}
		return false;
	}

	private final class LogoutTask extends AsyncTask<Void, Void, Boolean>
	{
	    @Override
	    protected Boolean doInBackground(Void... params)
	    {
			return UpmoveApiGateway.getInstance().logout(MoreAc.this);
		}
	    @Override
	    protected void onPostExecute(Boolean result)
	    {
			Toast.makeText(MoreAc.this, result ? "Erfolgreich abgemeldet" : "Abmelden fehlgeschlagen", Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * Inner helper class
	 * Specialized adapter handling the more views
	 *
	 */
	private static final class MoreAdapter extends BaseAdapter
	{
		/**
		 * Our layout inflater
		 */
		private final LayoutInflater mInflater;

		/**
		 * The data we show in the list
		 */
		private Vector<String> m_data = null;

		/**
		 * Constructor
		 *
		 * @param inflater The layout inflater for the list items
		 * @param _data The table data
		 */
		MoreAdapter(LayoutInflater inflater, Vector<String> _data)
		{
			this.mInflater = inflater;
			this.m_data = _data;
		}

		@Override
		public int getCount()
		{
			return this.m_data.size();
		}

		@Override
		public Object getItem(int _position)
		{
			return this.m_data.get(_position);
		}

		@Override
		public long getItemId(int _position)
		{
			// Item ids are simply the positions.
			return _position;
		}

		@Override
		public View getView(int _position, View _convertView, ViewGroup _parent)
		{
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is passed in, and its
			// TextView is cached in the tag.
			if (_convertView == null) {
				// We save text view in view holder
				_convertView = this.mInflater.inflate(R.layout.li_more, null);

				// Get text view
				holder = new ViewHolder();
				holder.text = (TextView)_convertView.findViewById(R.id.li_more_text);

				_convertView.setTag(holder);
			}
			else {
				// View already defined. We get text view from view holder
				holder = (ViewHolder)_convertView.getTag();
			}

			holder.text.setText(this.m_data.get(_position));

			return _convertView;
		}
	}

	/**
	 * Simple holder for a more View
	 *
	 */
	protected static class ViewHolder
	{
		public TextView text;
	}
}
