/*
 * Asks the user to turn Bluetooth on, or to restart it after an error, and forwards the choice to
 * the host. A boolean in the arguments chooses the title, message and button text. The dialog is
 * not cancelable and its cancel button is hidden, so the action button is the only visible way to
 * close it. In error mode the click calls disableBluetooth, otherwise enableBluetooth, and then
 * the dialog dismisses.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.util.MessageListener;

/**
 * DialogFragment for enabling bluetooth.
 */
public class BluetoothEnableDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = "BluetoothEnableDialog";

    /**
     * Read from the arguments in onCreateDialog and checked again in onClick to choose the
     * callback.
     */
    private boolean mIsBluetoothError;

    private Dialog dialog;
    private Button mButtonAction;
    private Button mButtonCancel;
    private TextView mTVDialog;

    private BluetoothEnableCallback mListener;

    public interface BluetoothEnableCallback extends BaseDialogFragment.BaseCallback {
        void enableBluetooth();
        void disableBluetooth();
    }

    public static BluetoothEnableDialog newInstance(BluetoothEnableCallback callback, boolean isBluetoothError) {
        BluetoothEnableDialog dialog = new BluetoothEnableDialog();
        dialog.setCallback(callback);
        Bundle args = new Bundle();
        args.putBoolean("isBluetoothError", isBluetoothError);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(BaseCallback callback) {
        mListener = (BluetoothEnableCallback) callback;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mIsBluetoothError = getArguments().getBoolean("isBluetoothError");

        String title;
        String msg;
        String actionButtonText;

        // Set on the fragment before the dialog is built, so the back key and outside touches do
        // not dismiss it.
        this.setCancelable(false);
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);

        // True selects the "has error / restart" strings; false selects "not enabled / enable".
        if (mIsBluetoothError) {
            title = getResources().getString(R.string.bluetooth_has_error);
            msg = getResources().getString(R.string.restart_bluetooth);
            actionButtonText = getResources().getString(R.string.restart);

        } else {
            title = getResources().getString(R.string.bluetooth_is_not_enabled);
            msg = getResources().getString(R.string.turn_on_bluetooth);
            actionButtonText = getResources().getString(R.string.enable);
        }

        TextView mTitle = dialog.findViewById(R.id.dialog_title);
        mTitle.setText(title);

        mTVDialog = dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(msg);

        mButtonAction = dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(actionButtonText);

        mButtonCancel = dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        // The cancel button still has the click listener but is hidden, so the user never sees it.
        mButtonCancel.setVisibility(View.GONE);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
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
                // The restart path only calls disableBluetooth; anything after that is up to the
                // host.
                if (mIsBluetoothError) {
                    mListener.disableBluetooth();

                } else {
                    mListener.enableBluetooth();
                }
                break;
            default:
                // do nothing
                break;
        }
        // Runs for every click that reaches onClick, including ids that match no case.
        this.dismiss();
    }
}
