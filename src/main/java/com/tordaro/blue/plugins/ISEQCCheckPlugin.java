/*
 * Supplies ISE rules for QC checks: only standard instances act as calibrants, at most one per
 * check, and the accuracy target is the standard's dilution. Before a calibrant is accepted, its
 * id is compared with the points of the electrode's latest calibration. A match blocks it and
 * opens a confirmation dialog. If the user goes ahead, the dialog calls
 * continueAfterAllowingExpiredCalibrant, which adds the calibrant through the fragment's view
 * interface. The show, save-state and listener-restore calls must share one tag string so the
 * dialog survives the activity being recreated.
 */
package com.tordaro.blue.plugins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.dialog.CalibrantUsedInLastCalibrationDialog;
import com.tordaro.blue.fragment.QCCheckFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class ISEQCCheckPlugin implements ElectrodePluginFactory.QCCheckPluginInterface,
		CalibrantUsedInLastCalibrationDialog.CalibrantUsedInLastCalibrationCallback {

	private static final String TAG = "ISEQCCheckPlugin";

	private QCCheckFragment mFragment;
	private ElectrodePluginFactory.QCCheckViewInterface viewInterface;

	public ISEQCCheckPlugin(QCCheckFragment fragment) {
		mFragment = fragment;
		viewInterface = mFragment;
	}

	@Override
	public String[] getSelectorsForAddCalibrant() {
		// The two selector labels for the add-calibrant picker are fixed English strings, not
		// resources.
		return new String[]{"Standards",
				"Standard instances"};
	}

	@Override
	public Intent setAddCalibrantIntentExtras(Intent intent) {
		// Tells the add-calibrant screen not to offer creating a standard group.
		intent.putExtra("EXTRA_ASK_TO_CREATE_STANDARD_GROUP", false);
		return intent;
	}

	@Override
	public Double getAccuracyTargetValue(DataTransferObject calibrantDTO, double temperatureCelsius) {
		// A calibrant of any other type is logged and gives a target of 0.0 rather than null.
		double accuracyTarget = 0.0;

		if (calibrantDTO instanceof StandardInstanceDTO) {
			StandardInstanceDTO siDTO = (StandardInstanceDTO) calibrantDTO;
			accuracyTarget = siDTO.dilutionInUnits;
		} else {
			ZLog.ERROR(TAG, "getAccuracyTargetValue(): unhandled calibrant dto");
		}

		return accuracyTarget;
	}

	@Override
	public boolean warnAgainstExpiry() {
		return false;
	}

	@Override
	public boolean showMillivoltReading() {
		return true;
	}

	@Override
	public String getTitleForInventory(Cap cap) {
		// The electrode's ion type fills the placeholder in the inventory title.
		return mFragment.getActivity().getString(R.string.select_standard_child_or_create_new_from_standard, cap.getDTO().electrode.specification.ionType);
	}

	@Override
	public boolean isCalibrantOkayForQCCheck(DataTransferObject calibrantDTO, Electrode electrode) {
		//Calibrants CAN be used in both calibration and QC checks for ISE, but we warn the user if they're about to
		// calibrate and QC with the same solution. If they are, we stop them and ask them for confirmation.
		CalibrationDTO calDTO = electrode.getLatestCalibration();
		boolean output = isCalibrantUsedInLastCalibration(calDTO, calibrantDTO);
		// On a match the dialog is shown and false is returned, so the calibrant is not added now;
		// it is added later only through the dialog callback.
		if (output) {
			CalibrantUsedInLastCalibrationDialog dialog = CalibrantUsedInLastCalibrationDialog.newInstance(this, electrode.getLatestCalibration(), calibrantDTO);
			TordaroHelper.showDialog(mFragment.getActivity(), dialog, "com.tordaro.blue.DIALOG_CALIBRANT_USED_IN_LAST_CALIBRATION");
		}

		return !output;
	}

	@Override
	public boolean isReady(Cap cap) {
		return cap.getElectrode().isCalibrated();
	}

	@Override
	public void setDialogListeners(Bundle savedInstanceState) {
		// Reattaches this plugin as the listener of a dialog restored from saved state, using the
		// same tag that was used to show it.
		TordaroHelper.setListenerOnDialog(mFragment.getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_CALIBRANT_USED_IN_LAST_CALIBRATION", this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Records the dialog status under the same tag so setDialogListeners can find it after
		// recreation.
		TordaroHelper.saveDialogStatus(mFragment.getActivity(),outState, "com.tordaro.blue.DIALOG_CALIBRANT_USED_IN_LAST_CALIBRATION");
	}

	@Override
	public String getInstructions(Context context, DataTransferObject calibrant) {
		String outputInstructions;
		// Both branches use the wash-and-measure text; only the inserted word differs, dilution
		// for a standard instance and solution otherwise.
		if (calibrant instanceof StandardInstanceDTO) {
			outputInstructions = context.getString(
					R.string.calibrant_operation_wash_and_measure, context.getString(R.string.dilution));
		} else {
			ZLog.ERROR(TAG, "getInstructions(): could not determine calibrant of type " + calibrant);
			outputInstructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.solution));
		}

		return outputInstructions;
	}

	@Override
	public void continueAfterAllowingExpiredCalibrant(DataTransferObject calibrant) {
		// Reached from the confirmation dialog once the user accepts a calibrant that was used in
		// the last calibration.
		viewInterface.addToCalibrants(calibrant);
	}

	/**
	 * Returns true only when the calibrant is a standard instance whose id equals the standard
	 * instance id of some point in the given calibration. A null calibrant, another type or a null
	 * calibration all give false, so the caller lets the calibrant through.
	 */
	private boolean isCalibrantUsedInLastCalibration(final CalibrationDTO calDTO, final DataTransferObject calibrantDTO) {
		boolean used = false;
		if(calibrantDTO != null) {
			if(calibrantDTO instanceof StandardInstanceDTO) {
				if(calDTO != null) {
					StandardInstanceDTO siDTO = (StandardInstanceDTO) calibrantDTO;
					for (CalibrationPointDTO cpDTO : calDTO.calibrationPoints) {
						// Ids are compared with equals, so two distinct id objects with the same
						// value count as a match.
						if (cpDTO.standardInstance.id.equals(siDTO.id)) {
							used = true;
							break;
						}
					}
				} else {
					ZLog.INFO(TAG, "isCalibrantUsedInLastCalibration(): this electrode is not yet calibrated.");
				}
			} else {
				ZLog.ERROR(TAG, "isCalibrantUsedInLastCalibration(): we should only be dealing with Standard Instance DTOs here.");
			}
		} else {
			ZLog.ERROR(TAG, "isCalibrantUsedInLastCalibration(): calibrantDTO is null.");
		}
		return used;
	}

	@Override
	public int getMaxUsableCalibrants() {
		// One calibrant per QC check.
		return 1;
	}
}
