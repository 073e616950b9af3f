/*
 * Gates the jobs feature on calibration: jobs are ready only when the given electrode reports
 * itself calibrated, and otherwise the not-calibrated message resource is used.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class DOJobsPlugin implements ElectrodePluginFactory.JobsPluginInterface {

    private static final String TAG = "DOJobsPlugin";

    private JobFragment mFragment;
    private View mView;
    private Long mCapId;

    protected TordaroHelper mHelper;

    /**
     * The fragment's view is read once here, so mView is null if the fragment has not yet created
     * its view.
     */
    public DOJobsPlugin(JobFragment fragment, Long capId) {
        ZLog.INFO(TAG, "DOJobsPlugin constructor");
        this.mFragment = fragment;
        this.mView = mFragment.getView();
        this.mCapId = capId;

        this.mHelper = new TordaroHelper();
    }

    @Override
    public boolean isReady(Electrode electrode) {
        return electrode.isCalibrated();
    }

    /**
     *
     * @return R.string.electrode_not_calibrated
     */
    @Override
    public int getNotReadyStringResource() {
        return R.string.electrode_not_calibrated;
    }

}
