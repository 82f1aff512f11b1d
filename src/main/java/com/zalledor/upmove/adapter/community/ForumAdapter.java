/*
 * Feeds a list view with one title row per forum item, and getView picks the title by the item's
 * runtime type. Items come in as a plain Object array through the constructor or setData. Both
 * pass the array on to the ArrayItemsAdapter base, whose getItem and row() getView then uses.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.community.CommunityForumListAc.FORUM_LEVEL;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;

/**
 * Lists the forum areas, categories or topics of one level by name; locked topics are marked.
 */
public class ForumAdapter extends ArrayItemsAdapter<Object> {

    /**
     * @param _items ForumArea[], ForumCategory[] or ForumTopic[] as fits _level; null for none. Each
     *               row is drawn by its item's type, as CommunityForumListAc reacts to it.
     */
    public ForumAdapter(FORUM_LEVEL _level, Object[] _items, LayoutInflater _inflater) {
        super(_items, _inflater);
    }

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        // row() comes from the base adapter; the same row layout serves areas, categories and
        // topics.
        View view = row(_convertView, R.layout.li_community_forum, _parent);
        Object item = getItem(_position);
        String name = null;
        // An item of any other type, or a null item, leaves name null, so the title shows empty. A
        // topic gets the locked marker after a space only when isLocked() is true: a locked topic
        // "Tips" shows "Tips (gesperrt)".
        if (item instanceof ForumArea)
            name = ((ForumArea) item).getName();
        else if (item instanceof ForumCategory)
            name = ((ForumCategory) item).getName();
        else if (item instanceof ForumTopic)
            name = ((ForumTopic) item).getName() + (((ForumTopic) item).isLocked() ? " (gesperrt)" : "");
        ((TextView) view.findViewById(R.id.li_comm_title)).setText(name);
        return view;
    }

    /** Delivers the items of a level and refreshes the list; null clears it. */
    public void setData(FORUM_LEVEL _level, Object[] _items) {
        setData(_items);
    }
}
