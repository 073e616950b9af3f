/*
 * Lets alarms be set only once the cap's electrode is calibrated, and names the not-calibrated
 * message for the other case.
 */
package com.tordaro.blue.plugins;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class PHAlarmsPlugin implements ElectrodePluginFactory.AlarmsPluginInterface {


    private static final String TAG = "PHAlarmsPlugin";


    @Override
    public boolean isReady(Cap cap) {
        return cap.getElectrode().isCalibrated();
    }


    @Override
    public int getNotReadyStringResource() {
        return R.string.electrode_not_calibrated;
    }

}
