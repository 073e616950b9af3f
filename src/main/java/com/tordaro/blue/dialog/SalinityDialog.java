/*
 * Lets the user set the salinity value and units for one connected cap's electrode. The cap id
 * comes in through the arguments. The current salinity and units are read from the live Cap,
 * looked up through BTServiceHelper, and wrapped in a Reading that fills an EditText and a units
 * Spinner. Reset loads the DOElectrode defaults into the same fields. Set validates the text and,
 * only if it passes, hands the value, the units and the cap's CapDTO to the callback and closes.
 * An invalid entry is highlighted and a toast is shown, and the next edit restores the field's
 * background.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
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

public class SalinityDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = "SalinityDialog";
    private Dialog dialog;

    private SalinityDialogCallback mListener;

    /**
     * Read from the "capId" argument; getCap uses it to fetch the live Cap on every call.
     */
    private Long mCapId;

    private Spinner mSalinityUnitsSpinner;
    private Drawable mDrawableEditText;
    /**
     * The field last flagged by showErrorWithToast; the text watcher restores its background on
     * later edits.
     */
    private EditText mEditTextInvalid;
    private EditText mSalinityEditText;
    private Button mButtonCancel;
    private Button mButtonAction;
    private Button mResetButton;

    /**
     * Allows only digits and dots, from zero to 100 characters. For example, "12.5" passes, while
     * "-3" and "1e5" fail even though Double.parseDouble accepts them.
     */
    protected final String NUMERIC_PATTERN = "^[0-9.]{0,100}$";

    private TextWatcher mTextWatcher;

    /* --------------------------------------------*/
    /* Setter                                      */
    /* --------------------------------------------*/

    public static SalinityDialog newInstance(SalinityDialogCallback callback, Long capId) {
        SalinityDialog fragment = new SalinityDialog();
        fragment.setCallback(callback);

        Bundle args = new Bundle();
        args.putLong("capId" , capId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        mListener = (SalinityDialogCallback) callback;
    }

    /* --------------------------------------------*/
    /* Handlers                                    */
    /* --------------------------------------------*/

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCapId = getArguments().getLong("capId");
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_salinity);
        // Keeps the soft keyboard from opening as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(R.string.set_salinity);

        mButtonAction = dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.set));

        mButtonCancel = dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

        // These setup calls must come first. They assign mSalinityEditText and give the spinner
        // its adapter, and updateSalinityValue and updateSalinityUnits below rely on both.
        setupSalinityValue();
        setupSalinityUnits();
        setupResetToDefaultButton();

        // Seeds both fields from the electrode's stored salinity and units. Setting the text fires
        // the watcher, which does nothing while no field has been flagged.
        Reading reading = Reading.createFromValue(getCap().getDTO().electrode.salinity, getCap().getDTO().electrode.salinityUnits);
        updateSalinityValue(reading);
        updateSalinityUnits(reading);

        dialog.show();

        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {
        return new MessageListener(getActivity()) {
            @Override
            protected void onGlobalPreferencesUpdated() {
            }

            @Override
            protected void onUserServiceUpdated() {
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The reset button shares this listener; it is registered in setupResetToDefaultButton.
        switch (v.getId()) {
            case R.id.btnAction:
                handleSaveButtonClick();
                break;
            case R.id.resetToDefaultButton:
                handleResetToDefaultButtonClick();
                break;
            case R.id.btnCancel:
                handleCancelButtonClick();
                break;
        }
    }

    private void handleSaveButtonClick() {
        // Validation and parsing both read the current text, so the value parsed here is the one
        // that passed isValid. When validation fails, nothing is sent and the dialog stays open.
        if (isValid(getSalinityStringFromEditText())) {
            mListener.setSalinityAndUnits(getSalinityValueFromEditText(), getSalinityUnitsFromSpinner(), getCap().getDTO());
            dismiss();
        }
    }

    private void handleCancelButtonClick() {
        dismiss();
    }

    private void handleResetToDefaultButtonClick() {
        // Only updates the fields; nothing is saved until Set is pressed.
        Reading reading = Reading.createFromValue(DOElectrode.getDefaultSalinity(), DOElectrode.getDefaultSalinityUnits());
        updateSalinityValue(reading);
        updateSalinityUnits(reading);
    }

    /* --------------------------------------------*/
    /* Setup and Events                              */
    /* --------------------------------------------*/

    private void setupSalinityValue() {
        mSalinityEditText = dialog.findViewById(R.id.salinityEditText);
        mSalinityEditText.addTextChangedListener(getTextWatcher());
        // The original background is kept so the watcher can put it back after an error highlight.
        mDrawableEditText = mSalinityEditText.getBackground();
    }

    private void setupSalinityUnits() {
        mSalinityUnitsSpinner = dialog.findViewById(R.id.salinityUnitsSpinner);

        // The spinner lists DOElectrode's salinity unit names in the order they are returned, and
        // updateSalinityUnits searches that list by position.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, DOElectrode.getAllSalinityUnits());
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        mSalinityUnitsSpinner.setAdapter(dataAdapter);
    }

    private void setupResetToDefaultButton() {
        mResetButton = dialog.findViewById(R.id.resetToDefaultButton);
        mResetButton.setOnClickListener(this);
    }

    /* --------------------------------------------*/
    /* Methods                                     */
    /* --------------------------------------------*/

    private void updateSalinityValue(Reading reading) {
        mSalinityEditText.setText(reading.getValueString());
    }

    private void updateSalinityUnits(Reading reading) {
        // Names are compared ignoring case, so a Reading unit that differs only in letter case
        // still selects its entry. If no entry matches, the spinner keeps its current selection.
        for (int i = 0; i < mSalinityUnitsSpinner.getCount(); i++) {
            if (mSalinityUnitsSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(reading.getUnits())) {
                mSalinityUnitsSpinner.setSelection(i);
                break;
            }
        }
    }

    private Double getSalinityValueFromEditText() {
        Double salinity;
        String salinityString = getSalinityStringFromEditText();

        if (salinityString != null) {
            // When called from handleSaveButtonClick, the string has already passed isValid, so
            // this parse does not throw there.
            salinity = Double.parseDouble(salinityString);
        } else {
            salinity = null;
            ZLog.ERROR(TAG, "getSalinityValueFromEditText(): could not convert from string to double - is it empty?");
        }

        return salinity;
    }

    private String getSalinityStringFromEditText() {
        String salinity;

        if (mSalinityEditText.getText() != null) {
            salinity = mSalinityEditText.getText().toString();
        } else {
            salinity = null;
            ZLog.ERROR(TAG, "getSalinityStringFromEditText(): could not convert from editable to string - is it empty?");
        }

        return salinity;
    }

    private String getSalinityUnitsFromSpinner() {
        return (String) mSalinityUnitsSpinner.getSelectedItem();
    }

    private boolean isValid(String input) {
        // The pattern also lets through text such as "." or "1.2.3", which cannot be parsed
        boolean parsable;
        try {
            Double.parseDouble(input);
            parsable = true;
        } catch (NumberFormatException e) {
            parsable = false;
        }

        // Empty, pattern-failing and unparsable input are all rejected with the same message.
        if (input.equals("") || !input.matches(NUMERIC_PATTERN) || !parsable) {
            showErrorWithToast(mSalinityEditText, getString(R.string.edit_box_is_empty_or_non_alphanumeric));
            return false;
        }

        return true;
    }

    /**
     * Besides the highlight and the toast, this records the field so the watcher can undo the
     * highlight.
     */
    protected void showErrorWithToast(EditText editText, String message) {
        highlightEditText(editText);
        mEditTextInvalid = editText;

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The watcher is created once and reused, so repeated calls return the same instance.
     */
    private TextWatcher getTextWatcher() {
        if (mTextWatcher == null) {
            mTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // mEditTextInvalid is not cleared here, so every later change sets the saved
                    // drawable on that field again.
                    if(mEditTextInvalid != null) {
                        mEditTextInvalid.setBackground(mDrawableEditText);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
        }

        return mTextWatcher;
    }

    /* --------------------------------------------*/
    /* Getters/Setters                              */
    /* --------------------------------------------*/

    protected Cap getCap() {
        // Looks up the live Cap on every call instead of keeping a reference.
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    /* --------------------------------------------*/
    /* SalinityDialogCallback                      */
    /* --------------------------------------------*/

    public interface SalinityDialogCallback extends BaseCallback {
        /**
         * Receives the parsed salinity, the unit string selected in the spinner and the cap's
         * CapDTO; the dialog dismisses itself right after.
         */
        void setSalinityAndUnits(double salinity, String salinityUnits, CapDTO capDTO);
    }
}
