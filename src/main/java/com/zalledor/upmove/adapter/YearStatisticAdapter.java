package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.YearStatistic;

import java.util.Vector;

/**
 * One row per year: the year, the number of laps, distance, net time, ascent and descent.
 */
public class YearStatisticAdapter extends BaseAdapter {

	private LayoutInflater m_inflater = null;
	private Vector<YearStatistic> m_years = new Vector<YearStatistic>();

	public YearStatisticAdapter(LayoutInflater _inflater) {
		m_inflater = _inflater;
	}

	/** null clears the list. */
	public void setData(Vector<YearStatistic> _years) {
		m_years = (_years == null ? new Vector<YearStatistic>() : _years);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return m_years.size();
	}

	@Override
	public YearStatistic getItem(int _position) {
		return m_years.get(_position);
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = _convertView;
		if (view == null)
			view = m_inflater.inflate(R.layout.li_yearstats, _parent, false);
		YearStatistic ys = getItem(_position);
		StatisticAdapter.bindRow(view, PeriodStatisticAdapter.IDS, Integer.toString(ys.getYear()), ys.getLapCount() + "x",
				ys.getFitnessData());
		return view;
	}
}
