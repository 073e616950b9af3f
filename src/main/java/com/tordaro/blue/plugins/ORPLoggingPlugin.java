/*
 * Supplies fixed chart and table settings for a logging screen. The Y axis runs from -200 to 200
 * with 20 labels, and readings are plotted unchanged. Both the table unit and the axis title are
 * "mV", and the pre-logging check always passes. The constructor keeps the fragment, its current
 * view, the cap id and a new helper.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class ORPLoggingPlugin implements ElectrodePluginFactory.LoggingPluginInterface {

    private static final String TAG = "ORPLoggingPlugin";

    private LogFragment mFragment;
    private View mView;
    private Long mCapId;

    protected TordaroHelper mHelper;


    public ORPLoggingPlugin(LogFragment fragment, Long capId) {
        ZLog.INFO(TAG, "ORPLoggingPlugin constructor");
        mFragment = fragment;
        // The view is read once here, so it is whatever the fragment holds at construction time.
        mView = fragment.getView();
        mCapId = capId;
        mHelper = new TordaroHelper();
    }


    /*
    * Y AXIS SCALING
    * */


    @Override
    public Double getMinYValue(ElectrodeDTO electrode, CalibrationDTO calibrationDTO) {
        // Both bounds are constants and ignore the electrode and calibration arguments, so every
        // session gets the same 400 mV span.
        return -200d;
    }


    @Override
    public Double getMaxYValue(ElectrodeDTO electrode, CalibrationDTO calibrationDTO) {
        return 200d;
    }


    @Override
    public int getNumberOfYLabels() {
        return 20;
    }


    @Override
    public Double getYAxisValue(Electrode electrode, Double value) {
        // Identity mapping: the value is returned as given, whatever the electrode.
        return value;
    }


    /*
    * GENERAL
    * */


    @Override
    public boolean doesPassPreLoggingChecks() {
        return true;
    }


    @Override
    public int getNotReadyStringResource() {
        // -1 is the not-ready resource, paired with doesPassPreLoggingChecks, which always returns
        // true here.
        return -1;
    }


    @Override
    public String getPrimaryUnitsForTable(LogSessionDTO logSessionDTO) {
        return "mV";
    }


    @Override
    public String getYTitle(LogSessionDTO logSessionDTO) {
        return "mV";
    }
}
