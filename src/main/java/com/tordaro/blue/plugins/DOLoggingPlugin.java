/*
 * Supplies fixed settings for the logging chart and table. The Y range is always -10 to 200 with
 * 21 labels, and plotted values pass through unchanged. The Y title and the table's primary units
 * both come from the units of the log session's calibration. Pre-logging checks always pass.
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

public class DOLoggingPlugin
        implements ElectrodePluginFactory.LoggingPluginInterface
{
    private static final String TAG = "DOLoggingPlugin";

    protected TordaroHelper mHelper;
    private LogFragment mFragment;
    private View mView;
    private Long mCapId;

    public DOLoggingPlugin(final LogFragment fragment, final Long capId) {
        ZLog.INFO(TAG, "DOLoggingPlugin constructor");
        mFragment = fragment;
        mView = fragment.getView();
        mCapId = capId;

        mHelper = new TordaroHelper();
    }

    protected Cap getCap()
    {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }
    @Override
    public Double getMinYValue(ElectrodeDTO electrodeDTO, CalibrationDTO calibrationDTO)
    {
        // The range ignores both the electrode and the calibration arguments.
        return -10.0;
    }

    @Override
    public Double getMaxYValue(ElectrodeDTO electrodeDTO, CalibrationDTO calibrationDTO)
    {
        return 200.0;
    }

    @Override
    public String getYTitle(LogSessionDTO logSession)
    {
        // A null session is rejected with a NullPointerException before the units lookup.
        // getPrimaryUnitsForTable delegates here, so the same rule applies to it.
        if (logSession == null)
        {
            throw new NullPointerException();
        }

        return Electrode.getUnitsFromCalibration(logSession.calibration);
    }

    @Override
    public int getNumberOfYLabels()
    {
        return 21;
    }

    @Override
    public Double getYAxisValue(Electrode electrode, Double value)
    {
        return value;
    }

    @Override
    public String getPrimaryUnitsForTable(LogSessionDTO logSession)
    {
        return getYTitle(logSession);
    }

    @Override
    public boolean doesPassPreLoggingChecks()
    {
        return true;
    }

    @Override
    public int getNotReadyStringResource()
    {
        return R.string.electrode_not_calibrated;
    }
}
