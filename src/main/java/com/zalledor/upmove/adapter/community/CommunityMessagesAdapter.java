package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

/**
 * Provides an Adapter to fill community messages into a list or grid view.
 */
public class CommunityMessagesAdapter extends BaseAdapter {
    //---------------------------------------------------------- Attributes
    private CommunityMessage[] m_items = null;
    private LayoutInflater m_inflater = null;
    //---------------------------------------------------------- C'tor

    /**
     * Creates and initializes the adapter with the given messages. 
     * @param _items One or more objects of <>CommunityMessage</>
     */
    public CommunityMessagesAdapter(CommunityMessage[] _items, LayoutInflater _inflater) {
        m_inflater = _inflater;

        // A null array becomes an empty one, so getCount and getItem never have to handle a null
        // array.
        m_items = (_items == null ? new CommunityMessage[0] : _items);
    }

//---------------------------------------------------------- BaseAdapter Interface

    @Override
    public int getCount() {
        int count = 0;

        try {
            count = m_items.length;
        }
        catch (Exception ex) {
        }
        return count;
    }//getCount

    @Override
    public CommunityMessage getItem(int _position) {
        // Positions at or past the end of the array give null instead of an item.
        return (_position < m_items.length ? m_items[_position] : null);
    }//getItem

    @Override
    public long getItemId(int _position) {
        // The id is only the position, so ids change whenever setData replaces the array.
        return _position;
    }//getItemId

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        View view = _convertView;
        ViewHolder holder = null;
        // A holder is only built when a new row is inflated. Recycled rows bring their holder back
        // through the tag set below.
        if (view == null) {
            // inflate the view
            view = m_inflater.inflate(R.layout.li_community_message, null);
            // set the view on the holder
            holder = new ViewHolder();
            holder.m_avatar_imgvw = (ImageView) view.findViewById(R.id.li_comm_avatar);
            holder.m_comm_title_txt = (TextView) view.findViewById(R.id.li_comm_title);
            holder.m_comm_msg_txt = (TextView) view.findViewById(R.id.li_comm_message);
            holder.m_rating_layout = (LinearLayout) view.findViewById(R.id.rating_lay_ref);
            
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        CommunityMessage commMsg = getItem(_position);
        User user = commMsg.getUser();
        String nick = "";
        // Without a user the nickname stays empty and the default avatar is shown.
        if (user != null) {
        	nick = user.getNickName();
    		Float rating = user.getRating();
    		// A missing rating is drawn as 0.
    		if (rating == null) {
    			rating = 0.0f;
    		}
    		RatingView.getRatingView(rating, holder.m_rating_layout);
    		// Every branch sets the avatar, so a recycled row never keeps the previous user's
    		// image. The download is given ic_missing as its fallback image.
    		if (user.getImageUrl() != null) {
            	//ermittle user-avatar
            	UpmoveApiGateway.getInstance().
    				downloadImage(user.getImageUrl(), holder.m_avatar_imgvw, R.drawable.ic_missing, null);
    		}
    		else {
    			//default image
    			holder.m_avatar_imgvw.setImageResource(R.drawable.ic_missing);
    		}
        }
        else {
        	//default image
			holder.m_avatar_imgvw.setImageResource(R.drawable.ic_missing);
			// no user, no rating: a recycled row drops the previous user's stars
			holder.m_rating_layout.removeAllViews();
        }
        holder.m_comm_title_txt.setText(nick);
        // The message line shows the message title.
        holder.m_comm_msg_txt.setText(commMsg.getTitle());
        
        return view;
    }//getView

    /**
     * Delivers a new set of data and refreshes the UI.
     * Passing null clears all entries.
     * @param _items
     */
    public void setData(CommunityMessage[] _items) {
        m_items = (_items == null ? new CommunityMessage[0] : _items);
        notifyDataSetChanged();
    }//setData
//---------------------------------------------------------- Nested Classes

    /**
     * Holds the references of an listview item. To cache these elements
     * prevents the view from recalculating the position of each field.
     */
    protected static class ViewHolder {
        public ImageView m_avatar_imgvw;
        public TextView m_comm_title_txt;
        public TextView m_comm_msg_txt;
        public LinearLayout m_rating_layout;
    }//ViewHolder
}//CommunityMessagesAdapter
