/*
 * Builds the detail pager for an ORP cap: five tabs in the order meter, QC check, logging, jobs
 * and alarms, with no calibration tab. The tabs are defined once in getFragmentsList, and getItem
 * indexes into a freshly built list on every call. getTabTitle derives each title from the type of
 * the fragment at that position, so titles follow the list order without a separate table. getCap
 * looks the cap up through the Bluetooth service helper by the stored id.
 */
package com.tordaro.blue.plugins;

import android.app.Fragment;
import android.content.Context;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.fragment.AlarmFragment;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.fragment.QCCheckFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class ORPCapDetailPagerAdapterPlugin implements ElectrodePluginFactory.CapDetailPagerAdapterPluginInterface {
    final private static String TAG = "ORPCapDetailPagerAdapterPluginInterface";
    private Long mCapId;

    protected TordaroHelper mHelper;

    public ORPCapDetailPagerAdapterPlugin(Long capId) {
        ZLog.INFO(TAG, "ORPCapDetailPagerAdapterPlugin constructor");
        mCapId = capId;
        mHelper = new TordaroHelper();
    }

    public Fragment getItem(int position) {
        // A new list of five fragments is created on each call and only one is returned. A
        // position outside 0 to 4 throws IndexOutOfBoundsException from List.get.
        return getFragmentsList().get(position);
    }

    public String getTabTitle(Context context, int position) {
        // Building a fragment just to test its type gives getTabTitle the same valid range as
        // getItem. For example, position 1 yields a QCCheckFragment and so the qc_check title.
        Fragment pager = getItem(position);
        if (pager instanceof LiveMeterFragment) {
            return context.getResources().getString(R.string.meter);
        } else if (pager instanceof QCCheckFragment) {
            return context.getResources().getString(R.string.qc_check);
        } else if (pager instanceof LogFragment) {
            return context.getResources().getString(R.string.logging);
        } else if (pager instanceof JobFragment) {
            return context.getResources().getString(R.string.jobs);
        } else if (pager instanceof AlarmFragment) {
            return context.getResources().getString(R.string.alarms);
        }
        // Reached only for a fragment type that is not in the chain above, and none of the current
        // list entries fall through to it.
        return null;
    }

    private List<Fragment> getFragmentsList() {
        List<Fragment> result = new ArrayList<>();
        result.add(LiveMeterFragment.newInstance(mCapId));
        result.add(QCCheckFragment.newInstance(mCapId));
        result.add(LogFragment.newInstance(mCapId, null));
        result.add(JobFragment.newInstance(mCapId));
        result.add(AlarmFragment.newInstance(mCapId));
        return result;
    }

    protected Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    public int getTabCount() {
        // Must match the size of the list built by getFragmentsList, and both are five.
        return 5;
    }
}
