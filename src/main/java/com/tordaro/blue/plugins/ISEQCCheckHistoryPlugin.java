/*
 * Tells the QC check history screen that ISE checks have no value data to show. It also keeps the
 * fragment, its view and the cap id, and can fetch the current cap by id through the Bluetooth
 * service helper.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.fragment.QCCheckHistoryFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class ISEQCCheckHistoryPlugin implements ElectrodePluginFactory.QCCheckHistoryPluginInterface {

	private static final String TAG = "ISEQCCheckHistoryPlugin";

	private QCCheckHistoryFragment mFragment;
	private View mView;

	protected TordaroHelper mHelper;

	private Long mCapId;

	public ISEQCCheckHistoryPlugin(QCCheckHistoryFragment fragment, Long capId) {
		ZLog.INFO(TAG, "ISEQCCheckHistoryPlugin constructor");
		mFragment = fragment;
		mView = fragment.getView();
		mCapId = capId;
		mHelper = new TordaroHelper();
	}

	@Override
	public boolean showValueData() {
		return false;
	}

	protected Cap getCap() {
		// Returns a fresh lookup by id on every call rather than a stored Cap.
		return BTServiceHelper.getInstance().getCap(mCapId, false);
	}
}
