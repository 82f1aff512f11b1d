package com.zalledor.upmove.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.utilities.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Lists the roadmap signs of the navigated tour in travel order, then those of the running
 * recording. List positions below the tour's count are tour entries; the rest index the recording.
 */
public class RoadmapAdapter extends BaseAdapter {

	private static final int SELECTED_COLOR = Color.parseColor("#2AA6D8");

	private LayoutInflater m_inflater = null;
	private Resources m_resources = null;
	private List<RoadMap> m_navData = new Vector<RoadMap>();
	private List<RoadMap> m_recData = new Vector<RoadMap>();
	private int m_selected = -1;

	public RoadmapAdapter(LayoutInflater _inflater, Resources _resources) {
		m_inflater = _inflater;
		m_resources = _resources;
	}

	/** The recording's signs, copied; null clears them. */
	public void setData(Vector<RoadMap> _recorded) {
		m_recData = (_recorded == null ? new Vector<RoadMap>() : new Vector<RoadMap>(_recorded));
		notifyDataSetChanged();
	}

	/**
	 * The tour's signs. On a reverse tour they are turned to travel order and their distances
	 * mirrored to _tourDistance minus the distance from the start.
	 */
	public void setData(RoadMap[] _nav, boolean _reverse, int _tourDistance) {
		m_navData = (_nav == null ? new Vector<RoadMap>() : new Vector<RoadMap>(Arrays.asList(_nav)));
		if (_reverse) {
			Collections.reverse(m_navData);
			for (RoadMap rm : m_navData)
				rm.setDistance(_tourDistance - rm.getDistance());
		}
		m_selected = -1;
		notifyDataSetChanged();
	}

	/** The tour's signs in travel order. */
	public List<RoadMap> getData() {
		return m_navData;
	}

	/** Highlights the row at this position. */
	public void setSelection(int _position) {
		m_selected = _position;
		notifyDataSetChanged();
	}

	public void clearNavData() {
		m_navData = new Vector<RoadMap>();
		m_selected = -1;
		notifyDataSetChanged();
	}

	public void clearData() {
		m_recData = new Vector<RoadMap>();
		notifyDataSetChanged();
	}

	public void recordRoadMap(RoadMap _roadMap) {
		m_recData.add(_roadMap);
		notifyDataSetChanged();
	}

	/** Removes a recorded sign and returns its index in the recording; -1 for a tour entry. */
	public int deleteRoadMap(int _position) {
		int recIndex = _position - m_navData.size();
		if (recIndex < 0)
			return -1;
		m_recData.remove(recIndex);
		notifyDataSetChanged();
		return recIndex;
	}

	/** Sets the text of a recorded sign and returns its index in the recording; -1 for a tour entry. */
	public int editRoadMap(int _position, String _text) {
		int recIndex = _position - m_navData.size();
		if (recIndex < 0)
			return -1;
		m_recData.get(recIndex).setText(_text);
		notifyDataSetChanged();
		return recIndex;
	}

	@Override
	public int getCount() {
		return m_navData.size() + m_recData.size();
	}

	@Override
	public RoadMap getItem(int _position) {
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
			view = m_inflater.inflate(R.layout.li_roadmap, _parent, false);
		RoadMap rm = getItem(_position);
		((ImageView) view.findViewById(R.id.li_roadmap_img)).setImageResource(
				m_resources.getIdentifier("roadmap_" + rm.getIconId(), "drawable", R.class.getPackage().getName()));
		((TextView) view.findViewById(R.id.li_roadmap_info)).setText(Util.round(rm.getDistance() / 1000f, 1) + " km | " + rm.getAltitude() + " m");
		((TextView) view.findViewById(R.id.li_roadmap_text)).setText(rm.getText() == null ? "" : rm.getText());
		view.findViewById(R.id.li_roadmap_root).setBackgroundColor(_position == m_selected ? SELECTED_COLOR : Color.TRANSPARENT);
		return view;
	}
}
