package com.tordaro.blue.activities;

import android.app.Fragment;
import android.content.Intent;

import com.tordaro.blue.R;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.LogFragment;

/**
 * Hosts the logging fragment in historic mode for the cap and logging session supplied in the launching intent.
 */
public class LogHistoryActivity extends CapFragmentHostActivity {

    /**
     * Android creates activities through a public no-argument constructor, so the help id is fixed
     * here.
     */
    public LogHistoryActivity() {
        super(HelpDialog.HELP_MAIN);
    }

    @Override
    protected Fragment createFragment(Long capId, Intent intent) {
        // A session id switches LogFragment from live mode to the past session.
        Long logSessionID = intent.getLongExtra("com.tordaro.blue.EXTRA_LOG_SESSION_ID", -1);
        // If the extra is absent, getLongExtra yields -1, so the fragment always gets a non-null
        // Long.
        return LogFragment.newInstance(capId, logSessionID);
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.screen_title_log_session);
    }
}
