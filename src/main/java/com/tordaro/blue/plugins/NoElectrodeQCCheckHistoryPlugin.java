/*
 * Tells the QC check history screen not to show value data for a cap with no electrode. The
 * constructor keeps the fragment, reads its view once (null if the view is not created yet) and
 * creates a helper.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.fragment.QCCheckHistoryFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class NoElectrodeQCCheckHistoryPlugin implements ElectrodePluginFactory.QCCheckHistoryPluginInterface {
    final private static String TAG = "NoElectrodeQCCheckHistoryPlugin";
    private QCCheckHistoryFragment mFragment;
    private View mView;

    protected TordaroHelper mHelper;

    public NoElectrodeQCCheckHistoryPlugin(QCCheckHistoryFragment fragment) {
        ZLog.INFO(TAG, "NoElectrodeQCCheckHistoryPlugin constructor");
        mFragment = fragment;
        mView = mFragment.getView();

        mHelper = new TordaroHelper();
    }

    @Override
    public boolean showValueData() {
        // Returns false on every call, without consulting the fragment or the view.
        return false;
    }
}
