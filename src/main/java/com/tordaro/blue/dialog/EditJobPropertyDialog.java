/*
 * Edits one text property of a job, either its name or its notes, chosen by the property argument,
 * and passes the result to an EditJobPropertyCallback. onCreateDialog sets the title and a length
 * cap from the property (50 characters for the name, 1000 for notes), fills the field with the
 * given text and shows the keyboard. On save, valid rejects an empty name by highlighting the
 * field and showing a toast, and the TextWatcher restores the saved background on the next edit.
 * Notes may be empty, and only a valid save or a cancel closes the dialog.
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
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.util.MessageListener;

public class EditJobPropertyDialog extends BaseDialogFragment implements
        View.OnClickListener {

    private static final String TAG ="EditJobPropertyDialog" ;

    /**
     * property is compared with PROPERTY_NAME and PROPERTY_NOTES. Any other value leaves the title
     * empty and the cap at 50, and saving then calls neither callback method but still dismisses.
     */
    public static EditJobPropertyDialog newInstance(EditJobPropertyCallback listener, String text, int property){
        EditJobPropertyDialog frag = new EditJobPropertyDialog();
        frag.setCallback(listener);

        Bundle args = new Bundle();
        args.putString("text", text);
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

    // Data
    private String mText;
    private EditJobPropertyCallback mListener;
    public int mProperty;
    /**
     * Compared by value with mProperty. The values 0 and 1 are what callers pass as the property
     * argument.
     */
    public static int PROPERTY_NAME = 0;
    public static int PROPERTY_NOTES = 1;
    /**
     * The default of 50 stays when the property matches neither constant.
     */
    public int mMaxChars = 50;


    @Override
    public void setCallback(BaseCallback callbackListener) {
        mListener = (EditJobPropertyCallback) callbackListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        String text = "";
        String title = "";
        // Get passed values
        mText = getArguments().getString("text");
        mProperty = getArguments().getInt("property");
        if(mProperty == PROPERTY_NAME){
            mMaxChars = 50;
            title = "Edit job name";
        }else if(mProperty == PROPERTY_NOTES){
            mMaxChars = 1000;
            title = "Edit job notes";
        }
        text = mText;

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_edit_property);

        View tvDialogTitle = dialog.findViewById(R.id.dialog_title);
        tvDialogTitle.setVisibility(View.GONE);

        // Edit text
        mETProperty = (EditText) dialog.findViewById(R.id.etProperty);
        mETProperty.setText(text);
        // Set after setText, so an initial text longer than the cap is kept as given. The cap
        // applies to later typing and pasting.
        mETProperty.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxChars)}); // set max char length
        mETProperty.setFocusable(true);
        // Selecting everything on focus means the first keystroke replaces the current value.
        mETProperty.setSelectAllOnFocus(true);
        mETProperty.requestFocus();

        // Handle highlighting of wrong entries
        mDrawableEditText = mETProperty.getBackground(); // save drawable
        mTextWatcher = new TextWatcher(){ // listens for text changes
            public void  afterTextChanged(Editable s){}
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s,int start, int before, int count){
                // Runs on every change, so any edit after a failed save clears the highlight.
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
                        mListener.saveJobName(mETProperty.getText().toString());
                    }
                    // Two separate ifs. The constants differ, so at most one of them matches.
                    if(mProperty == PROPERTY_NOTES){
                        mListener.saveJobNotes(mETProperty.getText().toString());
                    }
                    dismiss();
                }
                break;
            case R.id.btnCancel:
                dismiss();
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
        // Only the name is checked. For example, an empty string with PROPERTY_NOTES returns true,
        // and the notes are saved as empty.
        if(this.mProperty == PROPERTY_NAME && s.equals("")){
            highlightEditText(mETProperty);
            Toast.makeText(getActivity(), "ERROR - name is empty", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;

    }


    public interface EditJobPropertyCallback extends BaseDialogFragment.BaseCallback {
        public void saveJobName(String name);
        public void saveJobNotes(String notes);
    }





}
