/*
 * Tells the QC-check history screen that pH electrodes show value data. It keeps the fragment,
 * that fragment's view at construction and the cap id, and getCap resolves the cap by id through
 * the BTServiceHelper singleton each time it is called.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.fragment.QCCheckHistoryFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class PHQCCheckHistoryPlugin implements ElectrodePluginFactory.QCCheckHistoryPluginInterface {
    private static final String TAG = "PHQCCheckHistoryPlugin";
    private QCCheckHistoryFragment mFragment;
    protected TordaroHelper mHelper;
    private Long mCapId;
    private View mView;

    public PHQCCheckHistoryPlugin(QCCheckHistoryFragment fragment, Long capId) {
        ZLog.INFO(TAG, "PHQCCheckHistoryPlugin constructor");
        mFragment = fragment;
        mView = fragment.getView();
        mCapId = capId;
        mHelper = new TordaroHelper();
    }

    protected Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    @Override
    public boolean showValueData() {
        // Always true for pH, so measured values are listed in the history.
        return true;
    }
}
