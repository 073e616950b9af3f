/*
 * Shows one cap's current job as a list of readings and lets the user store the cap's live reading
 * into the job after a countdown, edit the job's and each reading's name and notes, attach a photo
 * or GPS position to a reading, and share the job as a zip file. onViewSetup builds two handlers
 * and a background thread. The store button posts a countdown task to that thread, which sleeps
 * one second per step and messages the main-looper handler with the remaining seconds; when the
 * countdown ends, the main thread calls Job.storeReading. Two flags, reading storage in progress
 * and job sharing in progress, are shared by every update*Button method and decide which controls
 * are enabled. The inner adapter builds each row and hands electrode-specific parts to a plugin
 * from ElectrodePluginFactory. The message listener refreshes the views on cap changes, and
 * onDestroy stops the thread and drops queued countdown messages.
 */
package com.tordaro.blue.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.Job;
import com.tordaro.blue.R;
import com.tordaro.blue.activities.JobListActivity;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.dialog.EditJobPropertyDialog;
import com.tordaro.blue.dialog.EditReadingPropertyDialog;
import com.tordaro.blue.dialog.GPSDialog;
import com.tordaro.blue.dialog.PhotoDialog;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.ListViewAdapter;

/**
 * Displays Job View
 */
public class JobFragment extends BaseCapFragment
        implements View.OnClickListener,
        EditReadingPropertyDialog.EditReadingPropertyCallback,
        EditJobPropertyDialog.EditJobPropertyCallback,
        PhotoDialog.PhotoDialogCallback,
        GPSDialog.GPSCallback,
        ElectrodePluginFactory.JobsViewInterface {

    /**
     * Passed to the base constructor and used as the log tag throughout.
     */
    public static final String TAG = "JobFragment";
    /**
     * Request code for the share chooser; onActivityResult matches it to clear the sharing flag.
     */
    public static final int SHARE_JOB_ACTIVITY_RESULT_REQUEST_CODE = 30;

    // Delay setup
    public final int DELAY_MIN = 1;
    /**
     * Together with DELAY_MIN, bounds the countdown delay in seconds; the add and subtract
     * handlers keep mDelay within 1 to 20.
     */
    public final int DELAY_MAX = 20;

    // Timer messages
    public static final int COUNTDOWN_STARTED = -1;
    /**
     * Values for Message.what sent to mResponseHandler; a COUNTDOWN_UPDATE message carries the
     * remaining seconds as a boxed Integer in obj.
     */
    public static final int COUNTDOWN_UPDATE = 1;
    public static final int COUNTDOWN_ENDED = 2;
    public static final int THREAD_TICK = 0;

    // Handle messages from other thread and UI thread
    private Handler mResponseHandler;
    /**
     * The reading list; it is hidden and disabled whenever the plugin reports the electrode as not
     * ready.
     */
    private ListView mListView;
    /**
     * Shown in place of the list and holds the plugin's not-ready text.
     */
    private TextView mTVNoElectrode;
    /**
     * Created empty in setupJob and refreshed from the cap in updateJob; the adapter reads its
     * DTO's readings list as the list data.
     */
    private Job mJob;

    // Buttons
    private Button mAddStorageDelayButton;
    private Button mSubtractStorageDelayButton;
    private Button mStoreReadingToJobButton;
    private Button mCreateNewJobButton;
    private Button mJobsListButton;
    private Button mShareJobButton;
    private ProgressBar mShareReadingsProgressBar;
    private TextView mBtnJobName;
    private TextView mBtnJobNotes;

    /**
     * Rebuilds every row from mJob on each getView call.
     */
    private ReadingListAdapter mAdapter;
    /**
     * Runs the countdown task off the UI thread; it is started in setupCountdownThread and quit in
     * stopCountdown.
     */
    private TordaroHandlerThread mHandlerThread;
    /**
     * Swipe-to-dismiss handler for rows; it is disabled during a countdown so rows cannot be
     * removed while a reading is being stored.
     */
    private SwipeToDismissTouchListener<ListViewAdapter> mTouchListener;
    /**
     * Posted to mHandlerThread for each store request; runs countdownLoopInThread.
     */
    private Runnable mCountdownTask;

    /**
     * Set from the start of a store request until the countdown ends, and from a share request
     * until its result comes back; while either is set, the buttons that would change or leave the
     * job are disabled.
     */
    private boolean mIsReadingStorageInProgress = false;
    private boolean mIsJobSharingInProgress = false;
    /**
     * Countdown length in seconds. It starts at 1 and the buttons only move it within
     * DELAY_MIN..DELAY_MAX. It is read when the countdown starts, shown on the store button, and
     * passed to Job.storeReading.
     */
    private int mDelay = 1;

    // Plugin
    private ElectrodePluginFactory.JobsPluginInterface mPluginInterface;

    /**
     * Puts the cap id in the fragment arguments under the key "capId".
     */
    public static JobFragment newInstance(Long capId) {
        JobFragment fragment = new JobFragment();
        Bundle args = new Bundle();
        args.putLong("capId", capId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gives the base class the tag and the layout to inflate.
     */
    public JobFragment() {
        super(TAG, R.layout.fragment_job);
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View view) {

    }

    /**
     * Order matters here. The handler and thread must exist before the store button can be used.
     * setupListView must run before updateListView because it creates mAdapter and mTVNoElectrode.
     * setupJob must run before updateJob, and the plugin must be created before any update* call,
     * because those calls go through mPluginInterface.
     */
    @Override
    public void onViewSetup() {
        // Setup countdown runnable
        mCountdownTask = new Runnable() {
            public void run() {
                countdownLoopInThread();
            }
        };

        // Setup message handler to handle results from background thread
        mResponseHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ZLog.INFO(TAG, "ResponseHandler msg: " + msg);
                switch (msg.what) {
                    case COUNTDOWN_STARTED:
                        handleCountdownStarted();
                        break;
                    case COUNTDOWN_UPDATE:
                        handleCountdownUpdate(msg);
                        break;
                    case COUNTDOWN_ENDED:
                        handleCountdownEnded();
                        break;
                }
            }
        };

        // Starts the background thread now, so a later store click only has to post the task.
        setupCountdownThread();
        setupListView();

        mJobsListButton = (Button)mView.findViewById(R.id.btn_history);
        mJobsListButton.setOnClickListener(this);

        mBtnJobName = (TextView)mView.findViewById(R.id.btnJobName);
        mBtnJobName.setOnClickListener(this);

        mBtnJobNotes = (TextView)mView.findViewById(R.id.btnJobNotes);
        mBtnJobNotes.setOnClickListener(this);

        mCreateNewJobButton = (Button)mView.findViewById(R.id.btnNewJob);
        mCreateNewJobButton.setOnClickListener(this);

        mStoreReadingToJobButton = (Button)mView.findViewById(R.id.btnStore);
        mStoreReadingToJobButton.setOnClickListener(this);

        mShareJobButton = (Button)mView.findViewById(R.id.btn_share);
        mShareJobButton.setOnClickListener(this);

        mShareReadingsProgressBar = (ProgressBar)mView.findViewById(R.id.progShare);

        mAddStorageDelayButton = (Button)mView.findViewById(R.id.btnDelayAdd);
        mAddStorageDelayButton.setOnClickListener(this);

        mSubtractStorageDelayButton =  (Button)mView.findViewById(R.id.btnDelaySubtract);
        mSubtractStorageDelayButton.setOnClickListener(this);

        // Use electrode to retrieve plugin
        setupJob();
        // The plugin is chosen from the cap's current electrode; onCapUpdated rebuilds it when the
        // cap changes.
        mPluginInterface = ElectrodePluginFactory.createJobsPlugin(getCap().getDTO().electrode, this, getCapId());

        // Same refresh sequence as onCapUpdated, so the first layout matches what a later cap
        // update would produce.
        updateJob();
        updateJobName();
        updateJobNotes();
        updateListView();
        updateStoreButton(mDelay);
        updateAddStorageDelayButton();
        updateSubtractStorageDelayButton();
        updateCreateNewJobButton();
        updateJobsListButton();
        updateShareJobButton();
    }

    /**
     * Re-attaches this fragment as the callback of any of the four dialogs that survived
     * recreation. The tags must match the ones used by the show* methods and onSaveInstanceState.
     */
    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        super.setDialogListeners(savedInstanceState);
        TordaroHelper.setListenerOnDialog(
                getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_EDIT_PROPERTY", this);
        TordaroHelper.setListenerOnDialog(
                getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_JOB_EDIT_PROPERTY", this);
        TordaroHelper.setListenerOnDialog(
                getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_PHOTO", this);
        TordaroHelper.setListenerOnDialog(
                getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_GPS", this);
    }

    /**
     * Records the status of the same four dialog tags so setDialogListeners can restore their
     * callbacks.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        TordaroHelper.saveDialogStatus(
                getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_EDIT_PROPERTY");
        TordaroHelper.saveDialogStatus(
                getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_JOB_EDIT_PROPERTY");
        TordaroHelper.saveDialogStatus(
                getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_PHOTO");
        TordaroHelper.saveDialogStatus(
                getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_GPS");
    }

    /**
     * stopCountdown runs before super so the thread is interrupted and queued countdown messages
     * are dropped while the fragment's views still exist.
     */
    @Override
    public void onDestroy() {
        stopCountdown();
        super.onDestroy();
    }

    /**
     * Dispatches by view id; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        ZLog.INFO(TAG, "onClick()");
        if (v.getId() == R.id.btnNewJob) {
            handleNewJobButtonClick();
        } else if (v.getId() == R.id.btn_history) {
            handleHistoryButtonClick();
        } else if (v.getId() == R.id.btnJobName) {
            handleJobNameButtonClick();
        } else if (v.getId() == R.id.btnJobNotes) {
            handleJobNotesButtonClick();
        } else if (v.getId() == R.id.btnStore) {
            handleStoreButtonClick();
        } else if (v.getId() == R.id.btnDelayAdd) {
            handleAddStorageDelayButtonClick();
        } else if (v.getId() == R.id.btnDelaySubtract) {
            handleSubtractStorageDelayButtonClick();
        } else if (v.getId() == R.id.btn_share) {
            handleShareJobButtonClick();
        }
    }

    @Override //EditReadingPropertyDialogCallback
    public void saveReading(JobReadingDTO readingDTO) {
        ZLog.DEBUG(TAG, "saveReading(): ISSUE_PHOTO saving reading");
        mJob.saveReadingDTO(readingDTO);
    }

    @Override //PhotoDialogCallback
    public void savePhoto(JobReadingDTO readingDTO, String photoFilename, Integer photoHash) {
        ZLog.DEBUG(TAG, "hasUserChangedPhoto(): ISSUE_PHOTO photoHash = " + photoHash);
        ZLog.DEBUG(TAG, "hasUserChangedPhoto(): ISSUE_PHOTO photoFilename = " + photoFilename);
        readingDTO.photoHash = photoHash;
        readingDTO.photoFilename = photoFilename;
        saveReading(readingDTO);
    }

    @Override //EditJobPropertyDialogCallback
    public void saveJobName(String name) {
        mJob.saveName(name);
    }

    @Override //EditJobPropertyDialogCallback
    public void saveJobNotes(String notes) {
        mJob.saveNotes(notes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retrieve data from Job Export
        if (requestCode == SHARE_JOB_ACTIVITY_RESULT_REQUEST_CODE) {
            ZLog.DEBUG(TAG, "onActivityResult: Received SHARE_JOB_ACTIVITY_RESULT_REQUEST_CODE");
            mIsJobSharingInProgress = false;
            updateCreateNewJobButton();
            updateJobsListButton();
            updateShareJobButton();
        }
    }

    @Override
    public void updateListView() {
        boolean isReady = true;
        if (!mPluginInterface.isReady(getCap().getElectrode())) {
            mTVNoElectrode.setText(getResources().getString(mPluginInterface.getNotReadyStringResource()));
            isReady = false;
        }

        if (isReady) {
            mListView.setEnabled(true);
            mListView.setVisibility(View.VISIBLE);
            mTVNoElectrode.setVisibility(View.GONE);
        } else {
            disableListView();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        ZLog.INFO(TAG, "PERMISSION: Fragment - requestCode = " + requestCode);
    }


    @Override
    public MessageListener getMessageListener() {
        return new CapMessageListener(mContext, getCapId()) {

            @Override
            public void onGlobalPreferencesUpdated() {
                updateListView();
            }

            @Override
            protected void onCapUpdated(final Long capId) {
                mPluginInterface = ElectrodePluginFactory.createJobsPlugin(getCap().getDTO().electrode, JobFragment.this, getCapId());
                updateJob();
                updateJobName();
                updateJobNotes();
                updateListView();
                updateStoreButton(mDelay);
                updateAddStorageDelayButton();
                updateSubtractStorageDelayButton();
                updateCreateNewJobButton();
                updateJobsListButton();
                updateShareJobButton();
            }

            @Override
            protected void onCapStateChange (final Long capId) {
                updateListView();
                updateStoreButton(mDelay);
            }

            @Override
            protected void onReadingReceived(final Long capId) {
                View view = mAdapter.getRowViewForReading(mJob.getReadyReadingDTO());
                if (getCap().hasElectrode() && view != null) {
                    mAdapter.updateReadingViews(view, getCap().getElectrode().getLastReadings(), getCap().getLastTemperature(), null);
                }
            }

            @Override
            public void onUserServiceUpdated() {
                //nothing to do
            }
        };
    }

    /* If so overridden, electrodes need to call adapter's inherited method.
    * Gets a view for the row and updates the calibration date. */
    @Override
    public void updateCalibrationDate(View rowView, JobReadingDTO jobSessionDTO) {
        // These JobsViewInterface callbacks let electrode plugins reuse the adapter's row helpers;
        // each one simply forwards to mAdapter.
        mAdapter.updateCalibrationDate(rowView, jobSessionDTO);
    }

    @Override
    public void showMillivolts(View rowView) {
        mAdapter.showMillivolts(rowView);
    }

    @Override
    public void hideMillivolts(View rowView) {
        mAdapter.hideMillivolts(rowView);
    }

    @Override
    public void updateRowWithString(View rowView, int viewId, String strRes, Integer color) {
        mAdapter.updateViewWithString(rowView, viewId, strRes, color);
    }



    private void setupJob() {
        // A fresh Job with no data; updateJob then loads it from the cap.
        mJob = new Job();
    }

    private void setupCountdownThread() {
        // Setup HandlerThread for repeatedly updating readings.
        mHandlerThread = new TordaroHandlerThread("HandlerThread");
        mHandlerThread.start();
        mHandlerThread.prepareHandler();
    }

    private void setupListView() {
        // Set up the ListView's adapter and swipe-to-dismiss listeners.
        mListView = (ListView) mView.findViewById(R.id.list_objects);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        mAdapter = new ReadingListAdapter();
        mListView.setAdapter(mAdapter);

        mTouchListener =
                new SwipeToDismissTouchListener<>(
                        new ListViewAdapter(mListView),
                        new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
                            @Override
                            public boolean canDismiss(int position) {
                                JobReadingDTO readingDTO = mAdapter.getItem(position);
                                return !mJob.isReadyReading(readingDTO);
                            }

                            @Override
                            public void onDismiss(ListViewAdapter view, int position) {
                                JobReadingDTO readingDTO = mAdapter.getItem(position);
                                ZLog.DEBUG(TAG, "REM: reading to remove = " + readingDTO.name);
                                mJob.removeReading(readingDTO);
                                updateStoreButton(mDelay);
                            }
                        });
        // The same listener both detects swipes and, through the scroll listener below, is paused
        // while the list scrolls.
        mListView.setOnTouchListener(mTouchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        mListView.setOnScrollListener((AbsListView.OnScrollListener) mTouchListener.makeScrollListener());

        // Looked up here so updateListView can switch between the list and this message.
        mTVNoElectrode = (TextView)mView.findViewById(R.id.tvListMessage);
    }

    private void disableListView () {
        // Hides the list and shows the message view, which updateListView has just filled.
        mListView.setEnabled(false);
        mListView.setVisibility(View.GONE);
        mTVNoElectrode.setVisibility(View.VISIBLE);
    }

    private void updateJob() {
        // Reloads the job state from the current cap.
        mJob.onRefresh(getCap());
    }

    private void updateJobName() {
        // Formats the name through a string resource, so the label includes its prefix text.
        mBtnJobName.setText(getString(R.string.job_name_is, mJob.getJobDTO().name));
    }

    private void updateJobNotes() {
        // Null notes are shown as an empty string after the label.
        String notes = "";
        if (mJob.getJobDTO().notes != null) {
            notes = mJob.getJobDTO().notes;
        }
        mBtnJobNotes.setText(getString(R.string.notes_is, notes));
    }

    /**
     * Does nothing except show a toast when the plugin reports the electrode as not ready. If
     * swipes are still waiting to be confirmed, it only commits them and tells the user; storing
     * then needs a second press. Otherwise the flag is set before storeNextValue, so the update
     * calls that follow disable the other controls.
     */
    private void handleStoreButtonClick() {
        if (mPluginInterface.isReady(getCap().getElectrode())) {
            if (mTouchListener.existPendingDismisses()) {
                mTouchListener.processPendingDismisses();
                Toast.makeText(getActivity(), getString(R.string.removing_undismissed_items), Toast.LENGTH_SHORT).show();
            } else {
                mIsReadingStorageInProgress = true;
                storeNextValue();
                updateStoreButton(mDelay);
                updateAddStorageDelayButton();
                updateSubtractStorageDelayButton();
                updateCreateNewJobButton();
                updateJobsListButton();
                updateShareJobButton();
            }
        } else {
            TordaroHelper.showToast(mPluginInterface.getNotReadyStringResource(), Toast.LENGTH_SHORT);
        }
    }

    private void handleAddStorageDelayButtonClick() {
        // The delay is clamped at DELAY_MAX, so a press at 20 leaves it at 20; the button text is
        // refreshed either way.
        if (mDelay < DELAY_MAX) {
            mDelay++;
        }
        updateStoreButton(mDelay);
    }

    private void handleSubtractStorageDelayButtonClick() {
        // The delay is clamped at DELAY_MIN, so a press at 1 leaves it at 1.
        if (mDelay > DELAY_MIN) {
            mDelay--;
        }
        updateStoreButton(mDelay);
    }

    private void handleNewJobButtonClick() {
        // Starts a new job through Job; this method does not refresh any view itself.
        mJob.createNewJob();
    }

    private void handleHistoryButtonClick() {
        // Opens the job list for this cap, passing the cap DTO's id under the extra key
        // ".extra_cap_mac".
        Intent jobActivity = new Intent(mContext, JobListActivity.class);
        jobActivity.putExtra(".extra_cap_mac", getCap().getDTO().id);
        startActivity(jobActivity);
    }

    private void handleShareJobButtonClick() {
        // Without both read and write storage permissions, it only requests them; since
        // onRequestPermissionsResult only logs, the user must press share again after granting.
        if (hasReadAndWriteFilePermissions()) {
            mIsJobSharingInProgress = true;
            showProgressBarOnShareJobButton();
            updateStoreButton(mDelay);
            updateCreateNewJobButton();
            updateJobsListButton();
            updateShareJobButton();
            // The sharing flag is cleared in onActivityResult, once the chooser started from
            // showShareJobDialog returns, or in onFailure. On a null URI no activity is started, so
            // the flag is cleared in onSuccess.
            mJob.shareJob(mContext, new Job.ShareJobListener() {
                @Override
                public void onSuccess(Uri uri) {
                    // With a URI, the flag stays set because the chooser will return through
                    // onActivityResult. With a null URI, nothing is launched, so the flag is
                    // cleared here.
                    mIsJobSharingInProgress = uri != null;
                    hideProgressBarOnShareJobButton();
                    updateStoreButton(mDelay);
                    updateCreateNewJobButton();
                    updateJobsListButton();
                    updateShareJobButton();
                    if (uri != null) {
                        showShareJobDialog(uri);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cannot_send_zip), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure() {
                    ZLog.ERROR(TAG, "Cannot share Job readings because cap does not have an electrode");
                    mIsJobSharingInProgress = false;
                    hideProgressBarOnShareJobButton();
                    updateStoreButton(mDelay);
                    updateCreateNewJobButton();
                    updateJobsListButton();
                    updateShareJobButton();
                    Toast.makeText(getActivity(), getResources().getString(R.string.cannot_share_data_no_electrode), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            requestReadAndWriteFilePermission();
        }
    }

    private void handleJobNameButtonClick() {
        // Opens the job edit dialog with the current name and PROPERTY_NAME mode; the dialog
        // answers through saveJobName.
        showDialogEditJobProperty(mJob.getJobDTO().name, EditJobPropertyDialog.PROPERTY_NAME);
    }

    private void handleJobNotesButtonClick() {
        // The notes may be null; they are passed to the dialog unchanged.
        showDialogEditJobProperty(mJob.getJobDTO().notes, EditJobPropertyDialog.PROPERTY_NOTES);
    }

    private void handleCountdownStarted() {
        // Disabling swipes keeps rows, especially the ready reading, from being removed while
        // storage is pending.
        ZLog.INFO(TAG, "Store Readings countdown started!");
        mIsReadingStorageInProgress = true;
        mTouchListener.setEnabled(false);
    }

    private void handleCountdownUpdate(Message msg) {
        // obj is the remaining second count boxed by obtainMessage; a null obj is only logged and
        // the button text is left as it was.
        Integer countdownValue = (Integer)msg.obj;
        if (countdownValue != null) {
            updateStoreButton(countdownValue);
        } else {
            ZLog.ERROR(TAG, "handleCountdownUpdate: countdownValue is null");
        }
    }

    private void handleCountdownEnded() {
        // The flag is cleared and swiping re-enabled before storing, so the refresh in the success
        // or failure path enables the controls again.
        mIsReadingStorageInProgress = false;
        mTouchListener.setEnabled(true);
        // storeReading receives mDelay, which is the value the countdown was started with unless
        // the delay buttons changed it in between.
        if (mJob.storeReading(mContext, mDelay)) {
            onStoreReadingSuccess();
        } else {
            onStoreReadingFailure();
        }
    }

    // Loop until countdown finished, sending updates to the main thread via mResponseHandler.
    private void countdownLoopInThread() {
        // Reads mDelay once on the handler thread. With a delay of 3 it sleeps one second and
        // sends 2, then 1, then 0, and then sends COUNTDOWN_ENDED, about three seconds in total.
        int count = mDelay;
        boolean errorOccurred = false;
        while (errorOccurred == false && count > 0) {
            // Thread.interrupted() clears the interrupt flag while checking it, so an interrupt is
            // seen either here or as the exception from sleep, never both.
            if (Thread.interrupted() == false) {
                try {
                    Thread.sleep(1000);
                    // Delay so that timer updates e.g. every second
                    count--;
                    mResponseHandler.sendMessage(mResponseHandler.obtainMessage(COUNTDOWN_UPDATE, count));
                } catch (InterruptedException e) {
                    ZLog.WARNING(TAG, "HandlerThread interrupted");
                    errorOccurred = true;
                    e.printStackTrace();
                }
            } else {
                ZLog.WARNING(TAG, "HandlerThread interrupted");
                errorOccurred = true;
            }
        }
        // After an interrupt, COUNTDOWN_ENDED is not sent, so the reading is not stored and the
        // main thread does not clear the storage flag.
        if (!errorOccurred) {
            // send a message to UI thread that countdown is finished
            mResponseHandler.sendMessage(mResponseHandler.obtainMessage(COUNTDOWN_ENDED));
        } else {
            ZLog.WARNING(TAG, "HandlerThread should be quitting soon");
        }
    }

    private void onStoreReadingSuccess() {
        // Refreshes the list to show the new reading, restores every control, then scrolls to the
        // last row.
        if (getCap() != null) { // In case cap disconnected while waiting for reading to update
            updateListView();  // Update listview to show newly added reading.
            updateStoreButton(mDelay);
            updateAddStorageDelayButton();
            updateSubtractStorageDelayButton();
            updateCreateNewJobButton();
            updateJobsListButton();
            updateShareJobButton();
            mAdapter.scrollToEndOfList();
        } else {
            ZLog.WARNING(TAG, "JobFragment has probably already gone, but the countdown timer thread is still finishing.");
        }
    }

    private void onStoreReadingFailure() {
        // Same refresh as the success path, except for the scroll; the job's list may still have
        // changed, so the list is redrawn too.
        ZLog.ERROR(TAG, "onStoreReadingFailure(): could not store reading for job");
        if (getCap() != null) { // In case cap disconnected while waiting for reading to update
            updateListView();
            updateStoreButton(mDelay);
            updateAddStorageDelayButton();
            updateSubtractStorageDelayButton();
            updateCreateNewJobButton();
            updateJobsListButton();
            updateShareJobButton();
        } else {
            ZLog.WARNING(TAG, "JobFragment has probably already gone, but the countdown timer thread is still finishing.");
        }
    }

    private void updateStoreButton(int time) {
        // Enabled only when the plugin reports the electrode ready, the cap is in range and
        // powered, and no storage is in progress. The text shows whatever count it is given:
        // mDelay when idle, or the remaining seconds during a countdown.
        if (getCap() != null) {
            if (mPluginInterface.isReady(getCap().getElectrode()) && getCap().isInRange() && getCap().isPowered()) {
                if (isReadingStorageInProgress()) {
                    mStoreReadingToJobButton.setEnabled(false);
                } else {
                    mStoreReadingToJobButton.setEnabled(true);
                }
            } else {
                mStoreReadingToJobButton.setEnabled(false);
            }
            mStoreReadingToJobButton.setText(getResources().getString(R.string.in_x_seconds, time));
        } else {
            ZLog.WARNING(TAG, "JobFragment has probably already gone, but the countdown timer thread is still finishing.");
        }
    }

    private void updateAddStorageDelayButton() {
        // Delay changes are blocked while a store is pending.
        if (isReadingStorageInProgress()) {
            mAddStorageDelayButton.setEnabled(false);
        } else {
            mAddStorageDelayButton.setEnabled(true);
        }
    }

    private void updateSubtractStorageDelayButton() {
        // Mirrors the add button's rule.
        if (isReadingStorageInProgress()) {
            mSubtractStorageDelayButton.setEnabled(false);
        } else {
            mSubtractStorageDelayButton.setEnabled(true);
        }
    }

    private void updateCreateNewJobButton() {
        // Needs an electrode that the plugin reports as ready, and neither a store nor a share in
        // progress.
        if (getCap().hasElectrode() && mPluginInterface.isReady(getCap().getElectrode()) && !isReadingStorageInProgress() && !isSharingJobInProgress()) {
            mCreateNewJobButton.setEnabled(true);
        } else {
            mCreateNewJobButton.setEnabled(false);
        }
    }

    private void updateJobsListButton() {
        // Leaving for the job list is blocked while a store or a share is pending.
        if (!isReadingStorageInProgress() && !isSharingJobInProgress()) {
            mJobsListButton.setEnabled(true);
        } else {
            mJobsListButton.setEnabled(false);
        }
    }

    private void updateShareJobButton() {
        // Same rule as the jobs list button; it also stops a second share from starting while one
        // is running.
        if (!isReadingStorageInProgress() && !isSharingJobInProgress()) {
            mShareJobButton.setEnabled(true);
        } else {
            mShareJobButton.setEnabled(false);
        }
    }

    private void storeNextValue() {
        // With any positive delay, the countdown runs on the background thread. Otherwise the
        // start and end handlers run at once on the calling thread and the reading is stored
        // immediately.
        if (mDelay > 0) {
            startCountdownThread();
        } else {
            handleCountdownStarted();
            handleCountdownEnded();
        }
    }

    private void startCountdownThread() {
        // Posts to the thread's queue, so a task posted while another is running waits until that
        // one finishes.
        mHandlerThread.postTask(mCountdownTask);
    }

    // Background thread with its own handler, used to run the countdown off the UI thread.
    private static class TordaroHandlerThread extends HandlerThread {
        /**
         * The thread name is only a label; the looper is prepared once start() runs.
         */
        public TordaroHandlerThread(String name) {
            super(name);
        }
        /**
         * Null until prepareHandler runs, so postTask may only be called after
         * setupCountdownThread.
         */
        public Handler mRequestHandler;

        public void prepareHandler() {
            // getLooper() waits until the started thread has prepared its looper, so the handler
            // is bound to the background thread.
            mRequestHandler = new Handler(getLooper());
        }

        public void postTask(Runnable task) {
            // Tasks run one at a time on the background thread, in the order they were posted.
            mRequestHandler.post(task);
        }
    }

    private ReadingListAdapter getAdapter() {
        return mAdapter;
    }

    // Adapter for the rows in the list of readings.
    // The functions should be completely self-contained and only ever needed inside this Adapter.
    private class ReadingListAdapter extends BaseAdapter {

        /**
         * Returns 0 while the job, its DTO or its readings list is null, so the list can be drawn
         * before the job is loaded.
         */
        @Override
        public int getCount() {
            if (mJob == null ||
                    mJob.getJobDTO() == null || mJob.getJobDTO().readings == null) {
                return 0;
            }
            return mJob.getJobDTO().readings.size();
        }

        @Override
        public JobReadingDTO getItem(int position) {
            JobReadingDTO toReturn = null;
            if (mJob != null && mJob.getJobDTO().readings != null) {
                toReturn = mJob.getJobDTO().readings.get(position);
            }
            return toReturn;
        }

        @Override
        public long getItemId(int i) {
            JobReadingDTO item = getItem(i);

            if (item != null) {
                return item.hashCode();
            }

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return createView(inflater, parent, position, getItem(position));
        }


        private View createView(
                LayoutInflater inflater, ViewGroup parent, int position, final JobReadingDTO readingDTO) {
            // The row is tagged by setupRow first, so getRowViewForReading can find it with
            // findViewWithTag.
            final View rowView = inflater.inflate(R.layout.row_job_reading, parent, false);

            // Create onClickListeners for each button, then call separate functions for setting up views.
            setupRow(rowView, readingDTO);
            // One listener serves every button in the row and dispatches by view id; it captures
            // this row's reading and view.
            final View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btnItemDelete:
                            handleDeleteButtonClick(readingDTO);
                            break;
                        case R.id.photoButton:
                            handlePhotoButtonClick(readingDTO);
                            break;
                        case R.id.gpsButton:
                            handleGPSButtonClick(readingDTO);
                            break;
                        case R.id.expandRowButton:
                            handleExpandButtonClick(rowView);
                            break;
                        case R.id.nameButton:
                            handleNameButtonClick(readingDTO);
                            break;
                        case R.id.notesButton:
                            handleNotesButtonClick(readingDTO);
                            break;
                        case R.id.swipeUndoButton:
                            handleUndoSwipeButtonClick();
                            break;
                    }
                }
            };
            updateNameButton(rowView, readingDTO, buttonOnClickListener);
            updateNotesButton(rowView, readingDTO, buttonOnClickListener);
            updateGPSButton(rowView, readingDTO, buttonOnClickListener);
            updatePhotoButton(rowView, readingDTO, buttonOnClickListener);
            updateReadingViews(rowView, readingDTO);
            updateStorageDatetime(rowView, readingDTO);
            updateExpandRowButton(rowView, buttonOnClickListener);
            updateSwipeUndoButton(rowView, buttonOnClickListener);
            updateUser(rowView, readingDTO);
            updateElectrode(rowView, readingDTO);
            // The electrode plugin runs last, so it can overwrite the defaults set by the generic
            // update calls above.
            getPluginInterface(readingDTO).updateElectrodeSpecificViews(rowView, readingDTO, getCap());

            return rowView;
        }

        private void setupRow(View rowView, JobReadingDTO readingDTO) {
            // The tag comes from Job.createUniqueTag; getRowViewForReading later searches rows by
            // tag.
            rowView.setTag(mJob.createUniqueTag(readingDTO));
        }

        public void hideMillivolts(View rowView) {
            // Hides both the millivolt value and its units label.
            View millivoltTextView = rowView.findViewById(R.id.millivoltTextView);
            View millivoltUnitsTextView = rowView.findViewById(R.id.millivoltUnitsTextView);
            millivoltTextView.setVisibility(View.GONE);
            millivoltUnitsTextView.setVisibility(View.GONE);
        }

        public void showMillivolts(View rowView) {
            // Shows both the millivolt value and its units label.
            View millivoltTextView = rowView.findViewById(R.id.millivoltTextView);
            View millivoltUnitsTextView = rowView.findViewById(R.id.millivoltUnitsTextView);
            millivoltTextView.setVisibility(View.VISIBLE);
            millivoltUnitsTextView.setVisibility(View.VISIBLE);
        }


        private void updateReadingViews(View rowView, JobReadingDTO readingDTO) {
            // Stored readings are drawn in R.color.good; unstored ones keep the layout's default
            // text colour, since a null colour id is skipped.
            Integer textColorId = null;
            if (mJob.isReadingStored(readingDTO)) {
                textColorId = R.color.good;
            }

            // Rebuilds the displayed values from the stored numbers and the units the job saved
            // for this reading, rather than the cap's current units.
            Reading primaryReading = Reading.createFromValue(
                    readingDTO.value, mJob.getSavedPrimaryUnits(readingDTO));
            Reading secondaryReading = Reading.createFromValue(
                    readingDTO.valueSecondary, mJob.getSavedSecondaryUnits(readingDTO));

            MillivoltReading millivoltReading = new MillivoltReading(readingDTO.millivolt);

            updateReadingViews(rowView,
                    new ElectrodeReadings(primaryReading, secondaryReading, null, millivoltReading),
                    new TemperatureReading(readingDTO.temperatureCelsius),
                    textColorId);
        }

        /* If so overridden, electrodes need to call this for their units to be filled in. */
        public void updateReadingViews(View rowView, ElectrodeReadings electrodeReadings,
                                       TemperatureReading tempReading, Integer textColorId) {
            // Writes the value and the units for the primary reading, the secondary reading, the
            // millivolts and the temperature, all in the same colour.
            updateViewWithString(
                    rowView,
                    R.id.valueTextView,
                    electrodeReadings.getPrimaryReading().getValueString(),
                    textColorId);

            updateViewWithString(
                    rowView,
                    R.id.valueUnitsTextView,
                    electrodeReadings.getPrimaryReading().getUnits(),
                    textColorId);
            updateViewWithString(
                    rowView,
                    R.id.secondaryValueTextView,
                    electrodeReadings.getSecondaryReading().getValueString(),
                    textColorId);

            updateViewWithString(
                    rowView,
                    R.id.secondaryValueUnitsTextView,
                    electrodeReadings.getSecondaryReading().getUnits(),
                    textColorId);

            updateViewWithString(
                    rowView,
                    R.id.millivoltTextView,
                    electrodeReadings.getMillivolts().getValueString(),
                    textColorId);

            updateViewWithString(
                    rowView,
                    R.id.millivoltUnitsTextView,
                    electrodeReadings.getMillivolts().getUnits(),
                    textColorId);

            updateViewWithString(
                    rowView,
                    R.id.temperatureTextView,
                    tempReading.getValueString(),
                    textColorId);

            updateViewWithString(
                    rowView,
                    R.id.temperatureUnitsTextView,
                    tempReading.getUnits(),
                    textColorId);
        }

        /* If so overridden, electrodes need to call this! */
        public void updateViewWithString(View rowView, int buttonId, String strRes, Integer textColorId) {
            // The view id must exist in the row layout. A null colour id leaves the view's current
            // colour unchanged.
            TextView textView = (TextView) rowView.findViewById(buttonId);
            textView.setText(strRes);

            if (textColorId != null) {
                textView.setTextColor(ContextCompat.getColor(mContext, textColorId));
            }
        }

        private void updateNameButton(
                final View rowView, final JobReadingDTO readingDTO,
                final View.OnClickListener buttonOnClickListener) {
            // Shows the reading's name and opens the name editor on click.
            TextView nameButton = (TextView) rowView.findViewById(R.id.nameButton);
            nameButton.setOnClickListener(buttonOnClickListener);
            nameButton.setText(readingDTO.name);
        }

        private void updateNotesButton(
                final View rowView, final JobReadingDTO readingDTO,
                final View.OnClickListener buttonOnClickListener) {
            // Opens the notes editor on click.
            TextView notesButton = (TextView) rowView.findViewById(R.id.notesButton);
            notesButton.setOnClickListener(buttonOnClickListener);

            // The "Notes: " prefix is a literal string here, unlike the job notes label, which
            // uses a string resource.
            String notes = readingDTO.notes != null ? ("Notes: " + readingDTO.notes) : "Notes: ";
            notesButton.setText(notes);
        }

        private void updateGPSButton(
                final View rowView, final JobReadingDTO readingDTO,
                final View.OnClickListener buttonOnClickListener) {
            // The fixed icon needs both latitude and longitude; if either one is missing, the off
            // icon is shown.
            ImageButton gpsButton = (ImageButton) rowView.findViewById(R.id.gpsButton);
            gpsButton.setOnClickListener(buttonOnClickListener);
            if (readingDTO.gpsLatitude != null && readingDTO.gpsLongitude != null) {
                gpsButton.setImageResource(R.drawable.ic_gps_fixed_grey_24px);
            } else {
                gpsButton.setImageResource(R.drawable.ic_gps_off_grey_24px);
            }
        }

        private void updatePhotoButton(
                final View rowView, final JobReadingDTO readingDTO,
                final View.OnClickListener buttonOnClickListener) {
            ImageButton photoButton = (ImageButton) rowView.findViewById(R.id.photoButton);
            photoButton.setOnClickListener(buttonOnClickListener);

            // A null or empty filename shows the add-photo icon; anything else shows the photo
            // icon.
            if (readingDTO.photoFilename != null &&
                    !readingDTO.photoFilename.isEmpty()) {
                photoButton.setImageResource(R.drawable.ic_photo_grey_24px);
            } else {
                photoButton.setImageResource(R.drawable.ic_add_a_photo_grey_24px);
            }
        }

        private void updateStorageDatetime(final View rowView, final JobReadingDTO readingDTO) {
            // Stored readings show their formatted storage time; readings without a timestamp show
            // a not-stored status.
            TextView actionLabelTextView = (TextView)rowView.findViewById(R.id.storageDatetimeTextView);
            if (readingDTO.storageTimestamp != null) {
                String dateString = TordaroHelper.convertToDateTimeSecondsString(readingDTO.storageTimestamp);
                actionLabelTextView.setText(getString(R.string.stored_at_datetime, dateString));
            } else {
                actionLabelTextView.setText(getString(R.string.status_is, getString(R.string.not_stored_capitals)));
            }
        }

        private void updateExpandRowButton (final View rowView, final View.OnClickListener buttonOnClickListener) {
            // When the expand button is clicked, show/hide new set of menu options.
            AppCompatImageButton expandButton = (AppCompatImageButton) rowView.findViewById(R.id.expandRowButton);
            expandButton.setOnClickListener(buttonOnClickListener);
        }

        private void updateSwipeUndoButton(final View rowView, final View.OnClickListener buttonOnClickListener) {
            // Undo a pending swipe dismiss.
            Button swipeUndoButton = (Button) rowView.findViewById(R.id.swipeUndoButton);
            swipeUndoButton.setOnClickListener(buttonOnClickListener);
        }

        // If so overridden, electrodes need to call this to have the date filled in.
        public void updateCalibrationDate(View rowView, final JobReadingDTO readingDTO) {
            // The view is always made visible. It shows the reading's own calibration first.
            // Failing that, and only for a reading not yet stored, it shows the electrode's latest
            // calibration as the one to be used. Otherwise it shows calibration not found.
            TextView calibrationDateTextView = (TextView) rowView.findViewById(R.id.calibrationDateTextView);
            calibrationDateTextView.setVisibility(View.VISIBLE);

            if (readingDTO.calibration != null) {
                String calString = TordaroHelper.convertToDateTimeSecondsString(readingDTO.calibration.completionDateTime);
                calibrationDateTextView.setText(getString(R.string.calibration_used_is, calString));
            } else if (getCap().getElectrode().getLatestCalibration() != null && readingDTO.storageTimestamp == null) {
                String calString = TordaroHelper.convertToDateTimeSecondsString(getCap().getElectrode().getLatestCalibration().completionDateTime);
                calibrationDateTextView.setText(getString(R.string.calibration_to_be_used_is, calString));
            } else {
                calibrationDateTextView.setText(getString(R.string.calibration_not_found));
            }
        }

        private void updateUser(final View rowView, final JobReadingDTO readingDTO) {
            // A recorded user is shown by name. A stored reading without one shows "unknown", and
            // an unstored reading shows nothing.
            TextView userTextView = (TextView) rowView.findViewById(R.id.userTextView);
            if (readingDTO.user != null) {
                userTextView.setText(getString(R.string.by_user, readingDTO.user.name));
            } else if (mJob.isReadingStored(readingDTO)) {
                userTextView.setText(getString(R.string.by_user, getResources().getString(R.string.unknown)));
            } else {
                userTextView.setText(null);
            }
        }

        private void updateElectrode(final View rowView, final JobReadingDTO readingDTO) {
            // Uses the electrode from the reading's calibration when there is one, otherwise the
            // cap's current electrode labelled as the one to be used.
            TextView electrodeTextView = (TextView) rowView.findViewById(R.id.electrodeNameTextView);
            if (readingDTO.calibration != null) {
                electrodeTextView.setText(getString(R.string.electrode_used_is, readingDTO.calibration.electrode.displayName));
            } else {
                electrodeTextView.setText(getString(R.string.electrode_to_be_used_is, getCap().getDTO().electrode.displayName));
            }
        }

        private void handleDeleteButtonClick(JobReadingDTO readingDTO) {
            // Removes the reading through Job; the row is not refreshed here.
            mJob.removeReading(readingDTO);
        }

        private void handleNameButtonClick(JobReadingDTO readingDTO) {
            // Opens the reading dialog in name mode; the edit comes back through saveReading.
            showDialogEditReadingProperty(readingDTO, EditReadingPropertyDialog.PROPERTY_NAME);
        }

        private void handleNotesButtonClick(JobReadingDTO readingDTO) {
            // Opens the reading dialog in notes mode; the edit comes back through saveReading.
            showDialogEditReadingProperty(readingDTO, EditReadingPropertyDialog.PROPERTY_NOTES);
        }

        private void handleExpandButtonClick(View rowView) {
            // Passes false so the row toggles instead of being forced open.
            expandOrCollapseRow(rowView, /* force_expand */ false);
        }

        private void handleGPSButtonClick(JobReadingDTO readingDTO) {
            // Without fine location permission, it only requests it, and the user must tap again
            // after granting.
            if (hasLocationPermissions()) {
                showGPSDialog(readingDTO);
            } else {
                requestLocationPermissions();
            }
        }

        private void handlePhotoButtonClick(JobReadingDTO readingDTO) {
            // Needs both camera and storage read permission; otherwise it requests both and
            // returns.
            if(hasAddPhotoPermissions()){
                showDialogPhoto(readingDTO);
            } else {
                requestAddPhotoPermissions();
            }
        }

        private void handleUndoSwipeButtonClick() {
            // Undo only applies when a swipe is still pending; otherwise it is logged as an error.
            if (mTouchListener.existPendingDismisses()) {
                mTouchListener.undoPendingDismiss();
            } else {
                ZLog.ERROR(TAG, "handleUndoSwipeButtonClick(): could not undo pending dismisses");
            }
        }

        /**
         * A reading without an id is looked up under Job.NOT_YET_STORED_ID, and a stored one under
         * its id. The result is null when the reading is null or no visible row carries that tag.
         */
        private View getRowViewForReading(JobReadingDTO readyReadingDTO) {
            View rowView = null;

            // NOTE: we will conclude when tags don't match that the rowView is not in viewable list
            // anymore.
            if (readyReadingDTO != null) {
                if (readyReadingDTO.id == null) {
                    rowView = mListView.findViewWithTag(Job.NOT_YET_STORED_ID);
                } else {
                    rowView = mListView.findViewWithTag(readyReadingDTO.id);
                }
            } else {
                ZLog.WARNING(TAG, "getRowViewForReading(): readyReadingDTO is null");
                rowView = null;
            }
            return rowView;
        }

        private boolean isOnlyRow() {
            // True for an empty list as well as for a single row.
            return (getCount() < 2);
        }

        /**
         * Shows or hides the expanded layout section for the given row, and updates the layout to
         * show the appropriate expanded/collapsed state.
         *
         * @param forceExpand true if the row is coming into view, so aesthetically it shouldn't
         *                    expand or collapse. false if user is pressing the button, so the
         *                    visibility should toggle on the expanded layout.
         */
        public void expandOrCollapseRow(View rowView, boolean forceExpand) {
            AppCompatImageButton expandButton = (AppCompatImageButton) rowView.findViewById(R.id.expandRowButton);
            RelativeLayout hiddenRow = (RelativeLayout) rowView.findViewById(R.id.layoutExpanded);

            // Forcing always leaves the region visible with the collapse icon, whatever its
            // previous state.
            if (forceExpand) {
                hiddenRow.setVisibility(View.VISIBLE);
                expandButton.setImageResource(R.drawable.ic_action_collapse);
            }

            else {
                // Toggle the visibility of the collapsible region
                if (hiddenRow.getVisibility() == View.VISIBLE) {
                    hiddenRow.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.ic_action_expand);
                } else {
                    hiddenRow.setVisibility(View.VISIBLE);
                    expandButton.setImageResource(R.drawable.ic_action_collapse);
                }

            }
        }

        private void scrollToEndOfList() {
            // Selects the last row to scroll it into view; with no rows this passes -1.
            mListView.setSelection(getCount() - 1);
        }

        public ElectrodePluginFactory.JobsReadingPluginInterface getPluginInterface(JobReadingDTO jobSessionDTO) {
            // Creates a new plugin on each call, chosen by the electrode that applies to this
            // reading.
            return ElectrodePluginFactory.createJobsReadingPlugin(
                    getElectrodeForJobReading(jobSessionDTO), JobFragment.this, getCap().getDTO().id);
        }

        private ElectrodeDTO getElectrodeForJobReading(JobReadingDTO jobSessionDTO) {
            // Priority is the calibration's electrode, then the reading's own electrode, then the
            // cap's current electrode. A null reading yields null.
            ElectrodeDTO electrode = null;
            if (jobSessionDTO != null) {
                if (jobSessionDTO.calibration != null) {
                    electrode = jobSessionDTO.calibration.electrode;
                } else if (jobSessionDTO.electrode != null) {
                    electrode = jobSessionDTO.electrode;
                } else {
                    electrode = getCap().getDTO().electrode;
                }
            } else {
                ZLog.ERROR(TAG, "getElectrodeForJobReading(): jobSessionDTO is null");
            }
            return electrode;
        }
    }

    private void showShareJobDialog(Uri zippedFile) {
        // Sends the zip through a chooser started for a result, so its return reaches
        // onActivityResult with the share request code.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, zippedFile);
        intent.setType("application/zip");
        Intent shareIntent = Intent.createChooser(intent, getResources().getText(R.string.send_to));
        startActivityForResult(shareIntent, SHARE_JOB_ACTIVITY_RESULT_REQUEST_CODE);
    }

    private void showProgressBarOnShareJobButton() {
        // Shown while the job is being packed for sharing.
        mShareReadingsProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBarOnShareJobButton() {
        // INVISIBLE rather than GONE, so the bar keeps its place in the layout.
        mShareReadingsProgressBar.setVisibility(View.INVISIBLE);
    }

    private boolean hasAddPhotoPermissions() {
        boolean hasPermissions = true;
        // Both camera and external storage read must be granted; if either is missing, the result
        // is false.
        boolean needsToAskPermissionCamera = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean needsToAskPermissionReadExternalStorage = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (needsToAskPermissionCamera || needsToAskPermissionReadExternalStorage) {
            hasPermissions = false;
        } else {
            ZLog.INFO(TAG, "PhotoAttachment feature has permissions from CAMERA and READ EXTERNAL STORAGE");
        }

        return hasPermissions;
    }

    private boolean hasReadAndWriteFilePermissions() {
        boolean hasPermissions = true;
        // Write and read external storage must both be granted for sharing.
        boolean needsToAskPermissionWriteExternalStorage = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean needsToAskPermissionReadExternalStorage = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (needsToAskPermissionWriteExternalStorage  || needsToAskPermissionReadExternalStorage) {
            hasPermissions = false;
        } else {
            ZLog.INFO(TAG, "Both Read and Write permissions are allowed");

        }
        return hasPermissions;
    }

    private boolean hasLocationPermissions() {
        boolean hasPermissions = true;
        // Only fine location is checked; coarse location alone is not enough.
        boolean needsToAskPermissionLocation = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

        if (needsToAskPermissionLocation) {
            hasPermissions = false;
        } else {
            ZLog.INFO(TAG, "Location permission is allowed");

        }
        return hasPermissions;
    }

    private void requestAddPhotoPermissions() {
        // The request goes through the activity with a code from BTServiceHelper, so the activity
        // receives the result.
        ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                BTServiceHelper.ADD_PHOTO_PERMISSION_REQUEST_CODE);
    }

    private void requestReadAndWriteFilePermission() {
        // Asks for both storage permissions that hasReadAndWriteFilePermissions checks.
        ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                BTServiceHelper.READ_WRITE_FILES_PERMISSION_REQUEST_CODE);
    }

    private void requestLocationPermissions() {
        // Asks for the single permission that hasLocationPermissions checks.
        ActivityCompat.requestPermissions(
                getActivity(), new String []{Manifest.permission.ACCESS_FINE_LOCATION},
                BTServiceHelper.FINE_LOCATION_PERMISSION_REQUEST_CODE);
    }


    private void showDialogEditReadingProperty(JobReadingDTO readingDTO, int mode) {
        // The dialog tag must match the one restored in setDialogListeners and saved in
        // onSaveInstanceState.
        EditReadingPropertyDialog frag = EditReadingPropertyDialog.newInstance(this, readingDTO, mode);
        TordaroHelper.showDialog(
                getActivity(), frag, "com.tordaro.blue.DIALOG_READING_EDIT_PROPERTY");
    }

    private void showDialogEditJobProperty(String editText, int mode) {
        // Uses the job edit tag that setDialogListeners re-attaches this fragment to.
        EditJobPropertyDialog frag = EditJobPropertyDialog.newInstance(this, editText, mode);
        TordaroHelper.showDialog(
                getActivity(), frag, "com.tordaro.blue.DIALOG_JOB_EDIT_PROPERTY");
    }

    private void showDialogPhoto(JobReadingDTO readingDTO) {
        // Uses the photo dialog tag; the result comes back through savePhoto.
        PhotoDialog frag = PhotoDialog.newInstance(this, readingDTO);
        TordaroHelper.showDialog(
                getActivity(), frag, "com.tordaro.blue.DIALOG_READING_PHOTO");
    }

    private void showGPSDialog(JobReadingDTO readingDTO) {
        // Uses the GPS dialog tag; this fragment is passed as its callback.
        GPSDialog frag = GPSDialog.newInstance(this, readingDTO);
        TordaroHelper.showDialog(
                getActivity(), frag, "com.tordaro.blue.DIALOG_READING_GPS");
    }

    private boolean isReadingStorageInProgress() {
        // Read by every update*Button method.
        return mIsReadingStorageInProgress;
    }

    private boolean isSharingJobInProgress() {
        // Read by the buttons that lead away from the job or start another share.
        return mIsJobSharingInProgress;
    }

    private boolean stopCountdown() {
        // Returns true when the thread is already stopped or never started, otherwise the result
        // of quit(). A toast warns the user only if a countdown was actually pending.
        boolean success = true;

        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            if (mIsReadingStorageInProgress) {
                Toast.makeText(getActivity(), getString(R.string.job_countdown_aborting), Toast.LENGTH_LONG).show();
            }
            // mResponseHandler belongs to this instance, so this clears only this JobFragment's
            // queued messages.
            mResponseHandler.removeCallbacksAndMessages(null);
            // Interrupting wakes the countdown loop out of sleep, so it ends without sending
            // COUNTDOWN_ENDED; quit then stops the looper.
            mHandlerThread.interrupt();
            success = mHandlerThread.quit();
        }
        return success;
    }
}
