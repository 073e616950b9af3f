/*
 * Asks for the standard concentration, in ppm, of a calibration point and then either saves it
 * into the point or drops the point. newInstance stores the cap and point records in the
 * arguments, and onCreateDialog reads them, sets up a four-character entry field and wires the
 * buttons. On save the text is trimmed and validated. A valid number is written to
 * concentrationPPM and sent to setCalibrationPoint. Invalid input highlights the field, shows a
 * toast and keeps the dialog open. Cancel hands the point to removeCalibrationPoint. Any edit
 * resets the field's background to its original.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.util.MessageListener;

public class StandardConcentrationDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = StandardConcentrationDialog.class.getSimpleName();
    /**
     * The most characters the entry field accepts, enforced by a LengthFilter. With 4, inputs such
     * as "9999" or "12.5" fit.
     */
    public static final int VALIDATION_MAX_CHARS = 4;
    private Dialog dialog;
    private TextView mTVDialog;
    private Button mButtonAction;
    private Button mButtonCancel;
    private EditText mEditProperty;
    private CalibrationPointDTO mCalibrationPointDTO;
    private CapDTO mCapDTO;
    private StandardConcentrationCallback mListener;
    private Drawable mDrawableEditText;
    private TextWatcher mTextWatcher;

    /**
     * Here "dto" holds the cap and "point" holds the calibration point, and onCreateDialog reads
     * them back under the same keys.
     */
    public static StandardConcentrationDialog newInstance(StandardConcentrationCallback callback, CapDTO capDTO, CalibrationPointDTO calibrationPointDTO) {
        StandardConcentrationDialog frag = new StandardConcentrationDialog();
        frag.setCallback(callback);
        Bundle args = new Bundle();
        args.putSerializable("dto", capDTO);
        args.putSerializable("point", calibrationPointDTO);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        mListener = (StandardConcentrationCallback) callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mCapDTO = (CapDTO) getArguments().getSerializable("dto");
        mCalibrationPointDTO = (CalibrationPointDTO) getArguments().getSerializable("point");
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_standard_concentration);
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvDialogTitle.setVisibility(View.GONE);
        mEditProperty = (EditText) dialog.findViewById(R.id.etProperty);
        // Characters past the limit are refused as they are typed, so valid sees at most four.
        mEditProperty.setFilters(new InputFilter[] {new InputFilter.LengthFilter(VALIDATION_MAX_CHARS)});
        mEditProperty.setFocusable(true);
        // Selecting all on focus means typing replaces any existing text instead of adding to it.
        mEditProperty.setSelectAllOnFocus(true);
        mEditProperty.requestFocus();
        // The original background is saved before any highlight, so the watcher can put it back.
        mDrawableEditText = mEditProperty.getBackground();
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit resets the background to the one saved above.
                mEditProperty.setBackground(mDrawableEditText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mEditProperty.addTextChangedListener(mTextWatcher);

        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.set_standard_concentration_ppm_is));
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.save));
        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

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

    /**
     * Checks run in order. Empty text gives the short toast. Text with characters other than
     * digits and dots, or text Float cannot parse, gives the long toast. Every failing case
     * highlights the field and returns false. For example, "" fails the first check, "1a" and
     * "1.2." fail the second, and "12.5" passes.
     */
    private boolean valid(String amount) {
        boolean valid;

        // The caller trims first, so input made only of spaces counts as empty here.
        if (amount.equals(""))
        {
            highlightEditText(mEditProperty);
            Toast.makeText(getActivity(),
                "ERROR - Please enter a number",
                Toast.LENGTH_SHORT).show();
            valid = false;
        }
        else if (!amount.matches("^[0-9.]{1,30}$") || !parsable(amount)) {
            highlightEditText(mEditProperty);
            Toast.makeText(getActivity(), "ERROR - Please use numeric characters",
                Toast.LENGTH_LONG).show();
            valid = false;
        }
        else {
            valid = true;
        }

        return valid;
    }

    // Rejects inputs such as "." or "1.2." that pass the character check but are not numbers
    private boolean parsable(String amount) {
        try {
            // Called only for its exception, and the parsed value is discarded.
            Float.valueOf(amount);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnAction:
                // Trimmed so that leading or trailing spaces do not fail the character check.
                String concentrationString = mEditProperty.getText().toString().trim();

                if (valid(concentrationString)) {
                    // Parsed a second time after valid has already shown the text parses.
                    float concentration = Float.valueOf(concentrationString);

                    mCalibrationPointDTO.concentrationPPM = concentration;
                    mListener.setCalibrationPoint(mCalibrationPointDTO);
                    // Dismissed only on success, so a rejected value leaves the dialog open for
                    // another try.
                    dismiss();
                }
                break;
            case R.id.btnCancel:
                // Cancel removes the point through the callback instead of only closing the
                // dialog.
                mListener.removeCalibrationPoint(mCalibrationPointDTO);
                dismiss();
                break;
        }
    }

    public interface StandardConcentrationCallback extends BaseCallback {
        void setCalibrationPoint(CalibrationPointDTO calibrationPointDTO);
        void removeCalibrationPoint(CalibrationPointDTO calibrationPointDTO);
    }
}
