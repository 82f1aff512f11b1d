/*
 * Builds a two-column table with one row per figure: the last lap on the left, today on the right.
 * value() picks each row's figure by position, and either column shows "-" when its data is null.
 * The static km, duration, whole and bindRow helpers are package-visible so that the lap, period
 * and year adapters format their rows the same way.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.utilities.Util;

/**
 * One row per figure of the last lap (first column) and of today (second column). The formatting
 * helpers here are shared by the other statistic adapters.
 */
public class StatisticAdapter extends BaseAdapter {

	/**
	 * The order must match the cases in value(): title n is shown beside case n.
	 */
	private static final String[] TITLES = { "Distanz", "Bruttozeit", "Nettozeit", "\u00d8 Geschwindigkeit",
			"Max. Geschwindigkeit", "H\u00f6henmeter auf", "H\u00f6henmeter ab", "Max. H\u00f6he", "Min. H\u00f6he",
			"Max. Steigung", "Max. Gef\u00e4lle", "\u00d8 Puls", "Max. Puls", "Min. Puls" };

	private LayoutInflater m_inflater = null;
	private FitnessData m_lastLap = null;
	private FitnessData m_today = null;

	public StatisticAdapter(LayoutInflater _inflater, FitnessData _lastLap, FitnessData _today) {
		m_inflater = _inflater;
		m_lastLap = _lastLap;
		m_today = _today;
	}

	public void setData(FitnessData _lastLap, FitnessData _today) {
		m_lastLap = _lastLap;
		m_today = _today;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The row count comes from FitnessData.COUNT, which must equal TITLES.length or getView
		// reads past the array.
		return FitnessData.COUNT;
	}

	@Override
	public String getItem(int _position) {
		return TITLES[_position];
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = _convertView;
		if (view == null)
			view = m_inflater.inflate(R.layout.li_stats, _parent, false);
		((TextView) view.findViewById(R.id.li_stats_title)).setText(TITLES[_position]);
		((TextView) view.findViewById(R.id.li_stats_day_value)).setText(value(m_lastLap, _position));
		((TextView) view.findViewById(R.id.li_stats_total_value)).setText(value(m_today, _position));
		return view;
	}

	/** The figure of row _row; "-" without data. */
	private static String value(FitnessData _fd, int _row) {
		if (_fd == null)
			return "-";
		// The row selects the figure. Row 13 and any higher index fall to the default and show
		// minimum pulse. For row 3, 36000 m over 3600 s net time is 10 m/s, and times 3.6 that is
		// 36 km/h. A net time of 0 shows 0 km/h.
		switch (_row) {
		case 0: return km(_fd.length);
		case 1: return duration(_fd.durationBrutto);
		case 2: return duration(_fd.durationNetto);
		// Distance over net time: a day's row holds the summed averages of its laps, so the
		// stored average is not used.
		case 3: return whole(_fd.durationNetto > 0 ? _fd.length / _fd.durationNetto * 3.6 : 0, " km/h");
		case 4: return whole(_fd.speedMax, " km/h");
		case 5: return whole(_fd.elevationUp, " hm");
		case 6: return whole(_fd.elevationDown, " hm");
		case 7: return whole(_fd.elevationMax, " m");
		case 8: return whole(_fd.elevationMin, " m");
		case 9: return whole(_fd.upMax, " %");
		case 10: return whole(_fd.downMax, " %");
		case 11: return whole(_fd.heartBeatsAvg, " bpm");
		case 12: return whole(_fd.heartBeatsMax, " bpm");
		default: return whole(_fd.heartBeatsMin, " bpm");
		}
	}

	/** Metres as kilometres with one decimal, e.g. 12345 gives "12.3 km". */
	static String km(double _metres) {
		// The value is narrowed to float before rounding, which is enough at one decimal.
		return Util.round((float) (_metres / 1000), 1) + " km";
	}

	/** Seconds as hours and minutes, e.g. 3725 gives "1:02 h". */
	static String duration(int _seconds) {
		// Hours do not wrap at 24, so 90000 s gives "25:00 h"; the minutes are padded to two
		// digits.
		return (_seconds / 3600) + ":" + Util.formatIntWithLeadingZeros(2, (_seconds / 60) % 60) + " h";
	}

	/** Rounded to a whole number, NaN as 0. */
	static String whole(double _value, String _unit) {
		// Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
		return (Double.isNaN(_value) ? 0 : Math.round(_value)) + _unit;
	}

	/** The six columns of a li_daystats or li_yearstats row, ids in that order. */
	static void bindRow(View _row, int[] _ids, String _start, String _time, FitnessData _fd) {
		((TextView) _row.findViewById(_ids[0])).setText(_start);
		((TextView) _row.findViewById(_ids[1])).setText(_time);
		((TextView) _row.findViewById(_ids[2])).setText(km(_fd.length));
		((TextView) _row.findViewById(_ids[3])).setText(duration(_fd.durationNetto));
		((TextView) _row.findViewById(_ids[4])).setText(whole(_fd.elevationUp, " hm"));
		((TextView) _row.findViewById(_ids[5])).setText(whole(_fd.elevationDown, " hm"));
	}
}
