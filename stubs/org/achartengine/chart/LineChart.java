// Stand-in for achartengine's LineChart: each series as a polyline.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class LineChart extends XYChart {
    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points) {
        // Straight segments only: no fill below the line as achartengine can draw.
        for (int k = 2; k < points.length; k += 2) {
            canvas.drawLine(points[k - 2], points[k - 1], points[k], points[k + 1], paint);
        }
    }
}
