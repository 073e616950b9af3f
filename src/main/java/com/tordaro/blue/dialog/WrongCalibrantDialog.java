/*
 * Tells the user the measured value does not match the expected calibration solution and asks them
 * to wash and try again. newInstance stores the units, target and measured value under "units",
 * "targetValue" and "thisValue", and onCreateDialog reads them back to build the message. The
 * dialog takes no callback and its single visible button only dismisses, so it reports the
 * mismatch but changes nothing.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.util.MessageListener;

import java.text.DecimalFormat;

public class WrongCalibrantDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = WrongCalibrantDialog.class.getSimpleName();
    private Dialog dialog;
    private TextView mTVDialog;
    private TextView mTVDialog2;
    private Button mButtonAction;
    private Button mButtonCancel;
    private Drawable mDrawableEditText;
    private TextWatcher mTextWatcher;
    private DataTransferObject mDTO;

    /**
     * actualValue is saved under "thisValue", which is the key onCreateDialog reads it with.
     */
    public static WrongCalibrantDialog newInstance(String units, double targetValue, double actualValue) {
        WrongCalibrantDialog frag = new WrongCalibrantDialog();
        Bundle args = new Bundle();
        args.putString("units", units);
        args.putDouble("targetValue", targetValue);
        args.putDouble("thisValue", actualValue);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void setCallback(BaseCallback callback) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The "0.00" pattern always prints two decimals and at least one integer digit, so 0.5
        // becomes "0.50".
        DecimalFormat format = new DecimalFormat("0.00");

        String units = getArguments().getString("units");
        // getDouble returns 0.0 when a key is missing, and snapToStandardBuffer maps 0.0 to -1.0.
        double targetValue = getArguments().getDouble("targetValue");
        double thisValue = getArguments().getDouble("thisValue");
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvDialogTitle.setText(R.string.incorrect_solution_or_failing_electrode);
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        // The target is snapped by snapToStandardBuffer, so a target outside every window shows as -1.0. The
        // actual value is shown to two decimals, for example 6.987 becomes "6.99".
        mTVDialog.setText(getString(R.string.expecting_value_with_units_but_received_value_with_units,
            String.valueOf(snapToStandardBuffer(targetValue)), units, format.format(thisValue)));
        mTVDialog2 = (TextView) dialog.findViewById(R.id.tvDialogText2);
        mTVDialog2.setText(getString(R.string.wash_and_try_again));
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.try_again));
        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        // Only the try-again button is shown. The cancel button is hidden but stays in the layout.
        mButtonCancel.setVisibility(View.GONE);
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

    public void onClick(View v) {
        // Every click just closes the dialog, and nothing else happens here.
        dismiss();
    }

    // Snaps the value to the nearest standard buffer (4, 7 or 10), or -1 if none is within 0.25
    private double snapToStandardBuffer(double value) {

        // Bounds are inclusive, so 3.75 and 4.25 both give 4.0, while 4.26 falls through the later
        // checks to -1.0.
        if (value >= 3.75 && value <= 4.25) return 4.0;

        if (value >= 6.75 && value <= 7.25) return 7.0;

        // A value in none of the three windows, such as 5.5, falls through to -1.0.
        if (value >= 9.75 && value <= 10.25) return 10.0;

        else return -1.0;
    }
}
