/*
 * Drives the ISE-specific parts of the live meter: the status button summarises calibration state,
 * and the generic floating button swaps primary and secondary readings. The plugin talks to
 * LiveMeterFragment only through its LiveMeterViewInterface. Job readings can be saved only once
 * the electrode is calibrated. The view-setup, save-state and dialog-listener hooks do nothing
 * here.
 */
package com.tordaro.blue.plugins;

import android.os.Bundle;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class ISELiveMeterPlugin implements ElectrodePluginFactory.LiveMeterPluginInterface {

	private static final String TAG = "ISELiveMeterPlugin";

	private LiveMeterFragment mFragment;
	private ElectrodePluginFactory.LiveMeterViewInterface viewInterface;

	public ISELiveMeterPlugin(LiveMeterFragment fragment) {
		mFragment = fragment;
		viewInterface = mFragment;
	}

	@Override
	public void handleGenericFABClick(Cap cap) {
		// The status is toggled first so that updateReadings redraws with the new primary and
		// secondary order.
		TordaroHelper.toggleSecondaryInPrimaryPositionStatus(cap);
		viewInterface.updateReadings();
	}

	@Override
	public void updateKeyOperationStatusButton(Cap cap) {
		int icon;
		String text;
		int textColour;

		// There are three outcomes. Calibrated and unexpired gives the grey check with date and
		// user. Not calibrated gives red not-calibrated text. Calibrated but expired gives red
		// expired text.
		if(cap.getElectrode().isCalibrated() && !TordaroHelper.isCalibrationExpired(cap)){
			CalibrationDTO calDTO = cap.getElectrode().getLatestCalibration();
			String dateString = TordaroHelper.convertToDateTimeString(calDTO.completionDateTime);

			String username;
			// A calibration with no recorded user is shown with the localised unknown string
			// instead of reading a name from null.
			if(calDTO.user != null) {
				username = calDTO.user.name;
			} else {
				username = TordaroApplication.getContext().getResources().getString(R.string.unknown);
			}

			icon = R.drawable.ic_check_circle_grey_24px;
			text = TordaroApplication.getContext().getResources().getString(R.string.calibrated_on_date_by_user, dateString, username);
			textColour = R.color.live_meter_status_button_okay_text;
		} else {
			icon = R.drawable.ic_error_red_24px;
			if(!cap.getElectrode().isCalibrated()) {
				text = TordaroApplication.getContext().getResources().getString(R.string.electrode_not_calibrated);
			} else {
				text = TordaroApplication.getContext().getResources().getString(R.string.label_calibration_expired);
			}
			textColour = R.color.error;
		}
		// Every branch assigns icon, text and colour, so the button is fully reset on each call.
		viewInterface.setKeyOperationIcon(icon);
		viewInterface.setKeyOperationText(text);
		viewInterface.setKeyOperationTextColour(textColour);
	}

	@Override
	public boolean isGenericFABEnabled(Cap cap) {
		// The swap button is enabled only when the electrode reports a secondary value to swap
		// with.
		return cap.getElectrode().hasSecondaryValue();
	}

	@Override
	public int getGenericFABIconResource(Cap cap) {
		return R.drawable.ic_swap_vert_white_24px;
	}

	@Override
	public int getNotJobReadingReadyStringResource() {
		return R.string.electrode_not_calibrated;
	}

	@Override
	public boolean isReadyToSaveJobReading(Electrode electrode) {
		return electrode.isCalibrated();
	}

	@Override
	public void onViewSetup(Cap cap) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void setDialogListeners(Bundle savedInstanceState) {
	}

}
