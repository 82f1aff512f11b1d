/*
 * Lists a category's road types, each with its map colour from the gateway and a tick on the
 * selected one. The selection is a position; it resets to the first entry whenever the data
 * changes and can also be set by road type id. getItemId returns the road type's id, not the
 * position.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.Vector;

/**
 * Lists the road types of a category, each with its map colour; the selected one is ticked.
 */
public class RoadtypeAdapter extends BaseAdapter {

	private LayoutInflater m_inflater = null;
	private Vector<CategorieRoadType> m_roadTypes = new Vector<CategorieRoadType>();
	/**
	 * A position in m_roadTypes. It stays 0 even for an empty list, which is why
	 * getSelectedRoadType checks the size.
	 */
	private int m_selected = 0;

	/** _roadTypes may be null for a category without road types. */
	public RoadtypeAdapter(LayoutInflater _inflater, Vector<CategorieRoadType> _roadTypes) {
		m_inflater = _inflater;
		setData(_roadTypes);
	}

	/** Replaces the road types and selects the first; null empties the list. */
	public void setData(Vector<CategorieRoadType> _roadTypes) {
		// The caller's vector is held, not copied.
		m_roadTypes = (_roadTypes == null ? new Vector<CategorieRoadType>() : _roadTypes);
		m_selected = 0;
		notifyDataSetChanged();
	}

	public void setSelectedItem(int _position) {
		// The position is not checked here; only getSelectedRoadType guards the upper end.
		m_selected = _position;
		notifyDataSetChanged();
	}

	/** Selects the road type with this id; an unknown id keeps the selection. */
	public void setSelectedItemById(int _typeId) {
		for (int i = 0; i < m_roadTypes.size(); i++) {
			// The first type with a matching id wins.
			if (m_roadTypes.get(i).getId() == _typeId) {
				setSelectedItem(i);
				return;
			}
		}
	}

	/** null when the list is empty. */
	public CategorieRoadType getSelectedRoadType() {
		return m_selected < m_roadTypes.size() ? m_roadTypes.get(m_selected) : null;
	}

	@Override
	public int getCount() {
		return m_roadTypes.size();
	}

	@Override
	public CategorieRoadType getItem(int _position) {
		return m_roadTypes.get(_position);
	}

	@Override
	public long getItemId(int _position) {
		// The row id is the road type's id, so click listeners receive that id.
		return m_roadTypes.get(_position).getId();
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = _convertView;
		if (view == null)
			view = m_inflater.inflate(R.layout.li_roadtype, _parent, false);
		CategorieRoadType crt = getItem(_position);
		ImageView img = (ImageView) view.findViewById(R.id.li_roadtype_img);
		// The background shows the road type's map colour, and the tick is drawn on top of it.
		img.setBackgroundColor(UpmoveApiGateway.getInstance().getColorForRoadType(crt.getId()));
		// Resource 0 clears the image, so only the selected row shows the tick.
		img.setImageResource(_position == m_selected ? R.drawable.ic_check : 0);
		((TextView) view.findViewById(R.id.li_roadtype_text)).setText(crt.getTitle());
		return view;
	}
}
