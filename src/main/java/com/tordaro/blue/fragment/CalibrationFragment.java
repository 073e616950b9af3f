/*
 * Runs the calibration screen for one cap's electrode: it keeps a working calibration with one
 * point per calibrant, lets the user add or swipe away calibrants while idle, and then steps
 * through the points while a calibration runs. A loader supplies the latest stored calibration.
 * From it, mCalibrationDTO is rebuilt, reused or created, and then handed to the list adapter.
 * During a run, cap readings refresh the active row. Each accept stores the readings in the
 * current point and moves on, and once no point is left unmeasured the plugin's save dialog is
 * shown. Most checks and texts that depend on the electrode type come from the plugin that
 * ElectrodePluginFactory creates.
 */
package com.tordaro.blue.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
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
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.DilutionComparator;
import com.tordaro.blue.R;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.activities.CalibrationHistoryActivity;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationDAO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDAO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.dialog.ExpiredCalibrantDialog;
import com.tordaro.blue.dialog.InaccurateCalibrationReadingDialog;
import com.tordaro.blue.dialog.ManualTemperatureCalibrationDialog;
import com.tordaro.blue.dialog.RecreateExpiredDilutionsDialog;
import com.tordaro.blue.dialog.SaveCalibrationDialog;
import com.tordaro.blue.dialog.StandardConcentrationDialog;
import com.tordaro.blue.dialog.WrongCalibrantDialog;
import com.tordaro.blue.loader.LoaderCalibration;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.ElectrodeSpeedReading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.CalibrantListAdapter;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.RecreateDilutionsThread;
import com.tordaro.blue.util.ZLog;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.ListViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CalibrationFragment extends BaseCapFragment implements View.OnClickListener,
        ManualTemperatureCalibrationDialog.ManualTemperatureCallback,
        StandardConcentrationDialog.StandardConcentrationCallback,
        SaveCalibrationDialog.SaveCalibrationListener,
        InaccurateCalibrationReadingDialog.InaccurateCalibrantCallback, RecreateDilutionsThread.RecreateDilutionsCallback{

    private final String TAG = "CalibrationFragment";
    /**
     * Created in setupListView and then reused; updateData hands it each new mCalibrationDTO.
     */
    protected CalibrationListAdapter mAdapter;

    private FloatingActionButton mIsAccurateFAB;
    private FloatingActionButton mStartStopFAB;
    /**
     * Holds the highest speed value seen while the electrode was stable for the current calibrant;
     * stored into the point on accept and cleared after every accept and on stop.
     */
    private ElectrodeSpeedReading quickestElectrodeSpeed;
    private Button mHistoryButton;
    private SwipeToDismissTouchListener<ListViewAdapter> mTouchListener;

    private TextView mInstructionsTextView;
    private LinearLayout mPrecautionsLayout;
    private RelativeLayout mWashAndMeasureLayout;

    private ListView mListView;

    private TextView mTVNoElectrode;
    /**
     * Recreated whenever the cap is updated, so it always matches the electrode currently
     * attached.
     */
    private ElectrodePluginFactory.CalibrationPluginInterface mPluginInterface;

    private LastCalibrationCalibrantsLoaderCallBacks mLoaderCalibration;
    /**
     * Working calibration shared by the adapter, the loader callbacks and the button handlers;
     * null when the cap has no electrode.
     */
    private CalibrationDTO mCalibrationDTO;
    /**
     * Lets the inner adapter's constructor pass this fragment to its superclass.
     */
    private Fragment mFragment;
    private Button recreateExpiredButton;

    private CheckBox mManualTemperatureCheckbox;


    public CalibrationFragment() {
        super("CalibrationFragment", R.layout.fragment_calibrant_operation);
        mFragment = this;
    }

    /**
     * The cap id goes into the arguments under "capId".
     */
    public static CalibrationFragment newInstance(Long capId){
        CalibrationFragment ret = new CalibrationFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("capId",capId);
        ret.setArguments(bundle);
        return ret;
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View view) {
        // The callbacks object must exist before onViewSetup calls restartLoader on it.
        mLoaderCalibration = new LastCalibrationCalibrantsLoaderCallBacks();
    }

    @Override
    public void onViewSetup() {
        // The list and adapter are set up first, because later steps and the loader result use
        // mAdapter.
        setupListView();
        setupHistoryButton();
        mStartStopFAB = (FloatingActionButton) mView.findViewById(R.id.btn_action);
        mStartStopFAB.setOnClickListener(this);

        mIsAccurateFAB = (FloatingActionButton) mView.findViewById(R.id.btn_is_accurate);
        mIsAccurateFAB.setOnClickListener(this);

        mPrecautionsLayout = (LinearLayout)mView.findViewById(R.id.llPrecautions);
        mWashAndMeasureLayout = (RelativeLayout)mView.findViewById(R.id.rlWashAndMeasure);
        setupInstructions();

        setupManualTemperatureCheckbox();
        setupRecreateExpiredCalibrantsButton();

        // The plugin is created before the loader restarts, because onLoadFinished calls
        // updateCalibrationSpecificViews, which asks the plugin for instructions.
        mPluginInterface = ElectrodePluginFactory.createCalibrationPlugin(getCap().getDTO().electrode, this, getCapId());
        mLoaderCalibration.restartLoader();
    }

    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        super.setDialogListeners(savedInstanceState);
        // Re-attaches this fragment as the listener of any of these six dialogs restored after
        // recreation; the tags must match those used in onSaveInstanceState and in the show
        // methods.
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_CALIBRATION_MANUAL_TEMPERATURE", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_CALIBRATION_SAVE", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_INACCURATE_CALIBRANT_RESULT", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_EXPIRED_CALIBRANT", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_STANDARD_CONCENTRATION", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_RECREATE_EXPIRED_CALIBRANTS", this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the state of the same six dialog tags that setDialogListeners re-attaches, so any
        // dialog added to one list belongs in the other.
        TordaroHelper.saveDialogStatus(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_CALIBRATION_MANUAL_TEMPERATURE");
        TordaroHelper.saveDialogStatus(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_CALIBRATION_SAVE");
        TordaroHelper.saveDialogStatus(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_INACCURATE_CALIBRANT_RESULT");
        TordaroHelper.saveDialogStatus(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_EXPIRED_CALIBRANT");
        TordaroHelper.saveDialogStatus(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_STANDARD_CONCENTRATION");
        TordaroHelper.saveDialogStatus(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_RECREATE_EXPIRED_CALIBRANTS");
    }

    @Override
    public void onPause() {
        super.onPause();
        // A run is not kept across a pause. It is stopped without restarting the loader, and the
        // user is told it was aborted.
        if (getCap().isCalibrating()) {
            stopCalibration(false);
            Toast.makeText(getActivity(), getString(R.string.calibration_aborting), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id. The recreate button is matched by its runtime id, because it
        // is looked up by field rather than by a constant case.
        if (v.getId() == R.id.btn_action) {
            handleActionButtonClick();
        } else if(v.getId() == R.id.btn_is_accurate){
            handleIsAccurateButtonClick();
        } else if(v.getId() == R.id.btn_history){
            handleHistoryButtonClick();
        } else if(v.getId() == R.id.checkBoxManualTemperature){
            handleManualTemperatureCheckBoxClick();
        } else if(v.getId() == recreateExpiredButton.getId()){
            handleRecreateExpiredButtonClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZLog.DEBUG(TAG, "onActivityResult: requestCode = " + requestCode);
        // Request code 11 is the value getCalibrantResultCode returns when the cap has an
        // electrode; result code 1 means a calibrant was picked from the inventory.
        if(requestCode == 11) {
            ZLog.DEBUG(TAG, "onActivityResult: Received RESULT_CODE_SELECT_CALIBRANT_CALIBRATION");
            if(resultCode == 1) {
                handleDTOChosenFromInventoryList(data);
            } else {
                ZLog.ERROR(TAG, "onActivityResult(): request code was for calibration, but the RESULT code was not a success");
            }
        }
    }

    @Override
    public void setTemperatureOfCap(boolean isManual, Double temperature, boolean isFahrenheit) {
        // Dialog callback that passes the manual temperature choice and its unit straight to the
        // cap.
        getCap().setManualTemperature(isManual, temperature, isFahrenheit);
    }

    @Override
    public void cancelManualTemperature() {
        // When the manual temperature dialog is cancelled, the box is unchecked so it does not
        // show a manual temperature that was never set.
        mManualTemperatureCheckbox.setChecked(false);
    }

    /**
     * Binds the shared calibrant list adapter to this fragment's list view, swipe listener, cap
     * state and plugin. Most plugin questions are forwarded unchanged.
     */
    private class CalibrationListAdapter extends CalibrantListAdapter {
        private final String TAG = "CalibrationListAdapter";

        private CalibrationListAdapter() {
            // mCapId and mContext come from the base fragment.
            super(mFragment, mContext, "CalibrationListAdapter", mCapId);
        }

        @Override
        protected DataTransferObject doFindNextUnprocessedCalibrant() {
            DataTransferObject ret = null;
            if(mCalibrationDTO != null) {
                for (CalibrationPointDTO calibrationEntryPoint : mCalibrationDTO.calibrationPoints) {
                    // A point counts as measured as soon as any one of the three readings is set,
                    // so clearing all three (as a rejected accept does) makes it pending again.
                    if (calibrationEntryPoint.value == null && calibrationEntryPoint.temperatureCelsius == null && calibrationEntryPoint.millivolt == null) {
                        if (calibrationEntryPoint.buffer != null) {
                            ret = calibrationEntryPoint.buffer;
                        } else if (calibrationEntryPoint.standardInstance != null) {
                            ret = calibrationEntryPoint.standardInstance;
                        } else if (calibrationEntryPoint.doEnvironment != null) {
                            ret = calibrationEntryPoint.doEnvironment;
                        } else if (calibrationEntryPoint.zeroSolution != null) {
                            ret = calibrationEntryPoint.zeroSolution;
                        } else {
                            ZLog.ERROR(TAG, "doFindNextUnprocessedCalibrant(): unhandled calibrant type");
                        }
                        break;
                    }
                }
            } else {
                ZLog.ERROR(TAG, "CalibrationDTO is null");
            }
            return ret;
        }

        @Override
        protected void setListViewSelection(int position) {
            // Scrolls to the active row rather than only selecting it.
            mListView.smoothScrollToPosition(position);
        }

        @Override
        protected View findViewInListViewWithTag(int tagId) {
            return mListView.findViewWithTag(tagId);
        }

        @Override
        protected boolean isInOperation() {
            // Rows are treated as in operation for exactly as long as the cap reports that it is
            // calibrating.
            return getCap().isCalibrating();
        }

        @Override
        protected void processPendingSwipeToDeleteDismisses() {
            // Finishes any swipe removal that is waiting for undo, which runs the onDismiss
            // callback set in setupListView.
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

        /**
         * The offset indexes calibrationPoints directly, so list rows and points must stay in the
         * same order.
         */
        @Override
        protected Float getConcentrationOfRow(int offset) {
            CalibrationPointDTO calibrationPointDTO = mCalibrationDTO.calibrationPoints.get(offset);
            return calibrationPointDTO.concentrationPPM;
        }

        @Override
        protected int getCalibrantResultCode() {
            int resultCode;
            if(getCap().hasElectrode()) {
                resultCode = 11;
            } else {
                resultCode = -1;
            }
            return resultCode;
        }

        @Override
        protected Double getAccuracyTargetValue(DataTransferObject item, Double valueAverage) {
            return mPluginInterface.getAccuracyTargetValue(item, valueAverage);
        }

        @Override
        protected String[] getSelectorsForAddCalibrant(CalibrantsResult result) {
            return mPluginInterface.getSelectorsForAddCalibrant(result);
        }

        @Override
        protected Intent setAddCalibrantIntentExtras(Intent intent, CalibrantsResult result) {
            return mPluginInterface.setAddCalibrantIntentExtras(intent, result);
        }

        @Override
        protected String getTitleForInventory() {
            return mPluginInterface.getTitleForInventory();
        }

        @Override
        protected boolean showValueReading() {
            return mPluginInterface.showValueReading();
        }

        @Override
        protected int getMaxUsableCalibrants() {
            return mPluginInterface.getMaxUsableCalibrants();
        }

        @Override
        protected String getUnitsForOperation(ElectrodeReadings readings) {
            return readings.getUncalibratedReading().getUnits();
        }

        @Override
        protected Double getValueForOperation(ElectrodeReadings readings) {
            return readings.getUncalibratedReading().getValue();
        }

        @Override
        protected String getValueStringForOperation(ElectrodeReadings readings) {
            return readings.getUncalibratedReading().getValueString();
        }

        @Override
        protected boolean showMillivoltReading() {
            return true;
        }
    }

    @Override
    public MessageListener getMessageListener() {
        // Each call builds a fresh listener bound to this cap's id; its callbacks run the screen
        // updates below.
        return new CapMessageListener(mContext, getCapId()) {
            @Override
            protected void onCapUpdated(Long capId) {
                // The electrode may have changed, so the plugin is rebuilt before the loader
                // reloads the calibration for it.
                mPluginInterface = ElectrodePluginFactory.createCalibrationPlugin(getCap().getDTO().electrode, CalibrationFragment.this, getCapId());
                mLoaderCalibration.restartLoader();
            }

            @Override
            protected void onCapStateChange(Long capId) {
                updateCalibrationSpecificViews();
            }

            @Override
            protected void onReadingReceived(Long capId) {
                // Readings outside a run are ignored; the active row is only refreshed while
                // calibrating.
                if (getCap().isCalibrating()) {
                    if (mAdapter != null) {
                        mAdapter.updateProcessingRow(
                                mAdapter.getProcessingRowView(),
                                getCap().getElectrode().getLastReadings(),
                                getCap().getElectrode().getLastElectrodeSpeed(),
                                getCap().getLastTemperature()
                        );
                        // Speed is only recorded while the electrode is stable, so the stored
                        // speed is the best one seen at a stable reading.
                        if(getCap().getElectrode().isStable()) {
                            saveQuickestElectrodeSpeed(getCap().getElectrode().getLastElectrodeSpeed());
                        }
                        // Stability and range may have changed with this reading, so the accept
                        // button is re-evaluated every time.
                        updateIsAccurateFAB();
                    } else {
                        ZLog.WARNING(TAG, "Cannot updateAsRequired row - Adapter is null");
                    }
                }
            }

            @Override
            protected void onUserServiceUpdated() {

            }

            @Override
            protected void onGlobalPreferencesUpdated() {
                // A global preference change redraws the list, for example so rows are shown in
                // the newly chosen units.
                updateListView();
            }
        };
    }

    @Override
    public void setCalibrationPoint(CalibrationPointDTO calibrationPointDTO) {
        // Replaces the element that indexOf matches through CalibrationPointDTO.equals with the
        // passed instance, then redraws the list.
        int indexOfOldCalibPoint = mCalibrationDTO.calibrationPoints.indexOf(calibrationPointDTO);
        mCalibrationDTO.calibrationPoints.set(indexOfOldCalibPoint, calibrationPointDTO);
        updateListView();
    }

    @Override
    public void removeCalibrationPoint(CalibrationPointDTO calibrationPointDTO) {
        // Finds the point by equals and removes it through the same path as a swipe, which
        // rebuilds and saves the calibration.
        int indexOfCalibPointToDelete = mCalibrationDTO.calibrationPoints.indexOf(calibrationPointDTO);
        removeFromCalibrantsByPosition(indexOfCalibPointToDelete);
    }

    @Override
    public void saveCalibrationAsCompleted(CalibrationDTO calibrationDTO, boolean isLineOfBestFit) {
        // The start button is disabled first, so the run cannot be restarted while the saves below
        // are still pending.
        disableStartStopFAB();
        // Stamps the authenticated user, the completion time and the fit mode onto the calibration
        // before it is processed.
        calibrationDTO.user = UserManager.getInstance().getAuthenticatedUser();
        calibrationDTO.completionDateTime = new Date();
        calibrationDTO.completed = true;
        calibrationDTO.isLineOfBestFit = isLineOfBestFit;

        CalibrationDTO oldCalibration = getCap().getElectrode().getLatestCalibration();
        // The electrode's previous latest calibration is read before the new one is appended; the
        // object returned by doPostCalibrationOperations is what gets appended and saved.
        calibrationDTO = getCap().getElectrode().doPostCalibrationOperations(oldCalibration, calibrationDTO);
        getCap().getDTO().electrode.calibrations.add(calibrationDTO);

        // The calibration is saved first and the cap only in its completion callback, so the cap
        // is stored after the new calibration. The success flags are not checked, so the screen
        // switch to 0 happens either way.
        CalibrationDAO.getInstance().saveAsync(calibrationDTO, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject object) {
                CapDAO.getInstance().saveAsync(getCap().getDTO(), new DataAccessObject.OnAsyncComplete() {
                    @Override
                    public void onComplete(boolean success, DataTransferObject object) {
                        ((CapDetailActivity)mContext).changeScreen(0);
                    }
                });
            }
        });
    }

    @Override
    public void continueCalibration() {
        ZLog.INFO(TAG, "Cal: continueCalibration()");
        // A false result means no point is left to measure. For example, with three points all
        // holding readings, this returns false and the save dialog opens.
        boolean processedNext = mAdapter.findNextUnprocessedCalibrant();
        if (!processedNext) {
            CalibrationDTO calibrationDTO = getCalibrationDTO();
            mPluginInterface.showDialogSaveCalibration(calibrationDTO, getCap());
            // The stop passes false, so the loader is not restarted and mCalibrationDTO stays as
            // it is while the save dialog uses it.
            stopCalibration(true);
        }
    }

    @Override
    public void stopCalibration(boolean updateGUI) {
        ZLog.INFO(TAG, "Cal: stopCalibration()");
        // Undoes a run: clears the cap's calibrating flag, switches manual temperature off using
        // the current Fahrenheit setting, resets the adapter's per-calibrant data, drops the
        // tracked speed and refreshes the views.
        getCap().setCalibratingStatus(false);
        setTemperatureOfCap(false, null, TemperatureReading.isFahrenheitSelected());
        mAdapter.resetInterCalibrantData();
        quickestElectrodeSpeed = null;
        updateCalibrationSpecificViews();
        // With updateGUI true, the loader reloads, so mCalibrationDTO is rebuilt from stored data
        // and any readings in memory are discarded.
        if (updateGUI) {
            mLoaderCalibration.restartLoader();
        }
    }

    /**
     * Loads the cap's stored calibrations and picks the working calibration from the first entry
     * of the result.
     */
    private class LastCalibrationCalibrantsLoaderCallBacks implements LoaderManager.LoaderCallbacks<List<CalibrationDTO>> {

        public LastCalibrationCalibrantsLoaderCallBacks() {
        }

        /**
         * Loader id 7 is destroyed and then restarted, and forceLoad makes it deliver a fresh
         * result each time instead of a cached one.
         */
        public void restartLoader() {
            if (getLoaderManager() != null) {
                getLoaderManager().destroyLoader(7);
            }
            getLoaderManager().restartLoader(7, null, this).forceLoad();
        }

        @Override
        public Loader<List<CalibrationDTO>> onCreateLoader(int id, Bundle args) {
            ElectrodeDTO electrodeDTO;
            if(getCap().hasElectrode()) {
                electrodeDTO = getCap().getDTO().electrode;
            } else {
                ZLog.ERROR(TAG, "onCreateLoader(): cap object's mElectrode is null, but is cap's electrodeDTO null (using getCap().getDTO().electrode) (if not null, it is causing problems)? " + getCap().getDTO().electrode);
                electrodeDTO = null;
            }
            return new LoaderCalibration(mContext, getCap().getDTO(), electrodeDTO, true, false);
        }

        @Override
        public void onLoadFinished(Loader<List<CalibrationDTO>> loader, List<CalibrationDTO> result) {
            ZLog.INFO(TAG, "onLoadFinished(): finished loading last calibration. 'result' size = " + result.size());
            // The first entry is taken as the latest calibration; a calibration whose calibrants
            // do not suit this electrode's ion type is not used.
            if (!result.isEmpty() && calibrantsSameIonTypeAsElectrode(result.get(0))) {
                CalibrationDTO lastCalibrationDTO = result.get(0);
                ZLog.INFO(TAG, "onLoadFinished(): Last calibration id = " + lastCalibrationDTO.id + ", creationDate = " + lastCalibrationDTO.creationDateTime + ", calibrationpoints = " + lastCalibrationDTO.calibrationPoints);
                if (lastCalibrationDTO.completed) {
                    ZLog.INFO(TAG, "onLoadFinished(): creating new calibration from old calibration's calibrants - REGARDLESS of the status of the last calibration \n" +
                                    "It might have completed it's calibration, or perhaps it only got as far as just starting (and then stopping)."
                    );
                    // A completed calibration is never edited. Its non-theoretical calibrants are
                    // copied into a new one without readings.
                    mCalibrationDTO = createNewCalibrationWithOldCalibrants(lastCalibrationDTO);
                } else {
                    ZLog.INFO(TAG, "onLoadFinished(): last Calibration was not completed - re-using.");
                    mCalibrationDTO = lastCalibrationDTO;
                }
            } else if (getCap().hasElectrode()) {
                ZLog.INFO(TAG, "onLoadFinished(): No previous Calibration found - creating completely new calibration");
                mCalibrationDTO = defineNewCalibration(new CalibrationDTO());
            } else {
                ZLog.WARNING(TAG, "onLoadFinished(): electrode non-existent. Calibration will be created once electrode is added.");
                mCalibrationDTO = null;
            }
            // The adapter and all dependent views are refreshed from whichever calibration was
            // chosen, including null.
            mAdapter.updateData(mCalibrationDTO);
            updateCalibrationSpecificViews();
        }

        @Override
        public void onLoaderReset(Loader<List<CalibrationDTO>> loader) {

        }
    }

    /**
     * Returns true only when every point's calibrant fits the electrode's ion type. An empty point
     * list counts as compatible, and a null calibration does not. Buffers and standards must match
     * the electrode's ion type string; DO environments and zero solutions fit only an "O2"
     * electrode. For example, pH buffer, pH standard on a pH electrode gives true, while pH buffer
     * followed by an ammonium buffer sets ret back to false on the second point and breaks. A
     * point with no calibrant also gives false.
     */
    private boolean calibrantsSameIonTypeAsElectrode(CalibrationDTO calibrationDTO) {
        boolean ret = false;
        if(calibrationDTO != null) {
            if (calibrationDTO.calibrationPoints.isEmpty()) {
                ret = true;
            } else {
                for (CalibrationPointDTO calibrationPoint : calibrationDTO.calibrationPoints) {
                    // a single incompatible calibrant makes the whole calibration incompatible
                    ret = false;
                    if (calibrationPoint.buffer != null) {
                        if(calibrationPoint.buffer.specification.ionType.equals(getCap().getDTO().electrode.specification.ionType)) {
                            ret = true;
                        } else {
                            break;
                        }
                    } else if (calibrationPoint.standardInstance != null) {
                        if(calibrationPoint.standardInstance.standard.specification.ionType.equals(getCap().getDTO().electrode.specification.ionType)) {
                            ret = true;
                        } else {
                            break;
                        }
                    } else if (calibrationPoint.doEnvironment != null) {
                        if (getCap().getDTO().electrode.specification.ionType.equals("O2")) {
                            ret = true;
                        } else {
                            break;
                        }
                    } else if (calibrationPoint.zeroSolution != null) {
                        if (getCap().getDTO().electrode.specification.ionType.equals("O2")) {
                            ret = true;
                        } else {
                            break;
                        }
                    } else{
                        ZLog.ERROR(TAG, "calibrantsSameIonTypeAsElectrode(): unhandled calibrant type");
                        break;
                    }
                }
                if(!ret) {
                    ZLog.WARNING(TAG, "calibrantsSameIonTypeAsElectrode(): at least one calibrant has a different ion type to the electrode! Incompatible.");
                }
            }
        } else {
            ZLog.DEBUG(TAG, "calibrantsSameIonTypeAsElectrode(): last stored calibration is NULL.");
        }
        return ret;
    }

    private CalibrationPointDTO storeValuesToCalibrationPoint() {
        // Reads the point at the adapter's active row position and fills it from the latest cap
        // readings.
        CalibrationPointDTO calibrationEntry = mCalibrationDTO.calibrationPoints.get(mAdapter.getProcessingRowPosition());
        if (calibrationEntry != null) {

            ElectrodeReadings electrodeReadings = getCap().getElectrode().getLastReadings();

            // Value, millivolt and temperature are stored together; a point with any of them set
            // is treated as measured by doFindNextUnprocessedCalibrant.
            calibrationEntry.value = electrodeReadings.getUncalibratedReading().getValue();
            calibrationEntry.millivolt = electrodeReadings.getMillivolts().getValue();
            calibrationEntry.temperatureCelsius = getCap().getLastTemperature().getValue();
            calibrationEntry.calibration = mCalibrationDTO;
            // Requires that a stable reading has been seen for this calibrant, because
            // quickestElectrodeSpeed is only set in that case.
            calibrationEntry.electrodeSpeed = quickestElectrodeSpeed.getValue();
            // The battery level is stored on the calibration itself and is overwritten with each
            // accepted point.
            mCalibrationDTO.batteryLevel = getCap().getLastBatteryLevel();
        } else {
            ZLog.ERROR(TAG, "Cannot find calibration point in CalibrationDTO from adapter!!");
        }
        return calibrationEntry;
    }

    private DataTransferObject getCurrentCalibrant() {
        return mAdapter.getCurrentCalibrant();
    }

    private boolean isDifferentState(FloatingActionButton fAB, int drawableResource) {
        // The start/stop button's tag holds the drawable id last set on it; a null tag means none
        // has been set yet, so it counts as different.
        return fAB.getTag() == null || !fAB.getTag().equals(drawableResource);
    }

    private void removeFromCalibrantsByPosition(int index) {
        // After a removal the whole calibration is rebuilt as a new object, which drops readings
        // and theoretical points from the remaining points, before the adapter is updated and the
        // result saved.
        mCalibrationDTO.calibrationPoints.remove(index);
        mCalibrationDTO = createNewCalibrationWithOldCalibrants(mCalibrationDTO);
        mAdapter.updateData(mCalibrationDTO);
        CalibrationDAO.getInstance().saveAsync(mCalibrationDTO, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject object) {

            }
        });
    }

    private void startCalibration() {
        ZLog.INFO(TAG, "Cal: startCalibration()");
        // The calibrating flag is set before the refresh, so the views switch to their running
        // state: stop icon, list disabled, checkbox locked, accept button shown.
        getCap().setCalibratingStatus(true);
        updateCalibrationSpecificViews();
        // The calibration is saved as it stands before the first calibrant is selected.
        CalibrationDAO.getInstance().saveAsync(mCalibrationDTO);
        continueCalibration();
    }

    private CalibrationDTO createNewCalibrationWithOldCalibrants(CalibrationDTO oldCalibration) {
        ZLog.INFO(TAG, "Cal: createNewCalibrationWithOldCalibrants()");
        // Builds an unsaved, uncompleted calibration for this cap and electrode that holds fresh
        // points for each non-theoretical calibrant of oldCalibration. For example, an old
        // calibration with three points, one of them theoretical, gives a new one with two points
        // and no readings.
        CalibrationDTO newCalibration = new CalibrationDTO();
        newCalibration = defineNewCalibration(newCalibration);
        newCalibration = transferCalibrantsFromCalibrationToNew(newCalibration, oldCalibration);

        ZLog.ERROR(TAG, "CALIBRATION_OBJECT at createNewCalibrationWithOldCalibrants() = " + mCalibrationDTO + ". oldCalibrationDTO = " + oldCalibration);

        return newCalibration;
    }

    private CalibrationDTO defineNewCalibration(CalibrationDTO calibration) {
        // Sets the creation time to now, marks the calibration uncompleted and links it to the cap
        // and its current electrode; it requires the cap to have an electrode DTO.
        calibration.creationDateTime = Calendar.getInstance().getTime();
        calibration.completed = false;
        calibration.capId = getCap().getDTO().id;
        calibration.electrodeId = getCap().getDTO().electrode.id;
        ZLog.INFO(TAG, "defineNewCalibration(): getCap().getDTO().electrode.id = " + getCap().getDTO().electrode.id);
        return calibration;
    }

    private void delete(DataTransferObject object) {
        if (object instanceof CalibrationDTO) {
            CalibrationDAO.getInstance().deleteAsync((CalibrationDTO) object);
        } else if (object instanceof CalibrationPointDTO) {
            CalibrationPointDAO.getInstance().deleteAsync((CalibrationPointDTO) object);
        }
    }

    private CalibrationDTO transferCalibrantsFromCalibrationToNew(CalibrationDTO calibration, CalibrationDTO oldCalibrationDTO) {
        // Only the calibrant references and the theoretical flag are copied; the readings,
        // temperature and speed of the old points are not carried over.
        for (CalibrationPointDTO calibrationEntry : oldCalibrationDTO.calibrationPoints) {
            if(!calibrationEntry.isTheoretical) {
                CalibrationPointDTO calibrationEntryPoint = new CalibrationPointDTO();
                calibrationEntryPoint.buffer = calibrationEntry.buffer;
                calibrationEntryPoint.standardInstance = calibrationEntry.standardInstance;
                calibrationEntryPoint.doEnvironment = calibrationEntry.doEnvironment;
                calibrationEntryPoint.zeroSolution = calibrationEntry.zeroSolution;
                calibrationEntryPoint.isTheoretical = calibrationEntry.isTheoretical;
                calibration.calibrationPoints.add(calibrationEntryPoint);
                // Each new point is linked back to the new calibration, not to the old one.
                calibrationEntryPoint.calibration = calibration;
                ZLog.INFO(TAG, "CALIBRATION_OBJECT at transferCalibrantsFromCalibrationToNew() = " + calibrationEntryPoint.calibration + ". OLD calibration = " + oldCalibrationDTO);
            } else {
                ZLog.INFO(TAG, "transferCalibrantsFromCalibrationToNew(): skipping this old calibration point because it is theoretical");
            }
        }
        return calibration;
    }

    private StandardInstanceDTO getDilutionFromCalibrantsList(int position) {
        // The cast assumes the row at this position holds a dilution.
        return (StandardInstanceDTO) mAdapter.getItem(position);
    }

    private void highlightPlusButtonRow() {
        // Colours the view tagged -1 to show that more calibrants are needed before a run can
        // start.
        mListView.findViewWithTag(-1).setBackgroundColor(ContextCompat.getColor(mContext, R.color.not_enough_calibrants));
    }

    private void saveQuickestElectrodeSpeed(ElectrodeSpeedReading electrodeSpeedReading) {
        // A larger speed value replaces the stored one. For example, 0.4, then 0.7, then 0.5
        // leaves 0.7 stored.
        if( quickestElectrodeSpeed == null || electrodeSpeedReading.getValue() > quickestElectrodeSpeed.getValue()) {
            quickestElectrodeSpeed = electrodeSpeedReading;
        } // else do nothing (leave current quickestElectrodeSpeed, which is quicker)
    }

    private void createPoints(CalibrationDTO calibration, ArrayList<DataTransferObject> calibrants) {
        // Adds one point per calibrant, in list order, to the given calibration.
        for(DataTransferObject calibrant : calibrants) {
            createPoint(calibration, calibrant);
        }
    }

    private void createPoint(CalibrationDTO calibration, DataTransferObject calibrant) {
        // Wraps one calibrant in a new, non-theoretical point linked to the calibration. A type
        // other than the four supported ones, including null, is logged and raises
        // NullPointerException before anything is added.
        CalibrationPointDTO calibrationPoint = new CalibrationPointDTO();
        if (calibrant instanceof BufferDTO) {
            calibrationPoint.buffer = (BufferDTO) calibrant;
        } else if (calibrant instanceof StandardInstanceDTO) {
            calibrationPoint.standardInstance = (StandardInstanceDTO) calibrant;
        } else if (calibrant instanceof DOEnvironmentDTO) {
            calibrationPoint.doEnvironment = (DOEnvironmentDTO) calibrant;
        } else if (calibrant instanceof ZeroSolutionDTO) {
            calibrationPoint.zeroSolution = (ZeroSolutionDTO) calibrant;
        } else {
            ZLog.ERROR(TAG, "createPoint(): unhandled object '" + calibrant + "'");
            throw new NullPointerException("createPoint(): unhandled object '" + calibrant + "'");
        }
        calibrationPoint.calibration = calibration;
        calibrationPoint.isTheoretical = false;
        calibration.calibrationPoints.add(calibrationPoint);
    }

    private void handleDTOChosenFromInventoryList(Intent data) {
        // The picked object comes back as a serializable extra. A standard group expands into its
        // dilutions; the four single calibrant types are taken as they are.
        DataTransferObject returnedObject = (DataTransferObject) data.getSerializableExtra("com.tordaro.blue.extra_object");
        List<DataTransferObject> newCalibrants = new ArrayList<>();
        if (returnedObject instanceof StandardGroupDTO) {
            StandardGroupDTO standardGroup = (StandardGroupDTO) returnedObject;
            addDilutionGroupToCalibrants(newCalibrants, standardGroup);
        } else if (returnedObject instanceof StandardInstanceDTO ||
                returnedObject instanceof BufferDTO ||
                returnedObject instanceof DOEnvironmentDTO ||
                returnedObject instanceof ZeroSolutionDTO) {
            newCalibrants.add(returnedObject);
        } else {
            ZLog.ERROR(TAG, "handleDTOChosenFromInventoryList(): could not handle DTO of type " + returnedObject);
        }
        // The limit is checked once for the whole batch, against the current count plus the number
        // of new calibrants, so a group is either fully considered or refused as a whole.
        if (!mAdapter.hasExceededMaxCalibrants(getCalibrantsCount(), newCalibrants.size())) {
            for (int i = 0; i < newCalibrants.size(); i++) {
                DataTransferObject calibrant = newCalibrants.get(i);
                // An expired calibrant only raises a warning dialog; whether it is added depends
                // on the plugin's pre-calibration check below.
                if (mPluginInterface.warnAgainstExpiry() && TordaroHelper.isCalibrantExpired(calibrant)) {
                    showDialogExpiredCalibrant(calibrant);
                }
                if (mPluginInterface.doesCalibrantPassPreCalibrationChecks(calibrant)) {
                    createPoint(mCalibrationDTO, calibrant);
                    // The calibration is saved after each added point, so a batch triggers one
                    // save per calibrant.
                    CalibrationDAO.getInstance().saveAsync(mCalibrationDTO);
                } else {
                    ZLog.ERROR(TAG, "handleDTOChosenFromInventoryList(): calibrant '" + calibrant + "' does not pass pre calibration checks");
                }
            }
        } else {
            ZLog.INFO(TAG, "handleDTOChosenFromInventoryList(): cannot add calibrant because max has been exceeded");
            Toast.makeText(TordaroApplication.getContext(), R.string.error_maximum_calibrants, Toast.LENGTH_LONG).show();
        }
    }

    private void addDilutionGroupToCalibrants(List<DataTransferObject> calibrants, StandardGroupDTO dilutionGroup) {
        // Sorts the group's own dilution list in place with DilutionComparator, so the points
        // follow that order.
        Collections.sort(dilutionGroup.standardInstances, new DilutionComparator());
        calibrants.addAll(dilutionGroup.standardInstances);
    }

    private interface RemoveAllCalibrationPointsCallback {
        void onRemove(CalibrationDTO calibrationDTO);
    }
    /**
     * Deletes the points one at a time: the first point is deleted, removed from the list when the
     * delete completes, and the method then calls itself until the list is empty, after which the
     * callback runs. The list must not be empty on the first call, since get(0) would throw. The
     * point is removed from the list whatever the success flag says.
     */
    private void removeAllCalibrationPoints(final CalibrationDTO calibrationDTO, final RemoveAllCalibrationPointsCallback callback) {
        final CalibrationPointDTO calibrationPointDTO = calibrationDTO.calibrationPoints.get(0);
        CalibrationPointDAO.getInstance().deleteAsync(calibrationPointDTO, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject object) {
                calibrationDTO.calibrationPoints.remove(calibrationPointDTO);
                if(calibrationDTO.calibrationPoints.isEmpty()) {
                    callback.onRemove(calibrationDTO);
                } else {
                    removeAllCalibrationPoints(calibrationDTO, callback);
                }
            }
        });
    }

    @Override
    public void onRecreationCancel() {

    }

    @Override
    public void onRecreationComplete(ArrayList<StandardInstanceDTO> replaced, ArrayList<StandardInstanceDTO> replacements) {
        // The new calibrant order must be built before removal starts, because
        // removeAllCalibrationPoints empties calibrationPoints.
        final ArrayList<DataTransferObject> updatedCalibrants = compileCalibrantsAfterRecreation(mCalibrationDTO.calibrationPoints, replaced, replacements);
        removeAllCalibrationPoints(mCalibrationDTO, new RemoveAllCalibrationPointsCallback() {
            @Override
            public void onRemove(CalibrationDTO calibrationDTO) {
                // Points are recreated in the compiled order on the same calibration object and
                // then saved.
                createPoints(calibrationDTO, updatedCalibrants);
                CalibrationDAO.getInstance().saveAsync(calibrationDTO);
            }
        });
    }

    private ArrayList<DataTransferObject> compileCalibrantsAfterRecreation(List<CalibrationPointDTO> oldCalibrantsList, ArrayList<StandardInstanceDTO> oldDilutions, ArrayList<StandardInstanceDTO> newDilutions) {
        // Each point contributes its standard instance, or the next replacement when that instance
        // is in oldDilutions. Replacements are taken from the front of newDilutions, which this
        // method changes, so they must be in the order their replaced dilutions appear among the
        // points. For example, points A, B, C with replaced [B] and replacements [B2] give A, B2,
        // C.
        ArrayList<DataTransferObject> newList = new ArrayList<>();
        for(CalibrationPointDTO item : oldCalibrantsList) {
            if(oldDilutions.contains(item.standardInstance)) {
                // we want to add a newly recreated dilution
                newList.add(newDilutions.get(0));
                newDilutions.remove(0);
            } else {
                // we want to add an old dilution object
                newList.add(item.standardInstance);
            }
        }
        return newList;
    }

    private int getCalibrantsCount() {
        return mAdapter.getCalibrantsCount();
    }

    private void setupHistoryButton() {
        mHistoryButton = (Button) mView.findViewById(R.id.btn_history);
        mHistoryButton.setOnClickListener(this);
        mHistoryButton.setText(getString(R.string.calibration_history));
    }

    private void setupListView() {

        mTVNoElectrode = (TextView) mView.findViewById(R.id.tvListMessage);

        mListView = (ListView) mView.findViewById(R.id.list_objects);
        // The list is tagged with a string resource so it can be found by tag.
        mListView.setTag(getString(R.string.tag_calibration_list));

        mAdapter = new CalibrationListAdapter();
        mListView.setAdapter(mAdapter);
        // Single choice mode lets one row be marked at a time.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mTouchListener =
                new SwipeToDismissTouchListener<ListViewAdapter>(
                        new ListViewAdapter(mListView),
                        new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Rows can only be swiped away while no calibration is running.
                                return !getCap().isCalibrating();
                            }

                            @Override
                            public void onDismiss(ListViewAdapter view, int position) {
                                // The swiped position is used as the point index, then the start
                                // button is refreshed because the point count changed.
                                removeFromCalibrantsByPosition(position);
                                updateStartStopFAB();
                            }
                        });
        mListView.setOnTouchListener(mTouchListener);
        // The touch listener also supplies a scroll listener, so swipes and list scrolling work
        // together.
        mListView.setOnScrollListener((AbsListView.OnScrollListener) mTouchListener.makeScrollListener());
    }

    private void setupInstructions() {
        mInstructionsTextView = (TextView) mView.findViewById(R.id.tvInstruction);
    }

    private void setupManualTemperatureCheckbox() {
        mManualTemperatureCheckbox = (CheckBox) mView.findViewById(R.id.checkBoxManualTemperature);
        mManualTemperatureCheckbox.setOnClickListener(this);
    }

    private void setupRecreateExpiredCalibrantsButton() {
        recreateExpiredButton = (Button) mView.findViewById(R.id.recreateExpiredButton);
        recreateExpiredButton.setOnClickListener(this);
    }

    private void updateCalibrationSpecificViews() {
        // Brings every run-dependent view in line with the cap's current state; called after
        // loads, starts, stops and cap state changes.
        updateStartStopFAB();
        updateIsAccurateFAB();
        updateManualTemperatureCheckbox();
        updateRecreateExpiredCalibrantsButton();
        updateListView();
        updateInstruction();
    }

    private void updateManualTemperatureCheckbox() {
        // The checkbox mirrors the cap's manual temperature flag and cannot be changed during a
        // run.
        mManualTemperatureCheckbox.setChecked(getCap().hasManualTemperature());
        if(getCap().isCalibrating()) {
            mManualTemperatureCheckbox.setEnabled(false);
        } else {
            mManualTemperatureCheckbox.setEnabled(true);
        }
    }

    private void updateRecreateExpiredCalibrantsButton() {
        // The button is shown only when the adapter's dilutions include an expired one; INVISIBLE
        // keeps its place in the layout.
        if(TordaroHelper.hasExpiredDilutions(mAdapter.getCalibrants().dilutions)) {
            recreateExpiredButton.setEnabled(true);
            recreateExpiredButton.setVisibility(View.VISIBLE);
        } else {
            recreateExpiredButton.setEnabled(false);
            recreateExpiredButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateListView() {
        // Without an electrode the list is hidden and the no-electrode message is shown; with one,
        // the list is locked only during a run.
        if(getCap().hasElectrode()) {
            if (getCap().isCalibrating()) {
                mListView.setEnabled(false);
            } else {
                mListView.setEnabled(true);
            }
            mListView.setVisibility(View.VISIBLE);
            mTVNoElectrode.setVisibility(View.GONE);
        } else {
            mListView.setEnabled(false);
            mListView.setVisibility(View.GONE);
            mTVNoElectrode.setVisibility(View.VISIBLE);
        }
        // Rows are always redrawn, since readings, calibrating state and preferences all change
        // what the rows show.
        mAdapter.notifyDataSetChanged();
    }

    private void updateInstruction() {
        // During a run, the precautions are swapped for the wash-and-measure panel, with a diagram
        // the plugin picks for the current calibrant.
        if(getCap().isCalibrating()) {
            mPrecautionsLayout.setVisibility(View.GONE);
            mWashAndMeasureLayout.setVisibility(View.VISIBLE);
            int drawableResourceID =  mPluginInterface.getInstructionDrawableResourceID(getCurrentCalibrant());
            Drawable drawable = mContext.getDrawable(drawableResourceID);
            ((AppCompatImageView)mWashAndMeasureLayout.findViewById(R.id.instructionDiagramImageView)).setImageDrawable(drawable);
        } else {
            mPrecautionsLayout.setVisibility(View.VISIBLE);
            mWashAndMeasureLayout.setVisibility(View.GONE);
        }
        // The instruction text is set in both states, also from the plugin and the current
        // calibrant.
        mInstructionsTextView.setText(mPluginInterface.getInstructions(getActivity(), getCurrentCalibrant()));
    }

    private void updateStartStopFAB() {
        // Shows play when idle and stop while running. It is enabled only with an electrode, the
        // cap in range and powered, and otherwise given the disabled colour.
        if(!getCap().hasElectrode()) {
            disableStartStopFAB();
        } else {
            int newColourID = 0;
            // -1 marks that the image already matches, so the image and tag are only set when the
            // state actually changes.
            int newImageID = -1;
            boolean isCalibrating = getCap().isCalibrating();
            if (isCalibrating) {
                newColourID = R.color.stop_button;
                if (isDifferentState(mStartStopFAB, R.drawable.ic_stop_white_24px)) {
                    newImageID = R.drawable.ic_stop_white_24px;
                }
            } else {
                newColourID = R.color.go_button;
                if (isDifferentState(mStartStopFAB, R.drawable.ic_play_arrow_white_24px)) {
                    newImageID = R.drawable.ic_play_arrow_white_24px;
                }
            }
            if (newImageID != -1) {
                mStartStopFAB.setImageResource(newImageID);
                mStartStopFAB.setTag(newImageID);
            }
            if (getCap().isInRange() && getCap().isPowered()) {
                mStartStopFAB.setEnabled(true);
                // The run colour is only applied when the button is enabled; otherwise
                // disableStartStopFAB sets the disabled colour.
                TordaroHelper.setFABColour(mStartStopFAB, newColourID);
            } else {
                disableStartStopFAB();
            }
        }
    }

    private void disableStartStopFAB() {
        mStartStopFAB.setEnabled(false);
        TordaroHelper.setFABColour(mStartStopFAB, R.color.button_background_fab_disabled);
    }

    private void updateIsAccurateFAB() {
        // The accept button is hidden outside a run, and during one it is enabled only while the
        // electrode is stable and the cap is in range.
        if(!getCap().isCalibrating()) {
            mIsAccurateFAB.setVisibility(View.INVISIBLE);
        } else {
            mIsAccurateFAB.setVisibility(View.VISIBLE);
            if(getCap().getElectrode().isStable() && getCap().isInRange()) {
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

    private void handleManualTemperatureCheckBoxClick() {
        // The click has just ticked the box, so it is unticked again; its checked state is
        // otherwise set from the cap in updateManualTemperatureCheckbox.
        if(mManualTemperatureCheckbox.isChecked()) {
            mManualTemperatureCheckbox.setChecked(false);
        }
        // Without a manual temperature the dialog is opened to set one; with one, the cap goes
        // back to measured temperature.
        if(!getCap().hasManualTemperature()) {
            showManualTemperatureDialog();
        } else {
            setTemperatureOfCap(false, null, TemperatureReading.isFahrenheitSelected());
        }
    }

    private void handleActionButtonClick() {
        // The checks run in this order. Pending swipe removals are completed first so the point
        // list is final. A running calibration is then stopped. A cap that is logging or QC
        // checking is refused. Otherwise a run starts only if there are enough points and the
        // plugin's checks pass.
        if (mTouchListener.existPendingDismisses()) {
            mTouchListener.processPendingDismisses();
            Toast.makeText(getActivity(), getString(R.string.removing_undismissed_items), Toast.LENGTH_SHORT).show();
        } else if (getCap().isCalibrating()) {
            stopCalibration(true);
        } else if(getCap().isLogging()) {
            Toast.makeText(mContext, R.string.cannot_calibrate_cap_is_logging, Toast.LENGTH_LONG).show();
        } else if(getCap().isQCChecking()) {
            Toast.makeText(mContext, R.string.cannot_calibrate_cap_is_qc_checking, Toast.LENGTH_LONG).show();
        } else {
            // The count includes every point, including theoretical ones, and is compared with the
            // plugin's minimum; below it, the add row is highlighted instead.
            if(mCalibrationDTO.calibrationPoints.size() >= mPluginInterface.getMinUsableCalibrants()) {
                // enough calibration points, so start a calibration
                if(mPluginInterface.doPreCalibrationChecksPass(mCalibrationDTO)) {
                    startCalibration();
                } else {
                    ZLog.ERROR(TAG, "handleActionButtonClick(): does not pass pre Calibration checks");
                }
            } else {
                // otherwise, highlight the add-calibrant row
                highlightPlusButtonRow();
            }
        }
    }

    private void handleIsAccurateButtonClick() {
        // The button is disabled at once, so it cannot be accepted twice before the next stable
        // reading enables it again.
        disableIsAccurateFAB();
        CalibrationPointDTO calibrationPointEntry = storeValuesToCalibrationPoint();
        // The readings are written into the point before the check runs. If the check fails, they
        // are cleared and the calibration does not advance.
        if (mPluginInterface.doCalibrationPointChecksPass(calibrationPointEntry.value, calibrationPointEntry.temperatureCelsius, getCalibrationDTO(), getCurrentCalibrant())) {
            continueCalibration();
        } else {
            // Clearing all three readings makes this point pending again in
            // doFindNextUnprocessedCalibrant, so the same calibrant is measured again; the stored
            // speed is left as it is.
            calibrationPointEntry.value = null;
            calibrationPointEntry.millivolt = null;
            calibrationPointEntry.temperatureCelsius = null;
        }
        // clear the per-calibrant data whether or not the point was accepted
        mAdapter.resetInterCalibrantData();
        // The tracked speed starts over for the next reading, whether it belongs to the next
        // calibrant or to a repeat of this one.
        quickestElectrodeSpeed = null;
    }

    private void handleHistoryButtonClick() {
        Intent intent = new Intent(mContext, CalibrationHistoryActivity.class);
        // Passes the cap's id to the history screen under the ".extra_cap_mac" key.
        intent.putExtra(".extra_cap_mac", getCap().getDTO().id);
        startActivity(intent);
    }

    private CalibrationDTO getCalibrationDTO() {
        return mCalibrationDTO;
    }

    private void showDialogWrongCalibrant(final String prompt, final double expectedValue, final double oldValue) {
        // Shows the wrong-calibrant dialog with the prompt, the expected value and the previous
        // value, under its own tag.
        TordaroHelper.showDialog(getActivity(),
                WrongCalibrantDialog.newInstance(prompt, expectedValue, oldValue),
                "com.tordaro.blue.DIALOG_WRONG_CALIBRANT");
    }

    private void showManualTemperatureDialog() {
        // The dialog gets this fragment as its callback, which receives setTemperatureOfCap or
        // cancelManualTemperature.
        TordaroHelper.showDialog(getActivity(),
                ManualTemperatureCalibrationDialog.newInstance(this, getString(R.string.calibration)),
                "com.tordaro.blue.DIALOG_CALIBRATION_MANUAL_TEMPERATURE");
    }

    private void showDialogExpiredCalibrant(DataTransferObject dto) {
        TordaroHelper.showDialog(getActivity(),
                ExpiredCalibrantDialog.newInstance(dto),
                "com.tordaro.blue.DIALOG_EXPIRED_CALIBRANT");
    }

    private void handleRecreateExpiredButtonClick() {
        // Collects the expired dilutions from the adapter's calibrants and offers to recreate
        // them; the result returns through onRecreationComplete.
        ArrayList<StandardInstanceDTO> expiredDilutions = TordaroHelper.getExpiredDilutions(mAdapter.getCalibrants().dilutions);
        TordaroHelper.showDialog(getActivity(),
                RecreateExpiredDilutionsDialog.newInstance(expiredDilutions, this),
                "com.tordaro.blue.DIALOG_RECREATE_EXPIRED_CALIBRANTS");
    }

    /**
     * Declares a single getter for the working calibration; this fragment has a private method of
     * the same name but does not implement the interface.
     */
    public interface CalibrationPluginInterface {
        CalibrationDTO getCalibrationDTO();
    }
}
