/*
 * Lets the user edit a cap's free-text notes and saves them in the background. newInstance puts
 * the CapDTO in the arguments, and onCreateDialog reads it back, fills and configures the edit
 * field, wires save and cancel, and asks for the keyboard. Save trims the text, stores it in the
 * DTO's notes and passes the DTO to CapDAO.saveAsync before dismissing; cancel just dismisses. No
 * callback is used, so the change reaches others only through the stored cap.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.util.MessageListener;

/**
 * intent: Dialog that allows the user to add notes for a Cap.
 */

public class CapNotesDialog extends BaseDialogFragment implements
		View.OnClickListener {

	private static final String TAG = "EditCapNotesDialog";
	// no mListener (no callback);
	private Dialog dialog;
	private TextView mTVDialog;
	private EditText mEditProperty;
	private Button mButtonAction;
	private Button mButtonCancel;
	private CapDTO mCapDTO;
	public static final int VALIDATION_MAX_CHARS = 300;
	// Store default EditText background Drawable so we can revert to it after application of error styling
	private Drawable mDrawableEditText;
	private TextWatcher mTextWatcher;


	public static CapNotesDialog newInstance(CapDTO capDTO) {

		CapNotesDialog editCapNotesDialog = new CapNotesDialog();
		Bundle args = new Bundle();
		args.putSerializable("capDTO", capDTO);
		editCapNotesDialog.setArguments(args);
		return editCapNotesDialog;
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

		mEditProperty = (EditText) dialog.findViewById(R.id.etProperty);
		mEditProperty.setText(mCapDTO.notes);
		// Caps input at 300 characters while typing or pasting; this is the only length limit on
		// notes.
		mEditProperty.setFilters(new InputFilter[] {new InputFilter.LengthFilter(CapNotesDialog.VALIDATION_MAX_CHARS)});
		mEditProperty.setFocusable(true);
		// Selecting all on focus lets the first keystroke replace the old notes.
		mEditProperty.setSelectAllOnFocus(true);
		mEditProperty.requestFocus();
		// Captured before any edit, so the watcher below can put the original background back on
		// each text change.
		mDrawableEditText = mEditProperty.getBackground();
		mTextWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				mEditProperty.setBackground(mDrawableEditText);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		mEditProperty.addTextChangedListener(mTextWatcher);

		// Describe what action is being carried out (save/cancel)
		mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
		mTVDialog.setText(getString(R.string.edit_cap_notes));

		// Add cancel and save listeners
		mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
		mButtonAction.setOnClickListener(this);
		mButtonAction.setText(getString(R.string.save));
		mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
		mButtonCancel.setOnClickListener(this);

		// Asks the dialog's own window to show the soft keyboard, so the user can type notes at
		// once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		return dialog;
	}
	
	@Override
	protected MessageListener getMessageListener() {

		// Both hooks are empty, so the dialog does not react to user service or global preference
		// updates.
		return new MessageListener(getActivity()) {

			@Override
			protected void onUserServiceUpdated() {

			}

			@Override
			protected void onGlobalPreferencesUpdated() {

			}
		};
	}

	/**
	 * Accepts every string, including an empty one, so the save branch always runs.
	 */
	private boolean valid(String name) {

		return true;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnAction:
				// Trimmed, so notes made only of whitespace are saved as an empty string.
				String notes = mEditProperty.getText().toString().trim();
				if (valid(notes)) {
					mCapDTO.notes = notes;
					CapDAO.getInstance().saveAsync(mCapDTO);
					dismiss();
				}
				// The break keeps the save path from falling into the cancel case, since dismiss
				// already runs inside the if.
				break;
			case R.id.btnCancel:
				dismiss();
		}
	}
}
