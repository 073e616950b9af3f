/*
 * Confirms that the user wants to stop logging. onCreateDialog uses the generic layout with its
 * title hidden, sets the message and the stop and continue labels, and asks for the soft keyboard
 * to stay hidden. The stop button calls stopLogging on the callback and closes the dialog, while
 * the continue button only closes it.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.util.MessageListener;

public class StopLoggingConfirmationDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = StopLoggingConfirmationDialog.class.getSimpleName();
    private Dialog dialog;
    private TextView mTVDialog;
    private Button mButtonAction;
    private Button mButtonCancel;
    private SaveLogCallback mListener;

    /**
     * No arguments are stored. The callback is kept only in the field set here.
     */
    public static StopLoggingConfirmationDialog newInstance(SaveLogCallback callback) {
        StopLoggingConfirmationDialog frag = new StopLoggingConfirmationDialog();
        frag.setCallback(callback);
        return frag;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // The cast throws ClassCastException if the callback given is not a SaveLogCallback.
        mListener = (SaveLogCallback) callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        // Hidden, so the message alone carries the question.
        tvDialogTitle.setVisibility(View.GONE);
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.stop_logging));
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.stop));
        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(getString(R.string.continue_logging));
        // Asks the window to keep the soft keyboard hidden when the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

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
     * Clicks from any other view fall through the switch and leave the dialog open.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnAction:
                mListener.stopLogging();
                dismiss();
                break;
            case R.id.btnCancel:
                dismiss();
                break;
        }
    }

    public interface SaveLogCallback extends BaseCallback {
        /**
         * The only action the host must provide, because continuing needs no callback.
         */
        void stopLogging();
    }
}
