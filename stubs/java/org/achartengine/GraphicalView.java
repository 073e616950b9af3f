// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.List;

/** The view that shows a chart. A drag pans it when the renderer allows panning. */
public class GraphicalView extends View {

    private final CombinedXYChart mChart;
    private final Paint mPaint = new Paint();
    private final List<PanListener> mPanListeners = new ArrayList<>();
    // Kept for the app's registration; this stand-in has no zoom buttons or pinch, so none fire.
    private final List<ZoomListener> mZoomListeners = new ArrayList<>();
    private float mLastX, mLastY;

    public GraphicalView(Context context, CombinedXYChart chart) {
        super(context);
        mChart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mChart.draw(canvas, getWidth(), getHeight(), mPaint);
    }

    /** Redraws with the current data and ranges; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        mZoomListeners.add(listener);
    }

    public void addPanListener(PanListener listener) {
        mPanListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer renderer = mChart.getRenderer();
        if (!renderer.isPanXEnabled() && !renderer.isPanYEnabled()) {
            return super.onTouchEvent(event);
        }
        // Only a one-finger drag is handled here, as a pan; the library also zooms on a pinch,
        // which this stub never does.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mChart.pan(event.getX() - mLastX, event.getY() - mLastY, renderer.isPanXEnabled(), renderer.isPanYEnabled())) {
                    for (PanListener listener : mPanListeners) {
                        listener.panApplied();
                    }
                    invalidate();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            default:
                return true;
        }
    }
}
