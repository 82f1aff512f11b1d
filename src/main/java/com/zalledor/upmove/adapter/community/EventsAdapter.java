/*
 * Lists events in the li_track row layout. Each row shows a thumbnail downloaded by the gateway
 * (or the placeholder), the name, and an info line joined from the start date and the city. The
 * date and the city are each optional.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lists events: thumbnail, name, start date and city.
 */
public class EventsAdapter extends ArrayItemsAdapter<Event> {

    private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

    public EventsAdapter(Event[] _items, LayoutInflater _inflater) {
        super(_items, _inflater);
    }

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        // Borrows the track row layout; its basic and extended info texts hold the name and the
        // date with the city.
        View view = row(_convertView, R.layout.li_track, _parent);
        Event event = getItem(_position);
        ImageView img = (ImageView) view.findViewById(R.id.li_track_img);
        // Setting the placeholder when there is no URL keeps a recycled row from showing the
        // previous event's image.
        if (event.getThumbnailUrl() != null)
            UpmoveApiGateway.getInstance().downloadImage(event.getThumbnailUrl(), img, R.drawable.ic_missing, null);
        else
            img.setImageResource(R.drawable.ic_missing);
        ((TextView) view.findViewById(R.id.li_track_basic_info)).setText(event.getName());
        String info = event.getDateStart() == null ? "" : m_dateFormat.format(event.getDateStart());
        // The " | " separator is added only when a date is present. A date alone shows "date", a
        // city alone shows "city", and both show "date | city".
        if (event.getLocation() != null && event.getLocation().getCity() != null)
            info += (info.length() > 0 ? " | " : "") + event.getLocation().getCity();
        ((TextView) view.findViewById(R.id.li_track_extended_info)).setText(info);
        return view;
    }
}
