/*
 * Shows the readings of one logging session as a chart or a table, and lets the user set dates and
 * a period and start or stop logging on the cap. A session id in the arguments selects a historic
 * session, which a LoaderManager loader fetches; without one, the cap's current session is used,
 * and getSession hides that choice from the rest of the code. Saved rows are read from the
 * session's CSV on a background AsyncTask into mLogRows, which the list adapter, the chart dataset
 * and the pan logic all read; refreshAllViews then rebuilds the chart and updates every control.
 * While a live session runs, the message listener adds each received row to mLogRows and to the
 * chart and refreshes the affected views. Start and stop dates, the log period and chart panning
 * are worked out on demand from the session, the cached date fields and the period field and
 * spinner.
 */
package com.tordaro.blue.fragment;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.Alarm;
import com.tordaro.blue.Cap;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.LogSession;
import com.tordaro.blue.LogSession.LogRow;
import com.tordaro.blue.R;
import com.tordaro.blue.RepeatListener;
import com.tordaro.blue.activities.LogHistoryListActivity;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.dialog.CalendarDialog;
import com.tordaro.blue.dialog.ShortLoggingPeriodConfirmationDialog;
import com.tordaro.blue.dialog.StopLoggingConfirmationDialog;
import com.tordaro.blue.loader.LoaderLogSession;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Acts as the listener for its own buttons, the period field, the unit spinner, the calendar
 * dialog and both logging confirmation dialogs, so every callback lands in this one instance.
 */
