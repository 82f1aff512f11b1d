// Stand-in for achartengine's XYSeriesRenderer: colour and point style of one series.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    /**
     * The defaults here are 0 and null, whereas achartengine's are blue and POINT.
     */
    private int mColor;
    private PointStyle mPointStyle;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    /** Points of style POINT have no inside to fill. */
    public void setFillPoints(boolean fill) {
    }
}
