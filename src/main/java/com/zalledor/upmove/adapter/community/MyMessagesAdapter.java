/*
 * Fills the message list of one folder and keeps that folder in m_folder, so getView knows how to
 * title each row. Rows cache their child views in a holder stored in the view's tag. Each bind
 * first resets state a reused row may carry (rating stars, title color), then applies the current
 * message. setData switches folder and items together, and getFolderType tells callers which
 * folder is shown.
 */
package com.zalledor.upmove.adapter.community;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityMyMessageListAc.FOLDER;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.persistence.OutgoingMessage;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

/**
 * Lists private messages of one folder. Incoming rows show the sender with avatar and stars and
 * are blue while unread; outgoing rows show the receivers and the preview image.
 */
public class MyMessagesAdapter extends ArrayItemsAdapter<MyMessage> {

    /**
     * Parsed once at class load and applied only in the incoming branch.
     */
    private static final int UNREAD_COLOR = Color.parseColor("#2AA6D8");

    /**
     * Default until the constructor overwrites it with the passed folder.
     */
    private FOLDER m_folder = FOLDER.INCOMING;

    public MyMessagesAdapter(MyMessage[] _items, FOLDER _folder, LayoutInflater _inflater) {
        super(_items, _inflater);
        m_folder = _folder;
    }

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        View view = _convertView;
        ViewHolder holder;
        // First use of this row view: inflate without attaching to the parent, since the list view
        // attaches it, then cache the child views in the tag.
        if (view == null) {
            view = m_inflater.inflate(R.layout.li_community_message, _parent, false);
            holder = new ViewHolder();
            holder.m_avatar = (ImageView) view.findViewById(R.id.li_comm_avatar);
            holder.m_title = (TextView) view.findViewById(R.id.li_comm_title);
            holder.m_message = (TextView) view.findViewById(R.id.li_comm_message);
            holder.m_rating = (LinearLayout) view.findViewById(R.id.rating_lay_ref);
            // Keeps the layout's own title colors so later binds can undo the unread color.
            holder.m_titleColors = holder.m_title.getTextColors();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MyMessage msg = getItem(_position);
        String title = "";
        String imageUrl = null;
        // Clears stars left from the row's previous message before this message may draw new ones.
        holder.m_rating.removeAllViews();
        // Restores the original title color, since a reused row may still carry the unread color.
        holder.m_title.setTextColor(holder.m_titleColors);
        // Receivers and preview are shown only when the folder is outgoing and the item really is
        // an OutgoingMessage. Every other case falls back to the sender view, unread coloring
        // included.
        if (m_folder == FOLDER.OUTGOING && msg instanceof OutgoingMessage) {
            title = ((OutgoingMessage) msg).getReceiversString();
            imageUrl = ((OutgoingMessage) msg).getPreviewUrl();
        } else {
            User from = msg.getFrom();
            // Without a sender the title stays empty, no stars are drawn and the placeholder
            // avatar is used.
            if (from != null) {
                title = from.getNickName();
                imageUrl = from.getImageUrl();
                RatingView.getRatingView(from.getRating() == null ? 0f : from.getRating(), holder.m_rating);
            }
            // A null read date is what marks the message unread.
            if (msg.getDateRead() == null)
                holder.m_title.setTextColor(UNREAD_COLOR);
        }
        if (imageUrl != null)
            UpmoveApiGateway.getInstance().downloadImage(imageUrl, holder.m_avatar, R.drawable.ic_missing, null);
        else
            holder.m_avatar.setImageResource(R.drawable.ic_missing);
        holder.m_title.setText(title);
        holder.m_message.setText(msg.getSubject());
        return view;
    }

    public FOLDER getFolderType() {
        return m_folder;
    }

    /** Delivers the messages of a folder and refreshes the list; null clears it. */
    public void setData(FOLDER _folder, MyMessage[] _items) {
        // The folder is set before the items, so the refresh setData triggers already draws with
        // the new folder.
        m_folder = _folder;
        setData(_items);
    }

    /**
     * Per-row cache of child views plus the title colors taken from the layout, attached with
     * setTag when the row is inflated.
     */
    protected static class ViewHolder {
        public ImageView m_avatar;
        public TextView m_title;
        public TextView m_message;
        public LinearLayout m_rating;
        public ColorStateList m_titleColors;
    }
}
