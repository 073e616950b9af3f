/*
 * Warns that a calibration curve has an unexpected slope before it is saved, reusing the
 * save-calibration layout. That layout shows battery, user, expected slope, the expected millivolt
 * range, the average millivolt change and a line-of-best-fit checkbox. newInstance stores both
 * DTOs in the arguments, and onCreateDialog restores them and then fills each section, mostly by
 * querying the live Cap through getCap(). Only the keep-anyway button reaches the
 * SaveCalibrationListener, which gets the calibration and the checkbox state. Every button press
 * dismisses the dialog.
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

import java.text.DecimalFormat;

/**
 * Dialog shown when user tries to save a calibration curve that has an anomalous slope
 */
public class InaccurateCurveSaveCalibrationDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = "InaccurateCurveSaveCalibrationDialog";

    private TextView mTVDialog;
    private TextView mTVDialogTwo;

    /**
     * Set through setListener, not setCallback, because this listener type is not handled through
     * BaseCallback here.
     */
    private SaveCalibrationDialog.SaveCalibrationListener mCallback;

    private CapDTO mCapDTO;
    private CalibrationDTO mCalibrationDTO;

    private Button mButtonAction;

    private Button mButtonCancel;

    /**
     * Formats to exactly two decimals, for example 59.158 becomes "59.16" and 3 becomes "3.00".
     */
    private DecimalFormat m2DPFormatter = new DecimalFormat("0.00");

    private TextView mTVBattery;

    private TextView mTVUser;

    private TextView mTVElectrodeSpeed;

    private TextView mTVElectrodeSensitivity;

    private TextView mTVElectrodeHealth;

    private TextView mTVResult;

    private TextView mExpectedSlopeTextView;

    private TextView mExpectedMVChangeTextView;

    private TextView mLowerExtremeMVChangeTextView;

    private TextView mAverageMVChangeTextView;

    private Dialog dialog;

    private TextView mLineOfBestFitLabel;
    private CheckBox mLineOfBestFitCheckBox;

    public static InaccurateCurveSaveCalibrationDialog newInstance(final SaveCalibrationDialog.SaveCalibrationListener listener, CapDTO capDTO, CalibrationDTO calibrationDTO) {
        InaccurateCurveSaveCalibrationDialog fragment = new InaccurateCurveSaveCalibrationDialog();
        fragment.setListener(listener);
        Bundle myArgs = new Bundle();
        myArgs.putSerializable("dto", calibrationDTO);
        myArgs.putSerializable("cap", capDTO);
        fragment.setArguments(myArgs);
        return fragment;
    }

    /**
     * newInstance calls this, and it is the only way mCallback gets a value.
     */
    public void setListener(SaveCalibrationDialog.SaveCalibrationListener listener) {
        this.mCallback = listener;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // Not used for this
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        mCalibrationDTO = (CalibrationDTO) getArguments().getSerializable("dto");
        mCapDTO = (CapDTO) getArguments().getSerializable("cap");
        dialog = super.onCreateDialog(savedInstanceState);
        // Each setup method below makes its own section visible in this shared layout.
        dialog.setContentView(R.layout.dialog_save_calibration);

        final TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.suspected_error_in_calibration);

        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.unexpected_slope));

        mTVDialogTwo = (TextView) dialog.findViewById(R.id.tvDialogText2);

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.keep_anyway));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(getString(R.string.discard));


        mTVBattery = (TextView) dialog.findViewById(R.id.tvBattery);
        mTVUser = (TextView) dialog.findViewById(R.id.userTextView);

        setBatteryResult();

        // Uses the authenticated user's name, or the "unknown" string when no user is logged in.
        String userString = UserManager.getInstance().getAuthenticatedUser() != null
                ? UserManager.getInstance().getAuthenticatedUser().name : getResources().getString(R.string.unknown);
        mTVUser.setText(userString);

        setupExpectedSlope();
        setupExpectedMVChange();
        setupAverageMVChange();
        setupLineOfBestFit();

        dialog.show();

        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {
        return new MessageListener(getActivity()) {
            @Override
            protected void onUserServiceUpdated() { }

            @Override
            protected void onGlobalPreferencesUpdated() {
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Only btnAction calls the listener. btnCancel, labelled discard, and any other id fall
        // through and just dismiss.
        switch (view.getId()) {
            case R.id.btnAction:
                // Passes the checkbox state, which stays true when the checkbox is hidden, as
                // explained in setupLineOfBestFit.
                mCallback.saveCalibrationAsCompleted(mCalibrationDTO, getLineOfBestFitResult());
                break;
            default:
        }
        dismiss();
    }

    /**
     * Colours the battery text by health: GOOD is dark grey, OKAY is the warning colour, and any
     * other value, including null, is the error colour.
     */
    private void setBatteryResult() {
        Electrode.Health health = getCap().getBatteryHealth();

        if (health == Electrode.Health.GOOD) {
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
        } else if (health == Electrode.Health.OKAY) {
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning));
        } else {
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.error));
        }
        // The last battery level is converted with String.valueOf and inserted into the percentage
        // format string.
        mTVBattery.setText(getString(R.string.battery_level_percentage, String.valueOf(getCap().getLastBatteryLevel())));
    }

    private void setupExpectedSlope() {
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.expectedSlopeLayout);
        layout.setVisibility(View.VISIBLE);

        mExpectedSlopeTextView = (TextView) layout.findViewById(R.id.expectedSlopeTextView);

        double expectedSlopePercent = getCap().getDTO().electrode.expectedSlopePercent;
        // String.valueOf on a double always keeps a fraction, so 95 is shown as "95.0%".
        mExpectedSlopeTextView.setText(String.valueOf(expectedSlopePercent) + "%");
    }

    private void setupAverageMVChange() {
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.averageMVChangeLayout);
        layout.setVisibility(View.VISIBLE);

        mAverageMVChangeTextView = (TextView) layout.findViewById(R.id.averageMVChangeTextView);

        // The Electrode computes the average over the points of this calibration.
        double averageMVChangeBetweenCalibrationPoints = getCap().getElectrode().getAverageMVChangeBetweenCalibrationPoints(mCalibrationDTO);
        mAverageMVChangeTextView.setText(getActivity().getString(R.string.millivolts_with_units, m2DPFormatter.format(averageMVChangeBetweenCalibrationPoints)));
    }

    private void setupExpectedMVChange() {
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.expectedMVChangeLayout);
        layout.setVisibility(View.VISIBLE);

        mExpectedMVChangeTextView = (TextView) layout.findViewById(R.id.expectedMVChangeTextView);

        // The range shown is the expected value minus and plus the spread. For example, an
        // expected 59.16 with a spread of 5.00 gives a minimum of 54.16 and a maximum of 64.16,
        // each formatted to two decimals with millivolt units.
        double expectedMVChangeValue = getCap().getElectrode().getExpectedDecadeIncreaseInMVForIonType();
        double expectedMVSpread = getCap().getElectrode().getExpectedSlopeThreshold(expectedMVChangeValue);
        double minExpectedMVChange = expectedMVChangeValue - expectedMVSpread;
        double maxExpectedMVChange = expectedMVChangeValue + expectedMVSpread;

        mExpectedMVChangeTextView.setText(getActivity().getString(R.string.something_and_something,
                getActivity().getString(R.string.millivolts_with_units, m2DPFormatter.format(minExpectedMVChange)),
                getActivity().getString(R.string.millivolts_with_units, m2DPFormatter.format(maxExpectedMVChange))));
    }

    private void setupLineOfBestFit() {
        mLineOfBestFitLabel = (TextView) dialog.findViewById(R.id.lineOfBestFitLabel);
        mLineOfBestFitCheckBox = (CheckBox) dialog.findViewById(R.id.lineOfBestFitCheckBox);
        // The checkbox starts checked. For electrodes that are not ISE it is hidden and cannot be
        // changed, so getLineOfBestFitResult returns true for them.
        mLineOfBestFitCheckBox.setChecked(true);
        // Decides from the stored DTO's ion type rather than the live Cap.
        if (!Electrode.isISE(mCapDTO.electrode.specification.ionType)) {
            //hide checkbox for non-ISE electrodes
            mLineOfBestFitCheckBox.setVisibility(View.GONE);
            mLineOfBestFitLabel.setVisibility(View.GONE);
        }
    }

    private boolean getLineOfBestFitResult() {
        return mLineOfBestFitCheckBox.isChecked();
    }

    private Cap getCap() {
        // Looks up the live Cap by the id in mCapDTO, so it works only after onCreateDialog has
        // restored that DTO.
        return BTServiceHelper.getInstance().getCap(mCapDTO.id, false);
    }
}
