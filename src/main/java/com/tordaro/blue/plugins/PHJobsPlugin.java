/*
 * Gates job features on calibration. A job is ready only when the given electrode reports itself
 * calibrated, and the not-calibrated string is the message for the other case. The constructor
 * keeps the fragment, its view, the cap id and a new helper.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class PHJobsPlugin implements ElectrodePluginFactory.JobsPluginInterface{


    private static final String TAG = "PHJobsPlugin";

    private JobFragment mFragment;
    private View mView;
    private Long mCapId;

    protected TordaroHelper mHelper;


    public PHJobsPlugin(JobFragment fragment, Long capId) {
        ZLog.INFO(TAG, "PHJobsPlugin constructor");
        mFragment = fragment;
        mView = fragment.getView();
        mCapId = capId;
        mHelper = new TordaroHelper();
    }




    @Override
    public int getNotReadyStringResource() {
        return R.string.electrode_not_calibrated;
    }


    @Override
    public boolean isReady(Electrode electrode) {
        return electrode.isCalibrated();
    }
}
