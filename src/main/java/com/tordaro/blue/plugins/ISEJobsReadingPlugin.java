/*
 * Adjusts each ISE job reading row by asking the hosting JobFragment, through its view interface,
 * to show the calibration date and hide the millivolt field.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class ISEJobsReadingPlugin implements ElectrodePluginFactory.JobsReadingPluginInterface {

	private static final String TAG = "ISEJobsReadingPlugin";

	private JobFragment mFragment;
	private ElectrodePluginFactory.JobsViewInterface viewInterface;

	public ISEJobsReadingPlugin(JobFragment fragment) {
		mFragment = fragment;
		// The fragment itself is the view callback, so JobFragment has to implement
		// JobsViewInterface for this assignment to compile.
		viewInterface = mFragment;
	}

	@Override
	public void updateElectrodeSpecificViews(View itemView, JobReadingDTO jrDTO, Cap cap) {
		viewInterface.updateCalibrationDate(itemView, jrDTO);
		viewInterface.hideMillivolts(itemView);
	}

	@Override
	public boolean hasSecondaryValue(Electrode electrode){
		// A secondary value exists only for a calibrated electrode.
		return electrode.isCalibrated();
	}
}
