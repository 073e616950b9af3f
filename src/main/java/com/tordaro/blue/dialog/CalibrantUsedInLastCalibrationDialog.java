/*
 * Warns that the scanned calibrant was also used in the last calibration and lets the user go on
 * anyway. newInstance stores the calibration and calibrant DTOs in the arguments and sets the
 * callback directly. onCreateDialog reads them back, fills the generic layout with a title, a
 * message and two buttons, and shows the dialog. Pressing the action button passes the calibrant
 * DTO to continueAfterAllowingExpiredCalibrant, and any button press then dismisses.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.util.MessageListener;

/**
 * intent: Dialog that warns user that they have scanned the same calibrant used in the last
 * calibration. The user can choose to ignore the warning.
 */

public class CalibrantUsedInLastCalibrationDialog extends BaseDialogFragment implements
		View.OnClickListener {

	private static final String TAG = "CalibrantUsedInLastCalibrationDialog";
	/**
	 * Set only through setCallback, whose cast requires a CalibrantUsedInLastCalibrationCallback.
	 */
	private CalibrantUsedInLastCalibrationCallback mCallback;
	private Dialog dialog;
	private TextView mTVDialog;
	private Button mButtonAction;
	private Button mButtonCancel;
	private DataTransferObject mCalibrantDTO;
	private CalibrationDTO mCalibrationDTO;


	/**
	 * Both DTOs go in through putSerializable, so their classes must be Serializable to be stored
	 * in the Bundle.
	 */
	public static CalibrantUsedInLastCalibrationDialog newInstance(CalibrantUsedInLastCalibrationCallback callback, CalibrationDTO calibrationDTO, DataTransferObject calibrantDTO) {

		CalibrantUsedInLastCalibrationDialog dialog = new CalibrantUsedInLastCalibrationDialog();
		dialog.setCallback(callback);
		Bundle args = new Bundle();
		args.putSerializable("calibrationDTO", calibrationDTO);
		args.putSerializable("calibrantDTO", calibrantDTO);
		dialog.setArguments(args);
		return dialog;
	}

	public interface CalibrantUsedInLastCalibrationCallback extends BaseCallback {

		void continueAfterAllowingExpiredCalibrant(DataTransferObject calibrantDTO);
	}

	@Override
	public void setCallback(BaseCallback callback) {

		mCallback = (CalibrantUsedInLastCalibrationCallback) callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Cancelable, so back or an outside tap closes the dialog without calling the callback.
		setCancelable(true);
		mCalibrationDTO = (CalibrationDTO) getArguments().getSerializable("calibrationDTO");
		mCalibrantDTO = (DataTransferObject) getArguments().getSerializable("calibrantDTO");

		dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.dialog_generic);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		tvTitle.setText(R.string.calibrant_used_in_last_calibration);

		mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
		mTVDialog.setText(getString(R.string.advised_to_not_use_calibrant_used_in_last_calibration));

		mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
		mButtonAction.setOnClickListener(this);
		mButtonAction.setText(getString(R.string.use_anyway));

		mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
		mButtonCancel.setOnClickListener(this);
		mButtonCancel.setText(getString(R.string.cancel));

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
				// Only the action button reaches the callback; the cancel button just falls out of
				// the switch.
				mCallback.continueAfterAllowingExpiredCalibrant(mCalibrantDTO);
		}
		// Placed outside the switch so both buttons close the dialog, after the callback has run
		// for the action button.
		dismiss();
	}
}
