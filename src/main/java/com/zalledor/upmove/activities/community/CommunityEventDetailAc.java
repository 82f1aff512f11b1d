/*
 * Shows one community event that arrives as a serialized Event extra: onCreate wires the bottom
 * menu, then fills the title, creator nickname and rating, address, start and end times,
 * description and thumbnail from that event. Null fields become empty text, or a rating of 0. The
 * event only carries a category id, so GetCategoryTask looks the title up on a background thread
 * through the gateway and then sets or hides the category label. Without the extra the activity
 * logs an error and finishes. onClick starts MainAc, TourAc or MoreAc for the matching menu item.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.MainAc;
import com.zalledor.upmove.activities.MoreAc;
import com.zalledor.upmove.activities.TourAc;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.POILocation;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommunityEventDetailAc extends Activity implements View.OnClickListener {

	/**
	 * Key for the serialized Event; CommunityEventListAc puts the tapped event under this same
	 * key.
	 */
	public static final String EVENT_EXTRA = "EVENT_EXTRA";
	
	private RelativeLayout m_menu_gps;
	private RelativeLayout m_menu_tour;
	private RelativeLayout m_menu_more = null;
	private RelativeLayout m_menu_community;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_event_detail);

		// All four menu views must exist in ac_community_event_detail, or the setOnClickListener
		// calls below throw on null.
		m_menu_gps = (RelativeLayout) findViewById(R.id.menu_gps);
		m_menu_tour = (RelativeLayout) findViewById(R.id.menu_tour);
		m_menu_more = (RelativeLayout) findViewById(R.id.menu_more);
		m_menu_community = (RelativeLayout) findViewById(R.id.menu_community);

		m_menu_gps.setOnClickListener(this);
		m_menu_tour.setOnClickListener(this);
		m_menu_more.setOnClickListener(this);
		m_menu_community.setOnClickListener(this);

		//get the intent extra containing the event object
		Event event = (Event) getIntent().getSerializableExtra(EVENT_EXTRA);
		//if extra is null finish this activity and go back to previous one
		if (event == null) {
			// Logs, for example, "CommunityEventDetailAc was called without intent extra
			// EVENT_EXTRA -> return to previous activity".
			Log.e(getClass().getSimpleName(), new StringBuilder(
					getClass().getSimpleName()).append(
					" was called without intent extra " + EVENT_EXTRA).append(
					" -> return to previous activity").toString());
			// finish() does not leave onCreate, so the else branch is what keeps the view-filling
			// code from running with a null event.
			finish();
		} else //proceed with created stuff
		{
			//EventName like title
			String creator_title_txt = event.getName();
			// A null name leaves the title empty; otherwise the creator_label text, a space and
			// the name are joined, so the name "Run" shows as the label followed by " Run".
			if (creator_title_txt == null)
				creator_title_txt = "";
			else {
				creator_title_txt = new StringBuilder(getResources().getString(
						R.string.creator_label)).append(" ").append(
						creator_title_txt).toString();
			}
			((TextView) findViewById(R.id.creator_title_txt))
					.setText(creator_title_txt);

			//nickname and rating of the user who created the event
			String user_name = "";
			// Defaults used when the event has no user or the user lacks a nickname or rating:
			// empty name and rating 0.
			Float rating = (float) 0.0;

			User user = event.getUser();
			if (user != null) {
				String name = user.getNickName();
				if (name != null) {
					user_name = name;
				}

				Float user_rating = user.getRating();
				if (user_rating != null) {
					rating= user_rating;
				}
			}

			((TextView) findViewById(R.id.user_title_txt)).setText(user_name);
			LinearLayout rating_layout = (LinearLayout) findViewById(R.id.rating_lay_ref);
			// Hands the rating and the target layout to RatingView.
			RatingView.getRatingView(rating, rating_layout);
			
			//location of the event: street and postal code with city
			POILocation location = event.getLocation();
			
			// A postal code is added with a trailing space before the city: "12345" and "Town"
			// give "12345 Town", a code alone gives "12345 " and a city alone gives "Town".
			String postal_city = "";
			String street = "";
			if (location != null) {
				if (location.getPostalCode() != null)
					postal_city = new StringBuilder(postal_city).append(
							location.getPostalCode()).append(" ").toString();
				if (location.getCity() != null)
					postal_city = new StringBuilder(postal_city).append(
							location.getCity()).toString();
				if (location.getStreet() != null)
					street = location.getStreet();
			}
			((TextView) findViewById(R.id.eventdetail_street_txt))
					.setText(street);
			((TextView) findViewById(R.id.eventdetail_postal_city_txt))
					.setText(postal_city);

			//eventdetail_start = event start date
			Date timeval = event.getDateStart();
			// With no start date, eventdetail_start keeps whatever text the layout gives it.
			if (timeval != null) {
				String start = getResources().getString(R.string.start_label);
				// Two-digit day and month, four-digit year, then 24-hour hours and minutes, in the
				// device's default time zone; the result is appended right after the label with no
				// separator.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				start = new StringBuilder(start).append(sdf.format(timeval)).toString();
				((TextView) findViewById(R.id.eventdetail_start)).setText(start);
			}

			//eventdetail_end = event end date
			timeval = event.getDateEnd();
			// Same rule as the start date: with no end date the layout's text stays.
			if (timeval != null) {
				String end = getResources().getString(R.string.end_label);
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				end = new StringBuilder(end).append(sdf.format(timeval)).toString();
				((TextView) findViewById(R.id.eventdetail_end)).setText(end);
			}
			
			//eventdetail_description = event description
			String description = event.getDescription();
			if (description == null)
				description = "";
			((TextView) findViewById(R.id.eventdetail_description)).setText(description);
			
			//event_category_txt = title of the category with the event's category id
			Integer categ_id = event.getCategoryId();
			// A missing id hides the category label at once; otherwise the task fills or hides it
			// later.
			if (categ_id != null)
				new GetCategoryTask(categ_id).execute();
			else
				findViewById(R.id.event_category_txt).setVisibility(View.GONE);

			// eventdetail_img = event thumbnail image
			if (event.getThumbnailUrl() != null){
				ImageView thumb_imgvw = (ImageView)findViewById(R.id.eventdetail_img);
				// Passes the URL and the target view to the gateway, with ic_missing as the third
				// argument; with no URL the view keeps its layout image.
				UpmoveApiGateway.getInstance().downloadImage(event.getThumbnailUrl(), thumb_imgvw, R.drawable.ic_missing, null);
			}
		}
	}//end onCreate
	
	protected void onResume() {
		super.onResume();
		// Records the view of this screen under the name "Event Detail".
		Analytics.view("Event Detail");
	}
	
	//Class navigation click Menu
	public void onClick(View _v) {
		// Matches by identity against the stored menu views; a click on any other view starts
		// nothing.
		if (_v == m_menu_gps) {
			Intent i = new Intent(this, MainAc.class);
			this.startActivity(i);
		} else if (_v == m_menu_tour) {
			Intent i = new Intent(this, TourAc.class);
			this.startActivity(i);
		} else if (_v == m_menu_more) {
			Intent i = new Intent(this, MoreAc.class);
			this.startActivity(i);
		}
	}

	
	// AsynchCategoriesTask(CategoryId)
	class GetCategoryTask extends AsyncTask<Void, Void, Categories> {
		private Integer m_categoryId = null;
		
		public GetCategoryTask(Integer _categoryId) {
			m_categoryId = _categoryId;
		}
		
		@Override
		protected Categories doInBackground(Void... params) {
			Categories category = null;
			
			if (m_categoryId != null) {
				// Runs in doInBackground, off the UI thread, so the lookup does not hold up the
				// screen; the application context is used instead of the activity.
				category = UpmoveApiGateway.getInstance().getCategoryById(getApplicationContext(), m_categoryId);
			}
			
			return category;
		}
		
		@Override
		protected void onPostExecute(Categories result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread; a null result hides the label, just as a missing id does.
			if (result != null)
				((TextView)findViewById(R.id.event_category_txt)).setText(result.getTitle());
			else
				((TextView)findViewById(R.id.event_category_txt)).setVisibility(View.GONE);
		}
	}
}
