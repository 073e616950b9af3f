/*
 * Tells the user that file read and write permissions are needed and offers one button to request
 * them. newInstance only stores the callback and sets no arguments. onCreateDialog sets the text,
 * hides Cancel and blocks dismissal by outside taps. The button calls
 * requestReadAndWriteFilePermissions on the callback, and then the dialog closes.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.util.MessageListener;

/**
 * FileOperationPermissionsDialog shows an alert dialog for telling the user that file operation permissions are required.
 */
public class FileOperationPermissionsDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "FileOperationPermissionsDialog";

    private FileOperationPermissionsCallback mListener;
    private Button mButtonAction;
    private Button mButtonCancel;
    private Dialog dialog;
    private TextView mTVDialog;
    private InputMethodManager mInputManager;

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

    public interface FileOperationPermissionsCallback extends BaseCallback {
        public void requestReadAndWriteFilePermissions();
    }

    /**
     * No argument bundle is set, because the dialog shows only fixed strings.
     */
    public static FileOperationPermissionsDialog newInstance(FileOperationPermissionsCallback listener) {
        FileOperationPermissionsDialog f = new FileOperationPermissionsDialog();
        f.setCallback(listener);
        return f;
    }

    @Override
    public void setCallback(BaseCallback listener) {
        mListener = (FileOperationPermissionsCallback) listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);

        // Outside taps do not close the dialog; this call alone does not stop the back button.
        dialog.setCanceledOnTouchOutside(false);

        // Keeps the soft keyboard hidden, since the dialog has no text input.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        TextView tvTitle1 = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle1.setText(R.string.file_operation_permission_required);

        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.file_operation_permission_explanation));

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.ask_permission));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        // Cancel is hidden and gets no click listener, so the action button is the only button the
        // user sees.
        mButtonCancel.setVisibility(View.GONE);

        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAction:
                // Requests the permissions through the callback, then dismiss below closes the
                // dialog; any other view id only closes it.
                mListener.requestReadAndWriteFilePermissions();
                break;
        }
        dismiss();
    }
}
