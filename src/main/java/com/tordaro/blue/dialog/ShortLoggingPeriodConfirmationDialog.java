/*
 * Warns that the chosen logging period is short and asks whether to start logging anyway or go
 * back and change it. onCreateDialog fills in the title, message and button labels. onClick sends
 * the continue button to startLogging and the change button to focusOnLogPeriodEditText, then
 * dismisses. No arguments are stored, so the callback set by newInstance is the only state the
 * dialog carries.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.util.MessageListener;

public class ShortLoggingPeriodConfirmationDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "ShortLoggingPeriodConfirmation";
    private Dialog dialog;
    private TextView mTVDialog;
    private Button mButtonAction;
    private Button mButtonCancel;
    private ShortLoggingPeriodConfirmationCallback mCallback;

    /**
     * The callback is kept only in a field and not in the arguments, so it has to be supplied
     * here.
     */
    public static ShortLoggingPeriodConfirmationDialog newInstance(ShortLoggingPeriodConfirmationCallback callback) {
        ShortLoggingPeriodConfirmationDialog frag = new ShortLoggingPeriodConfirmationDialog();
        frag.setCallback(callback);
        return frag;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // The cast throws ClassCastException if the callback given is not a
        // ShortLoggingPeriodConfirmationCallback.
        mCallback = (ShortLoggingPeriodConfirmationCallback) callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_short_logging_period);
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvDialogTitle.setText(R.string.short_logging_period);
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(R.string.log_period_warning);
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.continue_button));
        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(getString(R.string.change));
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
     * Every click dismisses. A view with neither id reaches no callback method.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.btnAction) {
            mCallback.startLogging();
        } else if(v.getId() == R.id.btnCancel) {
            mCallback.focusOnLogPeriodEditText();
        }
        dismiss();
    }

    public interface ShortLoggingPeriodConfirmationCallback extends BaseCallback {
        void startLogging();

        /**
         * Lets the host move focus to the log period field so the user can edit the period.
         */
        void focusOnLogPeriodEditText();
    }

}
