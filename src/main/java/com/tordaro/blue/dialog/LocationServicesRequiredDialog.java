/*
 * Tells the user that Android location services must be on, and offers one button that asks the
 * callback to open the location settings. newInstance only sets the callback and passes no
 * arguments, and onCreateDialog builds a fixed layout from string resources.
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
 * Dialog to warn user that Android location services
 * need to be enabled
 */
public class LocationServicesRequiredDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = "LocationServicesRequiredDialog";

    private TextView mTVDialog;

    private LocationServicesRequiredCallback mListener;


    private Button mButtonAction;

    private Button mButtonCancel;

    private Dialog dialog;


    private InputMethodManager mInputManager;


    /**
     * Implemented by the caller, which opens the system location settings when asked.
     */
    public interface LocationServicesRequiredCallback extends BaseCallback {

        public void openLocationServicesSettings();

    }

    public static LocationServicesRequiredDialog newInstance(final LocationServicesRequiredCallback listener) {
        LocationServicesRequiredDialog fragment = new LocationServicesRequiredDialog();
        fragment.setCallback(listener);
        return fragment;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // Throws ClassCastException if the callback does not implement
        // LocationServicesRequiredCallback.
        this.mListener = (LocationServicesRequiredCallback) callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);
        // Outside touches are ignored, but setCancelable is not called, so the back key can still
        // close the dialog without notifying the callback.
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden when the window appears, because this dialog has no text
        // input.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.location_services_required);

        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.location_services_explanation));

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.turn_on_location));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        // With the cancel button gone, the action button is the only control.
        mButtonCancel.setVisibility(View.GONE);

        dialog.show();

        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {
        // Both handlers do nothing, because the text does not depend on user or preference state.
        return new MessageListener(getActivity()) {
            @Override
            protected void onUserServiceUpdated() {
            }

            @Override
            protected void onGlobalPreferencesUpdated() {
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Only btnAction notifies the listener. Every click then dismisses the dialog.
        switch (view.getId()) {
            case R.id.btnAction:
                mListener.openLocationServicesSettings();
                break;
        }
        dismiss();
    }
}
