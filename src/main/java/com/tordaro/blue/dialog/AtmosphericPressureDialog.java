/*
 * Lets the user view and change the atmospheric pressure value and unit stored in a cap's
 * electrode settings. The cap id travels in the arguments Bundle, and onCreateDialog looks the cap
 * up through BTServiceHelper, builds the number field and unit spinner, and fills both from the
 * stored reading. Set validates the text, then passes the parsed value, the chosen unit and the
 * cap's DTO to the host callback and dismisses. Reset refills the fields from DOElectrode defaults
 * without storing anything. A failed check highlights the field and records it, and the shared
 * TextWatcher restores the original background on the next edit.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.Cap;
import com.tordaro.blue.DOElectrode;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

public class AtmosphericPressureDialog  extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = "AtmosphericPressureDialog";

    /**
     * Read from the arguments in onCreateDialog before the first getCap call, which depends on it.
     */
    @Nullable
    private Long mCapId;
    @Nullable
    private AtmosphericPressureDialogCallback mListener;
    private Dialog dialog;
    /**
     * The pressure field's background as it was before any highlight; the TextWatcher puts it
     * back.
     */
    private Drawable mDrawableEditText;
    private TextWatcher mTextWatcher;
    /**
     * Null until the first failed validation; after that it keeps the last highlighted field.
     */
    private EditText mEditTextInvalid;
    /**
     * Only digits and dots, 0 to 100 of them. "-1" and "1e5" are rejected, and "" matches the
     * pattern but isValid rejects it separately.
     */
    protected final String NUMERIC_PATTERN = "^[0-9.]{0,100}$";

    private Button mButtonAction;
    private Button mButtonCancel;
    private EditText mAtmosphericPressureEditText;
    private Spinner mAtmosphericPressureUnitsSpinner;
    private Button mResetButton;

    /**
     * Defines what the container has to implement in order to use this dialog
     */
    public interface AtmosphericPressureDialogCallback extends BaseDialogFragment.BaseCallback {
        /**
         * The unit string is the spinner item as displayed. The DTO is the cap's current one, for
         * the host to update.
         */
        void setAtmosphericPressureAndUnits(double atmosphericPressure, String pressureUnits, CapDTO dto);
    }

    /**
     * Stores the id under "capId", the same key onCreateDialog reads back.
     */
    public static AtmosphericPressureDialog newInstance(AtmosphericPressureDialogCallback callback, Long capId) {
        AtmosphericPressureDialog dialog = new AtmosphericPressureDialog();
        dialog.setCallback(callback);

        Bundle args = new Bundle();
        args.putLong("capId", capId);
        dialog.setArguments(args);

        return dialog;
    }

    public void setCallback(BaseCallback callback) {
        // Throws ClassCastException if the callback is not an AtmosphericPressureDialogCallback.
        mListener = (AtmosphericPressureDialogCallback) callback;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCapId = getArguments().getLong("capId");
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_atmospheric_pressure);

        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText(R.string.set_atmospheric_pressure);

        mButtonAction = dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.set));

        mButtonCancel = dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

        // The setup calls must run before the update calls below. updateAtmosphericPressureUnits
        // searches the spinner's adapter, and the value setup captures the background and attaches
        // the watcher.
        setupAtmosphericPressureValue();
        setupAtmosphericPressureUnits();
        setupResetToDefaultButton();

        // Wraps the stored value and units so that getValueString can fill the field and getUnits
        // can choose the spinner item.
        Reading reading = Reading.createFromValue(
                getCap().getDTO().electrode.atmosphericPressure,
                getCap().getDTO().electrode.atmosphericPressureUnits);

        // This setText fires the watcher, but mEditTextInvalid is still null, so nothing is reset.
        updateAtmosphericPressureValue(reading);
        updateAtmosphericPressureUnits(reading);

        dialog.show();
        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {
        return new MessageListener(getActivity()) {
            @Override
            protected void onUserServiceUpdated() {

            }

            @Override
            protected void onGlobalPreferencesUpdated() {

            }
        };
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAction:
                handleSaveButtonClick();
                break;
            case R.id.btnCancel:
                handleCancelButtonClick();
                break;
            case R.id.resetToDefaultButton:
                handleResetToDefaultButtonClick();
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * On a validation failure the dialog stays open with the error shown. On success the text is
     * parsed again, and validation has already ensured the parse succeeds.
     */
    private void handleSaveButtonClick() {
        String atmosphericPressure = getAtmosphericPressureStringFromEditText();
        if (isValid(atmosphericPressure)) {
            mListener.setAtmosphericPressureAndUnits(
                    getAtmosphericPressureValueFromEditText(),
                    getAtmosphericPressureUnitsFromSpinner(),
                    getCap().getDTO());

            dismiss();
        }
    }

    private void handleCancelButtonClick() {
        dismiss();
    }

    /**
     * Only the fields change; nothing is stored until Set is pressed, and Cancel discards the
     * change.
     */
    private void handleResetToDefaultButtonClick() {
        Reading reading = Reading.createFromValue(
                DOElectrode.getDefaultAtmosphericPressure(),
                DOElectrode.getDefaultAtmosphericPressureUnits());

        updateAtmosphericPressureValue(reading);
        updateAtmosphericPressureUnits(reading);
    }

    /**
     * The background is captured here, before any highlight can replace it, so the watcher can
     * restore it.
     */
    private void setupAtmosphericPressureValue() {
        mAtmosphericPressureEditText = dialog.findViewById(R.id.atmosphericPressureEditText);
        mAtmosphericPressureEditText.addTextChangedListener(getTextWatcher());
        mDrawableEditText = mAtmosphericPressureEditText.getBackground();
    }

    private void setupAtmosphericPressureUnits() {
        mAtmosphericPressureUnitsSpinner = dialog.findViewById(R.id.atmosphericPressureUnitsSpinner);

        // Items come from DOElectrode.getAllAtmosphericPressureUnits as Strings, which is why the
        // String cast in getAtmosphericPressureUnitsFromSpinner holds.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, DOElectrode.getAllAtmosphericPressureUnits());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        mAtmosphericPressureUnitsSpinner.setAdapter(adapter);
    }

    private void setupResetToDefaultButton() {
        mResetButton = dialog.findViewById(R.id.resetToDefaultButton);
        mResetButton.setOnClickListener(this);
    }

    private void updateAtmosphericPressureValue(Reading reading) {
        mAtmosphericPressureEditText.setText(reading.getValueString());
    }

    private void updateAtmosphericPressureUnits(Reading reading) {
        // Matches ignoring case and stops at the first hit. If no item matches, the selection is
        // left as it was, which is the first item on a freshly filled spinner.
        for (int i = 0; i < mAtmosphericPressureUnitsSpinner.getCount(); i++) {
            String unit = mAtmosphericPressureUnitsSpinner.getItemAtPosition(i).toString();
            if (unit.equalsIgnoreCase(reading.getUnits())) {
                mAtmosphericPressureUnitsSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Returns null, after logging, only when the field's text could not be read.
     */
    private Double getAtmosphericPressureValueFromEditText() {
        String apStrFromEdit = getAtmosphericPressureStringFromEditText();
        if (apStrFromEdit != null) {
            return Double.parseDouble(apStrFromEdit);
        } else {
            ZLog.ERROR(TAG, "getAtmosphericPressureValueFromEditText(): could not convert from string to double - is it empty?");
            return null;
        }
    }

    /**
     * Returns the field's text, or null (after logging) when getText() yields null.
     */
    private String getAtmosphericPressureStringFromEditText() {
        String apStr = null;
        if (mAtmosphericPressureEditText.getText() != null) {
            apStr = mAtmosphericPressureEditText.getText().toString();
        } else {
            ZLog.ERROR(TAG, "getAtmosphericPressureStringFromEditText(): could not convert from editable to string - is it empty?");
        }
        return apStr;
    }

    private String getAtmosphericPressureUnitsFromSpinner() {
        String apUnits;
        apUnits = (String) mAtmosphericPressureUnitsSpinner.getSelectedItem();
        return apUnits;
    }

    // Check atmospheric pressure
    private boolean isValid(String atmosphericPressure) {
        // All three checks must pass. "101.3" is accepted, "" fails the first check, "-5" fails
        // the pattern, and "1.2.3" passes the pattern but fails the parse.
        if (!atmosphericPressure.equals("") && atmosphericPressure.matches(NUMERIC_PATTERN)
                && isParsableDouble(atmosphericPressure)) {
            return true;
        } else {
            showErrorWithToast(mAtmosphericPressureEditText, getString(R.string.edit_box_is_empty_or_non_alphanumeric));
            return false;
        }
    }

    // The pattern alone accepts input such as "." or "1.2.3"
    private boolean isParsableDouble(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Records the field so the TextWatcher knows which background to restore, then shows a long
     * toast.
     */
    protected void showErrorWithToast(EditText invalidEditText, String errorMessage) {
        highlightEditText(invalidEditText);
        mEditTextInvalid = invalidEditText;
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    private TextWatcher getTextWatcher() {
        // Created once and reused. mEditTextInvalid is never cleared, so every later change
        // reapplies the saved background.
        if (mTextWatcher == null) {
            mTextWatcher = new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mEditTextInvalid != null) {
                        mEditTextInvalid.setBackground(mDrawableEditText); // reset BG
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void afterTextChanged(Editable s) {
                }
            };
        }
        return mTextWatcher;
    }

    @Nullable
    protected Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }
}
