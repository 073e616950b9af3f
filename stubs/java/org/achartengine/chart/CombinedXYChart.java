// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws every series of the dataset as a line or as points, as its chart definition says, each
 * against the x and y range of its own scale, with axes, labels, titles and an optional grid.
 */
public class CombinedXYChart {

    /** Which series ("Line" or "Scatter") a type applies to, by index in the dataset. */
    public static class XYCombinedChartDef {
        private final String mType;
        private final int[] mSeriesIndex;

        public XYCombinedChartDef(String type, int... seriesIndex) {
            mType = type;
            mSeriesIndex = seriesIndex;
        }

        public String getType() {
            return mType;
        }

        public int[] getSeriesIndex() {
            return mSeriesIndex;
        }
    }

    private static final int GRID_ALPHA = 0x50;
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final XYCombinedChartDef[] mChartDefs;
    private final Rect mPlot = new Rect();
    private double[] mXMin, mXMax, mYMin, mYMax;

    public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, XYCombinedChartDef[] chartDefs) {
        mDataset = dataset;
        mRenderer = renderer;
        mChartDefs = chartDefs;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * This stub draws no legend, even though the renderer's legend flag defaults to on;
     * achartengine draws a legend for the series when the legend is shown.
     */
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        int scales = r.getScalesCount();
        computeRanges(scales);
        float labelSize = r.getLabelsTextSize();
        float titleSize = r.getAxisTitleTextSize();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(labelSize);

        // Label texts first, so the side margins fit the widest of them.
        List<List<Double>> yTicks = new ArrayList<>();
        List<List<String>> yTexts = new ArrayList<>();
        float leftWidth = 0, rightWidth = 0;
        boolean left = false, right = false, leftTitle = false, rightTitle = false;
        for (int s = 0; s < scales; s++) {
            List<Double> ticks = ticks(mYMin[s], mYMax[s], r.getYLabels());
            List<String> texts = format(ticks);
            yTicks.add(ticks);
            yTexts.add(texts);
            float widest = 0;
            for (String text : texts) {
                widest = Math.max(widest, paint.measureText(text));
            }
            boolean onRight = r.getYAxisAlign(s) == Paint.Align.RIGHT;
            boolean titled = r.getYTitle(s).length() > 0;
            if (onRight) {
                right = true;
                rightTitle |= titled;
                rightWidth = Math.max(rightWidth, widest);
            } else {
                left = true;
                leftTitle |= titled;
                leftWidth = Math.max(leftWidth, widest);
            }
        }
        float gap = labelSize / 2;
        int marginLeft = (int) (gap + (left ? leftWidth + gap : 0) + (leftTitle ? titleSize * 1.5f : 0));
        int marginRight = (int) (gap + (right ? rightWidth + gap : 0) + (rightTitle ? titleSize * 1.5f : 0));
        int marginBottom = (int) (labelSize * 2 + (r.getXTitle().length() > 0 ? titleSize * 1.5f : 0));
        mPlot.set(marginLeft, (int) labelSize, width - marginRight, height - marginBottom);
        if (mPlot.width() <= 0 || mPlot.height() <= 0) {
            return;
        }

        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getMarginsColor());
            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(mPlot, paint);
        }

        List<Double> xTicks = ticks(mXMin[0], mXMax[0], r.getXLabels());
        if (r.isShowGrid()) {
            paint.setColor(r.getAxesColor());
            paint.setAlpha(GRID_ALPHA);
            paint.setStrokeWidth(1);
            for (double x : xTicks) {
                canvas.drawLine(px(0, x), mPlot.top, px(0, x), mPlot.bottom, paint);
            }
            for (double y : yTicks.get(0)) {
                canvas.drawLine(mPlot.left, py(0, y), mPlot.right, py(0, y), paint);
            }
        }

        canvas.save();
        canvas.clipRect(mPlot);
        for (XYCombinedChartDef def : mChartDefs) {
            // Any type other than "Scatter", such as "Bar", is drawn here as a line, whereas
            // achartengine draws each combined chart type in its own way.
            boolean scatter = "Scatter".equals(def.getType());
            for (int index : def.getSeriesIndex()) {
                if (index < mDataset.getSeriesCount() && index < r.getSeriesRendererCount()) {
                    drawSeries(canvas, paint, mDataset.getSeriesAt(index), r.getSeriesRendererAt(index), scatter);
                }
            }
        }
        canvas.restore();

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(r.getAxesColor());
        paint.setStrokeWidth(1);
        canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, paint);
        if (left || !right) {
            canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, paint);
        }
        if (right) {
            canvas.drawLine(mPlot.right, mPlot.top, mPlot.right, mPlot.bottom, paint);
        }

        paint.setTextSize(labelSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(r.getXLabelsColor());
        List<String> xTexts = format(xTicks);
        for (int i = 0; i < xTicks.size(); i++) {
            canvas.drawText(xTexts.get(i), px(0, xTicks.get(i)), mPlot.bottom + labelSize * 1.5f, paint);
        }
        Paint.Align align = r.getYLabelsAlign();
        paint.setTextAlign(align);
        for (int s = 0; s < scales; s++) {
            boolean onRight = r.getYAxisAlign(s) == Paint.Align.RIGHT;
            float start = onRight ? mPlot.right + gap : mPlot.left - gap - leftWidth;
            float end = onRight ? start + rightWidth : mPlot.left - gap;
            float x = align == Paint.Align.LEFT ? start : align == Paint.Align.RIGHT ? end : (start + end) / 2;
            paint.setColor(r.getYLabelsColor(s));
            for (int i = 0; i < yTicks.get(s).size(); i++) {
                canvas.drawText(yTexts.get(s).get(i), x, py(s, yTicks.get(s).get(i)) + labelSize / 3, paint);
            }
        }

        paint.setTextSize(titleSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(r.getLabelsColor());
        canvas.drawText(r.getXTitle(), mPlot.centerX(), height - titleSize / 2, paint);
        for (int s = 0; s < scales; s++) {
            if (r.getYTitle(s).length() > 0) {
                boolean onRight = r.getYAxisAlign(s) == Paint.Align.RIGHT;
                float x = onRight ? width - titleSize / 2 : titleSize;
                canvas.save();
                canvas.rotate(onRight ? 90 : -90, x, mPlot.centerY());
                canvas.drawText(r.getYTitle(s), x, mPlot.centerY(), paint);
                canvas.restore();
            }
        }
    }

    private void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer sr, boolean scatter) {
        int s = series.getScaleNumber();
        int count = series.getItemCount();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(sr.getColor());
        if (!scatter && count > 1) {
            Path path = new Path();
            path.moveTo(px(s, series.getX(0)), py(s, series.getY(0)));
            for (int i = 1; i < count; i++) {
                path.lineTo(px(s, series.getX(i)), py(s, series.getY(i)));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sr.getLineWidth());
            if (sr.getStroke() != null) {
                paint.setPathEffect(new DashPathEffect(sr.getStroke().getIntervals(), 0));
            }
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
        }
        if (scatter || sr.getPointStyle() != PointStyle.POINT) {
            float half = mRenderer.getPointSize();
            paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(sr.getPointStyle() == PointStyle.POINT ? half : 1);
            for (int i = 0; i < count; i++) {
                float x = px(s, series.getX(i));
                float y = py(s, series.getY(i));
                if (sr.getPointStyle() == PointStyle.SQUARE) {
                    canvas.drawRect(x - half, y - half, x + half, y + half, paint);
                } else {
                    canvas.drawPoint(x, y, paint);
                }
            }
        }
    }

    /** Set ranges as they are; unset bounds from the data of the scale's series (0..1 without data). */
    private void computeRanges(int scales) {
        mXMin = new double[scales];
        mXMax = new double[scales];
        mYMin = new double[scales];
        mYMax = new double[scales];
        for (int s = 0; s < scales; s++) {
            double[] data = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
            for (int i = 0; i < mDataset.getSeriesCount(); i++) {
                XYSeries series = mDataset.getSeriesAt(i);
                if (series.getScaleNumber() == s) {
                    for (int j = 0; j < series.getItemCount(); j++) {
                        data[0] = minOf(data[0], series.getX(j));
                        data[1] = -minOf(-data[1], -series.getX(j));
                        data[2] = minOf(data[2], series.getY(j));
                        data[3] = -minOf(-data[3], -series.getY(j));
                    }
                }
            }
            double[] x = range(mRenderer.getXAxisMin(s), mRenderer.getXAxisMax(s), data[0], data[1]);
            double[] y = range(mRenderer.getYAxisMin(s), mRenderer.getYAxisMax(s), data[2], data[3]);
            mXMin[s] = x[0];
            mXMax[s] = x[1];
            mYMin[s] = y[0];
            mYMax[s] = y[1];
        }
    }

    private static double minOf(double current, double value) {
        return Double.isNaN(current) || value < current ? value : current;
    }

    private static double[] range(double setMin, double setMax, double dataMin, double dataMax) {
        double min = !Double.isNaN(setMin) ? setMin : !Double.isNaN(dataMin) ? dataMin : 0;
        double max = !Double.isNaN(setMax) ? setMax : !Double.isNaN(dataMax) ? dataMax : min + 1;
        if (max <= min) {
            max = min + 1;
        }
        return new double[] { min, max };
    }

    private float px(int scale, double x) {
        return mPlot.left + (float) ((x - mXMin[scale]) / (mXMax[scale] - mXMin[scale]) * mPlot.width());
    }

    private float py(int scale, double y) {
        return mPlot.bottom - (float) ((y - mYMin[scale]) / (mYMax[scale] - mYMin[scale]) * mPlot.height());
    }

    /** About count round-numbered values between min and max. */
    private static List<Double> ticks(double min, double max, int count) {
        List<Double> ticks = new ArrayList<>();
        if (count <= 0) {
            return ticks;
        }
        double raw = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        double step = (n < 1.5 ? 1 : n < 3 ? 2 : n < 7 ? 5 : 10) * magnitude;
        for (long i = (long) Math.ceil(min / step); i * step <= max + step * 1e-9; i++) {
            ticks.add(i * step);
        }
        return ticks;
    }

    private static List<String> format(List<Double> ticks) {
        List<String> texts = new ArrayList<>();
        double step = ticks.size() > 1 ? ticks.get(1) - ticks.get(0) : 1;
        int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step) - 1e-9);
        for (double value : ticks) {
            texts.add(String.format("%." + decimals + "f", value));
        }
        return texts;
    }

    /**
     * Moves the ranges of every scale by a drag of dx, dy pixels (as last drawn), kept inside the
     * renderer's pan limits. Returns false before the first draw.
     */
    public boolean pan(float dx, float dy, boolean panX, boolean panY) {
        if (mXMin == null || mPlot.width() <= 0 || mPlot.height() <= 0) {
            return false;
        }
        double[] limits = mRenderer.getPanLimits();
        for (int s = 0; s < mXMin.length; s++) {
            if (panX) {
                double[] x = shift(mXMin[s], mXMax[s], -dx * (mXMax[s] - mXMin[s]) / mPlot.width(), limits, 0);
                mRenderer.setXAxisMin(x[0], s);
                mRenderer.setXAxisMax(x[1], s);
            }
            if (panY) {
                double[] y = shift(mYMin[s], mYMax[s], dy * (mYMax[s] - mYMin[s]) / mPlot.height(), limits, 2);
                mRenderer.setYAxisMin(y[0], s);
                mRenderer.setYAxisMax(y[1], s);
            }
        }
        return true;
    }

    private static double[] shift(double min, double max, double delta, double[] limits, int at) {
        if (limits != null && limits.length > at + 1) {
            if (min + delta < limits[at]) {
                delta = limits[at] - min;
            }
            if (max + delta > limits[at + 1]) {
                delta = Math.max(limits[at + 1] - max, limits[at] - min);
            }
        }
        return new double[] { min + delta, max + delta };
    }
}
