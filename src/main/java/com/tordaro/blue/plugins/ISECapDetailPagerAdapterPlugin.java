/*
 * Supplies the six-tab pager for an ISE cap's detail screen. getItem builds the fragment for a tab
 * position, getTabTitle gives the matching localised label, and getTabCount fixes the positions at
 * 0 to 5. Both switches use the same order: meter, calibration, QC, logging, jobs, alarms. A tab
 * that is added or moved must therefore change both switches and the count together. Every
 * fragment is created for the cap id given to the constructor.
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

public class ISECapDetailPagerAdapterPlugin implements ElectrodePluginFactory.CapDetailPagerAdapterPluginInterface {

	private static final String TAG = "ISECapDetailPagerAdapterPluginInterface";

	private Long mCapId;
	protected TordaroHelper mHelper;

	public ISECapDetailPagerAdapterPlugin(Long capId) {
		ZLog.INFO(TAG, "ISECapDetailPagerAdapterPlugin constructor");
		mCapId = capId;
		mHelper = new TordaroHelper();
	}

	@Override
	public Fragment getItem(int position) {
		BaseCapFragment fragment;
		// Any position outside 0 to 5 falls back to a new live meter fragment rather than failing,
		// so a count larger than six would show extra meter tabs.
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
				fragment = LogFragment.newInstance(mCapId, null);
				break;
			case 4:
				fragment = JobFragment.newInstance(mCapId);
				break;
			case 5:
				fragment = AlarmFragment.newInstance(mCapId);
				break;
			default:
				fragment = LiveMeterFragment.newInstance(mCapId);
				break;
		}
		return fragment;
	}

	@Override
	public int getTabCount() {
		// Must equal the number of cases handled in getItem and getTabTitle, since each of them
		// treats a higher position as the meter tab.
		return 6;
	}

	@Override
	public String getTabTitle(Context context, int position) {
		String title;
		switch (position) {
			case 0:
				title = context.getResources().getString(R.string.meter);
				break;
			case 1:
				title = context.getResources().getString(R.string.calibration);
				break;
			case 2:
				title = context.getResources().getString(R.string.qc);
				break;
			case 3:
				title = context.getResources().getString(R.string.logging);
				break;
			case 4:
				title = context.getResources().getString(R.string.jobs);
				break;
			case 5:
				title = context.getResources().getString(R.string.alarms);
				break;
			default:
				title = context.getResources().getString(R.string.meter);
				break;
		}
		return title;
	}

	/**
	 * Looks the cap up by id through the Bluetooth service singleton on every call instead of
	 * holding a Cap reference.
	 */
	protected Cap getCap() {
		return BTServiceHelper.getInstance().getCap(mCapId, false);
	}
}
