/*
 * Lists one summed row per year, using the same li_yearstats layout and column ids as the period
 * list. The first two columns show the year and the lap count with "x", and bindRow fills the
 * rest.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.YearStatistic;

import java.util.Vector;

/**
 * One row per year: the year, the number of laps, distance, net time, ascent and descent.
 */
public class YearStatisticAdapter extends ItemsAdapter<YearStatistic> {

	public YearStatisticAdapter(LayoutInflater _inflater) {
		super(_inflater);
	}

	/** null clears the list. */
	public void setData(Vector<YearStatistic> _years) {
		setItems(_years);
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = row(_convertView, R.layout.li_yearstats, _parent);
		YearStatistic ys = getItem(_position);
		// Borrows the period adapter's ids because both fill li_yearstats in the same column
		// order.
		StatisticAdapter.bindRow(view, PeriodStatisticAdapter.IDS, Integer.toString(ys.getYear()), ys.getLapCount() + "x",
				ys.getFitnessData());
		return view;
	}
}
