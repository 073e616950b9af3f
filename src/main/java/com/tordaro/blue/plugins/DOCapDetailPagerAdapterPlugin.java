/*
 * Supplies the five tabs of the cap detail pager at positions 0 to 4: meter, calibration, logging,
 * jobs and alarms. Each fragment is created for the cap id passed at construction. getItem and
 * getTabTitle both rebuild the whole fragment list on every call.
 */
package com.tordaro.blue.plugins;

import android.app.Fragment;
import android.content.Context;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.fragment.AlarmFragment;
import com.tordaro.blue.fragment.CalibrationFragment;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class DOCapDetailPagerAdapterPlugin implements ElectrodePluginFactory.CapDetailPagerAdapterPluginInterface {

    private static final String TAG = "DOCapDetailPagerAdapterPluginInterface";

    private Long mCapId;

    protected TordaroHelper mHelper;

    public DOCapDetailPagerAdapterPlugin(Long capId) {
        ZLog.INFO(TAG, "DOCapDetailPagerAdapterPlugin constructor");
        this.mCapId = capId;
        this.mHelper = new TordaroHelper();
    }

    @Override
    public Fragment getItem(int position) {

        // Each call creates five new fragment instances and returns one of them, so callers get a
        // fresh fragment every time. A position outside 0 to 4 throws IndexOutOfBoundsException.
        return getFragmentsList().get(position);

    }

    @Override
    public int getTabCount() {
        // Must equal the number of fragments added in getFragmentsList.
        return 5;
    }

    @Override
    public String getTabTitle(Context context, int position) {

        // The title is chosen by the type of a newly built fragment at that position; a type with
        // no matching branch would leave the title null.
        Fragment fragment = getItem(position);
        String tabTitle = null;

        if (fragment instanceof LiveMeterFragment) {
            tabTitle = context.getResources().getString(R.string.meter);
        } else if (fragment instanceof CalibrationFragment) {
            tabTitle = context.getResources().getString(R.string.calibration);
        } else if (fragment instanceof LogFragment) {
            tabTitle = context.getResources().getString(R.string.logging);
        } else if (fragment instanceof JobFragment) {
            tabTitle = context.getResources().getString(R.string.jobs);
        } else if (fragment instanceof AlarmFragment) {
            tabTitle = context.getResources().getString(R.string.alarms);
        }

        return tabTitle;

    }

    private List<Fragment> getFragmentsList() {
        List<Fragment> fragments = new ArrayList<>();

        fragments.add(LiveMeterFragment.newInstance(mCapId));
        fragments.add(CalibrationFragment.newInstance(mCapId));

        fragments.add(LogFragment.newInstance(mCapId, null));

        fragments.add(JobFragment.newInstance(mCapId));
        fragments.add(AlarmFragment.newInstance(mCapId));

        return fragments;
    }

    /**
     * Fetches the cap by id from the Bluetooth service helper on every call.
     */
    protected Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

}
