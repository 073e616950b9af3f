/*
 * Drives calibration for oxygen electrodes: which calibrants may be added and how many, which
 * instructions and image to show, how target values are computed and which save dialog appears.
 * The first calibrant offered is an oxygen environment and later ones are zero solutions. A
 * calibration needs one or two points, and a single zero-solution point is rejected before
 * calibrating. Target values are taken at the measured temperature and converted to %O2 by
 * convertValueForCalibrantToO2.
 */
package com.tordaro.blue.plugins;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.tordaro.blue.CalibrantsResult;
import com.tordaro.blue.Cap;
import com.tordaro.blue.DOElectrode;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.dialog.InaccurateCurveSaveCalibrationDialog;
import com.tordaro.blue.dialog.SaveCalibrationDialog;
import com.tordaro.blue.fragment.CalibrationFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

import org.apache.commons.lang3.NotImplementedException;

public class DOCalibrationPlugin implements ElectrodePluginFactory.CalibrationPluginInterface {

    private static final String TAG = "DOCalibrationPlugin";

    private CalibrationFragment mFragment;

    /**
     * Only the fragment is kept; capId is not stored, so any call that needs the cap must receive
     * it as an argument.
     */
    public DOCalibrationPlugin(CalibrationFragment fragment, Long capId) {
        ZLog.INFO(TAG, "DOCalibrationPlugin constructor");
        mFragment = fragment;
    }

    @Override
    public boolean doesCalibrantPassPreCalibrationChecks(DataTransferObject calibrant) {
        return true;
    }

    @Override
    public void showDialogSaveCalibration(CalibrationDTO calibration, Cap cap) {

        // If the electrode accepts the calibration's slope, the normal save dialog is shown;
        // otherwise the inaccurate-curve dialog is shown. Each dialog uses its own fragment tag.
        if(((DOElectrode)cap.getElectrode()).hasExpectedSlope(calibration)) {
            TordaroHelper.showDialog(mFragment.getActivity(), SaveCalibrationDialog.newInstance(mFragment, cap.getDTO(), calibration, false), "com.tordaro.blue.DIALOG_CALIBRATION_SAVE");
        } else {
            TordaroHelper.showDialog(mFragment.getActivity(), InaccurateCurveSaveCalibrationDialog.newInstance(mFragment, cap.getDTO(), calibration), "com.tordaro.blue.DIALOG_INACCURATE_CURVE_CALIBRATION_SAVE");
        }


    }

    @Override
    public String[] getSelectorsForAddCalibrant(CalibrantsResult calibrantsResult) {
        String[] selectors;
        // A null or empty result offers only oxygen environments, and any other result offers only
        // zero solutions, so an environment is always chosen before a zero solution.
        if (calibrantsResult == null || calibrantsResult.isEmpty()) {
            selectors = new String[] {
                    "Dissolved Oxygen environments"
            };
        } else {
            selectors = new String[] {
                    "Zero solutions",
            };
        }
        return selectors;
    }

    @Override
    public Intent setAddCalibrantIntentExtras(Intent intent, CalibrantsResult calibrantsResult) {
        return intent;
    }

    @Override
    public String getTitleForInventory() {
        return null;
    }

    /**
     * Together with getMaxUsableCalibrants, this limits a calibration to one or two calibrants.
     */
    @Override
    public int getMinUsableCalibrants() {
        return 1;
    }

    @Override
    public int getMaxUsableCalibrants() {
        return 2;
    }

    @Override
    public boolean showValueReading() {
        return true;
    }



    @Override
    public boolean doPreCalibrationChecksPass(CalibrationDTO calibration) {
        // The calibration is valid unless it has exactly one point and that point carries a zero
        // solution; in that case a short toast asks for an environment. Two points, or one in-air
        // point, pass.
        boolean calibrationIsValid = !isOnlyCalibrantAndIsZeroSolution(calibration);

        if(!calibrationIsValid) {
            TordaroHelper.showToast(R.string.do_environment_required, Toast.LENGTH_SHORT);
        }

        return calibrationIsValid;
    }

    private boolean isOnlyCalibrantAndIsZeroSolution(CalibrationDTO calibration) {
        boolean isOnlyCalibrantAndIsZeroSolution = calibration.calibrationPoints.size() == 1;
        isOnlyCalibrantAndIsZeroSolution = isOnlyCalibrantAndIsZeroSolution && calibration.calibrationPoints.get(0).zeroSolution != null;
        return isOnlyCalibrantAndIsZeroSolution;
    }


