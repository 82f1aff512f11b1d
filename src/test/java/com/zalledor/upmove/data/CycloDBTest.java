/*
 * Checks CycloDB's lap storage with its daily, last-lap, per-lap and weekly summaries, and how
 * FitnessData.addValues merges pulse extremes. Two laps inserted an hour and a minute ago are
 * summed into one activity whose lengths, climbs and net durations add up while the top speed is
 * the larger one. deleteAll then empties the lap list.
 */
package com.zalledor.upmove.data;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zalledor.upmove.data.api.FitnessData;

@RunWith(RobolectricTestRunner.class)
public class CycloDBTest {

    /**
     * Builds a lap in which only climb, top speed, length and durations vary. Descent is half the
     * climb, the second duration is 60 s longer than the first, and the last three pulse values
     * are zero.
     */
    private static FitnessData lap(double length, double up, double speedMax, int seconds) {
        return new FitnessData(up, up / 2, 900, 500, 10, 8, 5, 4, 3, speedMax, 20, length, seconds, seconds + 60, 0, 0, 0);
    }

    @Test
    public void lapsOfOneDayFormOneActivityWithItsStatistics() {
        CycloDB db = new CycloDB(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        assertTrue(db.insertLapProcedure(now - 3600000, lap(10000, 300, 40, 1800)));
        assertTrue(db.insertLapProcedure(now - 60000, lap(5000, 100, 55, 900)));

        FitnessData today = db.getTodaysFitnessData();
        assertEquals(15000, today.length, 0.001);
        assertEquals(400, today.elevationUp, 0.001);
        // The day's top speed is the larger of 40 and 55, not a sum.
        assertEquals(55, today.speedMax, 0.001);
        // 1800 + 900 seconds: net durations add up.
        assertEquals(2700, (int) today.durationNetto);

        assertEquals(5000, db.getLastLapFitnessData().length, 0.001);
        Vector<FitnessData> laps = db.getAllLapStatistics();
        assertEquals(2, laps.size());

        Vector<PeriodStatistic> weeks = db.getWeekStatistics();
        PeriodStatistic thisWeek = weeks.lastElement();
        // The week counts the two laps as one activity, yet its length still adds both.
        assertEquals(1, thisWeek.getLapCount());
        assertEquals(15000, thisWeek.getFitnessData().length, 0.001);

        db.deleteAll();
        assertEquals(0, db.getAllLapStatistics().size());
    }

    @Test
    public void summedLapsKeepTheirHighestAndLowestPulse() {
        FitnessData total = new FitnessData();
        total.addValues(new FitnessData(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 60, 60, 170, 95, 140));
        total.addValues(new FitnessData(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 60, 60, 150, 110, 130));
        // The maximum comes from the first lap's 170 over 150 and the minimum from its 95 under
        // 110, so the extremes are kept rather than summed.
        assertEquals(170, total.heartBeatsMax, 0);
        assertEquals(95, total.heartBeatsMin, 0);
    }
}
