/*
 * Shows the outcome of a finished QC check and lets the user keep or discard it. newInstance puts
 * the check and cap records into the fragment arguments. onCreateDialog reads them back and fills
 * in pass or fail, battery level and health, and the signed-in user, and it shows an out-of-range
 * notice when the result is not a pass. Only the keep button reaches the callback, but both
 * buttons close the dialog. The user name is written again whenever the message listener reports a
 * user service update.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.util.MessageListener;

public class SaveQCCheckDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = SaveQCCheckDialog.class.getSimpleName();
    private Dialog dialog;
    private TextView mTVDialog;
    private Button mButtonAction;
    private Button mButtonCancel;
    private SaveQCCheckCallback mCallback;
    private QCCheckDTO mQCCheckDTO;
    private CapDTO mCapDTO;
    private TextView mTVResult;
    private TextView mTVBattery;
    private TextView mTVUser;
    private TextView mTVElectrodeHealth;
    private TextView mTVElectrodeSensitivity;
    private TextView mTVElectrodeSpeed;


    /**
     * Only the two records go into the arguments, under the keys "dto" and "cap" that
     * onCreateDialog reads back. The callback lives only in a field set here.
     */
    public static SaveQCCheckDialog newInstance(SaveQCCheckCallback callback, CapDTO capDTO, QCCheckDTO qcCheckDTO) {
        SaveQCCheckDialog frag = new SaveQCCheckDialog();
        frag.setCallback(callback);
        Bundle args = new Bundle();
        args.putSerializable("dto", qcCheckDTO);
        args.putSerializable("cap", capDTO);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // The cast throws ClassCastException if the callback given is not a SaveQCCheckCallback.
        mCallback = (SaveQCCheckCallback) callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so back or an outside tap does not close it and the user has to pick
        // keep or discard.
        this.setCancelable(false);

        // Both records must be read before setResult, setBatteryResult and setupExpectedValue run
        // below, because each of them dereferences one of these fields.
        mQCCheckDTO = (QCCheckDTO) getArguments().getSerializable("dto");
        mCapDTO = (CapDTO) getArguments().getSerializable("cap");

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_save_qc_check);
        TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvDialogTitle.setText(R.string.qc_check_complete);
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.keep_qc_check));
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.keep));
        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonCancel.setText(getString(R.string.discard));

        mTVResult = (TextView) dialog.findViewById(R.id.tvResult);
        mTVBattery = (TextView) dialog.findViewById(R.id.tvBattery);
        mTVUser = (TextView) dialog.findViewById(R.id.userTextView);

        // These run after every view lookup above, since each one writes into one of those view
        // fields.
        setResult();
        setBatteryResult();
        setupExpectedValue(dialog);
        updateUser();

        dialog.show();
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
                // Keeps the shown name in step if the signed-in user changes while the dialog is
                // open.
                updateUser();
            }
        };
    }

    private void setupExpectedValue(Dialog dialog) {
        // A null result counts as failed, as in setResult.
        if (mQCCheckDTO.result == null || !mQCCheckDTO.result) {
            TextView resultNotInRange = (TextView) dialog.findViewById(R.id.outsidePerformanceRangeTextView);
            resultNotInRange.setVisibility(View.VISIBLE);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnAction) {
            // Only the keep button saves. Discard or any other click just dismisses, so a
            // discarded check never reaches the callback from this class.
            mCallback.saveQCCheckAsCompleted(mQCCheckDTO);
        }
        dismiss();
    }

    private void setResult() {
        // Boolean.TRUE shows passed in the good colour. Both false and null show failed in the
        // error colour.
        if (mQCCheckDTO.result != null && mQCCheckDTO.result) {
            mTVResult.setText(getResources().getString(R.string.passed));
            mTVResult.setTextColor(ContextCompat.getColor(getActivity(), R.color.good));
        } else {
            mTVResult.setText(getResources().getString(R.string.failed));
            mTVResult.setTextColor(ContextCompat.getColor(getActivity(), R.color.error));
        }
    }

    private void setBatteryResult() {
        // GOOD gives dark grey text and OKAY the warning colour. Any other health, including null,
        // falls through to the error colour.
        Electrode.Health health = getCap().getBatteryHealth();

        if (health == Electrode.Health.GOOD) {
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
        } else if (health == Electrode.Health.OKAY){
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.warning));
        } else {
            mTVBattery.setTextColor(ContextCompat.getColor(getActivity(), R.color.error));
        }
        // The cap is looked up again for the level, which is turned into a string and put into the
        // percentage format. A level of 85 is passed as "85".
        mTVBattery.setText(getString(R.string.battery_level_percentage, String.valueOf(getCap().getLastBatteryLevel())));
    }

    private void updateUser() {
        // Falls back to the unknown string when no user is authenticated. The manager is asked
        // twice, once to test for a user and once to read the name.
        String name = UserManager.getInstance().getAuthenticatedUser() != null ? UserManager.getInstance().getAuthenticatedUser().name : getResources().getString(R.string.unknown);
        mTVUser.setText(name);
    }

    private Cap getCap() {
        // Fetches the cap from the Bluetooth service helper by the record's id, passing false as
        // the second argument.
        return BTServiceHelper.getInstance().getCap(mCapDTO.id, false);
    }

    /**
     * Implemented by the host that stores the check. It receives the record read from this
     * dialog's arguments.
     */
    public interface SaveQCCheckCallback extends BaseCallback {
        void saveQCCheckAsCompleted(QCCheckDTO qcCheckDTO);
    }
}
