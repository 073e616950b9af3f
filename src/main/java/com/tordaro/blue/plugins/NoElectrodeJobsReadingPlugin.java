/*
 * Supplies the job-reading dialog's electrode hooks for a cap with no electrode: no secondary
 * value is reported and no views are changed.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class NoElectrodeJobsReadingPlugin implements ElectrodePluginFactory.JobsReadingPluginInterface {
    final private static String TAG = "NoElectrodeJobsReadingPlugin";

    public NoElectrodeJobsReadingPlugin() {
        ZLog.INFO(TAG, "NoElectrodeJobsReadingPlugin constructor");
    }

    @Override
    public boolean hasSecondaryValue(Electrode forElectrode) {
        // Returns false for any argument, including null.
        return false;
    }

    @Override
    public void updateElectrodeSpecificViews(View dialogView, JobReadingDTO jobReadingDTO, Cap cap) {
        
    }
}
