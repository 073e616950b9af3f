/*
 * Warns that a calibrant has expired, naming it in the message, and offers only an OK button. The
 * calibrant is passed through the argument bundle, and onCreateDialog builds a name for the
 * message from its concrete type. Back and outside taps cannot dismiss the dialog, and it reports
 * no result to anyone: any button press just closes it.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

/**
 * ExpiredCalibrantDialog shows an alert dialog for alerting the user about an expired calibrant.
 */
public class ExpiredCalibrantDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "ExpiredCalibrantDialog";


    private Button mButtonAction;
    private Button mButtonCancel;
    private Dialog dialog;
    private DataTransferObject mCalibrant;
    private TextView mTVDialog;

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
     * No callback is kept, since no button outcome needs to be reported.
     */
    @Override
    public void setCallback(BaseCallback listener) {
        // Unused
    }

    public static ExpiredCalibrantDialog newInstance(DataTransferObject calibrant) {
        ExpiredCalibrantDialog f = new ExpiredCalibrantDialog();
        Bundle args = new Bundle();
        args.putSerializable("dto", calibrant);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so back and outside taps do nothing and the OK button is the only way to
        // close the dialog.
        setCancelable(false);
        mCalibrant = (DataTransferObject) getArguments().getSerializable("dto");

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle.setText(R.string.expired_calibrant_warning);

        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.advised_to_not_use_calibrant, getNameOfCalibrant(mCalibrant)));

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.button_okay));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(getString(R.string.cancel));
        // The shared layout always has a Cancel button; here it is disabled and hidden, which
        // leaves OK as the only choice.
        mButtonCancel.setEnabled(false);
        mButtonCancel.setVisibility(View.GONE);

        dialog.show();
        return dialog;
    }

    /**
     * Builds the display name from the concrete type. A BufferDTO gives its displayName; a
     * StandardInstanceDTO adds dilution and units, so displayName "pH 7", dilution 7 and units
     * "mg/L" give "pH 7 - 7.0mg/L". Any other type is logged as an error and gives "", so the
     * message is shown with an empty name.
     */
    private String getNameOfCalibrant(DataTransferObject calibrant) {
        String name = "";

        if (calibrant instanceof BufferDTO) {
            name = ((BufferDTO) calibrant).displayName;
        }
        else if (calibrant instanceof StandardInstanceDTO) {
            StandardInstanceDTO standard = (StandardInstanceDTO) calibrant;
            name = standard.displayName + " - " + standard.dilutionInUnits.doubleValue() + standard.standard.specification.units;
        }
        else {
            ZLog.ERROR(TAG, "getNameOfCalibrant(): unhandled calibrant type " + calibrant);
        }
        return name;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAction:
                break;
            case R.id.btnCancel:
                break;
        }
        // Both cases are empty, so every click only closes the dialog.
        dismiss();
    }
}
