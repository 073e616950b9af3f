package com.tordaro.blue.activities;

import android.app.Fragment;
import android.content.Intent;

import com.tordaro.blue.R;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.LogHistoryListFragment;

/**
 * Hosts the list of past logging sessions of the cap ID supplied in the launching intent.
 */
public class LogHistoryListActivity extends CapFragmentHostActivity {

    /**
     * Android needs a public no-argument constructor, so the help id is fixed here.
     */
    public LogHistoryListActivity() {
        super(HelpDialog.HELP_MAIN);
    }

    /**
     * The intent is not read; the cap ID alone decides which sessions are listed.
     */
    @Override
    protected Fragment createFragment(Long capId, Intent intent) {
        return LogHistoryListFragment.newInstance(capId);
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.screen_title_log_history);
    }
}
