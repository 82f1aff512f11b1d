package com.zalledor.upmove.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.utilities.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Lists the POIs of the navigated tour in travel order, then the POIs of the running recording.
 * List positions below the tour's count are tour entries; the rest index the recording.
 */
public class POIAdapter extends BaseAdapter {

	private static final int SELECTED_COLOR = Color.parseColor("#2AA6D8");

	private LayoutInflater m_inflater = null;
	private List<PointOfInterest> m_navData = new Vector<PointOfInterest>();
	private List<PointOfInterest> m_recData = new Vector<PointOfInterest>();
	private int m_selected = -1;

	public POIAdapter(LayoutInflater _inflater) {
		m_inflater = _inflater;
	}

	/** The recording's POIs, copied; null clears them. */
	public void setData(Vector<PointOfInterest> _recorded) {
		m_recData = (_recorded == null ? new Vector<PointOfInterest>() : new Vector<PointOfInterest>(_recorded));
		notifyDataSetChanged();
	}

	/**
	 * The tour's POIs. On a reverse tour they are turned to travel order and their distances
	 * mirrored to _tourDistance minus the distance from the start.
	 */
	public void setData(PointOfInterest[] _nav, boolean _reverse, int _tourDistance) {
		m_navData = (_nav == null ? new Vector<PointOfInterest>() : new Vector<PointOfInterest>(Arrays.asList(_nav)));
		if (_reverse) {
			Collections.reverse(m_navData);
			for (PointOfInterest poi : m_navData)
				poi.setDistance(_tourDistance - poi.getDistance());
		}
		m_selected = -1;
		notifyDataSetChanged();
	}

	/** The tour's POIs in travel order. */
	public List<PointOfInterest> getData() {
		return m_navData;
	}

	/** Highlights the row at this position. */
	public void setSelection(int _position) {
		m_selected = _position;
		notifyDataSetChanged();
	}

	public void clearNavData() {
		m_navData = new Vector<PointOfInterest>();
		m_selected = -1;
		notifyDataSetChanged();
	}

	public void clearData() {
		m_recData = new Vector<PointOfInterest>();
		notifyDataSetChanged();
	}

	public void recordPOI(PointOfInterest _poi) {
		m_recData.add(_poi);
		notifyDataSetChanged();
	}

	/** Removes a recorded POI and returns its index in the recording; -1 for a tour entry. */
	public int deletePOI(int _position) {
		int recIndex = _position - m_navData.size();
		if (recIndex < 0)
			return -1;
		m_recData.remove(recIndex);
		notifyDataSetChanged();
		return recIndex;
	}

	@Override
	public int getCount() {
		return m_navData.size() + m_recData.size();
	}

	@Override
	public PointOfInterest getItem(int _position) {
		return _position < m_navData.size() ? m_navData.get(_position) : m_recData.get(_position - m_navData.size());
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = _convertView;
		if (view == null)
			view = m_inflater.inflate(R.layout.li_poi, _parent, false);
		PointOfInterest poi = getItem(_position);
		((TextView) view.findViewById(R.id.li_poi_title)).setText(poi.getName());
		((TextView) view.findViewById(R.id.li_poi_subtitle)).setText(Util.round(poi.getDistance() / 1000f, 1) + " km");
		view.findViewById(R.id.li_poi_root).setBackgroundColor(_position == m_selected ? SELECTED_COLOR : Color.TRANSPARENT);
		return view;
	}
}
