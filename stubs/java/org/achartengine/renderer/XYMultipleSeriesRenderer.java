// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Look and axis ranges of a whole chart. Ranges are kept per scale (a series draws on the scale
 * of its scale number); an unset bound (NaN) is taken from the data. The overloads without a
 * scale act on scale 0.
 */
public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private final double[] mXMin, mXMax, mYMin, mYMax;
    private final int[] mYLabelsColor;
    private final Paint.Align[] mYAxisAlign;
    private final String[] mYTitle;
    private double[] mPanLimits;
    private boolean mPanX = true, mPanY = true, mZoomX = true, mZoomY = true, mZoomButtonsVisible;
    private boolean mShowLegend = true, mShowGrid, mApplyBackgroundColor;
    private String mXTitle = "";
    private int mXLabels = 5, mYLabels = 5;
    private int mXLabelsColor = Color.LTGRAY, mAxesColor = Color.LTGRAY, mLabelsColor = Color.LTGRAY;
    private int mBackgroundColor = Color.BLACK, mMarginsColor = Color.TRANSPARENT;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private float mAxisTitleTextSize = 12, mChartTitleTextSize = 15, mLabelsTextSize = 10, mLegendTextSize = 12;
    private float mPointSize = 3;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        // Unset bounds are NaN in this stub, whereas achartengine marks an unset bound with its
        // own large sentinel value, so code that tests a bound for NaN behaves differently against
        // the library.
        mXMin = nanArray(scaleNumber);
        mXMax = nanArray(scaleNumber);
        mYMin = nanArray(scaleNumber);
        mYMax = nanArray(scaleNumber);
        mYLabelsColor = new int[scaleNumber];
        Arrays.fill(mYLabelsColor, Color.LTGRAY);
        mYAxisAlign = new Paint.Align[scaleNumber];
        Arrays.fill(mYAxisAlign, Paint.Align.LEFT);
        mYTitle = new String[scaleNumber];
        Arrays.fill(mYTitle, "");
    }

    private static double[] nanArray(int length) {
        double[] values = new double[length];
        Arrays.fill(values, Double.NaN);
        return values;
    }

    public int getScalesCount() { return mXMin.length; }

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) { mRenderers.add(index, renderer); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }
    public int getSeriesRendererCount() { return mRenderers.size(); }
    public void removeAllRenderers() { mRenderers.clear(); }

    public double getXAxisMin() { return mXMin[0]; }
    public double getXAxisMax() { return mXMax[0]; }
    public void setXAxisMin(double min) { mXMin[0] = min; }
    public void setXAxisMax(double max) { mXMax[0] = max; }
    public double getXAxisMin(int scale) { return mXMin[scale]; }
    public double getXAxisMax(int scale) { return mXMax[scale]; }
    public double getYAxisMin(int scale) { return mYMin[scale]; }
    public double getYAxisMax(int scale) { return mYMax[scale]; }
    public void setXAxisMin(double min, int scale) { mXMin[scale] = min; }
    public void setXAxisMax(double max, int scale) { mXMax[scale] = max; }
    public void setYAxisMin(double min, int scale) { mYMin[scale] = min; }
    public void setYAxisMax(double max, int scale) { mYMax[scale] = max; }

    /** {xMin, xMax, yMin, yMax} that panning may not pass. */
    public void setPanLimits(double[] limits) { mPanLimits = limits; }
    public double[] getPanLimits() { return mPanLimits; }
    public void setPanEnabled(boolean x, boolean y) { mPanX = x; mPanY = y; }
    public boolean isPanXEnabled() { return mPanX; }
    public boolean isPanYEnabled() { return mPanY; }
    /**
     * The zoom flags are only stored, since nothing in this stub zooms, whereas achartengine lets
     * the chart view zoom by pinch or buttons when they are enabled.
     */
    public void setZoomEnabled(boolean x, boolean y) { mZoomX = x; mZoomY = y; }
    public void setZoomButtonsVisible(boolean visible) { mZoomButtonsVisible = visible; }
    /**
     * The flag is kept but never read, so no legend appears here, unlike achartengine.
     */
    public void setShowLegend(boolean show) { mShowLegend = show; }
    public void setShowGrid(boolean show) { mShowGrid = show; }
    public boolean isShowGrid() { return mShowGrid; }

    public void setXTitle(String title) { mXTitle = title; }
    public String getXTitle() { return mXTitle; }
    public void setYTitle(String title) { mYTitle[0] = title; }
    public void setYTitle(String title, int scale) { mYTitle[scale] = title; }
    public String getYTitle(int scale) { return mYTitle[scale]; }
    public void setXLabels(int count) { mXLabels = count; }
    public int getXLabels() { return mXLabels; }
    public void setYLabels(int count) { mYLabels = count; }
    public int getYLabels() { return mYLabels; }
    public void setXLabelsColor(int color) { mXLabelsColor = color; }
    public int getXLabelsColor() { return mXLabelsColor; }
    public void setYLabelsColor(int scale, int color) { mYLabelsColor[scale] = color; }
    public int getYLabelsColor(int scale) { return mYLabelsColor[scale]; }
    public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return mYLabelsAlign; }
    public void setYAxisAlign(Paint.Align align, int scale) { mYAxisAlign[scale] = align; }
    public Paint.Align getYAxisAlign(int scale) { return mYAxisAlign[scale]; }

    public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
    public float getAxisTitleTextSize() { return mAxisTitleTextSize; }
    public void setChartTitleTextSize(float size) { mChartTitleTextSize = size; }
    public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
    public float getLabelsTextSize() { return mLabelsTextSize; }
    public void setLegendTextSize(float size) { mLegendTextSize = size; }
    public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return mApplyBackgroundColor; }
    public void setBackgroundColor(int color) { mBackgroundColor = color; }
    public int getBackgroundColor() { return mBackgroundColor; }
    public void setMarginsColor(int color) { mMarginsColor = color; }
    public int getMarginsColor() { return mMarginsColor; }
    public void setPointSize(float size) { mPointSize = size; }
    public float getPointSize() { return mPointSize; }
    public void setAxesColor(int color) { mAxesColor = color; }
    public int getAxesColor() { return mAxesColor; }
    public void setLabelsColor(int color) { mLabelsColor = color; }
    public int getLabelsColor() { return mLabelsColor; }
}
