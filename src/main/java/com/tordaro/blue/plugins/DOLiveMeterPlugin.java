/*
 * Adds atmospheric pressure and salinity panels to a live-meter screen for one cap, and handles
 * the meter's status and action controls. onViewSetup binds the panels and fills them from the
 * values stored on the cap's electrode. Tapping a panel opens its dialog. The dialog's result
 * comes back through the set methods, which write the value into the cap DTO and save it
 * asynchronously. The plugin also sets the floating action button's icon, enabled state and click
 * action, builds the calibration status shown on the key-operation button, and decides whether a
 * job reading may be saved. onViewSetup must run before any click arrives, because onClick reads
 * the layout fields that it assigns.
 */
package com.tordaro.blue.plugins;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.dialog.AtmosphericPressureDialog;
import com.tordaro.blue.dialog.SalinityDialog;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class DOLiveMeterPlugin
        implements ElectrodePluginFactory.LiveMeterPluginInterface,
                   View.OnClickListener,
                   AtmosphericPressureDialog.AtmosphericPressureDialogCallback,
                   SalinityDialog.SalinityDialogCallback
{
    private static final String TAG = "DOLiveMeterPlugin";

    private LiveMeterFragment mFragment;
    private Long capId;

    private View mView;

    private TextView atmosphericPressureView;
    private TextView atmosphericPressureUnitsView;
    private LinearLayout mAtmosphericPressureLayout;

    private TextView salinityView;
    private TextView salinityUnitsView;
    private LinearLayout mSalinityLayout;

    private ElectrodePluginFactory.LiveMeterViewInterface viewInterface;

    public DOLiveMeterPlugin(LiveMeterFragment fragment, View rootView, Long capId)
    {
        this.mFragment = fragment;
        this.mView = rootView;
        // The same fragment serves two roles: it hosts the dialogs, and it receives the
        // key-operation icon, text and colour through viewInterface.
        this.viewInterface = fragment;
        this.capId = capId;
    }

    @Override
    public void onViewSetup(Cap cap)
    {
        // The panels are set up first because the update methods below write into the TextViews
        // assigned there. If an update ran first, those fields would still be null.
        setupAtmosphericPressure();
        setupSalinity();

        // Readings are built from the value and units persisted on the electrode DTO, not from a
        // live measurement, so the panels show what was last saved.
        Reading reading = Reading.createFromValue(
                cap.getDTO().electrode.atmosphericPressure,
                cap.getDTO().electrode.atmosphericPressureUnits);

        updateAtmosphericPressure(reading);
        updateAtmosphericPressureUnits(reading);

        Reading salinityReading = Reading.createFromValue(
                cap.getDTO().electrode.salinity,
                cap.getDTO().electrode.salinityUnits);

        updateSalinity(salinityReading);
        updateSalinityUnits(salinityReading);
    }


    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        // The same two tag strings are used in onSaveInstanceState and in the click handlers, so
        // each dialog is saved, shown and re-bound under a single key.
        TordaroHelper.setListenerOnDialog(
                mFragment.getActivity(),
                savedInstanceState,
                "com.tordaro.blue.DIALOG_ATMOSPHERIC_PRESSURE",
                mFragment);

        TordaroHelper.setListenerOnDialog(
                mFragment.getActivity(),
                savedInstanceState,
                "com.tordaro.blue.DIALOG_SALINITY",
                mFragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        TordaroHelper.saveDialogStatus(
                mFragment.getActivity(),
                outState,
                "com.tordaro.blue.DIALOG_ATMOSPHERIC_PRESSURE");

        TordaroHelper.saveDialogStatus(
                mFragment.getActivity(),
                outState,
                "com.tordaro.blue.DIALOG_SALINITY");
    }


    private void setupAtmosphericPressure() {
        atmosphericPressureView = (TextView) mView.findViewById(R.id.atmosphericPressureTextView);
        atmosphericPressureUnitsView = (TextView) mView.findViewById(R.id.atmosphericPressureUnitsTextView);
        mAtmosphericPressureLayout = (LinearLayout)mView.findViewById(R.id.atmosphericPressureLayout);
        // Each panel becomes visible and clickable only here, with this plugin registered as its
        // listener, so taps on either panel arrive at onClick.
        mAtmosphericPressureLayout.setVisibility(View.VISIBLE);
        mAtmosphericPressureLayout.setClickable(true);
        mAtmosphericPressureLayout.setOnClickListener(this);
    }

    private void setupSalinity() {
        salinityView = (TextView) mView.findViewById(R.id.salinityTextView);
        salinityUnitsView = (TextView) mView.findViewById(R.id.salinityUnitsTextView);
        mSalinityLayout = (LinearLayout)mView.findViewById(R.id.salinityLayout);
        mSalinityLayout.setVisibility(View.VISIBLE);
        mSalinityLayout.setClickable(true);
        mSalinityLayout.setOnClickListener(this);
    }


    private void updateAtmosphericPressure(Reading atmosphericPressureReading) {
        atmosphericPressureView.setText(atmosphericPressureReading.getValueString());
    }

    private void updateAtmosphericPressureUnits(Reading atmosphericPressureReading) {
        atmosphericPressureUnitsView.setText(atmosphericPressureReading.getUnits());
    }

    private void updateSalinity(Reading salinityReading) {
        salinityView.setText(salinityReading.getValueString());
    }

    private void updateSalinityUnits(Reading salinityReading) {
        salinityUnitsView.setText(salinityReading.getUnits());
    }



    @Override
    public void onClick(View view)
    {
        // Matches the tapped view by id against the two layouts bound in onViewSetup. Any other
        // view is only logged and has no other effect.
        if (view.getId() == mAtmosphericPressureLayout.getId())
        {
            handleAtmosphericPressureClick();
        }
        else
        if (view.getId() == mSalinityLayout.getId())
        {
            handleSalinityClick();
        }
        else
        {
            ZLog.ERROR(TAG, "onClick(): unhandled onClick");
        }
    }

    private void handleAtmosphericPressureClick()
    {
        // Passes this plugin, which implements the dialog's callback interface, together with the
        // cap id, so the dialog can report back for the right cap.
        TordaroHelper.showDialog(
                mFragment.getActivity(),
                AtmosphericPressureDialog.newInstance(this, this.capId),
                "com.tordaro.blue.DIALOG_ATMOSPHERIC_PRESSURE");
    }

    private void handleSalinityClick()
    {
        TordaroHelper.showDialog(
                mFragment.getActivity(),
                SalinityDialog.newInstance(this, this.capId),
                "com.tordaro.blue.DIALOG_SALINITY");
    }

    @Override
    public int getGenericFABIconResource(Cap cap)
    {
        return R.drawable.ic_swap_vert_white_24px;
    }

    @Override
    public boolean isGenericFABEnabled(Cap cap)
    {
        // The swap button is enabled only when the electrode has a secondary value. Its icon is
        // the same for every cap.
        return cap.getElectrode().hasSecondaryValue();
    }

    @Override
    public void handleGenericFABClick(Cap cap)
    {
        // Toggles the cap's secondary-in-primary status, then asks the fragment to refresh its
        // readings so the display follows the swap.
        TordaroHelper.toggleSecondaryInPrimaryPositionStatus(cap);

        mFragment.updateReadings();
    }

    @Override
    public void updateKeyOperationStatusButton(Cap cap)
    {
        String status;
        int resourceId;
        int colourId;
        // The expiry check runs only for a calibrated electrode, because of the short-circuit. An
        // uncalibrated electrode shows the not-calibrated message rather than the expired one.
        // Both cases get the red error icon and the error colour.
        if (!cap.getElectrode().isCalibrated() || TordaroHelper.isCalibrationExpired(cap))
        {
            resourceId = R.drawable.ic_error_red_24px;

            if (!cap.getElectrode().isCalibrated()) {
                status = TordaroApplication
                        .getContext()
                        .getResources()
                        .getString(R.string.electrode_not_calibrated);
            }
            else
            {
                status = TordaroApplication
                        .getContext()
                        .getResources()
                        .getString(R.string.label_calibration_expired);
            }

            colourId = R.color.error;
        }
        else
        {
            // This branch is reached only when the electrode is calibrated and its calibration has
            // not expired. The status combines the latest calibration's completion time with the
            // user's name, or the "unknown" string when the calibration has no user.
            CalibrationDTO calibrationDTO = cap.getElectrode().getLatestCalibration();

            String calDate = TordaroHelper.convertToDateTimeString(calibrationDTO.completionDateTime);
            String calUser;
            if (calibrationDTO.user != null)
            {
                calUser = calibrationDTO.user.name;
            }
            else
            {
                calUser = TordaroApplication
                        .getContext()
                        .getResources()
                        .getString(R.string.unknown);
            }
            resourceId = R.drawable.ic_check_circle_grey_24px;

            status = TordaroApplication
                    .getContext()
                    .getResources()
                    .getString(
                            R.string.calibrated_on_date_by_user,
                            calDate,
                            calUser);

            colourId =  R.color.live_meter_status_button_okay_text;
        }

        // All three setters run on every path, so the icon, text and colour always change
        // together.
        viewInterface.setKeyOperationIcon(resourceId);
        viewInterface.setKeyOperationText(status);
        viewInterface.setKeyOperationTextColour(colourId);
    }


    @Override
    public void setAtmosphericPressureAndUnits(double v, String units, CapDTO capDTO)
    {
        // Writes the value and units into the given DTO in place and queues an asynchronous save.
        // The panel TextViews are written only by onViewSetup.
        capDTO.electrode.atmosphericPressure = v;
        capDTO.electrode.atmosphericPressureUnits = units;
        CapDAO.getInstance().saveAsync(capDTO);
    }

    @Override
    public void setSalinityAndUnits(double v, String units, CapDTO capDTO)
    {
        capDTO.electrode.salinity = v;
        capDTO.electrode.salinityUnits = units;
        CapDAO.getInstance().saveAsync(capDTO);
    }

    @Override
    public boolean isReadyToSaveJobReading(Electrode electrode)
    {
        // Job readings need only a calibrated electrode. Expiry is not checked here, unlike in the
        // status button.
        return electrode.isCalibrated();
    }

    @Override
    public int getNotJobReadingReadyStringResource()
    {
        return R.string.electrode_not_calibrated;
    }
}
