/*
 * Lists laps one row each in the li_daystats layout. The start date and time are formatted from
 * the lap's millisecond timestamp, and the remaining four columns are filled by
 * StatisticAdapter.bindRow from the FitnessData. Items and null handling come from ItemsAdapter.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.FitnessData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * One row per lap: start date and time, distance, net time, ascent and descent.
 */
public class AllLapsStatisticAdapter extends ItemsAdapter<FitnessData> {

	/**
	 * The order must match bindRow's columns: date, time, distance, net time, ascent, descent.
	 */
	private static final int[] IDS = { R.id.li_daystats_starttime, R.id.li_daystats_time, R.id.li_daystats_distance,
			R.id.li_daystats_duration, R.id.li_daystats_altitude_up, R.id.li_daystats_altitude_down };

	/**
	 * Each adapter has its own formatters. They format in the default time zone, and the fixed
	 * pattern gives the same layout on every device locale.
	 */
	private final SimpleDateFormat m_date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
	private final SimpleDateFormat m_time = new SimpleDateFormat("HH:mm", Locale.GERMAN);

	public AllLapsStatisticAdapter(LayoutInflater _inflater) {
		super(_inflater);
	}

	/** Laps with their start in timestamp (ms); null clears the list. */
	public void setData(Vector<FitnessData> _laps) {
		setItems(_laps);
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = row(_convertView, R.layout.li_daystats, _parent);
		FitnessData fd = getItem(_position);
		// Both columns show the same start instant, as dd.MM.yyyy and as HH:mm.
		Date start = new Date(fd.timestamp);
		StatisticAdapter.bindRow(view, IDS, m_date.format(start), m_time.format(start), fd);
		return view;
	}
}
