/*
 * Shows a prompt that cannot be cancelled, with a title, one line of text and two buttons, and
 * passes the user's choice to a callback supplied by the caller. newInstance stores the callback
 * through setCallback before the dialog is built, so the click handlers can reach it. onClick
 * sends the action button to handleCreateGroupButtonClick and the other button to
 * handleDoNotSaveButtonClick, then dismisses either way.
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

public class CreateStandardGroupDialog extends BaseDialogFragment implements
        View.OnClickListener {

    private static final String TAG ="CreateStandardGroupDialog" ;

    public static CreateStandardGroupDialog newInstance(CreateStandardGroupCallback listener){
        CreateStandardGroupDialog frag = new CreateStandardGroupDialog();
        frag.setCallback(listener);
        return frag;
    }

    // UI
    private Dialog dialog;
    private Button mButtonCancel;
    private Button mButtonAction;
    private TextView mTVDialog;
    private TextView mTVDialogTwo;

    // Data
    private CreateStandardGroupCallback mListener;

    @Override
    public void setCallback(BaseCallback callbackListener) {
        // newInstance only passes a CreateStandardGroupCallback. A BaseCallback of any other type,
        // passed straight to this method, makes the cast throw ClassCastException.
        mListener = (CreateStandardGroupCallback) callbackListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches do not close the dialog. The only ways out are the two
        // buttons, and each of them reaches the callback before dismissing.
        setCancelable(false);
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);

        // Get values
        String title = getResources().getString(R.string.save_proceeding_standard);
        String text1 = getResources().getString(R.string.not_saving_standard_stops_future_use);
        String action = getResources().getString(R.string.create_group);
        // The second button shows the choose label, but a click on it still runs the do-not-save
        // path.
        String cancel = getResources().getString(R.string.choose);

        // Title
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle.setText(title);

        // Text
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(text1);
        mTVDialogTwo = (TextView) dialog.findViewById(R.id.tvDialogText2);
        // The generic layout has a second text view, which this prompt leaves blank.
        mTVDialogTwo.setText("");

        // Button
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(action);

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(cancel);


        // Set up dialog
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();

        // Finish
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

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnAction:
                handleCreateGroupButtonClick();
                break;
            case R.id.btnCancel:
                handleDoNotSaveButtonClick();
                break;
        }
        // Dismiss runs after the handler, so the callback is invoked while the dialog is still
        // showing. A view id that matches neither case only dismisses.
        this.dismiss();
    }


    /**
     * Implemented by the host. Each button click calls exactly one of these two methods.
     */
    public interface CreateStandardGroupCallback extends BaseDialogFragment.BaseCallback {
        public void handleCreateGroupButtonClick();
        public void handleDoNotSaveButtonClick();
    }

    private void handleDoNotSaveButtonClick(){
        mListener.handleDoNotSaveButtonClick();
    }

    private void handleCreateGroupButtonClick(){
        mListener.handleCreateGroupButtonClick();
    }


}
