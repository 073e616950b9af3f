/*
 * Lists the jobs of one cap, taken from the cap's DTO, and lets the user pick one. onViewSetup
 * wires a single-choice ListView to an inner BaseAdapter that reads the shared mJobs field, shows
 * a message view when there are no jobs, and then points mJobs at the cap's job list. A
 * CapMessageListener redraws the rows when the cap is updated or global preferences change.
 * Tapping a row stamps the job with the current time, saves it through JobDAO and finishes the
 * hosting activity.
 */
package com.tordaro.blue.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.JobDAO;
import com.tordaro.blue.database.JobDTO;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.MessageListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobListFragment extends BaseCapFragment
        implements View.OnClickListener {

    public ListView         mListView;
    private final String    TAG = "JobListFragment";
    private List<JobDTO>    mJobs = new ArrayList<>();
    private JobListAdapter  mAdapter;

    public JobListFragment() {
        super("JobListFragment", R.layout.fragment_job_list);
    }

    /**
     * putLong takes a primitive long, so capId must not be null: unboxing a null Long throws
     * NullPointerException.
     */
    public static JobListFragment newInstance(Long capId) {
        JobListFragment mFragment = new JobListFragment();

        // Pass in data to the fragment using a Bundle
        Bundle mBundle = new Bundle();
        mBundle.putLong("capId", capId);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View inflatedView) {}

    @Override
    public void onClick(View view) {}

    @Override
    public void onViewSetup() {
        mListView = (ListView) mView.findViewById(R.id.list_objects);

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The tvListMessage view replaces the list whenever the adapter reports zero items, which
        // includes the case where mJobs is null.
        mListView.setEmptyView(mView.findViewById(R.id.tvListMessage));

        mAdapter = new JobListAdapter();
        mListView.setAdapter(mAdapter);

        // The adapter reads mJobs on every call. Assigning it after setAdapter is therefore
        // enough, because notifyDataSetChanged makes the list query the adapter again.
        mJobs = getCap().getDTO().jobs;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public MessageListener getMessageListener() {
        // Only cap updates and global preference changes matter here. Both just redraw the rows
        // from mJobs.
        return new CapMessageListener(mContext, getCapId()) {
            @Override
            protected void onCapStateChange(Long capId) {
                // Cap state is not needed here.
            }

            @Override
            protected void onReadingReceived(Long capId) {
                // Readings are not needed here.
            }

            @Override
            protected void onCapUpdated(Long capId) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onGlobalPreferencesUpdated() {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onUserServiceUpdated() {
                // User service updates are not needed here.
            }
        };
    }

    private class JobListAdapter extends BaseAdapter {

        public JobListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // A null job list counts as empty instead of throwing.
            if (mJobs != null) {
                return mJobs.size();
            } else {
                return 0;
            }
        }

        @Override
        public JobDTO getItem(int position) {
            if (mJobs != null) {
                return mJobs.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The row id is the job's hashCode, or 0 when there is no item.
            JobDTO job = getItem(position);
            if (job != null) {
                return job.hashCode();
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final JobDTO job = getItem(position);

            // Assign values to the view
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View currentView = inflater.inflate(R.layout.row_job, parent, false);

            TextView currentJobName     = (TextView) currentView.findViewById(R.id.tvName);
            TextView currentJobUser     = (TextView) currentView.findViewById(R.id.userTextView);
            TextView currentJobNotes    = (TextView) currentView.findViewById(R.id.tvNotes);
            TextView currentJobCreated  =
                    (TextView) currentView.findViewById(R.id.tvCreationDatetime);
            TextView currentJobModified =
                    (TextView) currentView.findViewById(R.id.tvLastModifiedDatetime);

            // A job without a user shows the unknown string in the same created-by format, so the
            // row layout stays the same.
            if (job.user != null) {
                currentJobUser.setText(getString(R.string.created_by_user, job.user.name));
            } else {
                currentJobUser.setText(getString(R.string.created_by_user, getResources().getString(R.string.unknown)));
            }

            currentJobName.setText(job.name);

            // Null notes become an empty string, so the formatted label never shows the text
            // "null".
            String notes = (job.notes!=null) ? job.notes : "";
            currentJobNotes.setText(getString(R.string.notes_is, notes));
            currentJobCreated.setText(getString(R.string.created_on_datetime,
                    TordaroHelper.convertToDateTimeString(job.creationDatetime)));
            currentJobModified.setText(getString(R.string.last_modified_on_datetime,
                    TordaroHelper.convertToDateTimeString(job.lastModifiedTimestamp)));

            // Pressing on a row marks the job as recently used and closes the activity
            currentView.setOnClickListener(new View.OnClickListener() {
                // The timestamp is set before saveAsync, so the saved job carries the new time.
                // The activity is finished right after saveAsync returns, which ends the list
                // screen.
                @Override
                public void onClick(View v) {

                    // Update job timestamp to now
                    job.lastModifiedTimestamp = new Date();
                    JobDAO.getInstance().saveAsync(job);

                    // Close the activity
                    getActivity().finish();
                }
            });

            return currentView;
        }
    }
}
