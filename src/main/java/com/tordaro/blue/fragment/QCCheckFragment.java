/*
 * Runs a quality-control check of a cap's electrode against one calibrant and records the result.
 * onViewSetup builds the views, creates an electrode-specific plugin and restarts a loader;
 * onLoadFinished picks the QCCheckDTO held in mQCCheckDTO (reusing an unfinished one, copying
 * calibrants from a finished one, or making a new one) and hands it to the list adapter. The user
 * adds a calibrant through an activity result and starts the check with the start/stop button.
 * Incoming readings then update the processing row, and the is-accurate button copies the latest
 * readings into mQCCheckDTO, grades them and ends the check with a save dialog. mQCCheckDTO is
 * shared state that the fragment, the inner adapter and the dialog callbacks all read and write.
 */
package com.tordaro.blue.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.CalibrantsResult;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.activities.QCCheckHistoryActivity;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.QCCheckDAO;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.dialog.ExpiredCalibrantDialog;
import com.tordaro.blue.dialog.ManualTemperatureCalibrationDialog;
import com.tordaro.blue.dialog.SaveQCCheckDialog;
import com.tordaro.blue.dialog.StandardConcentrationDialog;
import com.tordaro.blue.loader.LoaderQCCheck;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.ElectrodeSpeedReading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.CalibrantListAdapter;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.ListViewAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the callback for its manual-temperature, standard-concentration and save dialogs, and as
 * the view side of the electrode plugin, so those objects call back into the methods below.
 */
