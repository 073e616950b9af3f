/*
 * Asks for the PIN of a given user and logs that user in through UserManager. The UserDTO is
 * serialized into the arguments and read back in onCreateDialog, where its name replaces a
 * placeholder in the prompt. Login checks the trimmed PIN. Success notifies the host and
 * dismisses, failure reveals an error line, and in both cases the field is cleared. Cancel
 * dismisses without telling the host.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.database.UserDTO;
import com.tordaro.blue.util.MessageListener;

/**
 * DialogFragment for authenticating a user to log in.
 */
public class AuthenticateDialog extends BaseDialogFragment implements View.OnClickListener{

    private static final String TAG = "AuthenticateDialog";

    private UserDTO mUserDTO;
    private Dialog dialog;

    private Button mButtonAction;
    private Button mButtonCancel;
    private EditText mEditProperty;
    private TextView mTVDialog;
    private TextView mTVDialogAuthFailed;

    /**
     * The host is told only about success; cancel and failure make no callback.
     */
    private AuthenticationDialogCallback mCallback;

    public interface AuthenticationDialogCallback extends BaseDialogFragment.BaseCallback {
        void authenticationSucceeded();
    }

    /**
     * The user goes into the Bundle as a Serializable under "user", while the callback is held
     * only in a field.
     */
    public static AuthenticateDialog newInstance(@NonNull UserDTO user, AuthenticationDialogCallback callback) {
        AuthenticateDialog dialog = new AuthenticateDialog();
        dialog.setCallback(callback);
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        mCallback = (AuthenticationDialogCallback) callback;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Has to be read before the name substitution below, which dereferences it.
        mUserDTO = (UserDTO) getArguments().getSerializable("user");
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_authenticate);

        dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);

        TextView tv_name = dialog.findViewById(R.id.tvDialogText1);
        // Replaces the "[USERNAME]" token in the layout's text; if the text has no such token, it
        // stays unchanged.
        tv_name.setText(tv_name.getText().toString().replace("[USERNAME]", mUserDTO.name));

        mEditProperty = dialog.findViewById(R.id.etProperty);
        mEditProperty.setSelectAllOnFocus(true);
        mEditProperty.requestFocus();

        // This is the same view as tv_name, so it already holds the substituted text.
        mTVDialog = dialog.findViewById(R.id.tvDialogText1);
        mTVDialogAuthFailed = dialog.findViewById(R.id.tvDialogText2);
        // Hidden until the first failed attempt and never hidden again while the dialog is open.
        mTVDialogAuthFailed.setVisibility(View.GONE);

        mButtonAction = dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(R.string.button_login);

        mButtonCancel = dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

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
                // Trimmed first, so " 1234 " is checked as "1234".
                String pin = mEditProperty.getText().toString().trim();

                UserManager um = UserManager.getInstance();

                if (um.authenticateUserAsCurrent(mUserDTO, pin)) {
                    mCallback.authenticationSucceeded();
                    this.dismiss();
                } else {
                    mTVDialogAuthFailed.setVisibility(View.VISIBLE);
                }

                // Runs after both outcomes, so a wrong PIN has to be retyped from scratch.
                Editable text = mEditProperty.getText();
                text.clear();
                break;

            case R.id.btnCancel:
                this.dismiss();
                break;

            default:
                // do nothing
                break;
        }
    }
}
