// Stand-in for achartengine's GraphicalView: a View that draws its chart into its bounds.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.XYChart;

public class GraphicalView extends View {
    private final XYChart mChart;
    private final Paint mPaint = new Paint();

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        mChart = chart;
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No zoom, pan or touch handling as in achartengine: the chart is only drawn.
        mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
    }
}
