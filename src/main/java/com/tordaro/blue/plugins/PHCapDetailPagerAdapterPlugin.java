/*
 * Defines the six tabs of a pH cap's detail pager and builds the fragment and title for each
 * position. getItem and getTabTitle share one order: meter, calibration, QC, logging, jobs and
 * alarms. Both fall back to the meter entry for any position outside 0 to 5. getItem creates a new
 * fragment for the stored cap id on every call.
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

public class PHCapDetailPagerAdapterPlugin implements ElectrodePluginFactory.CapDetailPagerAdapterPluginInterface {

    private static final String TAG = "PHCapDetailPagerAdapterPluginInterface";

    private Long mCapId;

    protected TordaroHelper mHelper;


    public PHCapDetailPagerAdapterPlugin(Long capId) {
        ZLog.INFO(TAG, "PHCapDetailPagerAdapterPlugin constructor");
        mCapId = capId;
        mHelper = new TordaroHelper();
    }


    @Override
    public int getTabCount() {
        // This count must match the cases in getItem and getTabTitle. A higher count without new
        // cases would add extra meter tabs through the default branches.
        return 6;
    }


    @Override
    public Fragment getItem(int position) {
        BaseCapFragment frag = null;
        switch (position) {
            case 0: {
                frag = LiveMeterFragment.newInstance(mCapId);
                break;
            }
            case 1: {
                frag = CalibrationFragment.newInstance(mCapId);
                break;
            }
            case 2: {
                frag = QCCheckFragment.newInstance(mCapId);
                break;
            }
            case 3: {
                // The logging tab opens with null as its second argument.
                frag = LogFragment.newInstance(mCapId, null);
                break;
            }
            case 4: {
                frag = JobFragment.newInstance(mCapId);
                break;
            }
            case 5: {
                frag = AlarmFragment.newInstance(mCapId);
                break;
            }
            default: {
                // Out-of-range positions, negative or above 5, give another live meter fragment
                // rather than null.
                frag = LiveMeterFragment.newInstance(mCapId);
            }
        }
        return frag;
    }


    @Override
    public String getTabTitle(Context context, int position) {
        String title = null;
        switch (position) {
            case 0: {
                // Titles come from the given context's resources, so they follow its locale.
                title = context.getResources().getString(R.string.meter);
                break;
            }
            case 1: {
                title = context.getResources().getString(R.string.calibration);
                break;
            }
            case 2: {
                title = context.getResources().getString(R.string.qc);
                break;
            }
            case 3: {
                title = context.getResources().getString(R.string.logging);
                break;
            }
            case 4: {
                title = context.getResources().getString(R.string.jobs);
                break;
            }
            case 5: {
                title = context.getResources().getString(R.string.alarms);
                break;
            }
            default: {
                // Mirrors the default in getItem, so a fallback tab is titled as a meter.
                title = context.getResources().getString(R.string.meter);
            }
        }
        return title;
    }



    protected Cap getCap() {
        // Looks the cap up by the stored id on each call.
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

}
