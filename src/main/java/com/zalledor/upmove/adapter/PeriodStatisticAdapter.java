/*
 * Lists summed statistics per week or per month in the li_yearstats layout. The period type is set
 * together with the data and decides only the first column's label. A month's description is
 * turned into its German month name, and a week's description is used as it is.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.PeriodStatistic;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.Vector;

/**
 * One row per week or month: the period, the number of summed entries, distance, net time, ascent
 * and descent.
 */
public class PeriodStatisticAdapter extends ItemsAdapter<PeriodStatistic> {

	public static final int PERIOD_WEEK = 3;
	public static final int PERIOD_MONTH = 4;

	/**
	 * Package-visible so YearStatisticAdapter can fill the same layout with the same column order.
	 */
	static final int[] IDS = { R.id.li_yearstats_starttime, R.id.li_yearstats_time, R.id.li_yearstats_distance,
			R.id.li_yearstats_duration, R.id.li_yearstats_altitude_up, R.id.li_yearstats_altitude_down };

	/**
	 * Weekly until setData says otherwise; it must be set in the same call as the data, or old
	 * rows are labelled with the wrong type.
	 */
	private int m_periodType = PERIOD_WEEK;

	public PeriodStatisticAdapter(LayoutInflater _inflater) {
		super(_inflater);
	}

	/** _periodType is PERIOD_WEEK or PERIOD_MONTH; null clears the list. */
	public void setData(Vector<PeriodStatistic> _periods, int _periodType) {
		m_periodType = _periodType;
		setItems(_periods);
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = row(_convertView, R.layout.li_yearstats, _parent);
		PeriodStatistic ps = getItem(_position);
		// The second column holds the number of summed entries, e.g. 4 gives "4x".
		StatisticAdapter.bindRow(view, IDS, label(ps), ps.getLapCount() + "x", ps.getFitnessData());
		return view;
	}

	/** "Woche 23 2013" for a week, "März 2013" for a month described as "03". */
	private String label(PeriodStatistic _ps) {
		String period = _ps.getPeriodDescription();
		if (m_periodType == PERIOD_MONTH)
			period = new DateFormatSymbols(Locale.GERMAN).getMonths()[Integer.parseInt(period) - 1];
		return period + " " + _ps.getYear();
	}
}
