/*
 * Allows alarms only when the cap's electrode is calibrated, and gives the not-calibrated string
 * as the reason otherwise.
 */
package com.tordaro.blue.plugins;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class ISEAlarmsPlugin
        implements ElectrodePluginFactory.AlarmsPluginInterface
{
    private static final String TAG = "ISEAlarmsPlugin";


    @Override
    public boolean isReady(Cap cap)
    {
        return cap.getElectrode().isCalibrated();
    }

    @Override
    public int getNotReadyStringResource()
    {
        return R.string.electrode_not_calibrated;
    }
}
