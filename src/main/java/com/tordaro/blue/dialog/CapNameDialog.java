/*
 * Lets the user rename a cap and saves the new name in the background. newInstance puts the CapDTO
 * in the arguments, and onCreateDialog reads it back, seeds the edit field via setupEditText and
 * wires the save and cancel buttons. On save, the trimmed text goes through valid. A rejected name
 * marks the field and keeps the dialog open; an accepted one is written to the DTO, saved through
 * CapDAO.saveAsync, and the dialog closes. No callback is used, so callers learn of the change
 * only through the stored cap.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.util.MessageListener;

/**
 * intent: Dialog that allows the user to edit the name of the Cap.
 */

public class CapNameDialog extends BaseDialogFragment implements
		View.OnClickListener {

	private static final String TAG = "EditCapDisplayNameDialog";
	// no mListener (no callback);
	private Dialog dialog;
	private TextView mTVDialog;
	private EditText mEditProperty;
	private Button mButtonAction;
	private Button mButtonCancel;
	private CapDTO mCapDTO;
	/**
	 * Enforced twice: the LengthFilter stops typing past 50 characters, and valid rejects longer
	 * names.
	 */
	public static final int VALIDATION_MAX_CHARS = 50;
	// Store default EditText background Drawable so we can revert to it after application of error styling
	private Drawable mDrawableEditText;
	private TextWatcher mTextWatcher;


	public static CapNameDialog newInstance(CapDTO capDTO) {

		CapNameDialog editCapNameDialog = new CapNameDialog();
		Bundle args = new Bundle();
		args.putSerializable("capDTO", capDTO);
		editCapNameDialog.setArguments(args);
		return editCapNameDialog;
	}

	// No callback needed for this dialog

	@Override
	public void setCallback(BaseCallback callback) {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.dialog_cap_edit_property);
		dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);

		mCapDTO = (CapDTO) getArguments().getSerializable("capDTO");

		// A null display name shows as an empty field, via setText.
		setupEditText(mCapDTO.displayName);

		// Describe what action is being carried out (save/cancel)
		mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
		mTVDialog.setText(getString(R.string.edit_cap_name));

		// Add cancel and save listeners
		mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
		mButtonAction.setOnClickListener(this);
		mButtonAction.setText(getString(R.string.save));
		mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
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

	// Setup the EditText for the dialog
	private void setupEditText(String editText) {

		mEditProperty = (EditText) dialog.findViewById(R.id.etProperty);
		setText(mEditProperty, editText);
		mEditProperty.setFilters(new InputFilter[]{new InputFilter.LengthFilter(VALIDATION_MAX_CHARS)});
		mEditProperty.setFocusable(true);
		// With select-all on focus, the first keystroke replaces the whole old name.
		mEditProperty.setSelectAllOnFocus(true);
		mEditProperty.requestFocus();
		// Read after setup and before any error styling, so it holds the field's normal
		// background.
		mDrawableEditText = mEditProperty.getBackground();
		mTextWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Any edit restores the normal background, clearing the error highlight applied by
				// valid.
				mEditProperty.setBackground(mDrawableEditText);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		mEditProperty.addTextChangedListener(mTextWatcher);
	}

	private void setText(EditText editText, String text) {

		if (text != null) editText.setText(text);
		else editText.setText("");
	}

	// Exclude empty strings, and strings longer than 50 characters
	private boolean valid(String name) {

		boolean isValid = true;
		// Runs on trimmed text, so a name made only of spaces becomes "" and is rejected.
		if (name.equals("") || name.length() > VALIDATION_MAX_CHARS) {
			isValid = false;
			highlightEditText(mEditProperty);
			Toast.makeText(getActivity(), "ERROR - name is empty, or over " + String.valueOf(VALIDATION_MAX_CHARS)
							+ " characters", Toast.LENGTH_LONG).show();
		}
		return isValid;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnAction:
				// Trimming means "  Cap 1 " is saved as "Cap 1".
				String name = mEditProperty.getText().toString().trim();
				if (valid(name)) {
					mCapDTO.displayName = name;
					CapDAO.getInstance().saveAsync(mCapDTO);
				} else {
					// Returning keeps the dialog open so the user can correct the name.
					return;
				}
			// Reached by fall-through after a successful save as well as by the cancel button, so
			// both paths dismiss.
			case R.id.btnCancel:
				dismiss();
		}
	}
}
