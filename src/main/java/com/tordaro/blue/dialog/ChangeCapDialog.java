/*
 * Tells the user that the chosen electrode is already linked to another cap and offers one way on:
 * unlink it. newInstance stores the old cap and the new electrode in the arguments. onCreateDialog
 * reads them back, builds the message from both display names and hides the cancel button.
 * Pressing Change clears the old cap's electrode, saves it, returns the electrode in the calling
 * activity's result and finishes that activity.
 */
package com.tordaro.blue.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.util.MessageListener;

/**
 * intent: Dialog that warns the user that the same electrode can only be linked to one
 * cap at one time. The user can proceed to remove the link between the other cap
 * and the electrode.
 */

public class ChangeCapDialog extends BaseDialogFragment implements
		View.OnClickListener {

	private static final String TAG = "ChangeCapDialog";

	// no mListener (no callback);
	private Dialog dialog;
	private TextView mTVDialog;
	private TextView mTVDialog2;
	private Button mButtonAction;
	private Button mButtonCancel;
	private CapDTO mOldCapDTO;
	private ElectrodeDTO mNewElectrodeDTO;
	private Drawable mDrawableEditText;
	private TextWatcher mTextWatcher;


	public static ChangeCapDialog newInstance(CapDTO oldCapDTO, ElectrodeDTO newElectrodeDTO) {

		ChangeCapDialog changeCapDialog = new ChangeCapDialog();
		Bundle args = new Bundle();
		args.putSerializable("oldCap", oldCapDTO);
		args.putSerializable("newElectrode", newElectrodeDTO);
		changeCapDialog.setArguments(args);
		return changeCapDialog;
	}

	// No callback needed for this dialog

	@Override
	public void setCallback(BaseCallback callback) {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mOldCapDTO = (CapDTO) getArguments().getSerializable("oldCap");
		mNewElectrodeDTO = (ElectrodeDTO) getArguments().getSerializable("newElectrode");

		dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.dialog_generic);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		tvTitle.setText(R.string.electrode_in_use);

		// Lines of text
		mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
		// Both DTOs must be non-null here, since their display names are read.
		mTVDialog.setText("Electrode '" + mNewElectrodeDTO.displayName + "' is already linked to cap '" + mOldCapDTO.displayName + "'");
		mTVDialog2 = (TextView) dialog.findViewById(R.id.tvDialogText2);
		mTVDialog2.setText(getString(R.string.change_to_new_cap));

		// Buttons
		mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
		mButtonAction.setOnClickListener(this);
		mButtonAction.setText(getString(R.string.change));
		mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
		// Hidden, so the Change button is the only one shown.
		mButtonCancel.setVisibility(View.GONE);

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

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnAction:
				// The link is cleared first and saved with the synchronous save, so the old cap is
				// stored without the electrode before the activity finishes.
				mOldCapDTO.electrode = null;
				CapDAO.getInstance().save(mOldCapDTO); // Set electrode of cap to null
				Intent intent = new Intent();
				// Whoever receives the result must read the electrode under this same extra key.
				intent.putExtra("com.tordaro.blue.extra_object", mNewElectrodeDTO);
				// RESULT_FIRST_USER, not RESULT_OK, is the result code the starting activity will
				// see for this outcome.
				getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
				dismiss();
				// Finishing the host activity delivers the result set above to the activity that
				// started it.
				getActivity().finish();
				break;

			case R.id.btnCancel:
				dismiss();
		}
	}
}
