/*
 * Drives a pH calibration that uses buffer solutions. It allows 2 to 5 calibrants, its pre-checks
 * always pass, and each measured point gets an accuracy check. doCalibrationPointChecksPass
 * accepts a reading when it lies within the electrode's accuracy threshold of the buffer's
 * expected value at the measured temperature. Otherwise it opens a dialog showing the reading and
 * both limits, and returns false. Dialogs are shown on the fragment's activity under fixed tags.
 * getCap looks the cap up by id on each call, several times within one accuracy check.
 */
package com.tordaro.blue.plugins;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tordaro.blue.CalibrantsResult;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.dialog.InaccurateCalibrationReadingDialog;
import com.tordaro.blue.dialog.SaveCalibrationDialog;
import com.tordaro.blue.fragment.CalibrationFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class PHCalibrationPlugin implements ElectrodePluginFactory.CalibrationPluginInterface {


    private static final String TAG = "PHCalibrationPlugin";

    private CalibrationFragment mFragment;
    private View mView;
    private Long mCapId;


    public PHCalibrationPlugin(CalibrationFragment fragment, Long capId) {
        ZLog.INFO(TAG, "PHCalibrationPlugin constructor");
        mFragment = fragment;
        // The view is captured once at construction.
        mView = fragment.getView();
        mCapId = capId;
    }



    /*
     * GENERAL
     * */


    @Override
    public boolean warnAgainstExpiry() {
        return true;
    }


    @Override
    public boolean doPreCalibrationChecksPass(CalibrationDTO calibrationDTO) {
        return true;
    }


    @Override
    public boolean showValueReading() {
        return true;
    }


    protected Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }



    /*
     * CALIBRANTS
     * */


    @Override
    public int getInstructionDrawableResourceID(DataTransferObject calibrant) {
        return R.drawable.calibration_electrode_in_solution;
    }


    @Override
    public int getMinUsableCalibrants() {
        // At least two buffers are required and at most five are usable.
        return 2;
    }


    @Override
    public int getMaxUsableCalibrants() {
        return 5;
    }


    @Override
    public Double getAccuracyTargetValue(DataTransferObject calibrant, Double temperature) {
        // The target depends only on the calibrant and temperature, through Electrode's static
        // helper.
        return Electrode.getValueForCalibrantUsingTemperature(calibrant, temperature);
    }


    @Override
    public String getInstructions(Context context, DataTransferObject calibrant) {
        String instructions;
        // Any non-buffer calibrant, null included, logs an error and gets the generic "solution"
        // wording.
        if (calibrant instanceof BufferDTO) {
            instructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.buffer));
        }
        else {
            ZLog.ERROR(TAG, "getInstructions(): could not determine calibrant of type " + calibrant);
            instructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.solution));
        }
        return instructions;
    }


    @Override
    public boolean doesCalibrantPassPreCalibrationChecks(DataTransferObject calibrant) {
        return true;
    }



    /*
     * CALIBRANT SELECTION/CREATION
     * */


    @Override
    public String[] getSelectorsForAddCalibrant(CalibrantsResult calibrantsResult) {
        // One selector is offered whatever calibrantsResult holds.
        String[] selectors = {
                "Buffers"
        };
        return selectors;
    }


    @Override
    public Intent setAddCalibrantIntentExtras(Intent intent, CalibrantsResult calibrantsResult) {
        // The intent is returned unchanged, whatever calibrantsResult holds.
        return intent;
    }


    @Override
    public String getTitleForInventory() {
        // The title is resolved through the fragment's activity, so the fragment must be attached.
        return mFragment.getActivity().getString(R.string.choose_or_add_buffer);
    }



    /*
     * DIALOGS
     * */


    private void showDialogInaccurateCalibrant(double meterReading, double temperatureCelsius, CalibrationDTO calibrationDTO, BufferDTO buffer) {
        // Both limits are recomputed from the same reading, temperature and buffer used in the
        // accuracy test. The units are read from buffer.specification.
        InaccurateCalibrationReadingDialog newFragment = InaccurateCalibrationReadingDialog.newInstance(
                mFragment,
                meterReading,
                getIsAccurateLowerExtreme(meterReading, temperatureCelsius, buffer),
                getIsAccurateUpperExtreme(meterReading, temperatureCelsius, buffer),
                getCap().getDTO(),
                calibrationDTO,
                buffer.specification.units);
        // The tag string identifies this dialog when it is added to the activity.
        TordaroHelper.showDialog(mFragment.getActivity(), newFragment, "com.tordaro.blue.DIALOG_INACCURATE_CALIBRANT_RESULT");
    }


    @Override
    public void showDialogSaveCalibration(CalibrationDTO calibrationDTO, Cap cap) {
        // The cap DTO comes from a fresh lookup by the stored id. The true flag is passed through
        // to the dialog.
        SaveCalibrationDialog saveCalibrationDialog = SaveCalibrationDialog.newInstance(mFragment, getCap().getDTO(), calibrationDTO, true);
        TordaroHelper.showDialog(mFragment.getActivity(), saveCalibrationDialog, "com.tordaro.blue.DIALOG_CALIBRATION_SAVE");
    }





    private boolean isCalibrantResultAccurate(double meterReading, double temperatureCelsius, DataTransferObject calibrant) {
        // Both ends are inclusive. For example, expected 7.00 with a threshold of 0.05 accepts
        // 6.95 to 7.05 and rejects 7.06.
        return meterReading <= getIsAccurateUpperExtreme(meterReading, temperatureCelsius, calibrant)
            && meterReading >= getIsAccurateLowerExtreme(meterReading, temperatureCelsius, calibrant);
    }


    // Accepted range is the calibrant's expected value at this temperature, plus or minus the electrode's accuracy threshold
    private double getIsAccurateUpperExtreme(double meterReading, double temperatureCelsius, DataTransferObject calibrant) {
        return getCap().getElectrode().getValueForCalibrantUsingTemperature(calibrant, temperatureCelsius)
            + getCap().getElectrode().getAccuracyOkayThreshold(null);
    }


    private double getIsAccurateLowerExtreme(double meterReading, double temperatureCelsius, DataTransferObject calibrant) {
        // Mirror of the upper extreme. The same threshold, fetched with a null argument, is
        // subtracted, so the band is symmetric around the expected value.
        return getCap().getElectrode().getValueForCalibrantUsingTemperature(calibrant, temperatureCelsius)
            - getCap().getElectrode().getAccuracyOkayThreshold(null);
    }


    @Override
    public boolean doCalibrationPointChecksPass(double meterReading, double tempInCelsius, CalibrationDTO calibrationDTO, DataTransferObject calibrant) {
        // The accuracy is tested first, and the dialog is only built when the test fails.
        boolean isAccurate = isCalibrantResultAccurate(meterReading, tempInCelsius, calibrant);
        if (!isAccurate) {
            // Whenever the reading is inaccurate the calibrant must be a BufferDTO, because it is
            // cast here for the dialog.
            showDialogInaccurateCalibrant(meterReading, tempInCelsius, calibrationDTO, (BufferDTO) calibrant);
        }
        // The result is returned whether or not a dialog was shown.
        return isAccurate;
    }

}
