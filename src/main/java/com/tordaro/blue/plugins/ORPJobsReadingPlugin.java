/*
 * Adapts the job-reading dialog to an ORP electrode. A secondary value is reported only when the
 * electrode's DTO holds a zero reference, and the millivolt field is hidden for every reading. The
 * dialog is reached through the fragment's JobsViewInterface, which the constructor takes from the
 * fragment itself.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class ORPJobsReadingPlugin implements ElectrodePluginFactory.JobsReadingPluginInterface {
    final private static String TAG = "ORPJobsReadingPlugin";
    private JobFragment mFragment;
    private ElectrodePluginFactory.JobsViewInterface viewInterface;

    public ORPJobsReadingPlugin(JobFragment fragment) {
        mFragment = fragment;
        viewInterface = mFragment;
    }

    @Override
    public boolean hasSecondaryValue(Electrode electrode) {
        // A non-null zeroReference on the electrode's DTO means a secondary value is present. The
        // electrode must be non-null, since it is dereferenced without a check.
        return electrode.getDTO().zeroReference != null;
    }

    @Override
    public void updateElectrodeSpecificViews(View dialogView, JobReadingDTO jobReadingDTO, Cap cap) {
        // Millivolts are hidden for every reading, whatever the DTO or cap hold.
        viewInterface.hideMillivolts(dialogView);
    }
}
