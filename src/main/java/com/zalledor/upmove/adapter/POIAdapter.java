/*
 * Shows points of interest in the layout that TourEntriesAdapter sets up: tour entries first,
 * recorded ones after. It exposes the distance accessors that the base class uses to mirror a
 * reversed tour.
 */
package com.zalledor.upmove.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.utilities.Util;

/**
 * Lists the POIs of the navigated tour in travel order, then the POIs of the running recording.
 */
public class POIAdapter extends TourEntriesAdapter<PointOfInterest> {

	public POIAdapter(LayoutInflater _inflater) {
		super(_inflater);
	}

	@Override
	protected int getDistance(PointOfInterest _poi) {
		// Used by the base setData when reversing a tour. This is the metres from the start.
		return _poi.getDistance();
	}

	@Override
	protected void setDistance(PointOfInterest _poi, int _distance) {
		_poi.setDistance(_distance);
	}

	/**
	 * Appends to the recording, after all tour entries.
	 */
	public void recordPOI(PointOfInterest _poi) {
		record(_poi);
	}

	/** Removes a recorded POI and returns its index in the recording; -1 for a tour entry. */
	public int deletePOI(int _position) {
		return delete(_position);
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = _convertView;
		if (view == null)
			view = m_inflater.inflate(R.layout.li_poi, _parent, false);
		PointOfInterest poi = getItem(_position);
		((TextView) view.findViewById(R.id.li_poi_title)).setText(poi.getName());
		((TextView) view.findViewById(R.id.li_poi_subtitle)).setText(Util.round(poi.getDistance() / 1000f, 1) + " km");
		// m_selected is -1 when nothing is selected, so no row matches and all rows stay
		// transparent.
		view.findViewById(R.id.li_poi_root).setBackgroundColor(_position == m_selected ? SELECTED_COLOR : Color.TRANSPARENT);
		return view;
	}
}
