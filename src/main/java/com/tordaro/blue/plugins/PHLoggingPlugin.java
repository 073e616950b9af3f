/*
 * Supplies the pH-specific settings a logging screen asks of its electrode plugin. The chart has a
 * fixed range of -1 to 15 with 16 Y labels, "pH" is used as both the axis title and the table
 * unit, and readings go to the axis unchanged. The constructor keeps the hosting fragment, that
 * fragment's view as it is at that moment, and the cap id. getCap looks the cap up through the
 * BTServiceHelper singleton on each call.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class PHLoggingPlugin implements ElectrodePluginFactory.LoggingPluginInterface {
    private static final String TAG = "PHLoggingPlugin";
    private LogFragment mFragment;
    protected TordaroHelper mHelper;
    private Long mCapId;
    private View mView;

    public PHLoggingPlugin(LogFragment fragment, Long capId) {
        ZLog.INFO(TAG, "PHLoggingPlugin constructor");
        mFragment = fragment;
        mView = fragment.getView();
        mCapId = capId;
        mHelper = new TordaroHelper();
    }

    @Override
    public Double getMinYValue(ElectrodeDTO electrode, CalibrationDTO calibration) {
        // The range ignores the electrode and calibration, and -1 to 15 leaves one unit of margin
        // on each side of 0 to 14.
        return -1.0;
    }

    @Override
    public Double getMaxYValue(ElectrodeDTO electrode, CalibrationDTO calibration) {
        return 15.0;
    }

    protected Cap getCap() {
        // The cap is resolved anew on every call from the stored id, so no cap reference is held
        // between calls.
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    @Override
    public boolean doesPassPreLoggingChecks() {
        // pH logging sets no pre-logging condition here, so this always reports that the checks
        // pass.
        return true;
    }

    @Override
    public int getNotReadyStringResource() {
        return R.string.electrode_not_calibrated;
    }

    @Override
    public int getNumberOfYLabels() {
        // Sixteen labels across the 16-unit span from -1 to 15 allows one label per pH unit.
        return 16;
    }

    @Override
    public String getPrimaryUnitsForTable(LogSessionDTO session) {
        return "pH";
    }

    @Override
    public Double getYAxisValue(Electrode electrode, Double y) {
        // Readings are already in pH, so the raw value is returned and the electrode is not
        // consulted.
        return y;
    }

    @Override
    public String getYTitle(LogSessionDTO session) {
        return "pH";
    }
}
