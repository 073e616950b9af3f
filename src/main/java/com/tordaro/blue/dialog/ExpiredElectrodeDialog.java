/*
 * Warns that the chosen electrode has expired and lets the user go on with it or cancel.
 * newInstance stores the callback and puts the electrode into the arguments; onCreateDialog reads
 * the electrode back. The dialog cannot be dismissed with back or an outside tap, so the choice
 * always comes from one of its two buttons. Continue passes the electrode to addElectrodeToCap,
 * and Cancel just closes the dialog.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.util.MessageListener;

/**
 * ExpiredElectrodeDialog shows an alert dialog for alerting the user about an expired electrode.
 */
public class ExpiredElectrodeDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "ExpiredElectrodeDialog";

    private ExpiredElectrodeCallback mCallback;
    private Button mButtonAction;
    private Button mButtonCancel;
    private Dialog dialog;
    private ElectrodeDTO mElectrode;
    private TextView mTVDialog;
    private TextView mTVValueLabel;
    private TextView mTVValue;
    private TextView mTVValueLowerExtreme;
    private TextView mTVValueUpperExtreme;
    private TextView mTVValueLowerExtremeLabel;
    private TextView mTVValueUpperExtremeLabel;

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

    public interface ExpiredElectrodeCallback extends BaseCallback {
        /**
         * Called only when the user picks Continue, with the electrode given to newInstance.
         */
        void addElectrodeToCap(ElectrodeDTO selectedElectrode);
    }

    public static ExpiredElectrodeDialog newInstance(ExpiredElectrodeCallback callback, ElectrodeDTO electrode) {
        ExpiredElectrodeDialog f = new ExpiredElectrodeDialog();
        f.setCallback(callback);
        Bundle args = new Bundle();
        args.putSerializable("dto", electrode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void setCallback(BaseCallback listener) {
        // The cast throws ClassCastException if the listener is not an ExpiredElectrodeCallback.
        mCallback = (ExpiredElectrodeCallback)listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so back and outside taps cannot close it and the user must choose a
        // button.
        setCancelable(false);
        mElectrode = (ElectrodeDTO) getArguments().getSerializable("dto");

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle.setText(R.string.expired_electrode_warning);

        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.advised_to_not_use_electrode));

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.continue_button));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(getString(R.string.cancel));

        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAction:
                // This is the only path that adds the electrode. Cancel skips it, and both paths
                // reach dismiss below.
                mCallback.addElectrodeToCap(mElectrode);
                break;
            case R.id.btnCancel:
                break;
        }
        dismiss();
    }
}
