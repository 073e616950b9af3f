/*
 * Asks the user to type the solution temperature for a named operation, prefilled with 25 °C
 * converted to the chosen unit. On Set, the text is parsed to a Double. If it parses, the callback
 * gets the value and the Fahrenheit flag captured when the dialog opened. If not, the field is
 * highlighted, a toast is shown and the dialog stays open. Cancel notifies the callback and
 * closes. The prompt text is rebuilt by updateDialog when the dialog is created and again whenever
 * global preferences change.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.MessageListener;

/**
 * Dialog shown when the user needs to enter the solution temperature manually
 */
public class ManualTemperatureCalibrationDialog extends BaseDialogFragment implements View.OnClickListener {

    private final static String TAG = "ManualTemperatureCalibrationDialog";

    /**
     * Caps typed input at three characters, for example "100" fits but a fourth character is
     * rejected.
     */
    public static final int VALIDATION_MAX_CHARS = 3;

    private ManualTemperatureCallback callback;

    private TextView mTVDialog;

    private EditText mEditProperty;

    private Button mButtonAction;

    private Button mButtonCancel;

    private InputMethodManager mInputManager;

    private Dialog dialog;

    private TextWatcher mTextWatcher;

    // drawable to hold the edittext's standard background, for use after an error has been received
    private Drawable mDrawableEditText;

    /**
     * Read once in onCreateDialog and sent with the value so the callback knows which scale the
     * number is in.
     */
    private boolean mHasCurrentUserSelectedFahrenheit;

    public interface ManualTemperatureCallback extends BaseCallback {
        /**
         * continueToNextStep is always true from this dialog, and temperature is never null when
         * it is called here.
         */
        void setTemperatureOfCap(boolean continueToNextStep, Double temperature, boolean isFahrenheitTemperature);

        void cancelManualTemperature();
    }

    /**
     * operationName is kept in the arguments so updateDialog can rebuild the prompt at any time.
     */
    public static ManualTemperatureCalibrationDialog newInstance(final ManualTemperatureCallback callback, final String operationName) {
        ManualTemperatureCalibrationDialog fragment = new ManualTemperatureCalibrationDialog();
        fragment.setCallback(callback);
        Bundle myArgs = new Bundle();
        myArgs.putString("operationName", operationName);
        fragment.setArguments(myArgs);
        return fragment;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        this.callback = (ManualTemperatureCallback) callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_manual_temperature);
        dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);

        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);

        // Must come after mTVDialog is assigned, because updateDialog writes to it.
        updateDialog();

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.set));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

        mHasCurrentUserSelectedFahrenheit = TemperatureReading.isFahrenheitSelected();

        // default of 25 °C, shown in the user's chosen units
        double defaultTemperature = TemperatureReading.getLocalisedTemperature(25.0);

        mEditProperty = (EditText) dialog.findViewById(R.id.etProperty);
        // The default is set before the length filter is installed, so a four-character default
        // such as "25.0" is kept. Only later edits are capped.
        mEditProperty.setText(String.valueOf(defaultTemperature));
        mEditProperty.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(VALIDATION_MAX_CHARS)
        });
        mEditProperty.setFocusable(true);
        // Focusing the field selects the whole default, so the first keystroke replaces it.
        mEditProperty.setSelectAllOnFocus(true);
        mDrawableEditText = mEditProperty.getBackground();

        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEditProperty.setBackground(mDrawableEditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        setDisplay();

        dialog.show();

        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {
        return new MessageListener(getActivity()) {
            @Override
            protected void onUserServiceUpdated() {}

            @Override
            protected void onGlobalPreferencesUpdated() {
                // Rebuilds the prompt so the units named in it follow a change to the temperature
                // setting.
                updateDialog();
            }
        };
    }

    private void updateDialog() {
        String operationName = getArguments().getString("operationName");
        // Built with null only to read the units for the current setting.
        TemperatureReading temperature = new TemperatureReading(null);
        mTVDialog.setText(getString(R.string.set_temperature_in_units_for_test, temperature.getUnits(), operationName));
    }

    /**
     * On failure it marks the field and shows a toast but does not dismiss, so the user can
     * correct the value.
     */
    private boolean valid(Editable newText) {
        if (getTemperature(newText) == null) {
            highlightEditText(mEditProperty);
            Toast.makeText(getActivity(), R.string.error_invalid_temperature, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private Double getTemperature(Editable newText) {
        String value = null;
        if (newText != null) {
            value = newText.toString();
        }
        // Null, empty or unparsable text gives null, which valid() treats as invalid.
        try {
            // For example, "37" parses to 37.0, while "3a" throws NumberFormatException and gives
            // null.
            return (value != null && !value.equals("")) ? Double.parseDouble(value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Unlike the other dialogs, dismissal happens inside the handlers, so an invalid Set
        // leaves the dialog open.
        switch (v.getId()) {
            case R.id.btnAction:
                handleSetButtonClick();
                break;
            case R.id.btnCancel:
                handleCancelButtonClick();
                break;
            default:
                break;
        }
    }

    /**
     * The text is parsed twice, once to validate and once to send; both parses read the same
     * unchanged text.
     */
    private void handleSetButtonClick() {
        if (valid(mEditProperty.getText())) {
            callback.setTemperatureOfCap(true, getTemperature(mEditProperty.getText()), mHasCurrentUserSelectedFahrenheit);
            dismiss();
        }
    }

    private void handleCancelButtonClick() {
        callback.cancelManualTemperature();
        dismiss();
    }

    private void setDisplay() {
        // Shows the soft keyboard and focuses the field so the user can type at once.
        mInputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        mEditProperty.setEnabled(true);
        mEditProperty.requestFocus();
    }
}
