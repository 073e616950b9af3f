package com.tordaro.blue.activities;

import android.app.Fragment;
import android.content.Intent;

import com.tordaro.blue.R;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.JobListFragment;

/**
 * Hosts the job list of the cap ID supplied in the launching intent; the fragment finishes it once a job is chosen.
 */
public class JobListActivity extends CapFragmentHostActivity {

    /**
     * Android creates activities through a public no-argument constructor, so the help id is fixed
     * here and not passed in.
     */
    public JobListActivity() {
        super(HelpDialog.HELP_MAIN);
    }

    /**
     * The intent is not read; the cap ID alone decides which jobs are listed.
     */
    @Override
    protected Fragment createFragment(Long capId, Intent intent) {
        return JobListFragment.newInstance(capId);
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.screen_title_job_list);
    }
}