public class QCCheckFragment extends BaseCapFragment implements View.OnClickListener,
                                                                ManualTemperatureCalibrationDialog.ManualTemperatureCallback,
                                                                StandardConcentrationDialog.StandardConcentrationCallback,
                                                                SaveQCCheckDialog.SaveQCCheckCallback,
                                                                ElectrodePluginFactory.QCCheckViewInterface {

    private final String TAG = "QCCheckFragment";
    /**
     * startQCCheck refuses to begin unless the adapter reports at least this many calibrants.
     */
    private final static int MIN_CALIBRANTS = 1;
    private final static int MAX_CALIBRANTS = 1;

    /**
     * Electrode-specific behaviour (readiness, instructions, accuracy targets, calibrant filters).
     * It is rebuilt whenever the cap is updated and must exist before any update*View method runs.
     */
    private ElectrodePluginFactory.QCCheckPluginInterface mPluginInterface;
    private TextView mInstructionsTextView;
    private Button mHistoryButton;
    private CheckBox mManualTemperatureCheckbox;
    private FloatingActionButton mStartStopFAB;
    private FloatingActionButton mIsAccurateFAB;

    private RelativeLayout mWashAndMeasureLayout;
    private LinearLayout mPrecautionsLayout;

    private Fragment mFragment = this;
    private ListView mListView;
    private QCCheckListAdapter mAdapter;
    private TextView mTVListMessage;
    private SwipeToDismissTouchListener<ListViewAdapter> mTouchListener;
    /**
     * Reading with the largest electrode speed seen while the electrode was stable during the
     * current check. It is reset to null on start and copied into the record by
     * storeValuesToQCCheck.
     */
    private ElectrodeSpeedReading quickestElectrodeSpeed;
    /**
     * The single QC check being edited, holding at most one buffer, standard instance and ORP
     * solution plus the captured readings. It is null while the cap has no electrode.
     */
    private QCCheckDTO mQCCheckDTO;
    private LastQCCheckCalibrantsLoaderCallBacks mLoaderQCCheck;

    public QCCheckFragment() {
        super("QCCheckFragment", R.layout.fragment_calibrant_operation);
    }

    /**
     * capId is unboxed by putLong, so passing null throws a NullPointerException.
     */
    public static QCCheckFragment newInstance(Long capId) {
        QCCheckFragment fragment = new QCCheckFragment();
        Bundle args = new Bundle();
        args.putLong("capId", capId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View rootView) {
        // onViewSetup ends by restarting the loader through this object, so it must be created
        // before that runs.
        mLoaderQCCheck = new LastQCCheckCalibrantsLoaderCallBacks();
    }

    /**
     * The adapter and buttons are created first, then the plugin, and only then the loader
     * restart, because onLoadFinished calls updateQCCheckSpecificViews, which reads the plugin,
     * adapter and all the views.
     */
    @Override
    public void onViewSetup() {
        setupListView();
        setupHistoryButton();
        mStartStopFAB = (FloatingActionButton) mView.findViewById(R.id.btn_action);
        mStartStopFAB.setOnClickListener(this);
        mIsAccurateFAB = (FloatingActionButton) mView.findViewById(R.id.btn_is_accurate);
        mIsAccurateFAB.setOnClickListener(this);
        mPrecautionsLayout = (LinearLayout) mView.findViewById(R.id.llPrecautions);
        mWashAndMeasureLayout = (RelativeLayout) mView.findViewById(R.id.rlWashAndMeasure);
        setupInstructions();
        setupManualTemperatureCheckbox();
        // The plugin is picked from the cap's current electrode DTO, with this fragment passed as
        // its view interface.
        mPluginInterface = ElectrodePluginFactory.createQCCheckPlugin(getCap().getDTO().electrode, this, getCapId());
        mLoaderQCCheck.restartLoader();
    }

    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        super.setDialogListeners(savedInstanceState);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_QC_CHECK_MANUAL_TEMPERATURE", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_QC_CHECK_SAVE", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_STANDARD_CONCENTRATION", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_EXPIRED_CALIBRANT", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_QC_CHECK_MANUAL_TEMPERATURE");
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_QC_CHECK_SAVE");
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_STANDARD_CONCENTRATION");
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_EXPIRED_CALIBRANT");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getCap().isQCChecking()) {
            stopQCCheck(false);
            Toast.makeText(getActivity(), getString(R.string.qc_check_aborting), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        ZLog.INFO(TAG, "onClick()");
        if (view.getId() == R.id.btn_action) {
            handleActionButtonClick();
        } else if (view.getId() == R.id.btn_is_accurate) {
            handleIsAccurateButtonClick();
        } else if (view.getId() == R.id.btn_history) {
            handleHistoryButtonClick();
        } else if (view.getId() == R.id.checkBoxManualTemperature) {
            handleManualTemperatureCheckBoxClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            ZLog.DEBUG(TAG, "onActivityResult: Received RESULT_CODE_SELECT_CALIBRANT_QC_CHECK");
            if (resultCode == 1) {
                DataTransferObject dto = (DataTransferObject) data.getSerializableExtra("com.tordaro.blue.extra_object");
                // The expiry dialog only warns. The calibrant is still added below if the plugin
                // accepts it for this electrode.
                if (mPluginInterface.warnAgainstExpiry() && TordaroHelper.isCalibrantExpired(dto)) {
                    TordaroHelper.showDialog(getActivity(), ExpiredCalibrantDialog.newInstance(dto), "com.tordaro.blue.DIALOG_EXPIRED_CALIBRANT");
                }
                if (mPluginInterface.isCalibrantOkayForQCCheck(dto, getCap().getElectrode())) {
                    addToCalibrants(dto);
                }
            } else {
                ZLog.ERROR(TAG, "onActivityResult(): unsuccessful!");
            }
        }
    }

    @Override
    public void setTemperatureOfCap(boolean isManual, Double temperatureValue, boolean isFahrenheit) {
        getCap().setManualTemperature(isManual, temperatureValue, isFahrenheit);
    }

    @Override
    public void cancelManualTemperature() {
        mManualTemperatureCheckbox.setChecked(false);
    }

    @Override
    public void saveQCCheckAsCompleted(QCCheckDTO qcCheckDTO) {
        disableStartStopFAB();
        qcCheckDTO.user = UserManager.getInstance().getAuthenticatedUser();
        qcCheckDTO.completionDateTime = new Date();
        qcCheckDTO.completed = true;
        getCap().getDTO().electrode.qcChecks.add(qcCheckDTO);

        QCCheckDAO.getInstance().saveAsync(qcCheckDTO, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean wasSuccessful, DataTransferObject dto) {
                // The cap DTO is saved only inside the QC check save callback, so the two writes
                // happen in that order. The cap write runs whatever wasSuccessful reports.
                CapDAO.getInstance().saveAsync(getCap().getDTO(), new DataAccessObject.OnAsyncComplete() {
                    @Override
                    public void onComplete(boolean success, DataTransferObject dto) {

                    }
                });
            }
        });
    }

    @Override
    public MessageListener getMessageListener() {
        return new CapMessageListener(mContext, getCapId()) {
            @Override
            public void onGlobalPreferencesUpdated() {
                updateListView();
            }

            @Override
            protected void onCapUpdated(Long capId) {
                mPluginInterface = ElectrodePluginFactory.createQCCheckPlugin(getCap().getDTO().electrode, QCCheckFragment.this, getCapId());
                mLoaderQCCheck.restartLoader();
            }

            @Override
            public void onUserServiceUpdated() {}

            @Override
            protected void onCapStateChange(Long capId) {
                updateQCCheckSpecificViews();
            }

            @Override
            protected void onReadingReceived(Long capId) {
                if (getCap().isQCChecking()) {
                    if (mAdapter != null) {
                        mAdapter.updateProcessingRow(mAdapter.getProcessingRowView(), getCap().getElectrode().getLastReadings(), getCap().getElectrode().getLastElectrodeSpeed(), getCap().getLastTemperature());
                        if (getCap().getElectrode().isStable()) {
                            saveQuickestElectrodeSpeed(getCap().getElectrode().getLastElectrodeSpeed());
                        }
                        updateIsAccurateFAB();
                    } else {
                        ZLog.WARNING(TAG, "Cannot update row - Adapter is null");
                    }
                }
            }
        };
    }

    @Override
    public void addToCalibrants(DataTransferObject dto) {
        if (dto instanceof BufferDTO) {
            mQCCheckDTO.buffer = (BufferDTO) dto;
        } else  if (dto instanceof StandardInstanceDTO) {
            mQCCheckDTO.standardInstance = (StandardInstanceDTO) dto;
        } else  if (dto instanceof ORPSolutionDTO) {
            mQCCheckDTO.orpSolution = (ORPSolutionDTO) dto;
        } else {
            ZLog.ERROR(TAG, "createPoint(): unsupported calibrant type - " + String.valueOf(dto.getClass()));
        }
        QCCheckDAO.getInstance().saveAsync(mQCCheckDTO, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean wasSuccessful, DataTransferObject dto) {
            }
        });
    }
    private void setupHistoryButton() {
        mHistoryButton = (Button) mView.findViewById(R.id.btn_history);
        mHistoryButton.setOnClickListener(this);
        mHistoryButton.setText(getString(R.string.qc_check_history));
    }

    /**
     * Builds the calibrant list with the inner adapter and adds swipe-to-dismiss for removing the
     * calibrant.
     */
    private void setupListView() {
        mTVListMessage = (TextView) mView.findViewById(R.id.tvListMessage);
        mListView = (ListView) mView.findViewById(R.id.list_objects);
        mListView.setTag(getString(R.string.tag_qc_check_list));

        mAdapter = new QCCheckListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  // single means only one can be active, multiple means they can all be active at the same time. However, the choice mode is ignored if there's no clickListener or onItemClickListener

        // Swiping is refused while a check runs. A dismissal ignores the position and clears the
        // first filled slot in buffer, standard, ORP order, which is the same precedence
        // getCalibrantFromQCCheck uses. Then the start button is re-evaluated.
        mTouchListener = new SwipeToDismissTouchListener<>(
                new ListViewAdapter(mListView),
                new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
                    @Override
                    public boolean canDismiss(int position) {
                        return !getCap().isQCChecking();
                    }
                    @Override
                    public void onDismiss(ListViewAdapter view, int position) {
                        removeFromCalibrantsByPosition();
                        updateStartStopFAB();
                    }
                });
        mListView.setOnTouchListener(mTouchListener);
        // The scroll listener comes from the touch listener so that swipe handling is aware of
        // list scrolling.
        mListView.setOnScrollListener((AbsListView.OnScrollListener) mTouchListener.makeScrollListener());
    }

    private void setupManualTemperatureCheckbox() {
        mManualTemperatureCheckbox = (CheckBox) mView.findViewById(R.id.checkBoxManualTemperature);
        mManualTemperatureCheckbox.setOnClickListener(this);
    }

    private void setupInstructions() {
        mInstructionsTextView = (TextView) mView.findViewById(R.id.tvInstruction);
    }

    /**
     * Single refresh point, used on start, stop, cap state change and load completion. It
     * recomputes every view from the cap state and mQCCheckDTO.
     */
    private void updateQCCheckSpecificViews() {
        updateStartStopFAB();
        updateIsAccurateFAB();
        updateManualTemperatureCheckbox();
        updateListView();
        updateInstruction();
    }

    private void updateManualTemperatureCheckbox() {
        // The checkbox mirrors whether the cap has a manual temperature, and it is locked while a
        // check runs.
        mManualTemperatureCheckbox.setChecked(getCap().hasManualTemperature());
        if (getCap().isQCChecking()) {
            mManualTemperatureCheckbox.setEnabled(false);
        } else {
            mManualTemperatureCheckbox.setEnabled(true);
        }
    }

    /**
     * Three outcomes. With no electrode, the list is hidden behind an electrode-required message.
     * If the plugin is not ready, it is hidden behind a not-calibrated message. Otherwise it is
     * shown and disabled only while checking. The adapter is notified in every case.
     */
    private void updateListView() {
        if (!getCap().hasElectrode()) {
            mListView.setEnabled(false);
            mListView.setVisibility(View.GONE);
            mTVListMessage.setVisibility(View.VISIBLE);
            mTVListMessage.setText(getString(R.string.electrode_required));
        } else {
            if (mPluginInterface.isReady(getCap())) {
                if (getCap().isQCChecking()) {
                    mListView.setEnabled(false);
                } else {
                    mListView.setEnabled(true);
                }
                mListView.setVisibility(View.VISIBLE);
                mTVListMessage.setVisibility(View.GONE);
            } else {
                mListView.setEnabled(false);
                mListView.setVisibility(View.GONE);
                mTVListMessage.setText(getString(R.string.electrode_not_calibrated));
                mTVListMessage.setVisibility(View.VISIBLE);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void updateInstruction() {
        if (getCap().isQCChecking()) {
            mPrecautionsLayout.setVisibility(View.GONE);
            mWashAndMeasureLayout.setVisibility(View.VISIBLE);
        } else {
            mPrecautionsLayout.setVisibility(View.VISIBLE);
            mWashAndMeasureLayout.setVisibility(View.GONE);
        }
        // Instruction text comes from the plugin and depends on the adapter's current calibrant.
        mInstructionsTextView.setText(mPluginInterface.getInstructions(getActivity(), mAdapter.getCurrentCalibrant()));
    }

    /**
     * Shows a stop icon while checking and a play icon otherwise. The icon is swapped only when
     * the tag shows a different drawable, with -1 meaning no swap. For example, if the check is
     * running and the tag already holds the stop icon, only the enabled state and colour change.
     * The button is enabled only when the cap is in range and the plugin is ready.
     */
    private void updateStartStopFAB() {
        if (!getCap().hasElectrode()) {
            disableStartStopFAB();
        } else {
            int imageResource = -1;
            int colourResource = -1;
            if (getCap().isQCChecking()) {
                colourResource = R.color.stop_button;
                if (isDifferentState(mStartStopFAB, R.drawable.ic_stop_white_24px)) {
                    imageResource = R.drawable.ic_stop_white_24px;
                }
            } else {
                colourResource = R.color.go_button;
                if (isDifferentState(mStartStopFAB, R.drawable.ic_play_arrow_white_24px)) {
                    imageResource = R.drawable.ic_play_arrow_white_24px;
                }
            }
            if (imageResource != -1) {
                mStartStopFAB.setImageResource(imageResource);
                // The tag stores the drawable id so isDifferentState can compare against it on the
                // next refresh.
                mStartStopFAB.setTag(imageResource);
            }
            if (getCap().isInRange() && mPluginInterface.isReady(getCap())) {
                mStartStopFAB.setEnabled(true);
                TordaroHelper.setFABColour(mStartStopFAB, colourResource);
            } else {
                disableStartStopFAB();
            }
        }
    }

    private void disableStartStopFAB() {
        mStartStopFAB.setEnabled(false);
        TordaroHelper.setFABColour(mStartStopFAB, R.color.button_background_fab_disabled);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's layout space. While checking, it is enabled
     * only for a stable electrode on an in-range cap.
     */
    private void updateIsAccurateFAB() {
        if (!getCap().isQCChecking()) {
            mIsAccurateFAB.setVisibility(View.INVISIBLE);
        } else {
            mIsAccurateFAB.setVisibility(View.VISIBLE);
            if (getCap().getElectrode().isStable() && getCap().isInRange()) {
                mIsAccurateFAB.setEnabled(true);
                TordaroHelper.setFABColour(mIsAccurateFAB, R.color.is_accurate_button);
            } else {
                disableIsAccurateFAB();
            }
        }
    }

    private void disableIsAccurateFAB() {
        mIsAccurateFAB.setEnabled(false);
        TordaroHelper.setFABColour(mIsAccurateFAB, R.color.button_background_fab_disabled);
    }

    /**
     * Decides whether the last stored check's calibrants suit the current electrode. It returns
     * true when there is neither buffer nor standard (for example only an ORP solution, or
     * nothing), when the standard's ion type matches the electrode's, or when the buffer's ion
     * type matches. It returns false for a null record.
     */
    private boolean calibrantsSameIonTypeAsElectrode(QCCheckDTO latestQCCheck) {
        if (latestQCCheck != null) {
            if ((latestQCCheck.buffer == null && latestQCCheck.standardInstance == null)
                    || (getCap().hasElectrode() && latestQCCheck.standardInstance != null && latestQCCheck.standardInstance.standard.specification.ionType.equals(getCap().getDTO().electrode.specification.ionType))
                    || (latestQCCheck.buffer != null && latestQCCheck.buffer.specification.ionType.equals(getCap().getDTO().electrode.specification.ionType))) {
                return true;
            } else {
                return false;
            }
        } else {
            ZLog.DEBUG(TAG, "calibrantsSameIonTypeAsElectrode(): last stored QCCheck is NULL.");
            return false;
        }
    }

    /**
     * The click has already toggled the box, so it is forced back to unchecked and later set from
     * the cap's state by updateManualTemperatureCheckbox. The dialog opens when no manual
     * temperature is set; otherwise the existing one is cleared.
     */
    private void handleManualTemperatureCheckBoxClick() {
        if (mManualTemperatureCheckbox.isChecked()) {
            mManualTemperatureCheckbox.setChecked(false);
        }
        if (!getCap().hasManualTemperature()) {
            showManualTemperatureDialog();
        } else {
            setTemperatureOfCap(false, null, TemperatureReading.isFahrenheitSelected());
        }
    }

    /**
     * When swipe dismissals are pending, this click only commits them, and a second tap is needed
     * to start. Otherwise a running check is stopped, a logging or calibrating cap is refused with
     * a toast, and an idle cap starts.
     */
    private void handleActionButtonClick() {
        if (mTouchListener.existPendingDismisses()) {
            mTouchListener.processPendingDismisses();
            Toast.makeText(getActivity(), getString(R.string.removing_undismissed_items), Toast.LENGTH_SHORT).show();
        } else {
            if (getCap().isQCChecking()) {
                stopQCCheck(true);
            } else if (getCap().isLogging()) {
                Toast.makeText(mContext, R.string.cannot_qc_check_cap_is_logging, Toast.LENGTH_LONG).show();
            } else if (getCap().isCalibrating()) {
                Toast.makeText(mContext, R.string.cannot_qc_check_cap_is_calibrating, Toast.LENGTH_LONG).show();
            } else {
                startQCCheck();
            }
        }
    }

    /**
     * The button is disabled at once so one stable reading is not submitted twice.
     * storeValuesToQCCheck returns mQCCheckDTO itself, so the result is written to the same record
     * that holds the readings. Filling the value then lets continueQCCheck reach the save dialog.
     */
    private void handleIsAccurateButtonClick() {
        disableIsAccurateFAB();
        QCCheckDTO qcCheckDTO = storeValuesToQCCheck();
        if (isCalibrantResultAccurate(qcCheckDTO.value, qcCheckDTO.temperatureCelsius)) {
            mQCCheckDTO.result = true;
        } else {
            mQCCheckDTO.result = false;
        }
        continueQCCheck();
    }

    /**
     * Passes the cap DTO id to the history activity under the ".extra_cap_mac" key.
     */
    private void handleHistoryButtonClick() {
        ZLog.WARNING(TAG, "Start QC History activity, which loads QCHistoryFragment (incase Tordaro want to have it as TAB in viewpager");
        Intent intent = new Intent(mContext, QCCheckHistoryActivity.class);
        intent.putExtra(".extra_cap_mac", getCap().getDTO().id);
        startActivity(intent);
    }

    /**
     * The plugin computes the expected value for the current calibrant at the measured
     * temperature, and the electrode grades the reading against it. Only Health.GOOD counts as
     * accurate.
     */
    private boolean isCalibrantResultAccurate(double readingValue, double readingCelsius) {
        Double targetValue = mPluginInterface.getAccuracyTargetValue(getCalibrantFromQCCheck(), readingCelsius);
        if (getCap().getElectrode().getAccuracy(readingValue, targetValue) == Electrode.Health.GOOD) {
            return true;
        }
        return false;
    }

    /**
     * Precedence is buffer, then standard instance, then ORP solution, then null.
     */
    private DataTransferObject getCalibrantFromQCCheck() {
        return mQCCheckDTO.buffer != null ? mQCCheckDTO.buffer : mQCCheckDTO.standardInstance != null ? mQCCheckDTO.standardInstance : mQCCheckDTO.orpSolution != null ? mQCCheckDTO.orpSolution : null;
    }

    /**
     * Snapshots the latest primary value, millivolts, battery, quickest stable speed and
     * temperature. A non-null value, temperature or millivolt makes doFindNextUnprocessedCalibrant
     * treat the calibrant as processed.
     */
    private QCCheckDTO storeValuesToQCCheck() {
        ElectrodeReadings latestReadings = getCap().getElectrode().getLastReadings();
        mQCCheckDTO.value = latestReadings.getPrimaryReading().getValue();
        mQCCheckDTO.millivolt = latestReadings.getMillivolts().getValue();
        mQCCheckDTO.batteryLevel = getCap().getLastBatteryLevel();
        mQCCheckDTO.electrodeSpeed = quickestElectrodeSpeed.getValue();
        mQCCheckDTO.temperatureCelsius = getCap().getLastTemperature().getValue();
        return mQCCheckDTO;
    }

    /**
     * The tag holds a boxed Integer, so equals compares the drawable ids by value. An untagged
     * button always counts as different.
     */
    private boolean isDifferentState(FloatingActionButton FAB, int toDrawable) {
        return FAB.getTag() == null || !FAB.getTag().equals(toDrawable);
    }

    private void removeFromCalibrantsByPosition() {
        // check if buffer not null then remove buffer object, if standard instance not null then remove standard instance, etc etc
        if (mQCCheckDTO.buffer != null) {
            mQCCheckDTO.buffer = null;
        } else if (mQCCheckDTO.standardInstance != null) {
            mQCCheckDTO.standardInstance = null;
        } else if (mQCCheckDTO.orpSolution != null) {
            mQCCheckDTO.orpSolution = null;
        }
        // The adapter is refreshed before the asynchronous save, whose outcome is ignored.
        mAdapter.updateData(mQCCheckDTO);
        QCCheckDAO.getInstance().saveAsync(mQCCheckDTO, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean wasSuccessful, DataTransferObject dto) {
            }
        });
    }

    /**
     * Starting resets the quickest speed, marks the cap as checking and refreshes the views before
     * continueQCCheck selects the calibrant to measure. With too few calibrants, the list view
     * tagged -1 is coloured with not_enough_calibrants instead.
     */
    private void startQCCheck() {
        if (mAdapter.getCalibrantsCount() >= MIN_CALIBRANTS) {
            ZLog.INFO(TAG, "startQCCheck()");
            quickestElectrodeSpeed = null;
            getCap().setQCCheckingStatus(true);
            updateQCCheckSpecificViews();
            continueQCCheck();
        } else {
            mListView.findViewWithTag(-1)
                    .setBackgroundColor(ContextCompat.getColor(mContext, R.color.not_enough_calibrants));
        }
    }

    /**
     * Once the adapter finds nothing left to process, the save dialog is shown for mQCCheckDTO and
     * the check is stopped.
     */
    private void continueQCCheck() {
        if (!mAdapter.findNextUnprocessedCalibrant()) {    // If there are no more calibrants to process in that list
            showDialogSaveQCCheck(mQCCheckDTO);
            stopQCCheck(true);
        }
    }

    /**
     * Stopping always clears any manual temperature. rerunLoader is false only from onPause.
     */
    private void stopQCCheck(boolean rerunLoader) {
        getCap().setQCCheckingStatus(false);
        setTemperatureOfCap(false, null, TemperatureReading.isFahrenheitSelected());
        updateQCCheckSpecificViews();
        if (rerunLoader) {
            mLoaderQCCheck.restartLoader();  // since the last one would have been saved as a qcCheck object, we restart the loader to get a fresh QCCheck object.
        }
    }

    private void delete(QCCheckDTO qcCheckDTO) {
        QCCheckDAO.getInstance().deleteAsync(qcCheckDTO);
    }

    private void displayPrecautions() {
        mPrecautionsLayout.setVisibility(View.VISIBLE);
        mWashAndMeasureLayout.setVisibility(View.GONE);
    }

    private void displayWashAndMeasure() {
        mPrecautionsLayout.setVisibility(View.GONE);
        mWashAndMeasureLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the fields every new record needs: creation time, not completed, cap id, electrode id
     * and the electrode's latest calibration. The cap must have an electrode DTO.
     */
    private QCCheckDTO defineQCCheck(QCCheckDTO dto) {
        dto.creationDateTime = Calendar.getInstance().getTime();
        dto.completed = false;
        dto.capId = getCap().getDTO().id;
        dto.electrodeId = getCap().getDTO().electrode.id;
        dto.calibration = getCap().getElectrode().getLatestCalibration();
        return dto;
    }

    /**
     * Only the calibrant references are copied, so the new record starts with null readings and
     * counts as unprocessed while keeping the same calibrants.
     */
    private QCCheckDTO createNewQCCheckFromOldQCCheckCalibrants(QCCheckDTO oldQCCheckDTO) {
        QCCheckDTO newQCCheckDTO = defineQCCheck(new QCCheckDTO());
        newQCCheckDTO.buffer = oldQCCheckDTO.buffer;
        newQCCheckDTO.standardInstance = oldQCCheckDTO.standardInstance;
        newQCCheckDTO.orpSolution = oldQCCheckDTO.orpSolution;
        return newQCCheckDTO;
    }

    /**
     * Keeps the reading with the highest value. For example, stable speeds 3.0, 5.0 and 4.0 leave
     * the 5.0 reading stored.
     */
    private void saveQuickestElectrodeSpeed(ElectrodeSpeedReading latestElectrodeSpeed) {
        if (quickestElectrodeSpeed == null || latestElectrodeSpeed.getValue() > quickestElectrodeSpeed.getValue()) {
            quickestElectrodeSpeed = latestElectrodeSpeed;
        }
    }

    private void showDialogSaveQCCheck(QCCheckDTO qcCheckDTO) {
        TordaroHelper.showDialog(getActivity(), SaveQCCheckDialog.newInstance(this, getCap().getDTO(), qcCheckDTO), "com.tordaro.blue.DIALOG_QC_CHECK_SAVE");
    }

    private void showManualTemperatureDialog() {
        TordaroHelper.showDialog(getActivity(), ManualTemperatureCalibrationDialog.newInstance(this, getString(R.string.qc_check)), "com.tordaro.blue.DIALOG_QC_CHECK_MANUAL_TEMPERATURE");
    }

    @Override
    public void removeCalibrationPoint(CalibrationPointDTO calibrationPointDTO) {

    }

    @Override
    public void setCalibrationPoint(CalibrationPointDTO calibrationPointDTO) {

    }

    /**
     * Feeds the shared calibrant list with this fragment's single QC check. Most overrides read
     * mQCCheckDTO or delegate to the plugin.
     */
    private class QCCheckListAdapter extends CalibrantListAdapter {
        private final String TAG = "QCCheckListAdapter";

        private QCCheckListAdapter() {
            super(QCCheckFragment.this.mFragment, QCCheckFragment.this.mContext, "QCCheckListAdapter", QCCheckFragment.this.mCapId);
        }

        @Override
        protected DataTransferObject doFindNextUnprocessedCalibrant() {
            // Reports the record's calibrant only while value, temperature and millivolt are all
            // null. Once storeValuesToQCCheck has run, or when there is no record, it returns
            // null.
            if (mQCCheckDTO != null) {
                boolean isNotProcessed = (mQCCheckDTO.value == null
                        && mQCCheckDTO.temperatureCelsius == null
                        && mQCCheckDTO.millivolt == null);
                if (isNotProcessed) {
                    return getCalibrantFromQCCheck();
                }
            } else {
                ZLog.ERROR(TAG, "QCCheckDTO is null");
            }

            return null;
        }

        @Override
        protected void setListViewSelection(int index) {
            mListView.smoothScrollToPosition(index);
        }

        @Override
        protected View findViewInListViewWithTag(int tag) {
            return mListView.findViewWithTag(tag);
        }

        @Override
        protected boolean isInOperation() {
            return getCap().isQCChecking();
        }

        @Override
        protected void processPendingSwipeToDeleteDismisses() {
            if (mTouchListener.existPendingDismisses()) {
                mTouchListener.processPendingDismisses();
            }
        }

        @Override
        protected void undoPendingSwipeToDeleteDismisses() {
            if (mTouchListener.existPendingDismisses()) {
                mTouchListener.undoPendingDismiss();
            }
        }

        @Override
        protected Float getConcentrationOfRow(int position) {
            // The position is ignored because the list shows only the one calibrant of
            // mQCCheckDTO.
            return mQCCheckDTO.concentrationPPM;
        }

        @Override
        protected int getCalibrantResultCode() {
            // Must match the request code onActivityResult checks. -1 is returned when the cap has
            // no electrode.
            return getCap().hasElectrode() ? 12 : -1;
        }

        @Override
        protected Double getAccuracyTargetValue(DataTransferObject dto, Double temperatureCelsius) {
            return mPluginInterface.getAccuracyTargetValue(dto, temperatureCelsius);
        }

        @Override
        protected String[] getSelectorsForAddCalibrant(CalibrantsResult result) {
            return mPluginInterface.getSelectorsForAddCalibrant();
        }

        @Override
        protected Intent setAddCalibrantIntentExtras(Intent intent, CalibrantsResult result) {
            return mPluginInterface.setAddCalibrantIntentExtras(intent);
        }

        @Override
        protected String getTitleForInventory() {
            return mPluginInterface.getTitleForInventory(getCap());
        }

        @Override
        protected boolean showMillivoltReading() {
            return mPluginInterface.showMillivoltReading();
        }

        @Override
        protected int getMaxUsableCalibrants() {
            return mPluginInterface.getMaxUsableCalibrants();
        }

        @Override
        protected boolean showValueReading() {
            return true;
        }

        @Override
        protected String getUnitsForOperation(ElectrodeReadings readings) {
            return readings.getPrimaryReading().getUnits();
        }

        @Override
        protected Double getValueForOperation(ElectrodeReadings readings) {
            return readings.getPrimaryReading().getValue();
        }

        @Override
        protected String getValueStringForOperation(ElectrodeReadings readings) {
            return readings.getPrimaryReading().getValueString();
        }
    }

    private class LastQCCheckCalibrantsLoaderCallBacks implements LoaderManager.LoaderCallbacks<List<QCCheckDTO>> {

        public LastQCCheckCalibrantsLoaderCallBacks() {
        }

        /**
         * Loader id 8 is destroyed and restarted, and forceLoad makes it query again rather than
         * return cached results.
         */
        public void restartLoader() {
            if (getLoaderManager() != null) {
                getLoaderManager().destroyLoader(8);
            }
            Loader loader = getLoaderManager().restartLoader(8, null, this);
            loader.forceLoad();
        }

        @Override
        public LoaderQCCheck onCreateLoader(int loaderId, Bundle args) {
            ElectrodeDTO electrodeDTO = null;
            if (getCap().hasElectrode()) {
                electrodeDTO = getCap().getDTO().electrode;
            } else {
                ZLog.ERROR(TAG, "onCreateLoader(): cap object's mElectrode is null, but is cap's electrodeDTO null (using getCap().getDTO().electrode) (if not null, it is causing problems)? " + getCap().getDTO().electrode);
            }
            return new LoaderQCCheck(mContext, getCap().getDTO(), electrodeDTO, true, false);
        }

        @Override
        public void onLoadFinished(Loader<List<QCCheckDTO>> loader, List<QCCheckDTO> latestQCCheckList) {
            if (!latestQCCheckList.isEmpty() && calibrantsSameIonTypeAsElectrode(latestQCCheckList.get(0))) {
                QCCheckDTO previousQCCheckDTO = latestQCCheckList.get(0);
                if (previousQCCheckDTO.completed) {
                    ZLog.INFO(TAG, "onLoadFinished(): creating new qccheck from old qccheck's calibrants - REGARDLESS of the status of the last qccheck \nIt might have completed it's qccheck, or perhaps it only got as far as just starting (and then stopping).");
                    mQCCheckDTO = createNewQCCheckFromOldQCCheckCalibrants(previousQCCheckDTO);
                } else {
                    ZLog.INFO(TAG, "onLoadFinished(): last QCCheck was not completed - re-using.");
                    mQCCheckDTO = previousQCCheckDTO;
                }
            } else {
                if (getCap().hasElectrode()) {
                    ZLog.INFO(TAG, "Issue: No previous QCCheck found - creating completely new QCCheck");
                    mQCCheckDTO = defineQCCheck(new QCCheckDTO());
                } else {
                    ZLog.INFO(TAG, "Issue: electrode non-existent. QCCheck will be created once electrode is added.");
                    mQCCheckDTO = null;
                }
            }
            // The adapter receives the chosen record, which may be null, before the views are
            // refreshed, because updateInstruction reads the adapter's current calibrant.
            mAdapter.updateData(mQCCheckDTO);
            updateQCCheckSpecificViews();
        }

        @Override
        public void onLoaderReset(Loader<List<QCCheckDTO>> loader) {}
    }
}
