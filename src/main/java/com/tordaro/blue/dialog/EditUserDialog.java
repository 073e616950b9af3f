/*
 * Shows a dialog for editing an existing user's name and four-character PIN, or deleting the user.
 * newInstance puts the user into the argument bundle and keeps the callback in a field;
 * onCreateDialog reads the user back, fills the form and wires the buttons to onClick. A save or a
 * delete goes through the UserManager singleton, then successfulUserEdit tells the caller so it
 * can react. Superusers cannot be deleted: the Delete button is disabled for them and onClick
 * checks the flag again.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.database.UserDTO;
import com.tordaro.blue.util.MessageListener;

/**
 * EditUserDialog is used to edit existing users.
 */
public class EditUserDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = "EditUserDialog";

    /**
     * Set only through setCallback and called after each successful save or delete, so a dialog
     * built without newInstance has no listener to notify.
     */
    private EditUserDialogCallback mListener;
    private EditText mEditUser;
    private EditText mEditProperty;
    private Button mButtonAction;
    private Button mButtonCancel;
    private Button mButtonDelete;
    private Dialog dialog;
    private UserDTO mUserDTO;
    private TextView mTVDialogAuthFailed;
    private TextView mTVDialog;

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

    public interface EditUserDialogCallback extends BaseCallback {
        public void successfulUserEdit();
    }

    /**
     * The user goes into the arguments under the "user" key, which onCreateDialog reads back;
     * calling newInstance is the expected way to build this dialog.
     */
    public static EditUserDialog newInstance(UserDTO user, EditUserDialogCallback listener) {
        EditUserDialog f = new EditUserDialog();
        f.setCallback(listener);
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        f.setArguments(args);
        return f;
    }

    @Override
    public void setCallback(BaseCallback listener) {
        // The cast throws ClassCastException if the listener is not an EditUserDialogCallback.
        mListener = (EditUserDialogCallback) listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mUserDTO = (UserDTO) getArguments().getSerializable("user");

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_edit_user);

        dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);

        mEditUser = (EditText) dialog.findViewById(R.id.etUsername);
        // Only the name is prefilled; the PIN field starts empty, so each save needs the PIN typed
        // again.
        mEditUser.setText(mUserDTO.name);
        mEditUser.setFocusable(true);
        mEditUser.setSelectAllOnFocus(true);
        mEditUser.requestFocus();

        mEditProperty = (EditText) dialog.findViewById(R.id.etProperty);
        mEditProperty.setFocusable(true);
        mEditProperty.setSelectAllOnFocus(true);

        mTVDialogAuthFailed = (TextView) dialog.findViewById(R.id.tvDialogText2);
        mTVDialogAuthFailed.setVisibility(View.GONE);

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(R.string.button_save);

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

        mButtonDelete = (Button) dialog.findViewById(R.id.btnDelete);
        mButtonDelete.setOnClickListener(this);
        // Superusers get a disabled Delete button; onClick repeats the check as a second guard.
        mButtonDelete.setEnabled(!mUserDTO.superuser);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAction:
                // Both values are trimmed, so " 1234 " becomes "1234" and passes the length check.
                String username = mEditUser.getText().toString().trim();
                String pin = mEditProperty.getText().toString().trim();

                mTVDialogAuthFailed.setVisibility(View.GONE);
                // The only rule is exactly four characters after trimming: "123" or "12345" shows
                // the error text and keeps the dialog open. Digits are not checked.
                if (pin.length() == 4) {
                    mUserDTO.name = username;
                    mUserDTO.pin = pin;
                    UserManager.getInstance().updateUser(mUserDTO);

                    mListener.successfulUserEdit();
                    dismiss();
                }
                else {
                    mTVDialogAuthFailed.setVisibility(View.VISIBLE);
                }

                // Runs after both branches, so the PIN field is emptied after every save attempt,
                // whether or not it passed.
                mEditProperty.getText().clear();
                break;
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnDelete:
                if (!mUserDTO.superuser) {
                    UserManager.getInstance().deleteUser(mUserDTO);
                    mListener.successfulUserEdit();
                }
                dismiss();
                break;
        }
    }
}
