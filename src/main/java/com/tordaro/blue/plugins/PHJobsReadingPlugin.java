/*
 * Handles pH job readings. It reports a secondary value for every electrode, and it updates each
 * reading's view by calling back into the fragment.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class PHJobsReadingPlugin implements ElectrodePluginFactory.JobsReadingPluginInterface {


    private static final String TAG = "PHJobsReadingPlugin";

    private JobFragment mFragment;
    private ElectrodePluginFactory.JobsViewInterface viewInterface;


    public PHJobsReadingPlugin(JobFragment fragment) {
        ZLog.INFO(TAG, "PHJobsReadingPlugin constructor");
        mFragment = fragment;
        // The same fragment is kept twice, once as JobFragment and once as the view callback.
        // JobFragment must implement JobsViewInterface for this to compile.
        viewInterface = fragment;
    }



    /*
    * GENERAL
    * */


    @Override
    public boolean hasSecondaryValue(Electrode electrode) {
        return true;
    }


    @Override
    public void updateElectrodeSpecificViews(View view, JobReadingDTO jobReading, Cap cap) {
        // The calibration date is shown and the millivolt field is hidden; jobReading supplies the
        // date, and the cap argument is not read.
        viewInterface.updateCalibrationDate(view, jobReading);
        viewInterface.hideMillivolts(view);
    }
}
