/*
 * Maps the tab positions of a cap's detail pager to fragments and titles when the cap has no
 * electrode. There are six tabs in a fixed order: meter, calibration, QC, logging, jobs and
 * alarms, and each fragment is built for the stored cap id. getItem and getTabTitle use matching
 * switches, so position n gets the title of its own fragment, and getTabCount must stay equal to
 * the number of cases. getCap looks the cap up through the Bluetooth service helper singleton by
 * the same id.
 */
package com.tordaro.blue.plugins;

import android.app.Fragment;
import android.content.Context;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.fragment.AlarmFragment;
import com.tordaro.blue.fragment.BaseCapFragment;
import com.tordaro.blue.fragment.CalibrationFragment;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.fragment.QCCheckFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class NoElectrodeCapDetailPagerAdapterPlugin implements ElectrodePluginFactory.CapDetailPagerAdapterPluginInterface {
    final private static String TAG = "NoElectrodeCapDetailPagerAdapterPlugin";
    /**
     * Boxed id handed unchanged to each fragment's newInstance and to the cap lookup.
     */
    private Long mCapId;

    protected TordaroHelper mHelper;

    public NoElectrodeCapDetailPagerAdapterPlugin(Long capId) {
        ZLog.INFO(TAG, "NoElectrodeCapDetailPagerAdapterPlugin constructor");
        mCapId = capId;
        mHelper = new TordaroHelper();
    }

    public Fragment getItem(int position) {
        // A new fragment is built on each call rather than cached.
        BaseCapFragment fragment;

        switch (position) {
            case 0:
                fragment = LiveMeterFragment.newInstance(mCapId);
                break;
            case 1:
                fragment = CalibrationFragment.newInstance(mCapId);
                break;
            case 2:
                fragment = QCCheckFragment.newInstance(mCapId);
                break;
            case 3:
                // The logging tab is the only one whose factory takes a second argument, and it is
                // passed null here.
                fragment = LogFragment.newInstance(mCapId, null);
                break;
            case 4:
                fragment = JobFragment.newInstance(mCapId);
                break;
            case 5:
                fragment = AlarmFragment.newInstance(mCapId);
                break;
            // Any position outside 0 to 5, including negatives, falls back to a fresh live meter
            // fragment, matching the meter title that getTabTitle gives for the same positions.
            default:
                fragment = LiveMeterFragment.newInstance(mCapId);
                break;
        }

        return fragment;
    }

    public String getTabTitle(Context context, int position) {
        String result;

        // Cases mirror getItem one for one, so reordering tabs means changing both switches
        // together.
        switch (position) {
            case 0:
                result = context.getResources().getString(R.string.meter);
                break;
            case 1:
                result = context.getResources().getString(R.string.calibration);
                break;
            case 2:
                result = context.getResources().getString(R.string.qc);
                break;
            case 3:
                result = context.getResources().getString(R.string.logging);
                break;
            case 4:
                result = context.getResources().getString(R.string.jobs);
                break;
            case 5:
                result = context.getResources().getString(R.string.alarms);
                break;
            default:
                result = context.getResources().getString(R.string.meter);
                break;
        }

        return result;
    }

    protected Cap getCap() {
        // The cap is fetched from the service helper on each call, and the false flag is passed
        // through as is.
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    public int getTabCount() {
        // Must equal the number of switch cases above. A larger count would add extra meter tabs
        // through the default branches of both switches, for example a count of 7 makes position 6
        // a second live meter tab.
        return 6;
    }
}
