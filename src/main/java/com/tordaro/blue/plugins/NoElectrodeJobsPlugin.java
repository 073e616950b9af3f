/*
 * Tells the jobs screen that a cap with no electrode is never ready for jobs, and which string
 * explains why. The constructor keeps the fragment, its current view and the cap id, and creates a
 * new helper.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class NoElectrodeJobsPlugin implements ElectrodePluginFactory.JobsPluginInterface {
    final private static String TAG = "NoElectrodeJobsPlugin";
    private JobFragment mFragment;
    private View mView;
    private Long mCapId;

    protected TordaroHelper mHelper;

    public NoElectrodeJobsPlugin(JobFragment fragment, Long capId) {
        ZLog.INFO(TAG, "NoElectrodeJobsPlugin constructor");
        mFragment = fragment;
        // getView() is read once here, so the view is whatever the fragment holds at construction
        // time, and it is null if the fragment's view has not been created yet.
        mView = mFragment.getView();
        mCapId = capId;

        mHelper = new TordaroHelper();
    }

    @Override
    public boolean isReady(Electrode electrode) {
        // Returns false for any electrode, including null, so the electrode-required string below
        // is the not-ready message on every call.
        return false;
    }

    @Override
    public int getNotReadyStringResource() {
        return R.string.electrode_required;
    }
}
