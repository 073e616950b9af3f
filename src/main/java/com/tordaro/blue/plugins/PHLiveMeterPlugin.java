/*
 * Controls pH-specific parts of the live meter through the view interface passed in. The floating
 * button is enabled when the electrode has a secondary value, and a click swaps the primary and
 * secondary readings before the view refreshes. The status button shows the calibration date and
 * user when the electrode is calibrated and not expired. Otherwise it shows an error icon and the
 * reason. Job readings can be saved only once calibrated.
 */
package com.tordaro.blue.plugins;

import android.os.Bundle;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class PHLiveMeterPlugin implements ElectrodePluginFactory.LiveMeterPluginInterface {

    private static final String TAG = "PHLiveMeterPlugin";

    private ElectrodePluginFactory.LiveMeterViewInterface viewInterface;


    public PHLiveMeterPlugin(ElectrodePluginFactory.LiveMeterViewInterface viewInterface) {
        this.viewInterface = viewInterface;
    }


    @Override
    public boolean isGenericFABEnabled(Cap cap) {
        return cap.getElectrode().hasSecondaryValue();
    }


    @Override
    public void handleGenericFABClick(Cap cap) {
        // The status is toggled first so the refresh that follows shows the new order.
        TordaroHelper.toggleSecondaryInPrimaryPositionStatus(cap);
        viewInterface.updateReadings();
    }


    @Override
    public int getGenericFABIconResource(Cap cap) {
        return R.drawable.ic_swap_vert_white_24px;
    }


    @Override
    public void setDialogListeners(Bundle savedInstanceState) {}


    @Override
    public void onViewSetup(Cap cap) {}


    @Override
    public void onSaveInstanceState(Bundle outState) {}


    /*
    * CALIBRATION STATUS
    * */


    @Override
    public void updateKeyOperationStatusButton(Cap cap) {
        int iconResource, colorResource;
        String note;
        // Both conditions must hold; an uncalibrated or an expired electrode falls through to the
        // error branch.
        if (cap.getElectrode().isCalibrated() && !TordaroHelper.isCalibrationExpired(cap)) {

            CalibrationDTO calibrationDTO = cap.getElectrode().getLatestCalibration();
            String dateTimeString = TordaroHelper.convertToDateTimeString(calibrationDTO.completionDateTime);
            // A calibration with no user shows the localized "unknown" in place of a name.
            String userName = (calibrationDTO.user == null ? TordaroApplication.getContext().getResources().getString(R.string.unknown) : calibrationDTO.user.name);

            iconResource = R.drawable.ic_check_circle_grey_24px;
            note = TordaroApplication.getContext().getResources().getString(R.string.calibrated_on_date_by_user, dateTimeString, userName);
            colorResource = R.color.live_meter_status_button_okay_text;
        }
        else {
            iconResource = R.drawable.ic_error_red_24px;
            colorResource = R.color.error;
            // Not calibrated takes priority in the message; only a calibrated but expired
            // electrode gets the expired label.
            note = !cap.getElectrode().isCalibrated() ? TordaroApplication.getContext().getResources().getString(R.string.electrode_not_calibrated) : TordaroApplication.getContext().getResources().getString(R.string.label_calibration_expired);
        }
        // All three view updates run in both branches, so the button never keeps stale text or
        // colour.
        viewInterface.setKeyOperationIcon(iconResource);
        viewInterface.setKeyOperationText(note);
        viewInterface.setKeyOperationTextColour(colorResource);
    }


    /*
    * JOB SAVE READING
    * */


    @Override
    public boolean isReadyToSaveJobReading(Electrode electrode) {
        return electrode.isCalibrated();
    }


    @Override
    public int getNotJobReadingReadyStringResource() {
        return R.string.electrode_not_calibrated;
    }
}
