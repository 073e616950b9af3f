/*
 * Blocks the alarms screen outright: isReady always returns false, and the not-ready message is
 * the electrode-required string.
 */
package com.tordaro.blue.plugins;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class NoElectrodeAlarmsPlugin implements ElectrodePluginFactory.AlarmsPluginInterface {

	private static final String TAG = "NoElectrodeAlarmsPlugin";

	@Override
	public boolean isReady(Cap cap) {
		return false;
	}

	@Override
	public int getNotReadyStringResource() {
		return R.string.electrode_required;
	}
}
