/*
 * Reports any ORP cap as ready for alarms, and gives -1 in place of a not-ready string resource.
 */
package com.tordaro.blue.plugins;

import com.tordaro.blue.Cap;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class ORPAlarmsPlugin implements ElectrodePluginFactory.AlarmsPluginInterface {
    final private static String TAG = "ORPAlarmsPlugin";

    @Override
    public boolean isReady(Cap cap) {
        return true;
    }

    @Override
    public int getNotReadyStringResource() {
        return -1;
    }
}
