/*
 * Confirms and carries out the retirement of one inventory item, which arrives as a serialized
 * DataTransferObject. newInstance stores the item and a swiped flag in the arguments Bundle.
 * onCreateDialog reads them back and builds a two-button confirmation from the generic dialog
 * layout, and onClick does the work. On Retire the item is flagged deleted, its display name gets
 * a prefix, and it is saved through the DAO that matches its concrete type. Then either the
 * hosting Activity is finished with a result or the callback asks the caller to refresh.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.BufferDAO;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.DOEnvironmentDAO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSolutionDAO;
import com.tordaro.blue.database.ElectrodeSolutionDTO;
import com.tordaro.blue.database.ORPSolutionDAO;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.OtherDAO;
import com.tordaro.blue.database.OtherDTO;
import com.tordaro.blue.database.StandardDAO;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardGroupDAO;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDAO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDAO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.util.MessageListener;

public class RetireProductDialog extends BaseDialogFragment
        implements View.OnClickListener {

    /**
     * The item being retired, read from the "dto" argument in onCreateDialog; onClick changes this
     * object and saves it.
     */
    private DataTransferObject mDTO;
    private static final String TAG = "RetireProductDialog";
    private Dialog dialog;

    private RetireProductDialogCallback mCallback;

    private TextWatcher mTextWatcher;
    private Drawable mDrawableEditText;

    private Button mButtonCancel;
    private Button mButtonAction;

    private TextView mTVDialog;

    /**
     * Decides what happens after a retire: true calls mCallback.refreshProduct, while false
     * finishes the hosting Activity with a result.
     */
    private boolean mIsSwiped;

    /* --------------------------------------------*/
    /* Setter                                      */
    /* --------------------------------------------*/

    @Override
    public void setCallback(BaseCallback callback) {
        // The callback lives only in this field, not in the arguments Bundle, so it is not
        // restored along with the arguments. The cast throws ClassCastException for any callback
        // that is not a RetireProductDialogCallback.
        mCallback = (RetireProductDialogCallback) callback;
    }

    /**
     * The keys "dto" and "isSwiped" written here must match the keys read back in onCreateDialog.
     */
    public static RetireProductDialog newInstance(RetireProductDialogCallback callback, DataTransferObject dto, boolean isSwiped) {

        RetireProductDialog fragment = new RetireProductDialog();
        fragment.setCallback(callback);

        Bundle args = new Bundle();
        args.putSerializable("dto", dto);
        args.putBoolean("isSwiped", isSwiped);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDTO = (DataTransferObject) getArguments().getSerializable("dto");
        mIsSwiped = getArguments().getBoolean("isSwiped");
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_generic);

        // The generic layout's title is hidden, so the confirmation text is the only message
        // shown.
        dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);

        mTVDialog = dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.retire_inventory_item));

        mButtonAction = dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.retire));

        mButtonCancel = dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

        dialog.show();

        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {
        // Both handlers are empty, so this dialog does not react to either update.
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
        switch (v.getId()) {
            case R.id.btnAction:
                // The deleted flag is set before the type checks, so it is set even when the
                // object matches none of the branches below, and in that case nothing is saved.
                mDTO.deleted = true;

                // Only the first matching instanceof branch runs. Each branch adds the prefix and
                // saves through its own DAO singleton; for example, a display name of "Buffer 7"
                // is saved as "(RETIRED) Buffer 7".
                if(mDTO instanceof ElectrodeDTO) {
                    ((ElectrodeDTO)mDTO).displayName = "(RETIRED) " + ((ElectrodeDTO)mDTO).displayName;
                    ElectrodeDAO.getInstance().save((ElectrodeDTO) mDTO);
                } else if(mDTO instanceof BufferDTO) {
                    ((BufferDTO)mDTO).displayName = "(RETIRED) " + ((BufferDTO)mDTO).displayName;
                    BufferDAO.getInstance().save((BufferDTO) mDTO);
                } else if(mDTO instanceof StandardDTO) {
                    ((StandardDTO)mDTO).displayName = "(RETIRED) " + ((StandardDTO)mDTO).displayName;
                    StandardDAO.getInstance().save((StandardDTO) mDTO);
                } else if(mDTO instanceof ElectrodeSolutionDTO) {
                    ((ElectrodeSolutionDTO)mDTO).displayName = "(RETIRED) " + ((ElectrodeSolutionDTO)mDTO).displayName;
                    ElectrodeSolutionDAO.getInstance().save((ElectrodeSolutionDTO) mDTO);
                } else if(mDTO instanceof OtherDTO) {
                    ((OtherDTO)mDTO).displayName = "(RETIRED) " + ((OtherDTO)mDTO).displayName;
                    OtherDAO.getInstance().save((OtherDTO) mDTO);
                } else if(mDTO instanceof StandardInstanceDTO) {
                    ((StandardInstanceDTO)mDTO).displayName = "(RETIRED) " + ((StandardInstanceDTO)mDTO).displayName;
                    StandardInstanceDAO.getInstance().save((StandardInstanceDTO) mDTO);
                } else if(mDTO instanceof ZeroSolutionDTO) {
                    ((ZeroSolutionDTO)mDTO).displayName = "(RETIRED) " + ((ZeroSolutionDTO)mDTO).displayName;
                    ZeroSolutionDAO.getInstance().save((ZeroSolutionDTO) mDTO);
                } else if(mDTO instanceof ORPSolutionDTO) {
                    ((ORPSolutionDTO)mDTO).displayName = "(RETIRED) " + ((ORPSolutionDTO)mDTO).displayName;
                    ORPSolutionDAO.getInstance().save((ORPSolutionDTO) mDTO);
                } else if(mDTO instanceof DOEnvironmentDTO) {
                    ((DOEnvironmentDTO)mDTO).displayName = "(RETIRED) " + ((DOEnvironmentDTO)mDTO).displayName;
                    DOEnvironmentDAO.getInstance().save((DOEnvironmentDTO) mDTO);
                } else if(mDTO instanceof StandardGroupDTO) {
                    ((StandardGroupDTO)mDTO).displayName = "(RETIRED) " + ((StandardGroupDTO)mDTO).displayName;
                    StandardGroupDAO.getInstance().save((StandardGroupDTO) mDTO);
                }

                dismiss();

                // When not swiped, result code 1 with the extra "results" = 3 is set and the
                // Activity is closed, so whatever started it receives these values in its result
                // handler.
                if(!mIsSwiped) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("results", 3);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtras(bundle);

                    getActivity().setResult(1, resultIntent);
                    getActivity().finish();
                } else {
                    // When swiped, the Activity stays open and the caller reloads its data
                    // instead.
                    mCallback.refreshProduct();
                }
                break;

            case R.id.btnCancel:
                // Cancel leaves the item untouched.
                dismiss();
                break;
        }
    }

    /* --------------------------------------------*/
    /* Callback                                     */
    /* --------------------------------------------*/

    public interface RetireProductDialogCallback extends BaseCallback {
        /**
         * Called after a retire, and only when the dialog was created with isSwiped set to true.
         */
        void refreshProduct();
    }
}
