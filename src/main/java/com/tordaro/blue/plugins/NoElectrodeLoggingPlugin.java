/*
 * Answers the logging screen's electrode questions for a cap with no electrode. Pre-logging checks
 * pass. There is no y value, the axis runs from zero to zero with no labels, and no title or table
 * units are given. The constructor keeps the fragment, reads its view once and creates a helper.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class NoElectrodeLoggingPlugin implements ElectrodePluginFactory.LoggingPluginInterface {
    final private static String TAG = "NoElectrodeLoggingPlugin";
    private LogFragment mFragment;
    private View mView;

    protected TordaroHelper mHelper;

    public NoElectrodeLoggingPlugin(LogFragment fragment) {
        ZLog.INFO(TAG, "NoElectrodeLoggingPlugin constructor");
        mFragment = fragment;
        // The view is read once at construction, and it is null if the fragment has not created
        // its view yet.
        mView = mFragment.getView();

        mHelper = new TordaroHelper();
    }

    @Override
    public boolean doesPassPreLoggingChecks() {
        // Returns true for every call, while getNotReadyStringResource below still names the
        // electrode-required message.
        return true;
    }

    @Override
    public int getNotReadyStringResource() {
        return R.string.electrode_required;
    }

    @Override
    public Double getYAxisValue(Electrode electrode, Double calculated) {
        // Returns null for any electrode and any calculated value, even when the calculated value
        // is non-null.
        return null;
    }

    @Override
    public Double getMinYValue(ElectrodeDTO electrodeDTO, CalibrationDTO appliedCalibrationDTO) {
        // The minimum and maximum are both 0.0, which gives the y axis a span of zero.
        return 0.0;
    }

    @Override
    public Double getMaxYValue(ElectrodeDTO electrodeDTO, CalibrationDTO appliedCalibrationDTO) {
        return 0.0;
    }

    @Override
    public int getNumberOfYLabels() {
        // Zero y labels, consistent with the empty axis range.
        return 0;
    }

    @Override
    public String getYTitle(LogSessionDTO session) {
        return null;
    }

    @Override
    public String getPrimaryUnitsForTable(LogSessionDTO session) {
        return null;
    }
}
