// Stand-in for achartengine's XYMultipleSeriesRenderer: what the chart draws with (ranges, colours, labels, titles).
// The chart here is drawn only, so zoom, pan, scroll and legend settings have nothing to switch.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
    private String mChartTitle = "", mXTitle = "", mYTitle = "";
    /**
     * All four bounds start at 0 here, whereas achartengine starts them unset and fits the axes to
     * the data until they are set.
     */
    private double mXMin, mXMax, mYMin, mYMax;
    private int mAxesColor = Color.LTGRAY, mLabelsColor = Color.LTGRAY;
    private int mBackgroundColor = Color.BLACK, mMarginsColor = Color.BLACK;
    private boolean mApplyBackgroundColor, mShowGrid;
    private int mXLabels = 5, mYLabels = 5;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER, mYLabelsAlign = Paint.Align.RIGHT;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.add(renderer); }
    public int getSeriesRendererCount() { return mRenderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }

    public void setChartTitle(String title) { mChartTitle = title; }
    public String getChartTitle() { return mChartTitle; }
    public void setXTitle(String title) { mXTitle = title; }
    public String getXTitle() { return mXTitle; }
    public void setYTitle(String title) { mYTitle = title; }
    public String getYTitle() { return mYTitle; }

    public void setXAxisMin(double min) { mXMin = min; }
    public double getXAxisMin() { return mXMin; }
    public void setXAxisMax(double max) { mXMax = max; }
    public double getXAxisMax() { return mXMax; }
    public void setYAxisMin(double min) { mYMin = min; }
    public double getYAxisMin() { return mYMin; }
    public void setYAxisMax(double max) { mYMax = max; }
    public double getYAxisMax() { return mYMax; }

    public void setAxesColor(int color) { mAxesColor = color; }
    public int getAxesColor() { return mAxesColor; }
    public void setLabelsColor(int color) { mLabelsColor = color; }
    public int getLabelsColor() { return mLabelsColor; }
    public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return mApplyBackgroundColor; }
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public int getBackgroundColor() { return mBackgroundColor; }
    public void setMarginsColor(int color) { mMarginsColor = color; }
    public int getMarginsColor() { return mMarginsColor; }

    public void setShowGrid(boolean showGrid) { mShowGrid = showGrid; }
    public boolean isShowGrid() { return mShowGrid; }
    public void setXLabels(int count) { mXLabels = count; }
    public int getXLabels() { return mXLabels; }
    public void setYLabels(int count) { mYLabels = count; }
    public int getYLabels() { return mYLabels; }
    public void setXLabelsAlign(Paint.Align align) { mXLabelsAlign = align; }
    public Paint.Align getXLabelsAlign() { return mXLabelsAlign; }
    public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return mYLabelsAlign; }

    /**
     * This and the four setters below drop their argument, whereas achartengine's renderer stores
     * each value and returns it from a matching getter.
     */
    public void setZoomButtonsVisible(boolean visible) { }
    public void setShowLegend(boolean show) { }
    public void setInScroll(boolean inScroll) { }
    public void setPanEnabled(boolean enabled) { }
    public void setZoomEnabled(boolean enabled) { }
}
