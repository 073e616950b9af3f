/*
 * Gates alarms on calibration: isReady holds only when the cap's electrode reports itself
 * calibrated, and otherwise callers are given the not-calibrated message resource.
 */
package com.tordaro.blue.plugins;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class DOAlarmsPlugin implements ElectrodePluginFactory.AlarmsPluginInterface {

    private static final String TAG = "DOAlarmsPlugin";

    public DOAlarmsPlugin() {
    }

    public boolean isReady(Cap cap) {
        return cap.getElectrode().isCalibrated();
    }

    public int getNotReadyStringResource() {
        return R.string.electrode_not_calibrated;
    }

}
