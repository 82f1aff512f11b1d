/*
 * Binds OnTour entries into rows of the track list layout, reusing its image view and two text
 * fields for thumbnail, name and a location line. The location line is built from the optional
 * postal code and city.
 */
package com.zalledor.upmove.adapter.community;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.POILocation;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Lists OnTour entries (hosts, shops): thumbnail, name, postal code and city.
 */
public class OnToursAdapter extends ArrayItemsAdapter<OnTour> {

    public OnToursAdapter(OnTour[] _items, LayoutInflater _inflater) {
        super(_items, _inflater);
    }

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        View view = row(_convertView, R.layout.li_track, _parent);
        OnTour onTour = getItem(_position);
        ImageView img = (ImageView) view.findViewById(R.id.li_track_img);
        // A missing thumbnail URL sets the placeholder directly, so a reused row does not keep
        // another entry's image.
        if (onTour.getThumbnailUrl() != null)
            UpmoveApiGateway.getInstance().downloadImage(onTour.getThumbnailUrl(), img, R.drawable.ic_missing, null);
        else
            img.setImageResource(R.drawable.ic_missing);
        ((TextView) view.findViewById(R.id.li_track_basic_info)).setText(onTour.getName());
        POILocation loc = onTour.getLocation();
        // Stays empty when there is no location, and each missing part is dropped. Postal code
        // 80331 with no city gives "80331 " with a trailing space; no postal code with city "Ulm"
        // gives "Ulm".
        String info = "";
        if (loc != null)
            info = (loc.getPostalCode() == null ? "" : loc.getPostalCode() + " ") + (loc.getCity() == null ? "" : loc.getCity());
        ((TextView) view.findViewById(R.id.li_track_extended_info)).setText(info);
        return view;
    }
}
