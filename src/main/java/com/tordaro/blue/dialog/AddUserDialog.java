/*
 * Collects a username and a four-digit PIN, creates the user through the UserManager singleton and
 * reports the result to the host through AddUserDialogCallback. newInstance attaches the callback
 * before the framework builds the dialog. onCreateDialog then inflates the layout, wires both
 * buttons to onClick and keeps the keyboard shown. The create button runs the two validators, each
 * of which highlights its field and shows a toast on failure. Only when both pass does it create
 * the user, notify the host and dismiss.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.util.MessageListener;

/**
 * DialogFragment for creating a new user.
 */
public class AddUserDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = AddUserDialog.class.getSimpleName();

    /**
     * Set through newInstance or setCallback; both button paths call it without a null check, so a
     * callback has to be attached before any click.
     */
    @Nullable
    private AddUserDialogCallback mListener;
    private Dialog dialog;

    private EditText mETUsername;
    private EditText mETPin;

    private Button mButtonAction;
    private Button mButtonCancel;

    private Drawable mDrawableEditText;
    private TextWatcher mTextWatcher;

    /**
     * Defines what the container has to implement in order to use this dialog
     */
    public interface AddUserDialogCallback extends BaseDialogFragment.BaseCallback {
        /**
         * Called only after UserManager.createNewUser has run for the same name and PIN.
         */
        void onSuccessfulUserAdd(String name, String pin);
        void onCancelledUserAdd();
    }

    /**
     * The callback is kept in an instance field, not in the arguments Bundle, which stays empty
     * here.
     */
    public static AddUserDialog newInstance(AddUserDialogCallback callback) {
        AddUserDialog dialog = new AddUserDialog();
        dialog.setCallback(callback);
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The cast throws ClassCastException if the callback is not an AddUserDialogCallback.
     */
    public void setCallback(BaseDialogFragment.BaseCallback callback) {
        mListener = (AddUserDialogCallback) callback;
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

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_add_user);

        dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);

        mETUsername = dialog.findViewById(R.id.etUsername);
        mETUsername.setSelectAllOnFocus(true);
        // Focus starts on the username field; the PIN field only gets it when the user moves there
        // or its validation fails.
        mETUsername.requestFocus();

        mETPin = dialog.findViewById(R.id.etProperty);
        mETPin.setSelectAllOnFocus(true);

        mButtonAction = dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(R.string.button_create);

        mButtonCancel = dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
        return dialog;
    }

    public void onClick(View v) {
        // Cancel tells the host before dismissing; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.btnCancel:
                mListener.onCancelledUserAdd();
                this.dismiss();
                break;
            case R.id.btnAction:
                handleActionButtonClick();
                break;
            default:
                // do nothing
                break;
        }
    }

    private void handleActionButtonClick() {

        // The && short-circuits, so when the username is invalid the PIN is never checked. For
        // example, an empty name with PIN "12" highlights only the username field and shows one
        // toast.
        if (validUsername(mETUsername.getText()) && validPIN(mETPin.getText())) {
            String username = getUsername(mETUsername.getText());
            String pin = getPIN(mETPin.getText());
            // The user is created before the host is told; on a validation failure nothing is
            // created and the dialog stays open for correction.
            UserManager um = UserManager.getInstance();
            um.createNewUser(username, pin);
            mListener.onSuccessfulUserAdd(username, pin);
            this.dismiss();
        }
    }

    // Username

    private boolean validUsername(Editable usernameEditText) {
        // Any non-empty text passes, including whitespace such as " ", because getUsername does
        // not trim.
        if (getUsername(usernameEditText) != null) {
            return true;

        } else {
            highlightEditText(mETUsername);
            Toast.makeText(getActivity(), R.string.error_invalid_username, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Nullable
    private String getUsername(Editable usernameEditText) {
        // Yields null for a null Editable or "", otherwise the raw, untrimmed text.
        String toReturn = null;

        if (usernameEditText != null) {
            String s = usernameEditText.toString();

            if (!s.equals("")) {
                toReturn = s;
            }
        }
        return toReturn;
    }

    // PIN

    private boolean validPIN(Editable pinEditText) {
        if (getPIN(pinEditText) != null) {
            return true;

        } else {
            highlightEditText(mETPin);
            Toast.makeText(getActivity(), R.string.error_invalid_pin, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * matches() tests the whole string, so "1234" passes while "123", "12345" and " 1234" all
     * yield null.
     */
    @Nullable
    private String getPIN(Editable pinEditText) {
        // A PIN is 4 digits, as the edit dialog and the preferences require.
        return pinEditText != null && pinEditText.toString().matches("\\d{4}") ? pinEditText.toString() : null;
    }
}
