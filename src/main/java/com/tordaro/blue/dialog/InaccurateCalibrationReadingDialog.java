/*
 * Warns that a reading taken during calibration fell outside a lower and upper limit, and makes
 * the user either stop and discard the calibration or carry on. newInstance packs the reading,
 * both limits, their shared units and the two DTOs into the fragment arguments and stores the
 * callback in a field. onCreateDialog reads those arguments back, wraps each number in a Reading
 * with the same units, and fills one label view and one value view per reading. A button press
 * forwards the choice to the callback and then dismisses the dialog.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.util.MessageListener;

/**
 * Dialog shown when a reading taken during calibration lies outside the lower and upper
 * limits around the last stable reading
 */
public class InaccurateCalibrationReadingDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = "InaccurateCalibrationReadingDialog";

    private TextView mTVDialog;

    private TextView valueView;
    private TextView unitsView;

    private InaccurateCalibrantCallback mCallback;

    private CalibrationDTO mCalibrationDTO;
    private CapDTO mCapDTO;

    private Button mButtonAction;

    private Button mButtonCancel;

    private TextView lowerExtremeUnits;

    private TextView lowerExtremeValueView;

    private TextView upperExtremeUnitsView;

    private TextView upperExtremeValueView;

    private Dialog dialog;

    /**
     * Implemented by the screen that runs the calibration; it receives the user's choice from
     * onClick.
     */
    public interface InaccurateCalibrantCallback extends BaseCallback {
        /**
         * Called when the user has chosen to continue taking calibration points despite the warning
         */
        public void continueCalibration();

        /**
         * This dialog always passes true, from its stop-and-discard button.
         */
        public void stopCalibration(boolean delete);

    }

    /**
     * The argument keys written here must match the keys read in onCreateDialog; renaming one side
     * alone makes the getter return null or 0.0. All three doubles are later shown in the single
     * calibrantUnits.
     */
    public static InaccurateCalibrationReadingDialog newInstance(final InaccurateCalibrantCallback listener,
                                                                 double value, double lowerExtremeValue, double upperExtremeValue, CapDTO capDTO,
                                                                 CalibrationDTO calibrationDTO, String calibrantUnits) {
        InaccurateCalibrationReadingDialog fragment = new InaccurateCalibrationReadingDialog();
        fragment.setCallback(listener);
        Bundle myArgs = new Bundle();
        myArgs.putSerializable("dto", calibrationDTO);
        myArgs.putSerializable("capDTO", capDTO);
        myArgs.putString("calibrantUnits", calibrantUnits);
        myArgs.putDouble("value", value);
        myArgs.putDouble("lowerExtremeValue", lowerExtremeValue);
        myArgs.putDouble("upperExtremeValue", upperExtremeValue);
        fragment.setArguments(myArgs);
        return fragment;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // Throws ClassCastException if the callback does not implement
        // InaccurateCalibrantCallback.
        this.mCallback = (InaccurateCalibrantCallback) callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With back press and outside touches disabled, the user can close the dialog only through
        // the two buttons, and each button notifies the callback.
        setCancelable(false);
        mCalibrationDTO = (CalibrationDTO) getArguments().getSerializable("dto");
        // mCapDTO must be read before getCap() is first used below, because getCap() looks the cap
        // up by its id.
        mCapDTO = (CapDTO) getArguments().getSerializable("capDTO");
        dialog = super.onCreateDialog(savedInstanceState);
        // The content view must be set before any findViewById call. The setup helpers search the
        // dialog field, so that field must be assigned first.
        dialog.setContentView(R.layout.dialog_inaccurate_calibration_reading);

        final TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.incorrect_reading_detected);

        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.advised_to_stop_calibration));

        String ionType = getCap().getDTO().electrode.specification.ionType;

        String calibrantUnits = getArguments().getString("calibrantUnits");

        // Each Reading supplies both the units text for the label and the formatted value text.
        Reading lastStableReading = Reading.createFromValue(getArguments().getDouble("value"), calibrantUnits);
        setupLastStableUnits(lastStableReading);
        setupLastStable(lastStableReading);

        Reading lowerExtremeReading = Reading.createFromValue(getArguments().getDouble("lowerExtremeValue"), calibrantUnits);
        setupLowerExtremeUnits(lowerExtremeReading);
        setupLowerExtreme(lowerExtremeReading);

        Reading upperExtremeReading = Reading.createFromValue(getArguments().getDouble("upperExtremeValue"), calibrantUnits);
        setupUpperExtremeUnits(upperExtremeReading);
        setupUpperExtreme(upperExtremeReading);

        // The ids and the labels are crossed: btnAction is labelled stop-and-discard, and
        // btnCancel is labelled continue.
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.stop_and_discard));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(getString(R.string.continue_button));

        dialog.show();

        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {
        // Both handlers do nothing, so user or preference updates leave the open dialog unchanged.
        return new MessageListener(getActivity()) {
            @Override
            protected void onUserServiceUpdated() {}

            @Override
            protected void onGlobalPreferencesUpdated() {}
        };
    }

    @Override
    public void onClick(View view) {
        // btnAction maps to stopCalibration(true) and btnCancel maps to continueCalibration(). Any
        // other id skips the callback and only dismisses.
        switch (view.getId()) {
            case R.id.btnAction:
                mCallback.stopCalibration(true);
                break;
            case R.id.btnCancel:
                mCallback.continueCalibration();
                break;
            default:
        }
        dismiss();
    }

    private void setupLastStableUnits(Reading lastStableReading) {
        unitsView = (TextView) dialog.findViewById(R.id.valueUnitsTextView);
        // The units are inserted into a format string, so the label reads as that string with the
        // reading's units filled in.
        unitsView.setText(getString(R.string.value_type_from_cap, lastStableReading.getUnits()));
    }

    private void setupLastStable(Reading lastStableReading) {
        valueView = (TextView) dialog.findViewById(R.id.valueTextView);
        valueView.setText(lastStableReading.getValueString());
    }

    private void setupLowerExtremeUnits(Reading lowerExtremeReading) {
        lowerExtremeUnits = (TextView) dialog.findViewById(R.id.tvValueLowerExtremeLabel);
        // Same label pattern as the last stable reading, but uses the lower-threshold string.
        lowerExtremeUnits.setText(getString(R.string.value_type_lower_threshold, lowerExtremeReading.getUnits()));
    }

    private void setupLowerExtreme(Reading lowerExtremeReading) {
        lowerExtremeValueView = (TextView) dialog.findViewById(R.id.tvValueLowerExtreme);
        lowerExtremeValueView.setText(lowerExtremeReading.getValueString());
    }

    private void setupUpperExtremeUnits(Reading upperExtremeReading) {
        upperExtremeUnitsView = (TextView) dialog.findViewById(R.id.tvValueUpperExtremeLabel);
        // Same label pattern, using the upper-threshold string.
        upperExtremeUnitsView.setText(getString(R.string.value_type_upper_threshold, upperExtremeReading.getUnits()));
    }

    private void setupUpperExtreme(Reading upperExtremeReading) {
        upperExtremeValueView = (TextView) dialog.findViewById(R.id.tvValueUpperExtreme);
        upperExtremeValueView.setText(upperExtremeReading.getValueString());
    }

    private Cap getCap() {
        // Fetches the live Cap from the Bluetooth service helper by mCapDTO.id, so it works only
        // after onCreateDialog has loaded mCapDTO.
        return BTServiceHelper.getInstance().getCap(mCapDTO.id, false);
    }
}
