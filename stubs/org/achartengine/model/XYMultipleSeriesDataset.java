// Stand-in for achartengine's XYMultipleSeriesDataset: the series of a chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized XYSeries[] getSeries() {
        return mSeries.toArray(new XYSeries[0]);
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }
}
