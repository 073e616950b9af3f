/*
 * Decides whether an ISE electrode may be used for jobs: it is ready only once calibrated, and
 * otherwise the job screen shows the not-calibrated message.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class ISEJobsPlugin implements ElectrodePluginFactory.JobsPluginInterface {

	private static final String TAG = "ISEJobsPlugin";

	private JobFragment mFragment;
	private View mView;

	protected TordaroHelper mHelper;

	private Long mCapId;

	public ISEJobsPlugin(JobFragment fragment, Long capId) {
		ZLog.INFO(TAG, "ISEJobsPlugin constructor");
		mFragment = fragment;
		// Fragment.getView returns null until the fragment's view exists, so this holds whatever
		// view existed at construction time.
		mView = fragment.getView();
		mCapId = capId;
		mHelper = new TordaroHelper();
	}

	@Override
	public int getNotReadyStringResource() {
		// Pairs with isReady, since this message explains a false result there.
		return R.string.electrode_not_calibrated;
	}

	@Override
	public boolean isReady(Electrode electrode) {
		return electrode.isCalibrated();
	}
}
