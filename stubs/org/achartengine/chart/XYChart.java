// Stand-in for achartengine's XYChart: background, grid, axes, labels and titles from the renderer; each series
// (as far as there are series renderers) scaled from the renderer's axis ranges into the plot area in its colour.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public abstract class XYChart {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** Draws one series given as x0, y0, x1, y1... in pixels. */
    protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points);

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        float t = paint.getTextSize();
        // Margins come from the text size alone; achartengine takes them from the renderer's
        // margins and draws a legend, which is never drawn here.
        float left = x + 3.5f * t, top = y + (r.getChartTitle().length() > 0 ? 2 : 1) * t;
        float right = x + width - t, bottom = y + height - 2.5f * t;
        // Axis ranges are used as the renderer holds them; achartengine fills unset ones from the
        // series' own minimum and maximum.
        double xMin = r.getXAxisMin(), yMin = r.getYAxisMin();
        double sx = (right - left) / range(xMin, r.getXAxisMax()), sy = (bottom - top) / range(yMin, r.getYAxisMax());
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setStrokeWidth(1);
        for (int i = 0; i <= r.getXLabels(); i++) {
            double v = xMin + i * range(xMin, r.getXAxisMax()) / Math.max(1, r.getXLabels());
            float px = (float) (left + (v - xMin) * sx);
            paint.setColor(r.getAxesColor());
            if (r.isShowGrid()) canvas.drawLine(px, top, px, bottom, paint);
            paint.setColor(r.getLabelsColor());
            paint.setTextAlign(r.getXLabelsAlign());
            canvas.drawText(label(v), px, bottom + t, paint);
        }
        for (int i = 0; i <= r.getYLabels(); i++) {
            double v = yMin + i * range(yMin, r.getYAxisMax()) / Math.max(1, r.getYLabels());
            float py = (float) (bottom - (v - yMin) * sy);
            paint.setColor(r.getAxesColor());
            if (r.isShowGrid()) canvas.drawLine(left, py, right, py, paint);
            paint.setColor(r.getLabelsColor());
            paint.setTextAlign(r.getYLabelsAlign());
            canvas.drawText(label(v), left - t / 4, py + t / 3, paint);
        }
        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setColor(r.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(r.getChartTitle(), (left + right) / 2, y + t, paint);
        canvas.drawText(r.getXTitle(), (left + right) / 2, bottom + 2.2f * t, paint);
        canvas.save();
        canvas.rotate(-90, x + t, (top + bottom) / 2);
        canvas.drawText(r.getYTitle(), x + t, (top + bottom) / 2, paint);
        canvas.restore();

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        paint.setStrokeWidth(2 * t / 12);
        int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            XYSeries series = mDataset.getSeries()[i];
            XYSeriesRenderer seriesRenderer = r.getSeriesRendererAt(i);
            float[] points = new float[2 * series.getItemCount()];
            for (int k = 0; k < series.getItemCount(); k++) {
                points[2 * k] = (float) (left + (series.getX(k) - xMin) * sx);
                points[2 * k + 1] = (float) (bottom - (series.getY(k) - yMin) * sy);
            }
            paint.setColor(seriesRenderer.getColor());
            drawSeries(canvas, paint, points);
            if (seriesRenderer.getPointStyle() == PointStyle.POINT) canvas.drawPoints(points, paint);
        }
        canvas.restore();
    }

    private static double range(double min, double max) {
        return max > min ? max - min : 1;
    }

    private static String label(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 10) / 10.0);
    }
}
