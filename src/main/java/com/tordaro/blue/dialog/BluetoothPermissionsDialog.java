/*
 * Explains why Bluetooth permission is needed and asks the host to request it. The layout is the
 * generic one with the cancel button hidden. A click on the action button calls
 * requestBluetoothPermissions and then dismisses the dialog. Touches outside the dialog do not
 * close it.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.util.MessageListener;

/**
 * DialogFragment for granting bluetooth permissions.
 */
public class BluetoothPermissionsDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = BluetoothPermissionsDialog.class.getSimpleName();

    private Dialog dialog;
    private Button mButtonAction;
    private Button mButtonCancel;
    private TextView mTVDialog;
    private InputMethodManager mInputManager;

    private BluetoothPermissionsCallback mListener;

    public interface BluetoothPermissionsCallback extends BaseDialogFragment.BaseCallback {
        void requestBluetoothPermissions();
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

    /**
     * No arguments Bundle is set; onCreateDialog needs none.
     */
    public static BluetoothPermissionsDialog newInstance(BluetoothPermissionsCallback callback) {
        BluetoothPermissionsDialog dialog = new BluetoothPermissionsDialog();
        dialog.setCallback(callback);
        return dialog;
    }

    public void setCallback(BaseCallback callback) {
        // Throws ClassCastException if the callback is not a BluetoothPermissionsCallback.
        mListener = (BluetoothPermissionsCallback) callback;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);
        // Only outside touches are blocked; cancelability itself is left unchanged.
        dialog.setCanceledOnTouchOutside(false);

        TextView mTitle = dialog.findViewById(R.id.dialog_title);
        mTitle.setText(R.string.bluetooth_permission_required);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mTVDialog = dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.bluetooth_permission_explanation));

        mButtonAction = dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.ask_permission));

        mButtonCancel = dialog.findViewById(R.id.btnCancel);
        // Hidden and given no click listener, so only the action button reaches onClick.
        mButtonCancel.setVisibility(View.GONE);

        dialog.show();
        return dialog;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAction:
                mListener.requestBluetoothPermissions();
                break;
            default:
                // do nothing
                break;
        }

        // The dialog is dismissed after the host's request call, whatever the host does with it.
        this.dismiss();
    }
}
