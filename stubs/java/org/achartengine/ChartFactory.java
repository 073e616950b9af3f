// Stand-in for the achartengine chart library, which no registry serves; written for this project
// from its callers (only the members the app uses).
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /** A view drawing each series of the dataset as the type its chart definition gives it. */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, CombinedXYChart.XYCombinedChartDef[] types) {
        return new GraphicalView(context, new CombinedXYChart(dataset, renderer, types));
    }
}
