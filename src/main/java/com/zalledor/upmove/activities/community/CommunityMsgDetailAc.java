/*
 * Shows one community message that arrives as a serialized CommunityMessage extra: the sender's
 * nickname as both page and user title, their avatar and rating, then the message title and text.
 * The activity logs and finishes when the extra or its sender is missing. Null text fields become
 * empty strings and a null rating becomes 0.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

public class CommunityMsgDetailAc extends Activity {

	/**
	 * Key under which callers must put the serialized CommunityMessage.
	 */
	public static final String MESSAGE_EXTRA = "MESSAGE_EXTRA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_community_msg_detail);

		//get the intent extra containing the message object
		CommunityMessage msg = (CommunityMessage) getIntent().getSerializableExtra(MESSAGE_EXTRA);

		//if extra is null finish this activity and go back to previous one
		if (msg == null) {
			Log.e(getClass().getSimpleName(), new StringBuilder(
					getClass().getSimpleName()).append(
					" was called without intent extra " + MESSAGE_EXTRA).append(
					" -> return to previous activity").toString());
			finish();
		} else if (msg.getUser() == null) {
			Log.e(getClass().getSimpleName(), new StringBuilder(
					getClass().getSimpleName()).append(
					" User object is null." + " -> return to previous activity").toString());
			// Without a sender there is no nickname, avatar or rating to show, so the activity
			// finishes instead of showing the message.
			finish();
		} else //proceed with created stuff
		{
			User user = msg.getUser();
			String user_name = user.getNickName();
			if (user_name == null)
				user_name = "";
			//set NickName as Title and User Name
			((TextView) findViewById(R.id.user_title_txt)).setText(user_name);
			((TextView) findViewById(R.id.title_txt)).setText(user_name);
			
			//download the user's avatar image, or show the placeholder
			ImageView avatar_imgvw = (ImageView) findViewById(R.id.avatar_title_img);
			// With no avatar URL the view is set straight to ic_missing; otherwise the gateway
			// receives ic_missing as its third argument.
			if (user.getImageUrl() != null){
				UpmoveApiGateway.getInstance().downloadImage(user.getImageUrl(), avatar_imgvw, R.drawable.ic_missing, null);
			}
			else
			{
				avatar_imgvw.setImageResource(R.drawable.ic_missing);	
			}

			//Rating
			LinearLayout rating_layout = (LinearLayout) findViewById(R.id.rating_lay_ref);
			Float rating = user.getRating();
			// A missing rating is passed to RatingView as 0.
			if (rating == null)
				rating = (float) 0.0;	
			RatingView.getRatingView(rating, rating_layout);
			
			String message_title_txt = msg.getTitle();
			if (message_title_txt == null)
				message_title_txt = "";
			((TextView) findViewById(R.id.message_title_txt)).setText(message_title_txt);
			
			String message_description = msg.getMessage();
			if (message_description == null)
				message_description = "";
			((TextView) findViewById(R.id.message_description_txt)).setText(message_description);

		}
	}
	
	protected void onResume() {
		super.onResume();
		// Records the view of this screen under the name "Community Message Detail".
		Analytics.view("Community Message Detail");
	}


}
