/*
 * Checks the two statistic adapters on rows inflated into a bare FrameLayout. StatisticAdapter
 * shows one row per fitness value, and it shows "-" for the day when there is no day data.
 * PeriodStatisticAdapter names a period by its description and year, depending on its second
 * argument, and formats lap count, distance, duration and climb. The expected strings follow from
 * the constructor numbers, as traced below.
 */
package com.zalledor.upmove.adapter;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.PeriodStatistic;
import com.zalledor.upmove.data.api.FitnessData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class StatisticAdaptersTest {

    private final LayoutInflater m_inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
    private final FrameLayout m_parent = new FrameLayout(RuntimeEnvironment.getApplication());

    private static String text(View _row, int _id) {
        return ((TextView) _row.findViewById(_id)).getText().toString();
    }

    @Test
    public void dayAverageSpeedIsDistanceOverNetTime() {
        // Two laps summed by CycloDB: 30 km in 1 h net, the stored average is the sum of 20 and 40 km/h.
        FitnessData today = new FitnessData(350, 300, 900, 500, 10, 8, 5, 4, 3, 55, 60, 30000, 3600, 3725, 0, 0, 0);
        StatisticAdapter adapter = new StatisticAdapter(m_inflater, null, null);
        adapter.setData(null, today);

        View distance = adapter.getView(0, null, m_parent);
        assertEquals("Distanz", text(distance, R.id.li_stats_title));
        // Day data is null, so the day column shows "-".
        assertEquals("-", text(distance, R.id.li_stats_day_value));
        assertEquals("30.0 km", text(distance, R.id.li_stats_total_value));
        // 3725 s is 62 minutes, shown as "1:02 h".
        assertEquals("1:02 h", text(adapter.getView(1, null, m_parent), R.id.li_stats_total_value));
        // 30000 m over 3600 s net gives 30 km/h, not the stored sum of the two lap averages.
        assertEquals("30 km/h", text(adapter.getView(3, null, m_parent), R.id.li_stats_total_value));
        // One row per FitnessData value.
        assertEquals(FitnessData.COUNT, adapter.getCount());
    }

    @Test
    public void monthsAreNamedAndWeeksNumbered() {
        PeriodStatistic month = new PeriodStatistic();
        month.setYear(2013);
        month.setPeriodDescription("03");
        month.increaseLapCount();
        month.increaseLapCount();
        // 45678 m becomes "45.7 km", 5400 s becomes "1:30 h", and 1234.6 m of climb rounds to
        // "1235 hm".
        month.setFitnessData(new FitnessData(1234.6, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 45678, 5400, 6000, 0, 0, 0));
        Vector<PeriodStatistic> months = new Vector<PeriodStatistic>();
        months.add(month);

        PeriodStatisticAdapter adapter = new PeriodStatisticAdapter(m_inflater);
        // With 4 as the second argument, the description "03" is shown as the month name with the
        // year.
        adapter.setData(months, 4);
        View row = adapter.getView(0, null, m_parent);
        assertEquals("März 2013", text(row, R.id.li_yearstats_starttime));
        // The two increaseLapCount calls give "2x".
        assertEquals("2x", text(row, R.id.li_yearstats_time));
        assertEquals("45.7 km", text(row, R.id.li_yearstats_distance));
        assertEquals("1:30 h", text(row, R.id.li_yearstats_duration));
        assertEquals("1235 hm", text(row, R.id.li_yearstats_altitude_up));

        month.setPeriodDescription("Woche 12");
        // With 3, the description is shown as it stands, followed by the year.
        adapter.setData(months, 3);
        assertEquals("Woche 12 2013", text(adapter.getView(0, null, m_parent), R.id.li_yearstats_starttime));
    }
}
