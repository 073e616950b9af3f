package com.tordaro.blue.activities;

import android.app.Fragment;
import android.content.Intent;

import com.tordaro.blue.R;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.CalibrationHistoryFragment;

/**
 * Hosts the calibration history fragment for the cap ID supplied in the launching intent.
 */
public class CalibrationHistoryActivity extends CapFragmentHostActivity {

    public CalibrationHistoryActivity() {
        super(HelpDialog.HELP_QC_CHECK_HISTORY);
    }

    @Override
    protected Fragment createFragment(Long capId, Intent intent) {
        return CalibrationHistoryFragment.newInstance(capId);
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.calibration_history);
    }
}
