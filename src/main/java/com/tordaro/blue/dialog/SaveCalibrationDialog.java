/*
 * Shows the result of a finished calibration and asks whether to keep or discard it. A CapDTO and
 * a CalibrationDTO arrive through the arguments. The battery level, and optionally the electrode
 * speed, health and sensitivity, are computed from the live Cap found by the DTO's id. The
 * line-of-best-fit choice is offered only for ISE electrodes. Keep passes the calibration and that
 * choice to the listener, Discard does not, and either button closes the dialog. The signed-in
 * user's name is shown and refreshed whenever the user service broadcasts an update.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.util.MessageListener;

public class SaveCalibrationDialog extends BaseDialogFragment
        implements View.OnClickListener {

    /**
     * The calibration under review; updateElectrodeStats flips its completed flag only while the
     * stats are being calculated.
     */
    private CalibrationDTO mCalibrationDTO;
    private CapDTO mCapDTO;
    private Button mButtonCancel;
    private Button mButtonAction;
    private Dialog dialog;
    private TextView mTVDialog;

    /**
     * These are assigned only when showElectrodeStats is true; otherwise they stay null and their
     * rows are never made visible here.
     */
    private TextView mTVElectrodeHealth, mTVElectrodeSpeed, mTVElectrodeSensitivity;

    private TextView mTVUser, mTVBattery;
    private TextView mLineOfBestFitLabel, mTVResult;
    private CheckBox mLineOfBestFitCheckBox;

    /**
     * Set through either setListener or setCallback, since both write to this field.
     */
    private SaveCalibrationListener mCallback;

    private static final String TAG = "SaveCalibrationDialog";

    /* --------------------------------------------*/
    /* Setters                                     */
    /* --------------------------------------------*/

    public static SaveCalibrationDialog newInstance(SaveCalibrationListener mCallback, CapDTO capDTO, CalibrationDTO calibrationDTO, boolean showElectrodeStats) {
        SaveCalibrationDialog fragment = new SaveCalibrationDialog();
        // The listener is held in a field rather than in the arguments Bundle, so it is not
        // restored along with them.
        fragment.setListener(mCallback);
        Bundle args = new Bundle();
        args.putSerializable("dto", calibrationDTO);
        args.putSerializable("cap", capDTO);
        args.putBoolean("showElectrodeStats", showElectrodeStats);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(SaveCalibrationListener mListener) {
        this.mCallback = mListener;
    }

    /* --------------------------------------------*/
    /* Handlers                                    */
    /* --------------------------------------------*/

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog, so it closes only through Keep or
        // Discard.
        setCancelable(false);
        mCalibrationDTO = (CalibrationDTO) getArguments().getSerializable("dto");
        mCapDTO = (CapDTO) getArguments().getSerializable("cap");
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_save_calibration);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(R.string.calibration_complete);

        mTVDialog = dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.keep_calibration));

        mButtonAction = dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.keep));

        mButtonCancel = dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(getString(R.string.discard));

        mTVBattery = dialog.findViewById(R.id.tvBattery);
        mTVUser = dialog.findViewById(R.id.userTextView);

        // The setup calls must run before updateElectrodeStats, which writes into the TextViews
        // they assign.
        if(getArguments().getBoolean("showElectrodeStats")) {
            setupElectrodeSpeed();
            setupElectrodeHealth();
            setupElectrodeSensitivity();
            updateElectrodeStats();
        }

        // Battery, user and line of best fit are set up for every calibration, with or without
        // electrode stats.
        setBatteryResult();
        updateUser();
        setupLineOfBestFit();

        dialog.show();

        return dialog;
    }

    // This function is used for Activities aggregating the Fragment - needed for callbacks.
    @Override
    public void setCallback(BaseCallback callback) {
        // The cast throws ClassCastException unless the object also implements
        // SaveCalibrationListener.
        mCallback = (SaveCalibrationListener) callback;
    }

    @Override
    protected MessageListener getMessageListener() {
        return new MessageListener(getActivity()) {
            @Override
            protected void onGlobalPreferencesUpdated() {
            }

            @Override
            protected void onUserServiceUpdated() {
                // Keeps the user label current if the sign-in state changes while the dialog is
                // open.
                updateUser();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Only Keep reaches the listener; Discard falls through to dismiss without passing
        // anything on.
        switch (v.getId()) {
            case R.id.btnAction:
                // Returns our calibration (mCalibrationDTO) to the Activity for saving/creation
               mCallback.saveCalibrationAsCompleted(mCalibrationDTO, getLineOfBestFitResult());
                break;
        }

        // Dismiss the Dialog window
        dismiss();
    }

    /* --------------------------------------------*/
    /* Initialization                              */
    /* --------------------------------------------*/

    private void setupElectrodeSpeed() {
        RelativeLayout electrodeSpeedLayout = dialog.findViewById(R.id.electrodeSpeedLayout);
        electrodeSpeedLayout.setVisibility(View.VISIBLE);
        mTVElectrodeSpeed = dialog.findViewById(R.id.tvSpeed);
    }

    private void setupElectrodeHealth() {
        RelativeLayout electrodeHealthLayout = dialog.findViewById(R.id.electrodeHealthLayout);
        electrodeHealthLayout.setVisibility(View.VISIBLE);
        mTVElectrodeHealth = dialog.findViewById(R.id.tvHealth);
    }

    private void setupElectrodeSensitivity() {
        RelativeLayout electrodeSensitivityLayout = dialog.findViewById(R.id.electrodeSensitivityLayout);
        electrodeSensitivityLayout.setVisibility(View.VISIBLE);
        mTVElectrodeSensitivity = dialog.findViewById(R.id.tvSensitivity);
    }

    private void setBatteryResult() {
        // GOOD is shown in dark grey, OKAY in the warning colour, and anything else, including a
        // null health, in the error colour.
        Electrode.Health health = getCap().getBatteryHealth();

        if (health == Electrode.Health.GOOD) {
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
        } else if (health == Electrode.Health.OKAY) {
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning));
        } else {
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.error));
        }

        // The Cap's last battery level is converted to a String and substituted into the
        // battery_level_percentage format.
        mTVBattery.setText(getString(R.string.battery_level_percentage, String.valueOf(getCap().getLastBatteryLevel())));
    }

    private void updateUser() {
        String user = "";

        // Falls back to the localized unknown label when nobody is authenticated.
        if (UserManager.getInstance().getAuthenticatedUser() != null) {
            user = UserManager.getInstance().getAuthenticatedUser().name;
        } else {
            user = getResources().getString(R.string.unknown);
        }

        mTVUser.setText(user);
    }

    private void updateElectrodeStats(){
        // Temporarily assume this calibration will be kept
        mCalibrationDTO.completed = true;

        // The live Cap's electrode computes each stat from this calibration; sensitivity and speed
        // each map to one of three levels.
        Electrode.Health sensitivityHealth = getCap().getElectrode().getElectrodeSensitivity(mCalibrationDTO);
        if(sensitivityHealth == Electrode.Health.GOOD) {
            mTVElectrodeSensitivity.setText(getResources().getString(R.string.status_good));
            mTVElectrodeSensitivity.setTextColor(ContextCompat.getColor(getActivity(), R.color.good));
        } else if(sensitivityHealth == Electrode.Health.OKAY) {
            mTVElectrodeSensitivity.setText(getResources().getString(R.string.status_okay));
            mTVElectrodeSensitivity.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning));
        } else {
            mTVElectrodeSensitivity.setText(getResources().getString(R.string.status_poor));
            mTVElectrodeSensitivity.setTextColor(ContextCompat.getColor(getActivity(), R.color.error));
        }

        // Health has only two outcomes here: anything other than GOOD, including OKAY, is shown as
        // poor.
        Electrode.Health health = getCap().getElectrode().getElectrodeHealth(mCalibrationDTO);
        if(health == Electrode.Health.GOOD) {
            mTVElectrodeHealth.setText(getResources().getString(R.string.status_good));
            mTVElectrodeHealth.setTextColor(ContextCompat.getColor(getActivity(), R.color.good));
        } else {
            mTVElectrodeHealth.setText(getResources().getString(R.string.status_poor));
            mTVElectrodeHealth.setTextColor(ContextCompat.getColor(getActivity(), R.color.error));
        }

        Electrode.Health speed = getCap().getElectrode().getElectrodeSpeed(mCalibrationDTO);
        if(speed == Electrode.Health.GOOD) {
            mTVElectrodeSpeed.setText(getResources().getString(R.string.status_good));
            mTVElectrodeSpeed.setTextColor(ContextCompat.getColor(getActivity(), R.color.good));
        } else if(speed == Electrode.Health.OKAY) {
            mTVElectrodeSpeed.setText(getResources().getString(R.string.status_okay));
            mTVElectrodeSpeed.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning));
        } else {
            mTVElectrodeSpeed.setText(getResources().getString(R.string.status_poor));
            mTVElectrodeSpeed.setTextColor(ContextCompat.getColor(getActivity(), R.color.error));
        }

        // Change back to false
        mCalibrationDTO.completed = false;
    }

    private void setupLineOfBestFit() {
        mLineOfBestFitCheckBox = dialog.findViewById(R.id.lineOfBestFitCheckBox);
        mLineOfBestFitLabel = dialog.findViewById(R.id.lineOfBestFitLabel);

        // This is the default value
        mLineOfBestFitCheckBox.setChecked(true);

        // For non-ISE ion types the checkbox is hidden but stays checked. So if Keep is pressed
        // for a non-ISE electrode, getLineOfBestFitResult still returns true and the listener
        // receives isLinear as true.
        if(!Electrode.isISE(mCapDTO.electrode.specification.ionType)){
            mLineOfBestFitCheckBox.setVisibility(View.GONE);
            mLineOfBestFitLabel.setVisibility(View.GONE);
        }
    }

    private boolean getLineOfBestFitResult() {
        return mLineOfBestFitCheckBox.isChecked();
    }

    /* --------------------------------------------*/
    /* Getters/Setters                              */
    /* --------------------------------------------*/

    private Cap getCap() {
        // Resolved by the DTO's id on every call, so the battery and electrode figures come from
        // the live Cap rather than from mCapDTO.
        return BTServiceHelper.getInstance().getCap(mCapDTO.id, false);
    }

    /* --------------------------------------------*/
    /* Listener                                    */
    /* --------------------------------------------*/

    // Called with a CalibrationDTO and the line-of-best-fit choice; implemented
    // by the Activity aggregating the Fragment
    public interface SaveCalibrationListener {
        /**
         * isLinear carries the checkbox state, which is always true when the checkbox was hidden.
         */
        void saveCalibrationAsCompleted(CalibrationDTO calibrationDTO, boolean isLinear);
    }
}
