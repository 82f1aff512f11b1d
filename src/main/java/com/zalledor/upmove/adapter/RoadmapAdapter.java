/*
 * Shows roadmap signs in the TourEntriesAdapter layout: tour signs first, recorded ones after.
 * Only recorded signs can be deleted or edited, and both return the recording index, which callers
 * use to update their own copy of the recording. Each row shows the sign's drawable, distance,
 * altitude and text.
 */
package com.zalledor.upmove.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.utilities.Util;

/**
 * Lists the roadmap signs of the navigated tour in travel order, then those of the running
 * recording.
 */
public class RoadmapAdapter extends TourEntriesAdapter<RoadMap> {

	/**
	 * Used to find the roadmap_<iconId> drawable for each row.
	 */
	private Resources m_resources = null;

	public RoadmapAdapter(LayoutInflater _inflater, Resources _resources) {
		super(_inflater);
		m_resources = _resources;
	}

	@Override
	protected int getDistance(RoadMap _rm) {
		return _rm.getDistance();
	}

	@Override
	protected void setDistance(RoadMap _rm, int _distance) {
		_rm.setDistance(_distance);
	}

	public void recordRoadMap(RoadMap _roadMap) {
		record(_roadMap);
	}

	/** Removes a recorded sign and returns its index in the recording; -1 for a tour entry. */
	public int deleteRoadMap(int _position) {
		return delete(_position);
	}

	/** Sets the text of a recorded sign and returns its index in the recording; -1 for a tour entry. */
	public int editRoadMap(int _position, String _text) {
		// Tour signs cannot be edited. With 3 tour signs, position 5 maps to recording index 2 and
		// position 1 gives -1.
		int recIndex = recordingIndex(_position);
		if (recIndex >= 0) {
			// Changes the sign object in place. The adapter keeps its own copy of the recording
			// list, but that list refers to the same objects the caller passed in.
			getItem(_position).setText(_text);
			notifyDataSetChanged();
		}
		return recIndex;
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
