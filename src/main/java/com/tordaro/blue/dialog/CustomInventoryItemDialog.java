/*
 * Lets the user pick a kind of custom inventory item from a spinner, then opens
 * InventoryItemActivity to create it. The allowed kinds arrive as fixed English keys in the
 * arguments. populateSpinner turns each known key into a localized label, the spinner listener
 * stores the chosen label in mType, and on create createCustomDTO maps that label back to a
 * DataTransferObject built by CustomDTOCreator. The localized label strings are what tie the two
 * mappings together. If no object is produced, a toast is shown and the dialog stays open;
 * otherwise the activity is started and the dialog closes.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.activities.InventoryItemActivity;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.util.CustomDTOCreator;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class CustomInventoryItemDialog extends BaseDialogFragment implements
        View.OnClickListener {

    private static final String TAG ="CustomInventoryItemDialog" ;


    /**
     * Selectors are keys such as "Electrodes" or "Buffers", and populateSpinner drops any key it
     * does not list. ionType is passed on unchanged as the EXTRA_ION_TYPE extra.
     */
    public static CustomInventoryItemDialog newInstance(String[] selectors, String ionType){
        CustomInventoryItemDialog frag = new CustomInventoryItemDialog();
        Bundle args = new Bundle();
        args.putSerializable("selectors", selectors);
        args.putString("ionType", ionType);
        frag.setArguments(args);
        return frag;
    }


    // UI
    private Dialog dialog;
    private Button mButtonCancel;
    private Button mButtonAction;
    private Spinner mSpinnerType;
    private Drawable mDrawableEditText;
    private TextWatcher mTextWatcher;
    private TextView mTVDialog;
    private TextView mTVDialog2;

    // Data
    private String[] mSelectors;
    private String mIonType;


    /**
     * Holds the localized label last chosen in the spinner, not the original selector key. It is
     * null until onItemSelected first runs.
     */
    private String mType;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are read here, when the dialog is created, rather than in newInstance.
        mSelectors = getArguments().getStringArray("selectors");
        mIonType = getArguments().getString("ionType");

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_custom_inventory_item);


        View tvTitle = dialog.findViewById(R.id.dialog_title);
        tvTitle.setVisibility(View.GONE);


        // Text
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.choose_type_of_item));
        mTVDialog2 = (TextView) dialog.findViewById(R.id.tvDialogText2);

        // Spinner
        mSpinnerType = (Spinner) dialog.findViewById(R.id.spinnerTypes);
        // The listener is attached before populateSpinner sets the adapter. A Spinner reports its
        // initial selection through this listener, which is how mType gets a value before the user
        // touches the spinner.
        mSpinnerType.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());


        // Button
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.create));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);


        // Must run after mSpinnerType is assigned, since it sets the adapter on that field.
        populateSpinner();

        // Set up dialog
        dialog.show();

        // Finish
        return dialog;
    }


    /**
     * No callback is used. The created item goes through startActivityForResult on the host
     * activity instead.
     */
    @Override
    public void setCallback(BaseCallback callbackListener) {
        // No callback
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
                handleCreateButtonClick();
                break;
            case R.id.btnCancel:
                // Cancel closes without creating anything. Create closes the dialog only when
                // handleCreateButtonClick builds an object.
                dismiss();
                break;
        }
    }

    private class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                int pos, long id) {
            mType = (String) parent.getItemAtPosition(pos);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }


    /**
     * Spinner entries keep the order of mSelectors. For example, {"Buffers", "Other", "Foo"} gives
     * two entries, the buffer label then the other label, with "Foo" left out. An empty or fully
     * unknown array gives an empty spinner.
     */
    private void populateSpinner(){
        // Prepare the elements to be put in spinner
        List<String> typesDTO = new ArrayList<String>();
        for(String s : mSelectors){
            if(s.equals("Electrodes")){
                typesDTO.add(getString(R.string.electrode));
            }else if(s.equals("Buffers")){
                typesDTO.add(getString(R.string.buffer));
            }else if(s.equals("Standards")){
                typesDTO.add(getString(R.string.standard));
            }else if(s.equals("Electrode Solutions")){
                typesDTO.add(getString(R.string.electrode_solution));
            }else if(s.equals("Zero solutions")){
                typesDTO.add(getString(R.string.zero_solution));
            }else if(s.equals("ORP solutions")){
                typesDTO.add(getString(R.string.orp_solution));
            }else if(s.equals("Other")){
                typesDTO.add(getString(R.string.other));
            }
        }

        // Put elements in spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, typesDTO);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerType.setAdapter(dataAdapter);

    }

    /**
     * Adds the extras first, then builds the object from mType. The activity starts only when that
     * object is non-null.
     */
    private void handleCreateButtonClick(){
        // call inventoryItemActivity with intent flag
        Intent intent = new Intent(getActivity(), InventoryItemActivity.class);
        // Marks the object passed to the activity as a new product.
        intent.putExtra("com.tordaro.blue.EXTRA_FLAG_NEW_PRODUCT", true);
        intent.putExtra("EXTRA_ION_TYPE", mIonType);
        // pack object with variables depending on spinner selection
        DataTransferObject itemDTO = createCustomDTO();
        // stick into bundle
        if(itemDTO != null){
            intent.putExtra("com.tordaro.blue.extra_object", itemDTO);
            // Started on the activity, not the fragment, so the result for request code 0 arrives
            // in the activity's onActivityResult.
            getActivity().startActivityForResult(intent, 0);
            dismiss();
        }
        // Show toast, not supported
        else{
            // The dialog stays open, so the user can choose a different type and try again.
            Toast.makeText(getActivity(), getString(R.string.error_custom_type_unsupported), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares against localized labels, so the strings here must match those used in
     * populateSpinner. A null mType throws here.
     */
    private DataTransferObject createCustomDTO(){
        // The branch order differs from populateSpinner. That does not matter, because each label
        // is matched by exact string equality.
        if(mType.equals(getString(R.string.electrode))){
            return CustomDTOCreator.createElectrode(getActivity());
        }else if(mType.equals(getString(R.string.buffer))){
            return CustomDTOCreator.createBuffer(getActivity());
        }else if(mType.equals(getString(R.string.standard))){
            return CustomDTOCreator.createStandard(getActivity());
        }else if(mType.equals(getString(R.string.electrode_solution))){
            return CustomDTOCreator.createElectrodeSolution(getActivity());
        }else if(mType.equals(getString(R.string.other))){
            return CustomDTOCreator.createOther(getActivity());
        }else if(mType.equals(getString(R.string.zero_solution))){
            return CustomDTOCreator.createZeroSolution(getActivity());
        }else if(mType.equals(getString(R.string.orp_solution))){
            return CustomDTOCreator.createORPSolution(getActivity());
        }else{
            ZLog.ERROR(TAG, "createCustomDTO(): type not supported");
            return null;
        }
    }

}
