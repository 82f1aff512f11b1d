/*
 * Lists a forum topic's answers in li_community_answer rows. Each row shows the author's avatar
 * from the gateway's image download, the nickname, the rating stars, the formatted date and the
 * message. A missing user, image URL, rating or date each falls back to a placeholder, an empty
 * text or zero stars, so partial answers still render.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lists the answers of a forum topic: author's avatar, nickname and stars, date and text.
 */
public class AnswersAdapter extends ArrayItemsAdapter<ForumAnswer> {

    /**
     * Day, month, year, hours and minutes in the default time zone.
     */
    private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);

    public AnswersAdapter(ForumAnswer[] _items, LayoutInflater _inflater) {
        super(_items, _inflater);
    }

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        View view = row(_convertView, R.layout.li_community_answer, _parent);
        ForumAnswer answer = getItem(_position);
        User user = answer.getUser();
        ImageView avatar = (ImageView) view.findViewById(R.id.li_comm_avatar);
        // An answer without a user gets an empty nickname and zero stars.
        Float rating = null;
        String nick = "";
        if (user != null) {
            nick = user.getNickName();
            rating = user.getRating();
        }
        // Without an image URL the placeholder is set directly, so a recycled row does not keep
        // the previous author's avatar.
        if (user != null && user.getImageUrl() != null)
            UpmoveApiGateway.getInstance().downloadImage(user.getImageUrl(), avatar, R.drawable.ic_missing, null);
        else
            avatar.setImageResource(R.drawable.ic_missing);
        // The stars are drawn into the referenced layout of this row.
        RatingView.getRatingView(rating == null ? 0f : rating, (LinearLayout) view.findViewById(R.id.rating_lay_ref));
        ((TextView) view.findViewById(R.id.li_comm_nickname)).setText(nick);
        ((TextView) view.findViewById(R.id.li_comm_title)).setText(answer.getDate() == null ? "" : m_dateFormat.format(answer.getDate()));
        ((TextView) view.findViewById(R.id.li_comm_message)).setText(answer.getMessage());
        return view;
    }
}
