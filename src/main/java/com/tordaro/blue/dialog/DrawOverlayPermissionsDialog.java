/*
 * Tells the user the app needs permission to draw over other apps and offers one button that opens
 * the system settings page for this package. The cancel button is hidden and outside touches do
 * not close the dialog, so a button click is what closes it. onClick starts the settings request,
 * then dismisses. The request uses BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE, which
 * lets a result handler recognise this request.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.util.MessageListener;

public class DrawOverlayPermissionsDialog extends
        BaseDialogFragment implements View.OnClickListener {

    // Constants
    private static final String TAG ="DrawOverlayPermissionDialog" ;

    // UI
    private Dialog dialog;
    private Button mButtonCancel;
    private Button mButtonAction;
    private TextView mTVDialog;

    private InputMethodManager mInputManager;

    /** Instantiates dialog **/
    public static DrawOverlayPermissionsDialog newInstance(){
        return new DrawOverlayPermissionsDialog();
    }

    /** Called when creating dialog instance **/
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);

        // Title

        View tvTitle = dialog.findViewById(R.id.dialog_title);
        tvTitle.setVisibility(View.GONE);

        // Set up dialog
        dialog.setCanceledOnTouchOutside(false);
        // Keeps the keyboard hidden when the dialog opens, since it has no text input.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvDialogTitle.setText(R.string.draw_overlay_permission_required);

        // Text
        // no text for second dialog box
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.draw_overlay_permission_explanation));

        // Button
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.ask_permission));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        // Hiding the cancel button leaves the action button as the only visible choice.
        mButtonCancel.setVisibility(View.GONE);

        dialog.show();
        // Finish
        return dialog;
    }

    @Override
    public void setCallback(BaseCallback callbackListener) {
        // no callback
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

    @Override
    public void onClick(View v) {
        // A click on any other view only dismisses.
        if(v.getId() == R.id.btnAction){
            requestDrawOverlayPermission();
        }
        this.dismiss();
    }

    public void requestDrawOverlayPermission(){
        // The "package:" URI opens the overlay setting for this app instead of the list of all
        // apps. The request is started from the fragment with the shared request code.
        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getActivity().getPackageName())), BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE);
    }



}
