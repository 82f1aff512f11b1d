/*
 * Backs a user picker list. Each row shows avatar, nickname, star rating and a check box whose
 * state comes from a selection list kept apart from the row items. setCheckboxState toggles an
 * entry and refreshes the list, and getView reads the list back when drawing. getSelectedUsers
 * hands out that same live list. Matching is by user id, not position, so a selection keeps
 * working across new item arrays.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.views.RatingView;

import java.util.ArrayList;

/**
 * Lists users with a check box to pick them as message receivers. The picked users stay picked
 * when new data arrives.
 */
public class FriendsAdapter extends ArrayItemsAdapter<User> {

    /**
     * Picked users in the order they were picked, at most one per id, since a toggle removes an
     * existing match instead of adding a second. getSelectedUsers returns this very instance, so
     * callers see later toggles.
     */
    private ArrayList<User> m_selected = new ArrayList<User>();

    public FriendsAdapter(User[] _items, LayoutInflater _inflater) {
        super(_items, _inflater);
    }

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        View view = row(_convertView, R.layout.li_community_user, _parent);
        User user = getItem(_position);
        // Without an image URL the placeholder is set directly, so a reused row view does not keep
        // an earlier user's avatar.
        ImageView avatar = (ImageView) view.findViewById(R.id.li_comm_avatar);
        if (user.getImageUrl() != null)
            UpmoveApiGateway.getInstance().downloadImage(user.getImageUrl(), avatar, R.drawable.ic_missing, null);
        else
            avatar.setImageResource(R.drawable.ic_missing);
        ((TextView) view.findViewById(R.id.li_comm_nickname)).setText(user.getNickName());
        // A null rating is drawn as 0 stars.
        RatingView.getRatingView(user.getRating() == null ? 0f : user.getRating(), (LinearLayout) view.findViewById(R.id.rating_lay_ref));
        ((CheckBox) view.findViewById(R.id.li_comm_user_selected)).setChecked(indexOfSelected(user) >= 0);
        return view;
    }

    /** Toggles whether the user at this position is picked. */
    public void setCheckboxState(int _position) {
        // Looked up by id, so toggling a user who was picked from an earlier data set removes that
        // earlier object rather than adding a second entry.
        int index = indexOfSelected(getItem(_position));
        if (index >= 0)
            m_selected.remove(index);
        else
            m_selected.add(getItem(_position));
        // Redraws the rows so every check box reflects the changed selection.
        notifyDataSetChanged();
    }

    /** The picked users; empty when none. */
    public ArrayList<User> getSelectedUsers() {
        return m_selected;
    }

    /** Users are matched by id, as the friends list and a search deliver different objects. */
    private int indexOfSelected(User _user) {
        // Linear scan over the picks. A null id matches only another null id, so two users both
        // lacking an id count as the same user.
        for (int i = 0; i < m_selected.size(); i++) {
            Integer id = m_selected.get(i).getId();
            if (id == null ? _user.getId() == null : id.equals(_user.getId()))
                return i;
        }
        return -1;
    }
}