public class LogFragment extends BaseCapFragment implements View.OnClickListener, TextWatcher,
    AdapterView.OnItemSelectedListener, CalendarDialog.CalendarCallback,
    StopLoggingConfirmationDialog.SaveLogCallback,
    ShortLoggingPeriodConfirmationDialog.ShortLoggingPeriodConfirmationCallback
{
    private final String TAG = "LogFragment";
    /**
     * Series indices in both the chart dataset and the renderer: 0 is the primary value and 1 is
     * temperature. Active alarm thresholds take indices from 2 upward.
     */
    public static final int CHART_ID_VALUE = 0;
    public static final int CHART_ID_TEMPERATURE = 1;
    public static final int SECONDS_IN_ONE_DAY = 86400;
    public static final int SECONDS_IN_ONE_HOUR = 3600;
    public static final int SECONDS_IN_ONE_MINUTE = 60;
    /**
     * These spinner labels are compared by equals() in getLogPeriod. Renaming
     * one here without matching those checks makes that unit fall through to seconds.
     */
    public static final String TIME_TYPE_DAYS = "days";
    public static final String TIME_TYPE_HOURS = "hrs";
    public static final String TIME_TYPE_MINUTES = "mins";
    public static final String TIME_TYPE_SECONDS = "sec";
    public static final int CHART_MANUAL_PAN_AMOUNT = 30;
    /**
     * Seconds. This is the narrowest x window panChart falls back to, and the initial x axis
     * maximum of every series.
     */
    public static final int X_AXIS_MINIMUM_SPAN = 60;
    /**
     * Seconds. getLogPeriod returns it whenever the period field is empty or does not parse, and
     * it is shown as the field's hint.
     */
    private final int DEFAULT_LOGGING_PERIOD = 15;
    /**
     * -1 means live mode, which reads the cap's own session. Any other value is the id of a
     * historic session, set only from the fragment arguments.
     */
    private Long mSessionId = -1L;

    /**
     * While true, every adapter change pans the chart to the newest sample and scrolls the list to
     * its end. It is turned off by the left pan button and by touching the list away from its
     * bottom.
     */
    private boolean mIsAutoScrolling;
    /**
     * Chooses between the chart (true) and the table (false). Each view-update method reads it.
     */
    private boolean mShowChartView;
    private ListView               mListView;
    private LogRowListAdapter      mAdapter;
    /**
     * Shared by the adapter, the chart dataset builder and getLatestSampleTime. It is replaced
     * whole by the CSV task result and by resetLogData, and appended to when live rows arrive.
     */
    private List<LogRow>           mLogRows = new ArrayList<>();
    /**
     * One entry per dataset series. initialiseGraphDataset sizes it, and initialiseGraphRenderer
     * and generateChartFromValues read it, so the dataset must be built before the renderer.
     */
    private CombinedXYChart.XYCombinedChartDef[] mChartTypes;
    private XYMultipleSeriesDataset mChartDataset;
    private XYMultipleSeriesRenderer mChartRenderer;
    private GraphicalView      mChartView;
    private LinearLayout mChartLayout;
    private EditText           mTimePeriodEditText;
    private Spinner            mTimeScaleSpinner;
    private Button             mShareButton;
    private Button             mHistoryButton;
    private Button             mStartDateButton;
    private Button             mStopDateButton;
    private Button             mAutoScrollButton;
    private Button             mToggleViewButton;
    private Button             mPanLeftButton;
    private Button             mPanRightButton;
    private FloatingActionButton mStartStopFAB;
    private TextView mEmptyReadingsTextView;
    private ConstraintLayout mLoggingButtonsLayout;
    private LogHistoryLoaderInterface loaderInterface;
    private RepeatListener mRepeatListener;
    /**
     * Stays null until the loader delivers a session. While it is null, showViewCheckPass fails
     * for historic mode.
     */
    private LogSessionDTO  mHistoricLogSessionDTO;

    /**
     * Kept in the same order as the spinner entries (days, hrs, mins, sec), so an index here is
     * also a spinner position. Because the last entry is 1, every period divides at least one
     * entry.
     */
    private int[] TIMESCALE_IN_SECONDS_ARRAY = { SECONDS_IN_ONE_DAY, SECONDS_IN_ONE_HOUR, SECONDS_IN_ONE_MINUTE, 1 };

    private final boolean         PACKET_MEASURING = false;

    /**
     * Cached dates the user picked. getStartDate and getStopDate overwrite them with the session's
     * dates while a session is set and not completed.
     */
    private Date startDate;
    private Date stopDate;

    public LogFragment()
    {
        super("LogFragment", R.layout.fragment_logging);
    }

    /**
     * When logSessionId is null, the key is left out, so onCreate falls back to -1 and the
     * fragment runs in live mode. capId is always stored.
     */
    public static LogFragment newInstance(Long capId, Long logSessionId)
    {
        LogFragment fragment = new LogFragment();
        Bundle bundle = new Bundle();
        if (logSessionId != null) {
            bundle.putLong("logSessionId", logSessionId);
        }
        bundle.putLong("capId", capId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A bundle without "logSessionId" yields -1, which keeps live mode.
        if (getArguments() != null) {
            mSessionId = getArguments().getLong("logSessionId", -1L);
        }
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View view)
    {
        // Both flags start true, so the chart view shows first and follows new data until the user
        // pans or scrolls away.
        mIsAutoScrolling = true;
        mShowChartView = true;
        // One listener serves both pan buttons, so the handler tells them apart by view id. Each
        // step moves half the visible x span. For example, a 0..60 window pans by 30.
        mRepeatListener = new RepeatListener(400, 100, new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                int viewId = view.getId();
                int pan = (int) ((mChartRenderer.getXAxisMax() - mChartRenderer.getXAxisMin()) / 2);
                if (viewId == mPanLeftButton.getId()) {
                    // Panning left turns off auto pan so new rows do not drag the view back.
                    // Panning right leaves the flag as it is.
                    setFlagAutoPan(false);
                    panChart(-pan);
                } else if (viewId == mPanRightButton.getId()) {
                    panChart(pan);
                }
            }
        });
    }

    /**
     * The chart is not created here. setupReadingsChart runs later from refreshAllViews, which
     * both branches below reach asynchronously: directly after the CSV task in live mode, or after
     * the loader finishes in historic mode.
     */
    @Override
    public void onViewSetup()
    {
        setupReadingsListView();
        setupReadingsTextView();
        setupAutoScrollButton();
        setupToggleViewButton();
        setupTimePeriodEditText();
        setupTimescaleSpinner();
        setupPanLeftButton();
        setupPanRightButton();
        setupHistoryButton();
        setupShareButton();
        mLoggingButtonsLayout = (ConstraintLayout) mView.findViewById(R.id.rightBlockLayout);
        mStartStopFAB = (FloatingActionButton) mView.findViewById(R.id.toggleLoggingButton);
        mStartStopFAB.setOnClickListener(this);
        mStartDateButton = (Button) mView.findViewById(R.id.btnLogStartDate);
        mStartDateButton.setOnClickListener(this);
        mStopDateButton = (Button) mView.findViewById(R.id.btnLogEndDate);
        mStopDateButton.setOnClickListener(this);
        if (isHistoricLogSession()) {
            getHistoricLogSessionDTO();
        } else {
            getLogRowsAndRefreshView();
        }
    }

    @Override
    public void setDialogListeners(Bundle extras)
    {
        super.setDialogListeners(extras);
        // Passes this fragment as the callback for any calendar dialog saved under this tag, so a
        // dialog that survives recreation still reaches onDatePicked.
        TordaroHelper.setListenerOnDialog(getActivity(), extras, "com.tordaro.blue.DIALOG_CALENDAR", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the calendar dialog's state under the same tag that setDialogListeners looks up.
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_CALENDAR");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both chart objects are built only once showViewCheckPass has passed, so either may still
        // be null here.
        if (mChartDataset != null) {
            mChartDataset.clear();
        }
        if (mChartRenderer != null) {
            mChartRenderer.removeAllRenderers();
        }
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.toggleLoggingButton) {
            handleStartStopButtonClick();
        } else if (viewId == R.id.btnLogStartDate || viewId == R.id.btnLogEndDate) {
            showDialogCalendar(viewId);
        } else if (viewId == R.id.btnChartAutoPan) {
            handleAutoPanButtonClick();
        } else if (viewId == R.id.btn_history) {
            // The cap DTO id is sent under ".extra_cap_mac".
            Intent intent = new Intent(mContext, LogHistoryListActivity.class);
            intent.putExtra(".extra_cap_mac", getCap().getDTO().id);
            startActivity(intent);
        } else if ((viewId == R.id.btn_share)) {
            // When either storage permission is missing, this tap only requests permission and
            // does not share.
            if (hasReadAndWriteFilePermissions())
                shareCSV();
            else
                requestReadAndWriteFilePermission();
        } else if (viewId == mToggleViewButton.getId()) {
            handleToggleViewButtonClick();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
        // A non-empty value other than "0" counts as a usable period. A new period changes the
        // longest allowed stop date, so the stop date is clamped and redrawn. An empty field or
        // "0" disables the start/stop button.
        if (charSequence.length() > 0 && !(charSequence.toString().equals("0"))) {
            resetStopDateIfExceedMax(getStartDate());
            updateStopDateButton(getStopDate());
            updateStartStopButton(false);
        } else {
            updateStartStopButton(true);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A new unit changes the period in seconds and therefore the maximum stop date. For
        // example, switching 5 from mins to hrs raises it twelvefold.
        if (parent.getId() == R.id.spinnerTime) {
            resetStopDateIfExceedMax(getStartDate());
            updateStopDateButton(getStopDate());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Called from the stop confirmation dialog. After the cap is told to stop, the rows are
     * reloaded so the view reflects the finished session.
     */
    @Override
    public void stopLogging()
    {
        getCap().stopLoggingOnCap();
        if (isHistoricLogSession()) {
            getHistoricLogSessionDTO();
        } else {
            getLogRowsAndRefreshView();
        }
    }

    @Override
    public MessageListener getMessageListener()
    {
        // Handles cap events for this fragment's cap id. Each override below decides which views
        // to refresh for that event.
        return new CapMessageListener(mContext, getCapId())
        {
            @Override
            protected void onCapUpdated(Long capId)
            {
                // A historic session does not change when the live cap does, so its views are left
                // alone.
                if (!isHistoricLogSession()) {
                    refreshAllViews();
                }
            }

            @Override
            protected void onCapStateChange(Long capId)
            {
                // Only the start/stop button depends on the cap state here. It is redrawn as
                // enabled, and it still checks range, power and running operations itself.
                updateStartStopButton(false);
            }

            @Override
            protected void onLogReadingReceived(Intent extras)
            {
                super.onLogReadingReceived(extras);
                // Rows are taken only for a running live session, and only after mLogRows exists.
                // addPointToChart also expects the chart dataset to have been built by
                // setupReadingsChart.
                if (!isHistoricLogSession() && LogSession.instance().isRunning(getSession()) && mLogRows != null) {
                    // The session id arrives as an int extra and is widened to Long, then narrowed
                    // back to int for the row.
                    Long sessionId = (long) extras.getIntExtra("com.tordaro.blue.EXTRA_LOG_SESSION_ID", -1);
                    int rowIndex = extras.getIntExtra("com.tordaro.blue.EXTRA_LOG_ROW_INDEX", -1);
                    // The row's time is calculated, not read: session start plus rowIndex periods.
                    // For example, with a 15 s period, row 4 is start + 60000 ms.
                    long logRowTimestamp = LogSession.instance().getStartDateInMilliseconds(getSession())
                        + rowIndex * getSession().periodBetweenLogs * 1000L;
                    TemperatureReading temperatureReading = (TemperatureReading) extras
                        .getSerializableExtra("com.tordaro.blue.EXTRA_LOG_TEMPERATURE_READING");
                    ElectrodeReadings primaryValues = (ElectrodeReadings) extras.getSerializableExtra("com.tordaro.blue.EXTRA_LOG_READINGS");
                    LogRow newLogRow = new LogRow();
                    newLogRow.rowId = rowIndex;
                    newLogRow.capId = LogFragment.this.getCapId();
                    newLogRow.sessionId = sessionId.intValue();
                    // Because the timestamp is built from the same start, this comes out as
                    // rowIndex × period. For example, row 4 at 15 s gives 60.
                    newLogRow.secondsFromStart = getSecondsFromStart(logRowTimestamp, LogSession.instance().getStartDateInMilliseconds(getSession()));
                    newLogRow.dateTimestamp = getTimestampString(logRowTimestamp);
                    newLogRow.temperatureReading = temperatureReading;
                    newLogRow.readings = primaryValues;
                    // The row is added before the views update, so the adapter count, the share
                    // state and getLatestSampleTime all include it.
                    mLogRows.add(newLogRow);
                    // The value goes through the same plugin mapping that initialiseGraphDataset
                    // uses, so live and loaded points share one y scale.
                    addPointToChart(getPluginInterface().getYAxisValue(LogFragment.this.getCap().getElectrode(), primaryValues.getPrimaryReading().getValue()),
                        temperatureReading.getCelsius(), newLogRow.secondsFromStart);
                    updateReadingsChartView();
                    updateReadingsListView();
                    updateReadingsTextView();
                    updatePanLeftButton();
                    updatePanRightButton();
                    updateToggleViewButton();
                    updateShareButton();
                }
            }

            @Override
            protected void onAlarmModified(Long capId)
            {
                super.onAlarmModified(capId);
                // The number of active alarms sets how many threshold series and renderers exist,
                // so the whole chart is rebuilt rather than patched.
                setupReadingsChart();
            }

            @Override
            protected void onLogEnd(Long capId) {
                super.onLogEnd(capId);
                // Rows are reloaded from the CSV only when the cap still has an electrode.
                if (LogFragment.this.getCap().hasElectrode()) {
                    getLogRowsAndRefreshView();
                }
            }

            @Override
            protected void onReadingReceived(Long capId) {

            }

            @Override
            public void onGlobalPreferencesUpdated()
            {
                // The chart is rebuilt from mLogRows, and both date buttons are redrawn, since
                // they show "-" until the global preferences are ready.
                setupReadingsChart();
                updateReadingsChartView();
                updateStartDateButton(getStartDate());
                updateStopDateButton(getStopDate());
            }

            @Override
            public void onUserServiceUpdated() {

            }
        };
    }

    private void refreshAllViews()
    {
        // This must run first: the update calls after it use mChartLayout, mChartView and
        // mChartRenderer, which it assigns.
        setupReadingsChart();
        updateReadingsChartView();
        updateReadingsListView();
        updateReadingsTextView();
        updateToggleViewButton();
        updateAutoScrollButton();
        updateHistoryButton();
        updateShareButton();
        updatePanLeftButton();
        updatePanRightButton();
        updateTimescaleSpinnerAndEditText();
        updateLogControlPanelContainerView();
        updateStartDateButton(getStartDate());
        updateStopDateButton(getStopDate());
        updateStartStopButton(false);
    }

    private void setupReadingsTextView()
    {
        mEmptyReadingsTextView = (TextView) mView.findViewById(R.id.loggingListMessage);
    }

    private void setupReadingsListView()
    {
        mListView = (ListView) mView.findViewById(R.id.logReadingsList);
        // Single choice mode lets the list keep one row selected. scrollToEndOfList sets the
        // selection when it jumps.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new LogRowListAdapter();

        mListView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the list turns auto pan on only when the last visible row is one of the
                // last two. For example, with 20 rows, position 18 or 19 qualifies. Returning
                // false lets the list handle the touch normally.
                if (mListView.getLastVisiblePosition() >= mListView.getCount() - 2) {
                    setFlagAutoPan(true);
                } else {
                    setFlagAutoPan(false);
                }
                return false;
            }
        });
        // Runs on every notifyDataSetChanged, which updateReadingsListView always calls. The chart
        // and the list therefore jump to the newest data on each refresh while auto pan is on.
        mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                if (mIsAutoScrolling) {
                    // Integer.MAX_VALUE always overshoots the latest sample, so panChart takes its
                    // snap-to-end branch.
                    panChart(Integer.MAX_VALUE);
                    scrollToEndOfList();
                }
            }
        });
        mListView.setAdapter(mAdapter);


    }

    private void setupTimePeriodEditText() {
        mTimePeriodEditText = (EditText) mView.findViewById(R.id.timePeriodEditText);
        mTimePeriodEditText.addTextChangedListener(this);
        // Selecting all on focus lets a new period replace the old one in a single edit.
        mTimePeriodEditText.setSelectAllOnFocus(true);
    }

    private void setupPanLeftButton()
    {
        mPanLeftButton = (Button) mView.findViewById(R.id.btnChartPanLeft);
        // The touch listener drives the repeated clicks while the button is held.
        mPanLeftButton.setOnTouchListener(mRepeatListener);
    }

    private void setupPanRightButton()
    {
        mPanRightButton = (Button) mView.findViewById(R.id.btnChartPanRight);
        mPanRightButton.setOnTouchListener(mRepeatListener);
    }

    private void setupHistoryButton()
    {
        mHistoryButton = (Button) mView.findViewById(R.id.btn_history);
        mHistoryButton.setOnClickListener(this);
    }

    private void setupShareButton()
    {
        mShareButton = (Button) mView.findViewById(R.id.btn_share);
        mShareButton.setOnClickListener(this);
    }

    private void setupTimescaleSpinner()
    {
        mTimeScaleSpinner = (Spinner) mView.findViewById(R.id.spinnerTime);
        mTimeScaleSpinner.setOnItemSelectedListener(this);


        // This order has to match TIMESCALE_IN_SECONDS_ARRAY. "sec" is last because default
        // selection uses count - 1.
        List<String> durationUnitList = new ArrayList<>();
        durationUnitList.add(TIME_TYPE_DAYS);
        durationUnitList.add(TIME_TYPE_HOURS);
        durationUnitList.add(TIME_TYPE_MINUTES);
        durationUnitList.add(TIME_TYPE_SECONDS);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
            mContext, R.layout.spinner_item, durationUnitList);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mTimeScaleSpinner.setAdapter(dataAdapter);

    }

    private void setupToggleViewButton() {
        mToggleViewButton = (Button) mView.findViewById(R.id.toggleReadingsView);
        mToggleViewButton.setOnClickListener(this);
    }

    private void setupAutoScrollButton()
    {
        mAutoScrollButton = (Button) mView.findViewById(R.id.btnChartAutoPan);
        mAutoScrollButton.setOnClickListener(this);
    }

    // Set all views methods

    private boolean showViewCheckPass() {
        if (isHistoricLogSessionReady() || (LogSession.instance().hasElectrode(getSession())
            && Electrode.create(LogSession.instance().getElectrode(getSession())).isReadyToReceiveLoggingData(getSession()))) {
            return true;
        }
        return false;
    }

    private void updateToggleViewButton()
    {
        // The button appears only when both views have data to switch between. Its label names the
        // view it switches to.
        if (showViewCheckPass() && hasLogRows()) {
            mToggleViewButton.setVisibility(View.VISIBLE);
            mToggleViewButton.setEnabled(true);
            if (mShowChartView) {
                mToggleViewButton.setText(R.string.show_table);
            } else {
                mToggleViewButton.setText(R.string.show_chart);
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            mToggleViewButton.setVisibility(View.INVISIBLE);
            mToggleViewButton.setEnabled(false);
        }
    }

    /**
     * Relies on setupReadingsChart having set mChartLayout, and, whenever the check passes,
     * mChartView.
     */
    private void updateReadingsChartView() {
        if (showViewCheckPass()) {
            if (mShowChartView) {
                if (!hasLogRows()) {
                    // An empty chart layout is hidden. The text view explains the empty state
                    // instead.
                    mChartLayout.setVisibility(View.GONE);
                } else {
                    mChartLayout.setVisibility(View.VISIBLE);
                }
                if (mIsAutoScrolling) {
                    panChart(Integer.MAX_VALUE);
                }
                mChartView.repaint();
            } else {
                mChartLayout.setVisibility(View.GONE);
            }
        } else {
            mChartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The text and visibility set for mEmptyReadingsTextView here can be overwritten, because
     * updateReadingsTextView runs after this in both refreshAllViews and the toggle handler.
     */
    private void updateReadingsListView()
    {
        if (showViewCheckPass()) {
            if (mShowChartView) {
                mListView.setVisibility(View.GONE);
                mEmptyReadingsTextView.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                mEmptyReadingsTextView.setVisibility(View.VISIBLE);
                if (getCap().isLogging()) {
                    mEmptyReadingsTextView.setText(getResources().getString(R.string.log_rows_not_received_yet));
                } else {
                    mEmptyReadingsTextView.setText(getResources().getString(R.string.no_logs_found));
                }
                if (mIsAutoScrolling) {
                    scrollToEndOfList();
                }
            }
        } else {
            mListView.setVisibility(View.GONE);
        }
        // Called on every path. This is what triggers the adapter observer's auto pan and scroll.
        mAdapter.notifyDataSetChanged();
    }

    private void updateReadingsTextView()
    {
        if (showViewCheckPass()) {
            if (getCap().isLogging()) {
                mEmptyReadingsTextView.setText(getResources().getString(R.string.log_rows_not_received_yet));
            } else {
                mEmptyReadingsTextView.setText(getResources().getString(R.string.no_previous_logs_found));
            }
            if (!hasLogRows()) {
                mEmptyReadingsTextView.setVisibility(View.VISIBLE);
            } else {
                mEmptyReadingsTextView.setVisibility(View.GONE);
            }
        } else {
            // When the view is not ready, the plugin supplies the message explaining what is
            // missing.
            mEmptyReadingsTextView.setText(getPluginInterface().getNotReadyStringResource());
            mEmptyReadingsTextView.setVisibility(View.VISIBLE);
        }

    }

    private void updateHistoryButton()
    {
        if (isHistoricLogSession()) {
            mHistoryButton.setVisibility(View.GONE);
            mHistoryButton.setEnabled(false);
        } else {
            mHistoryButton.setVisibility(View.VISIBLE);
            mHistoryButton.setEnabled(true);
        }
    }

    private void updateShareButton()
    {
        // Sharing needs loaded rows and a CSV file on disk for the session.
        if (hasLogRows() && LogSession.instance().doesCSVExist(getSession())) {
            mShareButton.setEnabled(true);
        } else {
            mShareButton.setEnabled(false);
        }
    }

    private void updateAutoScrollButton()
    {
        // Historic sessions receive no new data, so following it makes no sense and the button is
        // hidden.
        if (isHistoricLogSession()) {
            mAutoScrollButton.setVisibility(View.GONE);
            mAutoScrollButton.setEnabled(false);
        } else if (showViewCheckPass()) {
            mAutoScrollButton.setVisibility(View.VISIBLE);
            mAutoScrollButton.setEnabled(true);

            // The text colour shows whether auto pan is on. setFlagAutoPan calls this method so
            // the colour follows the flag.
            if (mIsAutoScrolling) {
                mAutoScrollButton.setTextColor(ContextCompat.getColor(mContext, R.color.logging_auto_scroll_enabled));
            } else {
                mAutoScrollButton.setTextColor(ContextCompat.getColor(mContext, R.color.button_text_secondary_grey));
            }
        } else {
            mAutoScrollButton.setVisibility(View.GONE);
            mAutoScrollButton.setEnabled(false);
        }
    }

    private void updateTimescaleSpinnerAndEditText() {
        // A running session shows its period in the largest whole unit. For example, 7200 s
        // becomes "2" hrs, and 90 s stays "90" sec because 90 is not a whole number of minutes.
        // setText also fires onTextChanged, which clamps the stop date.
        if (LogSession.instance().isRunning(getSession())) {
            int largestTimescaleIndex = findLargestTimescaleFromChosenPeriod(getSession().periodBetweenLogs);
            String periodSize = String.valueOf(getSession().periodBetweenLogs / TIMESCALE_IN_SECONDS_ARRAY[largestTimescaleIndex]);
            mTimeScaleSpinner.setSelection(largestTimescaleIndex);
            mTimePeriodEditText.setText(periodSize);
        } else {
            // When not running, the user's own entry is kept. Only an empty field gets the default
            // hint and the "sec" unit.
            if (mTimePeriodEditText.getText().toString().equals("")) {
                mTimePeriodEditText.setHint(String.valueOf(DEFAULT_LOGGING_PERIOD));
                mTimeScaleSpinner.setSelection(mTimeScaleSpinner.getAdapter().getCount() - 1);
            }
        }
        // The period controls are editable only when a new run could be started.
        mTimePeriodEditText.setEnabled(isReadyToStartLogging());
        mTimeScaleSpinner.setEnabled(isReadyToStartLogging());
    }

    private void updateLogControlPanelContainerView()
    {
        if (isHistoricLogSession()) {
            mLoggingButtonsLayout.setVisibility(View.GONE);
        } else {
            mLoggingButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updatePanRightButton()
    {
        // The pan buttons exist only for the chart view. They are shown but disabled until there
        // are rows to pan over.
        if (mShowChartView && showViewCheckPass()) {
            mPanRightButton.setVisibility(View.VISIBLE);
            if (hasLogRows()) {
                mPanRightButton.setEnabled(true);
            } else {
                mPanRightButton.setEnabled(false);
            }
        } else {
            mPanRightButton.setEnabled(false);
            mPanRightButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePanLeftButton()
    {
        if (mShowChartView && showViewCheckPass()) {
            mPanLeftButton.setVisibility(View.VISIBLE);
            if (hasLogRows()) {
                mPanLeftButton.setEnabled(true);
            } else {
                mPanLeftButton.setEnabled(false);
            }
        } else {
            mPanLeftButton.setEnabled(false);
            mPanLeftButton.setVisibility(View.INVISIBLE);
        }
    }

    // On-clikc handlers

    private void handleToggleViewButtonClick() {
        // Flipping the flag and then refreshing every view that reads it swaps the chart and the
        // table in place.
        mShowChartView = !mShowChartView;

        updateReadingsChartView();
        updateReadingsListView();
        updateReadingsTextView();
        updateToggleViewButton();
        updatePanRightButton();
        updatePanLeftButton();
    }

    private void handleAutoPanButtonClick()
    {
        // Re-enables auto pan, then jumps the chart and the list to the newest row straight away
        // instead of waiting for the next row.
        setFlagAutoPan(true);
        panChart(Integer.MAX_VALUE);
        mChartView.repaint();
        scrollToEndOfList();
    }

    private void handleStartStopButtonClick()
    {
        // The keyboard is hidden first, so a dialog or toast is not covered by it.
        hideKeyboard();
        // The checks run in priority order: an active log can only be stopped, and calibration or
        // QC checking blocks a start. Only an idle cap reaches the period check.
        if (getCap().isLogging()) {
            showDialogStopLoggingConfirmation();
        } else if (getCap().isCalibrating()) {
            Toast.makeText(mContext, R.string.cannot_log_cap_is_calibrating, Toast.LENGTH_LONG).show();
        } else if (getCap().isQCChecking()) {
            Toast.makeText(mContext, R.string.cannot_log_cap_is_qc_checking, Toast.LENGTH_LONG).show();
        } else {
            if (getPluginInterface().doesPassPreLoggingChecks()) {
                // A period under 10 s, such as "5" with sec, goes through the confirmation dialog.
                // Its callback leads to startLogging or focusOnLogPeriodEditText.
                if (getLogPeriod() < 10L) {
                    showDialogShortLoggingPeriodConfirmation();
                } else {
                    startLogging();
                }
            } else {
                // When the plugin's pre-logging check fails, this method does nothing more than
                // log.
                ZLog.INFO(TAG, "handleStartStopButtonClick(): Electrode type will do it's own check");
            }
        }
    }

    private String getTimestampString(long millis)
    {
        Date logRowTime = new Date(millis);
        return TordaroHelper.convertToDateTimeSecondsString(logRowTime);
    }

    private double getSecondsFromStart(long millis, long startDateInMilliseconds)
    {
        // The division is done on longs before the result widens to double, so fractions are
        // dropped. For example, 1500 ms gives 1.0.
        return (millis - startDateInMilliseconds) / 1000;
    }

    private boolean isHistoricLogSession()
    {
        return mSessionId != -1L;
    }

    private boolean isHistoricLogSessionReady()
    {
        return mHistoricLogSessionDTO != null;
    }

    @Override
    public void startLogging()
    {
        // Read before getStartDate, which may move the cached start to now, so the user's original
        // start is still available for keeping the chosen duration.
        Date specifiedStartDate = this.startDate;
        Date startDate = getStartDate();
        Date stopDate = getStopDate();

        // If the start was pushed past the chosen stop, the stop moves to keep the old
        // start-to-stop length from the new start.
        if (isEndBeforeStart(startDate, stopDate)) {
            stopDate = createStopDateWithOldDuration(startDate, specifiedStartDate, stopDate);
        }

        // A zero-length run, which handleOnStopDateSelected can produce by setting stop to start,
        // is stretched to one minute.
        if (stopDate.equals(startDate)) {
            stopDate = addMinuteToDate(stopDate);
        }

        int logPeriod = getLogPeriod();
        updateStartDateButton(startDate);
        updateStopDateButton(stopDate);
        // Rows from the previous run are dropped before the cap starts, so new rows are not
        // appended to old ones.
        resetLogData();
        getCap().startLogging(startDate, logPeriod, stopDate);
    }

    @Override
    public void focusOnLogPeriodEditText() {
        mTimePeriodEditText.requestFocus();
        // Called when the user chooses to change a short period. Focusing the field with the
        // keyboard forced visible lets them type the new value at once.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Only shortens the stop date, never lengthens it. A stop date within the limit is left as it
     * is.
     */
    private void resetStopDateIfExceedMax(Date startTime)
    {
        Date maxEndTime = getMaxStopDate(startTime);
        Date currentEndTime = getStopDate();
        boolean isEndTimeTooLong = currentEndTime.after(maxEndTime);
        if (isEndTimeTooLong) {
            setStopDate(maxEndTime);
        }
    }

    /**
     * Moves the visible x window by amount seconds, clamped between 0 and the latest sample time.
     * A window narrower than 60 s is treated as 60 s, but only in the clamped branches.
     */
    private void panChart(int amount)
    {
        if (showViewCheckPass()) {
            int xAxisSpan = (int) (mChartRenderer.getXAxisMax() - mChartRenderer.getXAxisMin());
            if (xAxisSpan < X_AXIS_MINIMUM_SPAN) {
                xAxisSpan = X_AXIS_MINIMUM_SPAN;
            }
            if (amount < 0) {
                // Panning left past zero pins the window to [0, span].
                if (mChartRenderer.getXAxisMin() + amount < 0) {
                    mChartRenderer.setXAxisMin(0);
                    mChartRenderer.setXAxisMax(xAxisSpan);
                } else {
                    mChartRenderer.setXAxisMin(mChartRenderer.getXAxisMin() + amount);
                    mChartRenderer.setXAxisMax(mChartRenderer.getXAxisMax() + amount);
                }
            } else {
                // Panning right past the newest sample snaps the window's right edge to it. For
                // example, with span 60 and latest 200, the window becomes [140, 200].
                if (mChartRenderer.getXAxisMax() + amount > getLatestSampleTime()) {
                    mChartRenderer.setXAxisMin(getLatestSampleTime() - xAxisSpan);
                    // When the data is shorter than the span, the window starts at 0 and ends at
                    // the latest sample or at 60, whichever is larger. For example, latest 45
                    // gives [0, 60].
                    if (0 > mChartRenderer.getXAxisMin()) {
                        mChartRenderer.setXAxisMin(0);
                        if (getLatestSampleTime() < X_AXIS_MINIMUM_SPAN) {
                            mChartRenderer.setXAxisMax(X_AXIS_MINIMUM_SPAN);
                        } else {
                            mChartRenderer.setXAxisMax(getLatestSampleTime());
                        }
                    } else {
                        mChartRenderer.setXAxisMax(getLatestSampleTime());
                    }
                } else {
                    mChartRenderer.setXAxisMin(mChartRenderer.getXAxisMin() + amount);
                    mChartRenderer.setXAxisMax(mChartRenderer.getXAxisMax() + amount);
                }
            }
            mChartView.repaint();
        }
    }

    public boolean hasReadAndWriteFilePermissions() {
        int permissionWrite = ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both permissions must be granted. Either one missing counts as not permitted.
        boolean isError = permissionWrite != PackageManager.PERMISSION_GRANTED ||
            permissionRead != PackageManager.PERMISSION_GRANTED;
        if (!isError) {
            ZLog.INFO(TAG, "Both Read and Write permissions are allowed");
            return true;
        }
        return false;
    }

    private void requestReadAndWriteFilePermission() {
        // The request code comes from BTServiceHelper, so the permission result is matched against
        // that constant.
        ActivityCompat.requestPermissions(getActivity(), new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, BTServiceHelper.READ_WRITE_FILES_PERMISSION_REQUEST_CODE);
    }

    /**
     * Returns the time between the first and last row in seconds, the unit of the chart's x axis.
     * With no rows it is 0.
     */
    private long getLatestSampleTime()
    {
        long latestSampleTime = 0;
        if (hasLogRows()) {
            // Treats the first and last rows as the time extremes, so mLogRows is expected in time
            // order.
            latestSampleTime = (long) (mLogRows.get(mLogRows.size() - 1).secondsFromStart - mLogRows.get(0).secondsFromStart);
        }
        return latestSampleTime;
    }

    private void scrollToEndOfList()
    {
        // Near the end, the list scrolls smoothly. Farther away, it jumps. For example, with 100
        // rows, last visible 96 scrolls smoothly, while 50 jumps to row 99.
        if (mListView.getLastVisiblePosition() > mAdapter.getCount() - 5) {
            mListView.smoothScrollToPosition(mAdapter.getCount() - 1);
        } else {
            mListView.setSelection(mAdapter.getCount() - 1);
        }
    }

    private void resetLogData()
    {
        // A new list is assigned instead of clearing the old one. The adapter reads the mLogRows
        // field on each call, so it picks up the replacement.
        mLogRows = new ArrayList<>();
    }

    // Chart Methods

    private void setupReadingsChart()
    {
        // The layout is looked up even when the check fails, because updateReadingsChartView hides
        // it in that case.
        mChartLayout = (LinearLayout) mView.findViewById(R.id.chartLayout);
        if (showViewCheckPass()) {
            // The order matters. The dataset sets mChartTypes, which sizes the renderer. The old
            // view is removed before generateChartFromValues replaces mChartView. The listeners
            // and pan limits go onto the new view before it is added.
            mChartDataset = initialiseGraphDataset();
            mChartRenderer = initialiseGraphRenderer();
            removeCurrentChartFromView();
            generateChartFromValues();
            setupChartZoomListener();
            setupChartPanListener();
            updateChartPanLimits();
            addChartToView();
        }
    }

    private void setupChartZoomListener()
    {
        // Any zoom, or a zoom reset, is clipped back into the data range.
        mChartView.addZoomListener(new ZoomListener()
        {
            @Override
            public void zoomApplied(ZoomEvent zoomEvent)
            {
                clipChartViewToDataSet();
            }

            @Override
            public void zoomReset()
            {
                clipChartViewToDataSet();
            }
        }, true, true);
    }

    private void setupChartPanListener()
    {
        // Pans are clipped the same way as zooms.
        mChartView.addPanListener(new PanListener()
        {
            @Override
            public void panApplied()
            {
                clipChartViewToDataSet();
            }
        });
    }

    private void addChartToView()
    {
        // Runs after removeCurrentChartFromView, so the layout only ever holds the newest chart
        // view.
        if (mChartLayout != null) {
            mChartLayout.addView(mChartView);
        } else {
            ZLog.ERROR(TAG, "addChartToView(): mChartLayout is null");
        }
    }

    private void removeCurrentChartFromView()
    {
        // On the first build there is no previous view to remove, so this logs an error and
        // continues.
        if (mChartView != null) {
            mChartLayout.removeView(mChartView);
        } else {
            ZLog.ERROR(TAG, "removeCurrentChartFromView(): mChartView is null");
        }
    }

    private void generateChartFromValues()
    {
        // Uses mChartTypes, so initialiseGraphDataset must have run first.
        mChartView = ChartFactory.getCombinedXYChartView(getActivity(), mChartDataset, mChartRenderer, mChartTypes);
    }

    private void updateChartPanLimits()
    {
        // Seconds. This is the x pan limit when there is no session or no dates. Otherwise the
        // limit is the planned run length, for example 3600 for a run from 10:00 to 11:00. The y
        // axis is left unbounded.
        long minimumPanLimit = 60;
        if (getSession() != null) {
            Date startDate = getStartDate();
            Date stopDate = getStopDate();
            if (startDate != null && stopDate != null) {
                minimumPanLimit = (stopDate.getTime() - startDate.getTime()) / 1000;
            }
        }
        mChartRenderer.setPanLimits(new double[] { 0, minimumPanLimit, -Double.MAX_VALUE, Double.MAX_VALUE });
    }

    private void clipChartViewToDataSet()
    {
        // Keeps the window inside [0, latest sample time]. With no rows, the latest time is 0, so
        // the maximum drops to 0.
        if (mChartRenderer.getXAxisMin() < 0) {
            mChartRenderer.setXAxisMin(0);
        }
        if (mChartRenderer.getXAxisMax() > getLatestSampleTime()) {
            mChartRenderer.setXAxisMax(getLatestSampleTime());
        }
    }

    /**
     * Add new point to Graph in x values number of seconds from start of data collection
     */
    private void addPointToChart(double value, double celsius, double timeSeconds)
    {
        // The x value is in seconds, as in initialiseGraphDataset.
        mChartDataset.getSeriesAt(CHART_ID_VALUE).add(timeSeconds, value);
        // Temperature is plotted in the display unit, matching the temperature axis range set in
        // initialiseGraphRenderer.
        mChartDataset.getSeriesAt(CHART_ID_TEMPERATURE).add(timeSeconds, TemperatureReading.getLocalisedTemperature(celsius));
        // Alarm series start at 2 and only active alarms get one, in the same order as in
        // initialiseGraphDataset. If the active alarms change without a rebuild, the indices would
        // point at the wrong series, which is why onAlarmModified rebuilds the chart.
        int seriesIndex = 2;
        for (Alarm alarm : getCap().getAlarms()) {
            if (alarm.getDTO().active) {
                mChartDataset.getSeriesAt(seriesIndex).add(timeSeconds, getChartThreshold(alarm, getCap().getElectrode()));
                seriesIndex++;
            }
        }
    }

    /**
     * The alarm's threshold on the chart: temperature thresholds are converted to the display
     * unit, value thresholds go through the plugin to match the value series.
     */
    private double getChartThreshold(Alarm alarm, Electrode electrode)
    {
        // Only type "TEMPERATURE" is treated as a temperature. Any other type goes through the
        // plugin.
        return alarm.getDTO().type.equals("TEMPERATURE") ?
            TemperatureReading.getLocalisedTemperature(alarm.getDTO().threshold) :
            getPluginInterface().getYAxisValue(electrode, alarm.getDTO().threshold);
    }

    /**
     * Builds the value, temperature and active alarm series from the log rows
     */
    private XYMultipleSeriesDataset initialiseGraphDataset()
    {
        XYMultipleSeriesDataset seriesDataset = new XYMultipleSeriesDataset();
        // The plugin names the value series from the session.
        String title = getPluginInterface().getYTitle(getSession());
        XYSeries appSeriesValue = new XYSeries(title, CHART_ID_VALUE);
        XYSeries seriesTemperature = new XYSeries(getString(R.string.temperature), CHART_ID_TEMPERATURE);

        // The electrode comes from the session rather than the cap, so historic sessions plot with
        // the electrode they were recorded with.
        Electrode electrode = Electrode.create(LogSession.instance().getElectrode(getSession()));

        if (hasLogRows()) {
            for (LogRow log : mLogRows) {
                appSeriesValue.add(log.secondsFromStart, getPluginInterface().getYAxisValue(electrode, log.readings.getPrimaryReading().getValue()));
                seriesTemperature.add(log.secondsFromStart, TemperatureReading.getLocalisedTemperature(log.temperatureReading.getCelsius()));
            }
        } else {
            // With no rows, a single (0, 0) point keeps each base series non-empty.
            appSeriesValue.add(0, 0);
            seriesTemperature.add(0, 0);
        }
        seriesDataset.addSeries(CHART_ID_VALUE, appSeriesValue);
        seriesDataset.addSeries(CHART_ID_TEMPERATURE, seriesTemperature);

        int seriesIndex = 2;
        // Add alarm threshold as series (can have multiple alarms)
        List<Alarm> alarms = getCap().getAlarms();
        // Each active alarm becomes a series with one threshold point per row, drawn as a flat
        // line across the data. With no rows, the alarm series stay empty.
        for (Alarm alarm : alarms) {
            if (alarm.getDTO().active) {
                // Named "Alarm 2", "Alarm 3" and so on after the series index. The legend is
                // turned off, so these names are not shown.
                XYSeries seriesAlarm = new XYSeries("Alarm " + seriesIndex, seriesIndex);
                for (LogRow log : mLogRows) {
                    seriesAlarm.add(log.secondsFromStart, getChartThreshold(alarm, electrode));
                }
                seriesDataset.addSeries(seriesIndex, seriesAlarm);
                seriesIndex++;
            }
        }

        // Every series, alarm ones included, is drawn as a line. The array length equals the
        // series count, which initialiseGraphRenderer uses as its scale count.
        mChartTypes = new CombinedXYChart.XYCombinedChartDef[seriesDataset.getSeriesCount()];
        for (int i = 0; i < seriesDataset.getSeriesCount(); i++) {
            mChartTypes[i] = new CombinedXYChart.XYCombinedChartDef("Line", i);
        }

        return seriesDataset;
    }

    /**
     * Define the look and feel for the logging chart
     *
     * @return Configured Graph Renderer for the logging chart
     */
    private XYMultipleSeriesRenderer initialiseGraphRenderer() {

        // The temperature axis spans -20 to 100 °C, converted to the display unit.
        double minTemperature = TemperatureReading.getLocalisedTemperature(-20.0);
        double maxTemperature = TemperatureReading.getLocalisedTemperature(100.0);

        // One y scale per series, so each alarm series can carry its own axis range.
        XYMultipleSeriesRenderer multiSeriesRenderer = new XYMultipleSeriesRenderer(mChartTypes.length);

        XYSeriesRenderer seriesRendererReading = new XYSeriesRenderer();
        seriesRendererReading.setColor(ContextCompat.getColor(mContext, R.color.chart_value));
        seriesRendererReading.setPointStyle(PointStyle.POINT);
        seriesRendererReading.setFillPoints(true);
        multiSeriesRenderer.addSeriesRenderer(CHART_ID_VALUE, seriesRendererReading);

        XYSeriesRenderer seriesRendererTemp = new XYSeriesRenderer();
        seriesRendererTemp.setColor(ContextCompat.getColor(mContext, R.color.chart_temperature));
        seriesRendererTemp.setPointStyle(PointStyle.POINT);
        seriesRendererTemp.setFillPoints(true);
        multiSeriesRenderer.addSeriesRenderer(CHART_ID_TEMPERATURE, seriesRendererTemp);

        List<Alarm> alarms = new ArrayList<>();
        // Series 2 and up get renderers from the active alarms, as the series hold only those.
        for (Alarm alarm : getCap().getAlarms()) {
            if (alarm.getDTO().active) {
                alarms.add(alarm);
            }
        }
        for (int i = 2; i < mChartTypes.length; i++) {
            Alarm alarm = alarms.get(i - 2);
            XYSeriesRenderer alarmRenderer = new XYSeriesRenderer();
            // A threshold line takes the colour of the series it bounds. A type that is neither
            // "VALUE" nor "TEMPERATURE" keeps the default colour and gets no y range.
            if (alarm.getDTO().type.equals("VALUE")) {
                alarmRenderer.setColor(ContextCompat.getColor(mContext, R.color.chart_value));
            } else if (alarm.getDTO().type.equals("TEMPERATURE")) {
                alarmRenderer.setColor(ContextCompat.getColor(mContext, R.color.chart_temperature));
            }
            alarmRenderer.setPointStyle(PointStyle.POINT);
            alarmRenderer.setStroke(BasicStroke.DOTTED);
            alarmRenderer.setFillPoints(true);
            alarmRenderer.setLineWidth(1.1f);
            multiSeriesRenderer.addSeriesRenderer(i, alarmRenderer);
            // Giving a threshold series the same y range as its source series makes the dotted
            // line sit at the right height against that series.
            if (alarm.getDTO().type.equals("VALUE")) {
                multiSeriesRenderer.setYAxisMin(getPluginInterface().getMinYValue(LogSession.instance().getElectrode(getSession()), getSession().calibration), i);
                multiSeriesRenderer.setYAxisMax(getPluginInterface().getMaxYValue(LogSession.instance().getElectrode(getSession()), getSession().calibration), i);
            } else if (alarm.getDTO().type.equals("TEMPERATURE")) {
                multiSeriesRenderer.setYAxisMin(minTemperature, i);
                multiSeriesRenderer.setYAxisMax(maxTemperature, i);
            }
            multiSeriesRenderer.setXAxisMin(0, i);
            multiSeriesRenderer.setXAxisMax(X_AXIS_MINIMUM_SPAN, i);
            // Transparent labels keep the extra alarm scales from drawing duplicate axis labels.
            multiSeriesRenderer.setYLabelsColor(i, ContextCompat.getColor(mContext, android.R.color.transparent));
        }

        multiSeriesRenderer.setYAxisMin(getPluginInterface().getMinYValue(LogSession.instance().getElectrode(getSession()), getSession().calibration), CHART_ID_VALUE);
        multiSeriesRenderer.setYAxisMax(getPluginInterface().getMaxYValue(LogSession.instance().getElectrode(getSession()), getSession().calibration), CHART_ID_VALUE);
        multiSeriesRenderer.setYAxisMin(minTemperature, CHART_ID_TEMPERATURE);
        multiSeriesRenderer.setYAxisMax(maxTemperature, CHART_ID_TEMPERATURE);

        multiSeriesRenderer.setYLabels(getPluginInterface().getNumberOfYLabels());
        multiSeriesRenderer.setXLabels(13);

        multiSeriesRenderer.setShowGrid(getResources().getBoolean(R.bool.logging_chart_show_grid));
        multiSeriesRenderer.setAxisTitleTextSize(getResources().getInteger(R.integer.logging_chart_axis_title_text_size_float));
        multiSeriesRenderer.setChartTitleTextSize(getResources().getInteger(R.integer.logging_chart_title_text_size_float));
        multiSeriesRenderer.setLabelsTextSize(getResources().getInteger(R.integer.logging_chart_labels_text_size_float));
        multiSeriesRenderer.setLegendTextSize(getResources().getInteger(R.integer.logging_chart_legend_text_size_float));
        multiSeriesRenderer.setApplyBackgroundColor(true);
        multiSeriesRenderer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.logging_chart_background));
        multiSeriesRenderer.setMarginsColor(ContextCompat.getColor(mContext, R.color.logging_chart_background));
        multiSeriesRenderer.setPointSize(5f);
        multiSeriesRenderer.setAxesColor(ContextCompat.getColor(mContext, R.color.logging_chart_axes));
        multiSeriesRenderer.setLabelsColor(ContextCompat.getColor(mContext, R.color.logging_chart_labels));
        // Built-in touch pan and zoom are off, so the x window changes only through panChart and
        // the pan buttons.
        multiSeriesRenderer.setPanEnabled(false, false);
        multiSeriesRenderer.setZoomEnabled(false, false);
        multiSeriesRenderer.setZoomButtonsVisible(false);
        multiSeriesRenderer.setShowLegend(false);
        multiSeriesRenderer.setXTitle(getString(R.string.time_in_seconds));

        multiSeriesRenderer.setXLabelsColor(ContextCompat.getColor(mContext, R.color.logging_chart_labels));

        // Both base series start with a 0..60 s window.
        multiSeriesRenderer.setXAxisMin(0, CHART_ID_VALUE);
        multiSeriesRenderer.setXAxisMin(0, CHART_ID_TEMPERATURE);
        multiSeriesRenderer.setXAxisMax(X_AXIS_MINIMUM_SPAN, CHART_ID_VALUE);
        multiSeriesRenderer.setXAxisMax(X_AXIS_MINIMUM_SPAN, CHART_ID_TEMPERATURE);

        // The value scale is drawn on the left and the temperature scale on the right.
        multiSeriesRenderer.setYAxisAlign(Paint.Align.LEFT, CHART_ID_VALUE);
        multiSeriesRenderer.setYAxisAlign(Paint.Align.RIGHT, CHART_ID_TEMPERATURE);

        multiSeriesRenderer.setYTitle(getPluginInterface().getYTitle(getSession()), CHART_ID_VALUE);
        // A TemperatureReading with no value is built only to get the current unit text for the
        // axis title.
        TemperatureReading tempReading = new TemperatureReading(null);
        multiSeriesRenderer.setYTitle(getResources().getString(R.string.temperature_brackets_units, tempReading.getUnits()), CHART_ID_TEMPERATURE);
        multiSeriesRenderer.setYLabelsColor(CHART_ID_VALUE, ContextCompat.getColor(mContext, R.color.chart_value));
        multiSeriesRenderer.setYLabelsColor(CHART_ID_TEMPERATURE, ContextCompat.getColor(mContext, R.color.chart_temperature));

        return multiSeriesRenderer;
    }

    private void handleLoggingEndedBroadcast()
    {
        ZLog.INFO(TAG, "Broadcast received: ACTION_LOGGING_ENDED");
    }

    @Override
    public void onDatePicked(int dateType, Date date)
    {
        // dateType is the id of the button that opened the dialog, as passed to CalendarDialog in
        // showDialogCalendar.
        if (dateType == mStartDateButton.getId()) {
            handleOnStartDateSelected(date);
        } else if (dateType == mStopDateButton.getId()) {
            handleOnStopDateSelected(date);
        }
    }

    private void handleOnStartDateSelected(Date date)
    {
        // If the new start is after the stop, the stop is moved first, keeping the old duration.
        // This has to happen before setStartDate, because createStopDateWithOldDuration reads the
        // old start through getStartDate. Otherwise the stop is only clamped to the new maximum.
        if (isEndBeforeStart(date, getStopDate())) {
            setStopDate(createStopDateWithOldDuration(date, getStartDate(), getStopDate()));
            setStartDate(date);
        } else {
            setStartDate(date);
            resetStopDateIfExceedMax(date);
        }
        updateStopDateButton(getStopDate());
        updateStartDateButton(getStartDate());
    }

    private void handleOnStopDateSelected(Date date)
    {
        // A stop before the start is pulled up to the start. startLogging later stretches that
        // zero-length run to one minute.
        if (isEndBeforeStart(getStartDate(), date)) {
            setStopDate(getStartDate());
        } else {
            setStopDate(date);
        }
        updateStopDateButton(getStopDate());
    }

    /**
     * true forces the button grey and disabled. false enables it only when the view check passes
     * and the cap is in range, powered and not busy, using stop red while logging and go green
     * otherwise.
     */
    private void updateStartStopButton(boolean isDisabled) {
        int fabColorResource = R.color.button_background_fab_disabled;
        int fabIconDrawableResource;
        if (!isDisabled && showViewCheckPass()) {
            int stateColorResource;
            if (getCap().isLogging()) {
                stateColorResource = R.color.stop_button;
                // The icon is replaced only when the tagged icon differs. -1 marks "keep the
                // current icon", so repeated refreshes do not reset the image.
                if (isDifferentState(mStartStopFAB, R.drawable.ic_stop_white_24px)) {
                    fabIconDrawableResource = R.drawable.ic_stop_white_24px;
                } else {
                    fabIconDrawableResource = -1;
                }
            } else {
                stateColorResource = R.color.go_button;
                if (isDifferentState(mStartStopFAB, R.drawable.ic_play_arrow_white_24px)) {
                    fabIconDrawableResource = R.drawable.ic_play_arrow_white_24px;
                } else {
                    fabIconDrawableResource = -1;
                }
            }
            if (getCap().isInRange() && getCap().isPowered() && !getCap().isOperationInProgress()) {
                mStartStopFAB.setEnabled(true);
                mStartStopFAB.setClickable(true);
                fabColorResource = stateColorResource;
            } else {
                mStartStopFAB.setEnabled(false);
                mStartStopFAB.setClickable(false);
            }
            if (fabIconDrawableResource != -1) {
                mStartStopFAB.setImageResource(fabIconDrawableResource);
                // The tag records the icon id now shown, which isDifferentState compares against.
                mStartStopFAB.setTag(fabIconDrawableResource);
            }
        } else {
            mStartStopFAB.setClickable(false);
            mStartStopFAB.setEnabled(false);
        }
        TordaroHelper.setFABColour(mStartStopFAB, fabColorResource);
    }

    private boolean isDifferentState(FloatingActionButton mStartStopFAB, int fabIconDrawableResource)
    {
        // A missing tag means no icon has been set yet, so it counts as different. The parameter
        // hides the field of the same name.
        return mStartStopFAB.getTag() == null || !mStartStopFAB.getTag().equals(fabIconDrawableResource);
    }

    private void updateStartDateButton(Date date)
    {
        // Until the global preferences are ready, the date is shown as "-". A null start reads as
        // "now".
        if (GlobalPreferences.getInstance().isReady()) {
            if(date != null) {
                mStartDateButton.setText(TordaroHelper.convertToDateTimeString(date));
            } else {
                mStartDateButton.setText(getString(R.string.now));
            }
        } else {
            mStartDateButton.setText("-");
        }
        // Dates can be edited only while a new run could be started.
        if (isReadyToStartLogging()) {
            mStartDateButton.setEnabled(true);
        } else {
            mStartDateButton.setEnabled(false);
        }
    }

    private void updateStopDateButton(Date date)
    {
        if (GlobalPreferences.getInstance().isReady()) {
            if(date != null) {
                mStopDateButton.setText(TordaroHelper.convertToDateTimeString(date));
            } else {
                // A null stop date shows as blank, unlike the start date, which shows "now".
                mStopDateButton.setText("");
            }
        } else {
            mStopDateButton.setText("-");
        }
        if (isReadyToStartLogging()) {
            mStopDateButton.setEnabled(true);
        } else {
            mStopDateButton.setEnabled(false);
        }
    }

    private void getLogRowsAndRefreshView()
    {
        // With a CSV name, rows load on the thread pool and replace mLogRows. The views refresh
        // only if the fragment is still attached. Without a CSV name, the views refresh from the
        // current mLogRows.
        if (getSession().csvName != null) {
            new ExtractLogRowsFromCSVTask(getSession(), new OnExtractLogRowsTaskCompleted()
            {
                @Override
                public void onTaskCompleted(List<LogRow> logRows)
                {
                    // Assigned before the isAdded check, so the field is updated even when the
                    // views are not.
                    mLogRows = logRows;
                    if (!isAdded()) {
                        return;
                    }
                    refreshAllViews();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ZLog.INFO(TAG, "No previous csv name set - not extracting from CSV file");
            refreshAllViews();
        }
    }

    public interface OnExtractLogRowsTaskCompleted
    {
        void onTaskCompleted(List<LogRow> logRows);
    }

    /**
     * A static class holds no implicit reference to the fragment, though the listener passed in,
     * an anonymous class inside the fragment, does.
     */
    private static class ExtractLogRowsFromCSVTask extends AsyncTask<Void, Void, List<LogRow>>
    {

        private OnExtractLogRowsTaskCompleted mListener;
        private LogSessionDTO mLogSessionDTO;

        public ExtractLogRowsFromCSVTask(LogSessionDTO logSession, OnExtractLogRowsTaskCompleted listener)
        {
            mListener = listener;
            mLogSessionDTO = logSession;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected List<LogRow> doInBackground(Void... voids)
        {
            // Runs off the main thread. onPostExecute hands the result to the listener on the main
            // thread.
            return LogSession.instance().getRowsFromCSV(mLogSessionDTO);
        }

        @Override
        protected void onPostExecute(List<LogRow> logRows)
        {
            mListener.onTaskCompleted(logRows);
        }
    }

    private void shareCSV()
    {
        // Sharing needs an electrode on the cap and a session. Either one missing produces a toast
        // instead.
        if (getCap().hasElectrode()) {
            if (getSession() != null) {
                new GetCSVUriTask(getSession(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                ZLog.ERROR(TAG, "Cannot share CSV file - log session has not yet been compiled");
                Toast.makeText(getActivity(), getResources().getString(R.string.cannot_send_csv), Toast.LENGTH_LONG).show();
            }
        } else {
            ZLog.ERROR(TAG, "Cannot share CSV file - cap has no electrode");
            Toast.makeText(getActivity(), getResources().getString(R.string.cannot_share_data_no_electrode), Toast.LENGTH_LONG).show();
        }
    }

    private static class GetCSVUriTask extends AsyncTask<Void, Void, Uri>
    {

        /**
         * The fragment is held weakly, so the task does not keep it alive. A fragment that has
         * gone away skips the share chooser or the toast.
         */
        private WeakReference<LogFragment> mFragmentReference;
        private LogSessionDTO mLogSessionDTO;

        public GetCSVUriTask(LogSessionDTO logSessionDTO, LogFragment fragment)
        {
            mFragmentReference = new WeakReference<>(fragment);
            mLogSessionDTO = logSessionDTO;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Uri doInBackground(Void... voids)
        {
            return LogSession.instance().getCSVUri(mLogSessionDTO);
        }

        @Override
        protected void onPostExecute(Uri uri)
        {
            if (uri != null) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The file is offered through a chooser as a CSV attachment on ACTION_SEND.
                sharingIntent.setType("text/comma-separated-values");
                if (mFragmentReference.get() != null) {
                    mFragmentReference.get().startActivity(Intent.createChooser(sharingIntent, mFragmentReference.get().getResources().getText(R.string.send_to)));
                }
            } else {
                if (mFragmentReference.get() != null) {
                    // Uses the application context for the toast, which does not depend on the
                    // fragment's activity.
                    Toast.makeText(TordaroApplication.getContext(), TordaroApplication.getContext().getResources().getString(R.string.cannot_send_csv), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showDialogCalendar(int dateType)
    {
        Date minimumDate;
        Date maximumDate;
        Date selectedDate = null;
        int dateTitleResourceId = 0;
        int timeTitleResourceId = 0;
        // A start can fall anywhere from one second ahead of now to one month ahead. A stop can
        // fall from the current start to the longest run the period allows. Any other id throws.
        if (dateType == R.id.btnLogStartDate) {
            minimumDate = getMinStartDate();
            maximumDate = getMaxStartDate();
            selectedDate = getStartDate();
            dateTitleResourceId = R.string.set_logging_start_date;
            timeTitleResourceId = R.string.set_logging_start_time;
        } else if (dateType == R.id.btnLogEndDate) {
            Date currentStartDate = getStartDate();
            minimumDate = getMinStopDate(currentStartDate);
            maximumDate = getMaxStopDate(currentStartDate);
            selectedDate = getStopDate();
            dateTitleResourceId = R.string.set_logging_end_date;
            timeTitleResourceId = R.string.set_logging_end_time;
        } else {
            // Throws for an id that is neither date button.
            throw new NullPointerException("showDialogCalendar(): there should be a dateType");
        }
        CalendarDialog dialog = CalendarDialog.newInstance(this, dateType, dateTitleResourceId, timeTitleResourceId, selectedDate,
            minimumDate, maximumDate, true);
        TordaroHelper.showDialog(getActivity(), dialog, "com.tordaro.blue.DIALOG_CALENDAR");
    }

    private Date getMinStartDate() {
        Calendar cal = Calendar.getInstance();
        // One second ahead, so a picked start is still in the future.
        cal.add(Calendar.SECOND, 1);
        return cal.getTime();
    }

    /**
     * Returns currently set date or calculates a set date based on existing parameters
     */
    private Date getStartDate() {
        if (getSession() != null) {
            // A set, uncompleted session fixes the start. Otherwise the cached start is kept
            // unless it is missing or already past, in which case it becomes now. With no session,
            // the cached value, possibly null, is returned.
            if ((getSession().startDateTime != null) && (!getSession().completed)) {
                startDate = getSession().startDateTime;
            } else {
                Date currentDateTime = Calendar.getInstance().getTime();
                if ((startDate == null) || (startDate.before(currentDateTime))) {
                    startDate = currentDateTime;
                }
            }
        }
        return startDate;
    }

    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Returns currently set date or calculates a set date based on existing parameters
     */
    private Date getStopDate() {
        if (getSession() != null) {
            // A set, uncompleted session fixes the stop. Otherwise a missing stop defaults to the
            // longest run from the start. Unlike the start, a cached stop in the past is not moved
            // forward.
            if ((getSession().stopDateTime != null) && (!getSession().completed)) {
                stopDate = getSession().stopDateTime;
            } else if (stopDate == null) {
                stopDate = getMaxStopDate(getStartDate());
            }
        }
        return stopDate;
    }

    private void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    private Date getMinStopDate(Date startDate) {
        // A stop may equal the start. startLogging then adds a minute.
        return startDate;
    }

    private Date getMaxStopDate(Date startDate) {
        // Longest log: 13106 rows at the chosen period
        long maxLogLength = (long) Cap.MAXIMUM_SAMPLES_COUNT * getLogPeriod();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate.getTime() + maxLogLength * 1000);
        return cal.getTime();
    }

    private Date getMaxStartDate() {
        Calendar cal = Calendar.getInstance();
        // A start can be scheduled at most one calendar month ahead.
        cal.add(Calendar.MONTH, 1);
        return cal.getTime();
    }

    private boolean isEndBeforeStart(Date startDate, Date endDate)
    {
        // Strict comparison: equal dates do not count as the end being before the start.
        return endDate.before(startDate);
    }

    private Date addMinuteToDate(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, 1);
        return cal.getTime();
    }

    private Date createStopDateWithOldDuration(Date newStartDate, Date oldStartDate, Date oldEndDate)
    {
        // With no earlier start, the duration is measured from the new start itself.
        if (oldStartDate == null) {
            oldStartDate = newStartDate;
        }
        // The old stop-to-start gap in seconds is re-applied from the new start, cast to int for
        // Calendar.add.
        long secondsBetweenDates = TordaroHelper.getSecondsBetweenDates(oldEndDate, oldStartDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(newStartDate);
        cal.add(Calendar.SECOND, (int) secondsBetweenDates);
        return cal.getTime();
    }

    /**
     * Returns the period in seconds: the typed number times the selected unit. For example, "2"
     * with hrs gives 7200. "sec" matches none of the branches, so the number stays as typed. An
     * empty field gives 15 whatever the unit.
     */
    private int getLogPeriod()
    {
        int typedPeriod = DEFAULT_LOGGING_PERIOD;
        if (mTimePeriodEditText.getText().length() > 0) {
            try {
                typedPeriod = Integer.parseInt(mTimePeriodEditText.getText().toString());
                if (mTimeScaleSpinner.getSelectedItem().equals(TIME_TYPE_DAYS)) {
                    typedPeriod *= SECONDS_IN_ONE_DAY;
                } else if (mTimeScaleSpinner.getSelectedItem().equals(TIME_TYPE_HOURS)) {
                    typedPeriod *= SECONDS_IN_ONE_HOUR;
                } else if (mTimeScaleSpinner.getSelectedItem().equals(TIME_TYPE_MINUTES)) {
                    typedPeriod *= SECONDS_IN_ONE_MINUTE;
                }
            } catch (NumberFormatException e) {
                // On unparsable text, the field and spinner are reset to 15 sec. This fires
                // onTextChanged again. The returned value is still the default, because parseInt
                // threw before assigning.
                mTimePeriodEditText.setText(String.valueOf(DEFAULT_LOGGING_PERIOD));
                mTimeScaleSpinner.setSelection(mTimeScaleSpinner.getAdapter().getCount() - 1);
                return typedPeriod;
            }
        }
        return typedPeriod;
    }

    private Integer findLargestTimescaleFromChosenPeriod(int periodBetweenLogs) {
        // Tries days first, then hrs, mins and sec, returning the first unit that divides the
        // period exactly. The final 1 always divides, so an index is always returned.
        for (int i = 0; i < TIMESCALE_IN_SECONDS_ARRAY.length; i++) {
            if (periodBetweenLogs % TIMESCALE_IN_SECONDS_ARRAY[i] == 0) {
                return i;
            }
        }
        return null;
    }

    private void showDialogStopLoggingConfirmation()
    {
        TordaroHelper.showDialog(getActivity(), StopLoggingConfirmationDialog.newInstance(this), "com.tordaro.blue.DIALOG_STOP_LOGGING_CONFIRMATION");
    }

    private void showDialogShortLoggingPeriodConfirmation()
    {
        TordaroHelper.showDialog(getActivity(), ShortLoggingPeriodConfirmationDialog.newInstance(this), "com.tordaro.blue.DIALOG_SHORT_LOGGING_PERIOD_CONFIRMATION");
    }

    private boolean isReadyToStartLogging()
    {
        // Starting needs an electrode, power, range, no running operation and no active log. The
        // date and period controls use the same test.
        return getCap().hasElectrode() && getCap().isPowered() && getCap().isInRange() && !getCap().isOperationInProgress() && !getCap().isLogging();
    }

    private void setFlagAutoPan(boolean flag)
    {
        mIsAutoScrolling = flag;
        // Keeps the auto-scroll button colour in step with the flag.
        updateAutoScrollButton();
    }

    // Utility methods

    private boolean hasLogRows() {
        // Treats a null list and an empty list alike.
        return mLogRows != null && !mLogRows.isEmpty();
    }

    /**
     * An inner class, so the callbacks can read mSessionId and set mHistoricLogSessionDTO on the
     * fragment.
     */
    class LogHistoryLoaderInterface implements LoaderManager.LoaderCallbacks<List<LogSessionDTO>>
    {

        public LogHistoryLoaderInterface()
        {
        }

        public void restartLoader()
        {
            // The loader with this id is destroyed and restarted, and forceLoad makes it fetch
            // again even if it already had a result.
            if (getLoaderManager() != null) {
                getLoaderManager().destroyLoader(10);
            }
            getLoaderManager().restartLoader(10, null, this).forceLoad();
        }

        @Override
        public LoaderLogSession onCreateLoader(int loaderId, Bundle args)
        {
            ElectrodeDTO electrode = null;
            if (getCap().hasElectrode()) {
                electrode = getCap().getDTO().electrode;
            }
            // The electrode is passed as null when the cap has none.
            return new LoaderLogSession(mContext, getCap().getDTO(), electrode, mSessionId, false);
        }

        @Override
        public void onLoadFinished(Loader<List<LogSessionDTO>> loader, List<LogSessionDTO> sessionDTO)
        {
            // Only the first session returned is used, and loading it triggers the CSV read and
            // the view refresh. An empty result leaves the session unloaded, so the views stay in
            // their not-ready state.
            if (sessionDTO != null && !sessionDTO.isEmpty()) {
                mHistoricLogSessionDTO = sessionDTO.get(0);
                getLogRowsAndRefreshView();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<LogSessionDTO>> loader) {
        }
    }

    // ListView Adapter
    public class LogRowListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if (hasLogRows()) {
                return mLogRows.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            if (hasLogRows()) {
                return mLogRows.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            Object item = getItem(position);
            if (item != null) {
                // The row's hashCode serves as its id. An empty list gives 0.
                return item.hashCode();

            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Recycled row views are reused. Only a missing one is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_log, parent, false);
            }
            LogRow logRow = (LogRow) getItem(position);
            convertView.setTag(logRow.rowId);

            updateView(R.id.tvRowId, convertView, getRowIdString(logRow));
            updateView(R.id.tvSecondsFromStart, convertView, getSecondsFromStartString(logRow));
            // valueTextView is written here and then overwritten by updateValueView below, which
            // adds the plugin's table units.
            updateView(R.id.valueTextView, convertView, logRow.readings.getPrimaryReading().getValueStringWithUnits());
            updateView(R.id.millivoltTextView, convertView, logRow.readings.getMillivolts().getValueStringWithUnits());
            updateView(R.id.temperatureTextView, convertView, logRow.temperatureReading.getValueStringWithUnits());

            updateValueView(convertView, logRow);

            return convertView;
        }

        private String getRowIdString(LogRow logRow)
        {
            return String.valueOf(logRow.rowId);
        }

        private String getSecondsFromStartString(LogRow logRow)
        {
            // Formats seconds from the start as the number followed by "s".
            return getString(R.string.value_with_units, String.valueOf(logRow.secondsFromStart), "s");
        }

        private void updateView(int textViewId, View cellView, String value)
        {
            TextView updateField = (TextView) cellView.findViewById(textViewId);
            updateField.setText(value);
        }

        private void updateValueView(View convertView, LogRow logRow) {
            TextView valueTextView = (TextView) convertView.findViewById(R.id.valueTextView);
            valueTextView.setText(getString(R.string.value_with_units, logRow.readings.getPrimaryReading().getValueString(), getPluginInterface().getPrimaryUnitsForTable(getSession())));
        }
    }

    private ElectrodePluginFactory.LoggingPluginInterface getPluginInterface()
    {
        // Fetched from the factory on each call, using the session's electrode, this fragment and
        // the cap id.
        return ElectrodePluginFactory.createLoggingPlugin(LogSession.instance().getElectrode(getSession()), this, getCapId());
    }

    private LogSessionDTO getSession()
    {
        // In historic mode, before the DTO arrives, this restarts the loader and returns null.
        // getStartDate, getStopDate and updateChartPanLimits check for that null.
        if (isHistoricLogSession()) {
            if (mHistoricLogSessionDTO != null) {
                return mHistoricLogSessionDTO;
            }
            getHistoricLogSessionDTO();
            ZLog.WARNING(TAG, "getSession(): re-trying getting historic log session dto. Though it should have been done by now!");
            return null;
        } else {
            return getCap().getLogSession();
        }
    }

    private void getHistoricLogSessionDTO()
    {
        // Does not return the session. It restarts the loader, and the session arrives
        // asynchronously in onLoadFinished.
        loaderInterface = new LogHistoryLoaderInterface();
        loaderInterface.restartLoader();
    }
}
