/*
 * Tells the jobs screen that an ORP electrode is always ready, giving -1 in place of a not-ready
 * string resource. The constructor keeps the fragment, its current view and the cap id, and
 * creates a helper.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class ORPJobsPlugin implements ElectrodePluginFactory.JobsPluginInterface {
    final private static String TAG = "ORPJobsPlugin";
    private JobFragment mFragment;
    private View mView;
    private Long mCapId;

    protected TordaroHelper mHelper;

    public ORPJobsPlugin(JobFragment fragment, Long capId) {
        ZLog.INFO(TAG, "ORPJobsPlugin constructor");
        mFragment = fragment;
        // The view is read once here, and it is null if the fragment's view has not been created
        // yet.
        mView = mFragment.getView();
        mCapId = capId;

        mHelper = new TordaroHelper();
    }

    @Override
    public boolean isReady(Electrode electrode) {
        // Returns true for any electrode, including null, so the -1 resource below is never paired
        // with a not-ready result.
        return true;
    }

    @Override
    public int getNotReadyStringResource() {
        return -1;
    }
}
