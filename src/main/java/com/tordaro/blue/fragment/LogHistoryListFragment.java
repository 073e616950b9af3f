/*
 * Shows the logging sessions recorded for one cap as a list. Each row gives the start and end
 * time, the logging interval, the user who created it and the electrode used, and tapping a row
 * opens LogHistoryActivity for that session. The cap id travels in the fragment arguments.
 * onViewPreSetup creates the loader callbacks, and onViewSetup wires up the list and starts the
 * first load through them. LoaderLogSession fetches the sessions, and onLoadFinished swaps in a
 * new LogHistoryListAdapter over the result. The message listener reloads the list when the cap is
 * updated, and only rebinds the existing rows when global preferences change.
 */
package com.tordaro.blue.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.activities.LogHistoryActivity;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.loader.LoaderLogSession;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class LogHistoryListFragment extends BaseCapFragment implements View.OnClickListener
{
    /**
     * Stores capId in the arguments bundle under "capId", so the value is kept when the system
     * recreates the fragment.
     */
    public static LogHistoryListFragment newInstance(Long capId)
    {
        LogHistoryListFragment fragment = new LogHistoryListFragment();
        Bundle args = new Bundle();
        args.putLong("capId", capId);
        fragment.setArguments(args);
        return fragment;
    }

    public ListView mListView;

    /**
     * Replaced, not updated, on each finished load. It stays null until the first load delivers a
     * non-null list, which is why the preferences callback checks it.
     */
    private LogHistoryListAdapter mAdapter;

    /**
     * Created in onViewPreSetup. Both onViewSetup and the cap-updated callback call restartLoader
     * on it, so it must exist before either of them runs.
     */
    private LogHistoryLoaderCallBacks mLoaderLogHistory;

    private final String TAG = "LogHistoryListFragment";

    /**
     * Unit names indexed in step with the secondsPerUnit arrays below: index 0 is days, 1 hrs, 2
     * mins and 3 sec.
     */
    private String[] mTimeTypes = new String[] {"days", "hrs", "mins", "sec"};

    private CombinedXYChart.XYCombinedChartDef[] mChartTypes = new CombinedXYChart.XYCombinedChartDef[2];

    public LogHistoryListFragment()
    {
        // Passes the fragment tag and its layout resource up to BaseCapFragment.
        super("LogHistoryListFragment", R.layout.fragment_logging_history);
    }

    @Override
    public MessageListener getMessageListener()
    {
        return new CapMessageListener(mContext, getCapId())
        {
            @Override
            protected void onCapUpdated(Long capId)
            {
                // A changed cap may have new sessions or a different electrode, so the whole list
                // is queried again.
                mLoaderLogHistory.restartLoader();
            }

            @Override
            public void onGlobalPreferencesUpdated()
            {
                if(mAdapter != null)
                {
                    // Rebinding makes getView rebuild every visible row, so dates and labels are
                    // redrawn without another database load.
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onCapStateChange(Long capId)
            {
            }

            @Override
            protected void onReadingReceived(Long capId)
            {
            }

            @Override
            public void onUserServiceUpdated()
            {
            }
        };
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View view)
    {
        mLoaderLogHistory = new LogHistoryLoaderCallBacks();
    }

    @Override
    public void onViewSetup()
    {
        mListView = (ListView) mView.findViewById(R.id.list_objects);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // When there is no adapter or the adapter is empty, the list is hidden and tvListMessage
        // is shown instead.
        mListView.setEmptyView(mView.findViewById(R.id.tvListMessage));

        // Two line-chart definitions, for series indices 0 and 1, rebuilt on each view setup.
        mChartTypes[0] = new CombinedXYChart.XYCombinedChartDef("Line", 0);
        mChartTypes[1] = new CombinedXYChart.XYCombinedChartDef("Line", 1);

        // Starts the first load; its results arrive in onLoadFinished.
        mLoaderLogHistory.restartLoader();
    }

    @Override
    public void onClick(View v)
    {
    }

    private class LogHistoryLoaderCallBacks implements LoaderManager.LoaderCallbacks<List<LogSessionDTO>>
    {
        /**
         * Drops any existing loader with id 10, then restartLoader calls onCreateLoader again so
         * the query reflects the cap's current DTO and electrode. forceLoad makes the new loader
         * start its query now.
         */
        public void restartLoader()
        {
            if(getLoaderManager() != null)
            {
                getLoaderManager().destroyLoader(10);
            }

            LoaderManager.LoaderCallbacks<List<LogSessionDTO>> callbacks = this;

            getLoaderManager().restartLoader(10, null, callbacks).forceLoad();
        }

        @Override
        public LoaderLogSession onCreateLoader(int id, Bundle arg1)
        {
            // Stays null when the cap has no electrode, and LoaderLogSession then receives null in
            // that slot.
            ElectrodeDTO electrodeDTO = null;

            if(getCap().hasElectrode())
            {
                electrodeDTO = getCap().getDTO().electrode;
            }

            return new LoaderLogSession(mContext, getCap().getDTO(), electrodeDTO, null, false);
        }

        @Override
        public void onLoadFinished(Loader<List<LogSessionDTO>> loader, List<LogSessionDTO> completed)
        {
            ZLog.DEBUG(TAG, "NOW completed = " + completed );

            // A null result leaves any earlier adapter and its rows in place; otherwise a new
            // adapter replaces the old one.
            if(completed != null)
            {
                mAdapter = new LogHistoryListAdapter(completed);
                mListView.setAdapter(mAdapter);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<LogSessionDTO>> arg0)
        {
            // Not used
        }
    }

    private class LogHistoryListAdapter extends BaseAdapter
    {
        private List<LogSessionDTO> mLogs = new ArrayList<LogSessionDTO>();

        XYMultipleSeriesDataset mDataset = null;
        XYMultipleSeriesRenderer mRenderer = null;

        public LogHistoryListAdapter(List<LogSessionDTO> logs)
        {
            super();

            mLogs = logs;
        }

        @Override
        public int getCount()
        {
            return mLogs.size();
        }

        @Override
        public DataTransferObject getItem(int position)
        {
            return mLogs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids come from each session DTO's hashCode, so they are only as stable and
            // distinct as that method makes them.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            // Each call inflates a new row from row_log_history; the view passed in for reuse is
            // not used.
            View rowView = null;
            LogSessionDTO dto = (LogSessionDTO) getItem(position);

            if(dto != null)
            {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_log_history, parent, false);


                TextView tvStartDate = (TextView)rowView.findViewById(R.id.tvHeader);
                TextView tvCreatedBy = (TextView)rowView.findViewById(R.id.userTextView);
                TextView tvEndDate = (TextView)rowView.findViewById(R.id.tvEndDate);
                TextView tvBatteryUsed = (TextView)rowView.findViewById(R.id.tvBattery);

                String startDate = TordaroHelper.convertToDateTimeSecondsString(dto.startDateTime);
                String endDate = TordaroHelper.convertToDateTimeSecondsString(dto.stopDateTime);

                // The interval is shown in the largest whole unit. For example, a
                // periodBetweenLogs of 7200 gives 2 and "hrs", and 90 gives 90 and "sec".
                String period = "" + calculateMaxLogPeriod( dto.periodBetweenLogs);
                String periodUnits = calculateMaxLogPeriodUnits(dto.periodBetweenLogs);
                String createdBy;

                // Sessions with no recorded user show the unknown string resource instead of a
                // name.
                if(dto.user != null)
                    createdBy =  dto.user.name;
                else
                    createdBy =getResources().getString(R.string.unknown);

                tvCreatedBy.setText(getString(R.string.by_user, createdBy));

                tvStartDate.setText(startDate);
                tvEndDate.setText("to  " + endDate +", every " + period + " " + periodUnits);

                // The listener captures this row's dto, so each row opens the activity with its
                // own session id along with the cap's id.
                rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent dataIntent = new Intent(mContext, LogHistoryActivity.class);

                        dataIntent.putExtra(".extra_cap_mac", getCap().getDTO().id);
                        dataIntent.putExtra("com.tordaro.blue.EXTRA_LOG_SESSION_ID", dto.id);
                        startActivity(dataIntent);
                    }
                });

                // Also greys the start-date header set above when the session's electrode is not
                // the one now on the cap.
                updateElectrodeName(rowView, dto);
            }

            return rowView;
        }

        private void updateElectrodeName(View row, LogSessionDTO dto)
        {
            // The name comes from the calibration's electrode when the session has a calibration,
            // and otherwise from a database lookup by the session's electrodeId.
            TextView tvElectrodeName = (TextView) row.findViewById(R.id.electrodeNameTextView); //this is electrode name
            String electrodeName;
            if(dto.calibration != null)
            {
                electrodeName = dto.calibration.electrode.displayName;
            }
            else
            {
                ElectrodeDTO electrode = ElectrodeDAO.getInstance().get( dto.electrodeId);
                electrodeName = electrode.displayName;
            }

            // Sessions recorded with a different electrode than the one now on the cap are greyed
            // and labelled as not current; with no electrode on the cap, every session is not current.
            if(!getCap().hasElectrode() || !dto.electrodeId.equals(getCap().getDTO().electrode.id))
            {
                TextView tvHeader = (TextView) row.findViewById(R.id.tvHeader);
                tvHeader.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light));
                tvElectrodeName.setTextColor(ContextCompat.getColor(mContext, R.color.electrode_name));

                tvElectrodeName.setText(getString(R.string.electrode_name_not_current_is, electrodeName));
            }
            else
            {
                // The session used the electrode now on the cap, so it gets the plain label and
                // keeps the default colours.
                tvElectrodeName.setText(getString(R.string.electrode_name_is, electrodeName));
            }


        }

        // Seconds per day, hour, minute and second
        private int calculateMaxLogPeriod(Integer periodSeconds)
        {
            // Scans from the largest unit to the smallest and stops at the first one that divides
            // the period exactly. Since 1 divides any int, the loop always returns, and a period
            // of 0 comes out as 0 days.
            int[] secondsPerUnit = new int[] {LogFragment.SECONDS_IN_ONE_DAY, LogFragment.SECONDS_IN_ONE_HOUR, LogFragment.SECONDS_IN_ONE_MINUTE, 1};
            int newMax=periodSeconds;

            for(int i = 0; i<secondsPerUnit.length; i++)
            {
                if( periodSeconds % secondsPerUnit[i] == 0)
                {
                    newMax = periodSeconds/secondsPerUnit[i];
                    return newMax;
                }
            }

            return newMax;
        }


        /**
         * Runs the same scan as calculateMaxLogPeriod and returns the mTimeTypes entry at the
         * matching index, so value and unit always agree. For example, 180 seconds stops at index
         * 2, giving "mins".
         */
        private String calculateMaxLogPeriodUnits(Integer periodSeconds)
        {
            int[] secondsPerUnit = new int[] {LogFragment.SECONDS_IN_ONE_DAY, LogFragment.SECONDS_IN_ONE_HOUR, LogFragment.SECONDS_IN_ONE_MINUTE, 1};
            for(int i = 0; i<secondsPerUnit.length; i++)
            {
                if( periodSeconds % secondsPerUnit[i] == 0)
                {
                    return mTimeTypes[i];
                }
            }

            return null;
        }
    }


}
