// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** Look of one series: colour, marker, line width and dash. */
public class XYSeriesRenderer {

    private int mColor = Color.BLUE;
    private PointStyle mPointStyle = PointStyle.POINT;
    private boolean mFillPoints;
    private float mLineWidth = 1;
    private BasicStroke mStroke;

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

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setStroke(BasicStroke stroke) {
        mStroke = stroke;
    }

    public BasicStroke getStroke() {
        return mStroke;
    }
}