    @Override
    public Double getAccuracyTargetValue(DataTransferObject calibrant, Double temperature) {
        // Gets the calibrant's value at this temperature, then converts it to %O2. When no value
        // is found, the error is logged and null is returned to the caller.
        Double accuracyTargetValue = Electrode.getValueForCalibrantUsingTemperature(calibrant, temperature);
        if(accuracyTargetValue != null) {
            accuracyTargetValue  = convertValueForCalibrantToO2(calibrant, accuracyTargetValue);
        } else {
            ZLog.ERROR(TAG, "getAccuracyTargetValue(): could not determine target value");
        }
        return accuracyTargetValue;
    }


    @Override
    public boolean warnAgainstExpiry() {
        return true;
    }

    @Override
    public boolean doCalibrationPointChecksPass(double measuredValue, double temperatureCelsius, CalibrationDTO calibration, DataTransferObject calibrant) {
        return true;
    }

    @Override
    public String getInstructions(Context context, DataTransferObject calibrant) {
        String instructions;
        // Environments get the in-air instruction, and zero solutions get the wash-and-measure
        // text naming a zero solution. Any other type is logged and given the generic solution
        // wording.
        if(calibrant instanceof DOEnvironmentDTO) {
            instructions = context.getString(R.string.do_environment_in_air_operation_wash_and_measure);
        } else if(calibrant instanceof ZeroSolutionDTO) {
            instructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.zero_solution));
        } else {
            ZLog.ERROR(TAG, "getInstructions(): could not determine calibrant of type " + calibrant);
            instructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.solution));
        }
        return instructions;
    }

    @Override
    public int getInstructionDrawableResourceID(DataTransferObject calibrant) {
        int drawableResourceID;
        // The image choice follows getInstructions: the in-air image for environments, and the
        // in-solution image for zero solutions and as the fallback for any other type.
        if(calibrant instanceof DOEnvironmentDTO) {
            drawableResourceID = R.drawable.calibration_electrode_in_air;
        } else if(calibrant instanceof ZeroSolutionDTO) {
            drawableResourceID = R.drawable.calibration_electrode_in_solution;
        } else {
            ZLog.ERROR(TAG, "getInstructions(): could not determine calibrant of type " + calibrant);
            drawableResourceID = R.drawable.calibration_electrode_in_solution;
        }
        return drawableResourceID;
    }

    /**
     * Both calibrant kinds follow one rule: %O2 passes through unchanged, %Air goes through
     * DOElectrode.convertAirPercentToO2Percent, and any other units are logged and then throw
     * NotImplementedException. A calibrant of any other type is logged and yields null. Units are
     * matched by exact, case-sensitive string equality.
     */
    protected Double convertValueForCalibrantToO2(DataTransferObject calibrant, double rawValue) {
        Double calibrantValueInO2Units = null;

        if(calibrant instanceof DOEnvironmentDTO) {
            DOEnvironmentDTO environment = (DOEnvironmentDTO)calibrant;
            if(environment.specification.units.equals("%O2")) {
                calibrantValueInO2Units = rawValue;
            } else if(environment.specification.units.equals("%Air")) {
                calibrantValueInO2Units = DOElectrode.convertAirPercentToO2Percent(rawValue);
            } else {
                ZLog.ERROR(TAG, "convertValueForCalibrantToO2(): unhandled units '" + environment.specification.units + "'");
                throw new NotImplementedException("");
            }
        } else if(calibrant instanceof ZeroSolutionDTO) {
            ZeroSolutionDTO zeroSolution = (ZeroSolutionDTO)calibrant;
            if(zeroSolution.specification.units.equals("%O2")) {
                calibrantValueInO2Units = rawValue;
            } else if(zeroSolution.specification.units.equals("%Air")) {
                calibrantValueInO2Units = DOElectrode.convertAirPercentToO2Percent(rawValue);
            } else {
                ZLog.ERROR(TAG, "convertValueForCalibrantToO2(): unhandled units '" + zeroSolution.specification.units + "'");
                throw new NotImplementedException("");
            }
        } else {
            ZLog.ERROR(TAG, "convertValueForCalibrantToO2(): convertedValue is null");
        }

        return calibrantValueInO2Units;
    }

}
