/*
 * Edits the name or the notes of a JobReadingDTO, chosen by the property argument, writes the new
 * text into that object and hands the whole object to an EditReadingPropertyCallback. The title
 * and length cap depend on the property (50 characters for the name, 1000 for notes). An empty
 * name is rejected with a highlight and a toast, and the saved background comes back on the next
 * edit. A QR button opens QRActivity. Scanned text that comes back through onActivityResult, or is
 * given to onScanResult, is appended to the field, separated by ". " when the field already holds
 * text.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.activities.QRActivity;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

public class EditReadingPropertyDialog extends BaseDialogFragment implements
        View.OnClickListener {

    private static final String TAG ="EditReadingPropertyDialog" ;

    /**
     * The dto is read back from the arguments in onCreateDialog. The instance read there is the
     * one that is changed and passed to saveReading.
     */
    public static EditReadingPropertyDialog newInstance(EditReadingPropertyCallback listener, JobReadingDTO dto, int property){
        EditReadingPropertyDialog frag = new EditReadingPropertyDialog();
        frag.setCallback(listener);

        Bundle args = new Bundle();
        args.putSerializable("dto", dto);
        args.putInt("property", property);
        frag.setArguments(args);

        return frag;
    }

    // UI
    private Dialog dialog;
    private Button mButtonCancel;
    private Button mButtonAction;
    private EditText mETProperty;
    private Drawable mDrawableEditText;
    private TextWatcher mTextWatcher;
    private TextView mTVDialog;
    private ImageButton mIBQR;

    // Data
    private JobReadingDTO mJobReadingDTO;
    private EditReadingPropertyCallback mListener;
    public int mProperty;
    public static int PROPERTY_NAME = 0;
    public static int PROPERTY_NOTES = 1;
    public int mMaxChars = 50;


    @Override
    public void setCallback(BaseCallback callbackListener) {
        mListener = (EditReadingPropertyCallback) callbackListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        String text = "";
        String title = "";
        // Get passed values
        mJobReadingDTO = (JobReadingDTO) getArguments().getSerializable("dto");
        mProperty = getArguments().getInt("property");
        // The starting text comes from the matching DTO field. For any other property, text stays
        // "", so the field starts empty.
        if(mProperty == PROPERTY_NAME){
            mMaxChars = 50;
            text = mJobReadingDTO.name;
            title = "Edit reading name";
        }else if(mProperty == PROPERTY_NOTES){
            mMaxChars = 1000;
            text = mJobReadingDTO.notes;
            title = "Edit reading notes";
        }

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_edit_property);

        View tvDialogTitle = dialog.findViewById(R.id.dialog_title);
        tvDialogTitle.setVisibility(View.GONE);

        // Edit text
        mETProperty = (EditText) dialog.findViewById(R.id.etProperty);
        mETProperty.setText(text);
        // Applied after setText, so a stored value longer than the cap is shown in full. Later
        // edits and setText calls are limited to the cap.
        mETProperty.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxChars)}); // set max char length
        mETProperty.setFocusable(true);
        mETProperty.setSelectAllOnFocus(true);
        mETProperty.requestFocus();

        // Handle highlighting of wrong entries
        mDrawableEditText = mETProperty.getBackground(); // save drawable
        mTextWatcher = new TextWatcher(){ // listens for text changes
            public void  afterTextChanged(Editable s){}
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s,int start, int before, int count){
                // Restoring the saved background on each change removes the highlight left by a
                // failed save.
                mETProperty.setBackground(mDrawableEditText); // remove red if red
            }
        };
        mETProperty.addTextChangedListener(mTextWatcher);


        // Title & text
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(title);

        // Button
        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.save));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

        mIBQR = (ImageButton) dialog.findViewById(R.id.ibQR);
        // Shown and wired to this dialog's onClick, which opens QRActivity.
        mIBQR.setVisibility(View.VISIBLE);
        mIBQR.setOnClickListener(this);

        // Set up dialog
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        // Finish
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
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnAction:
                // Check if entered value valid
                if(valid(mETProperty.getText().toString().trim())){
                    // Save according to property
                    if(mProperty == PROPERTY_NAME){
                        mJobReadingDTO.name = mETProperty.getText().toString();
                    }
                    if(mProperty == PROPERTY_NOTES){
                        mJobReadingDTO.notes = mETProperty.getText().toString();
                    }
                    // Called after at most one field is updated. If the property matches neither
                    // constant, the DTO is saved unchanged.
                    mListener.saveReading(mJobReadingDTO);
                    dismiss();
                }
                break;
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.ibQR:
                showQRActivity();
                break;
        }
    }




    /**
     *
     * @return
     * false if editing the name and it is empty
     * true otherwise
     */
    private boolean valid(String s){
        if(this.mProperty == PROPERTY_NAME && s.equals("")){
            highlightEditText(mETProperty);
            Toast.makeText(getActivity(), "ERROR - name is empty", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;

    }


    public interface EditReadingPropertyCallback extends BaseDialogFragment.BaseCallback {
        public void saveReading(JobReadingDTO j);
    }



    private void showQRActivity(){

        Intent intent = new Intent(getActivity(), QRActivity.class);
        // Request code 30 is the value onActivityResult checks before it reads the scan.
        startActivityForResult(intent,
                30);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data){
        super.onActivityResult(reqCode, resultCode, data);
        ZLog.DEBUG(TAG, "QR: onActivityResult. data = " + data + ", reqCode = " + reqCode + ", resultCode = " + resultCode + ", success? = " + (resultCode == 1));

        // Check if activity scan or error
        if (resultCode == 1) { // success

            if(reqCode == 30){
                // In this branch data is used without a null check.
                String value = data.getStringExtra(
                        "com.tordaro.blue.EXTRA_QR_DATA");
                String prev = mETProperty.getText().toString();
                String newValue;
                if (prev.length() > 0) {
                    // For example, a field holding "Tank A" and a scan of "X12" gives "Tank A.
                    // X12".
                    newValue = prev + ". " + value;
                } else {
                    newValue = value;
                }
                // setText passes through the length filter, so combined text past the cap is cut
                // off at the cap. It also fires the TextWatcher, which clears any highlight.
                mETProperty.setText(newValue);
            }else{
                ZLog.INFO(TAG, "QR: onActivityResult. Unsuccessful");
            }
        }
    }

    /**
     * Applies the same append rule for callers that deliver scan text directly. It relies on
     * mETProperty, so it must only be called after onCreateDialog has run.
     */
    public void onScanResult(String data) {
        // Save information from QR
        ZLog.DEBUG(TAG, "onScanResult - data = " + data);
        String prev = mETProperty.getText().toString();
        String newValue;
        if (prev.length() > 0) {
            newValue = prev + ". " + data;
        } else {
            newValue = data;
        }
        mETProperty.setText(newValue);
    }




}
