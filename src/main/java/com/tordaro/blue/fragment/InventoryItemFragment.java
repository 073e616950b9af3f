/*
 * Provides the shared form logic for creating or editing an inventory product, with subclasses
 * supplying product-specific data through the abstract hooks. onViewSetup wires the Save, Cancel
 * and Retire buttons and the title. The protected setup methods reveal and wire the optional rows,
 * and the fields they initialise stay null otherwise, so the matching update and read methods need
 * that setup to have run first. On Save, the core fields are validated before the subclass's own
 * checks, and the object returned by updateDTOWithNewData goes back to the activity as an Intent
 * extra. The form also handles calendar and retire dialogs, downloads CofA and MSDS PDFs for
 * viewing, and turns a 20-row temperature compensation grid into a sorted two-line string.
 */
package com.tordaro.blue.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.dialog.CalendarDialog;
import com.tordaro.blue.dialog.RetireProductDialog;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.PDFUtils;
import com.tordaro.blue.util.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Abstract common functionality for the Inventory Item fragment
 */
public abstract class InventoryItemFragment
        extends BaseFragment
        implements View.OnClickListener, CalendarDialog.CalendarCallback, AdapterView.OnItemSelectedListener, RetireProductDialog.RetireProductDialogCallback
{
    private static final String TAG = "BaseFragment";
    protected static final String DTO_BUNDLE_KEY = "dto_bundle_key";
    /**
     * Argument keys read from getArguments() in onViewSetup; the new-product flag decides whether
     * Retire is offered, and the ion type key optionally restricts the ion type spinner to one
     * entry.
     */
    protected static final String IS_NEW_PRODUCT_BUNDLE_KEY = "is_new_product_bundle_key";
    protected static final String ION_TYPE_BUNDLE_KEY = "ion_type_bundle_key";
    /**
     * Anchored pattern allowing only ASCII letters, digits, underscore, space and hyphen, 0 to 100
     * characters; for example "Lot_7 A-2" matches while "Lot#7" or an accented letter fails, and
     * the empty string also matches because of the zero lower bound.
     */
    protected final String ALPHANUMERIC_PATTERN = "^[A-Za-z0-9_ -]{0,100}$";
    /**
     * Maximum characters for the lifetime field, so with digits alone the largest value that can
     * be typed is 99999.
     */
    private int VALIDATION_MAX_CHARS_LIFETIME = 5;
    // one week
    public static final long EXPIRY_WARNING_PERIOD_MILLISECONDS = 604800000L;

    /**
     * Set once per view setup from the arguments; true hides and disables the Retire button so a
     * product not yet saved cannot be retired.
     */
    private boolean mIsNewProduct;
    /**
     * When non-null, updateIonTypeSpinner offers only this value instead of the subclass's list of
     * available ion types.
     */
    private String mIonTypeFilter;
    private Button mBtnFinish;
    private Button mBtnCancel;
    private Button mBtnRetire;
    private Button mBtnCofA;
    private Button mBtnMSDS;
    private Button birthButton;
    private Button expiryButton;
    private TextWatcher mTextWatcher;
    private TextWatcher mTextWatcherBatchNumber;
    private TextView mTVTitle;
    private TextView mTVBirthLabel;
    private TextView mTVExpiryLabel;
    /**
     * The field most recently flagged by showErrorWithToast; the shared text watcher restores its
     * background on the next edit of a watched field.
     */
    private EditText mEditTextInvalid;
    /**
     * Background captured from the display name field in setupDisplayNameRow and reused to undo
     * the highlight colour on whichever field was flagged invalid.
     */
    private Drawable mDrawableEditText;
    private ProgressBar mProgressCofA;
    private ProgressBar mProgressMSDS;

    protected EditText mETCategory;           // Category for the product
    protected EditText mETSubCategory;        // Sub-category for the product
    protected EditText mETDisplayName;        // Display name for the product
    protected EditText mETDescription;        // Description of the product
    protected EditText mETProductNotes;       // User-entered notes in relation to the product
    protected EditText mETProductExpiresIn;   // User-entered lifetime of product once in use
    protected EditText mETManufacturer;       // Manufacturer for the product
    protected EditText mETBatchNumber;        // Batch number for the product
    private Spinner mSpinnerIonTypes;         // Dropdown of ion types
    private Spinner mSpinnerUnits;            // Dropdown of units

    private TextView mTemperatureLabel;
    private TextView mStrengthPerUnitLabel;

    protected EditText mTemperatureEditText;
    protected EditText mStrengthPerUnitEditText;
    protected TableLayout mTblTemperatureCompensation;

    /**
     * The temperature and value cells of the compensation grid pair up by number (row N is
     * mETTemperatureN with mETValueN); they are looked up in setupTemperatureCompensationTable and
     * remain null until it runs.
     */
    private EditText mETTemperature1;
    private EditText mETTemperature2;
    private EditText mETTemperature3;
    private EditText mETTemperature4;
    private EditText mETTemperature5;
    private EditText mETTemperature6;
    private EditText mETTemperature7;
    private EditText mETTemperature8;
    private EditText mETTemperature9;
    private EditText mETTemperature10;
    private EditText mETTemperature11;
    private EditText mETTemperature12;
    private EditText mETTemperature13;
    private EditText mETTemperature14;
    private EditText mETTemperature15;
    private EditText mETTemperature16;
    private EditText mETTemperature17;
    private EditText mETTemperature18;
    private EditText mETTemperature19;
    private EditText mETTemperature20;

    private EditText mETValue1;
    private EditText mETValue2;
    private EditText mETValue3;
    private EditText mETValue4;
    private EditText mETValue5;
    private EditText mETValue6;
    private EditText mETValue7;
    private EditText mETValue8;
    private EditText mETValue9;
    private EditText mETValue10;
    private EditText mETValue11;
    private EditText mETValue12;
    private EditText mETValue13;
    private EditText mETValue14;
    private EditText mETValue15;
    private EditText mETValue16;
    private EditText mETValue17;
    private EditText mETValue18;
    private EditText mETValue19;
    private EditText mETValue20;
    protected EditText mETExpectedSlope;

    /**
     * The tag is passed to BaseFragment together with the shared inventory item layout, so every
     * subclass inflates the same screen and reveals only the rows it needs.
     */
    public InventoryItemFragment(String tag)
    {
        super(tag, R.layout.fragment_inventory_item);
    }

    /*
    Implementation of 'Template Method' pattern
     */
    @Override
    @CallSuper
    public void onViewSetup()
    {
        ZLog.INFO(TAG, "onViewSetup()");

        // getArguments() must have been supplied with these keys; a missing boolean reads as
        // false, so the product is then treated as existing and Retire is shown.
        mIsNewProduct = getArguments().getBoolean(IS_NEW_PRODUCT_BUNDLE_KEY);
        mIonTypeFilter = getArguments().getString(ION_TYPE_BUNDLE_KEY);

        // The buttons must be looked up before updateSaveButton runs at the end, since it
        // dereferences mBtnFinish, and mIsNewProduct must already be set for setupRetireButton.
        setupSaveButton();
        setupCancelButton();
        setupRetireButton();
        setupTitleRow();
        // Save starts disabled until GlobalPreferences reports ready; the message listener's
        // onGlobalPreferencesUpdated calls this again later to enable it.
        updateSaveButton();
    }

    @Override
    public void setDialogListeners(Bundle bundle)
    {
        super.setDialogListeners(bundle);

        // Re-registers this fragment, which implements both the retire and calendar callback
        // interfaces, under the same tag strings that showDialogRetireProduct and
        // showCalendarDialog use, so dialogs restored after recreation report back here.
        TordaroHelper.setListenerOnDialog(getActivity(), bundle, "com.tordaro.blue.DIALOG_RETIRE_PRODUCT", this);
        TordaroHelper.setListenerOnDialog(getActivity(), bundle, "com.tordaro.blue.DIALOG_CALENDAR", this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The tags saved here must match those passed to setListenerOnDialog and
        // TordaroHelper.showDialog, or a dialog restored after recreation would lose its listener.
        TordaroHelper.saveDialogStatus(getActivity(), bundle, "com.tordaro.blue.DIALOG_CALENDAR");
        TordaroHelper.saveDialogStatus(getActivity(), bundle, "com.tordaro.blue.DIALOG_RETIRE_PRODUCT");
    }

    @Override
    public void refreshProduct()
    {
        ZLog.WARNING(TAG, "refreshProduct(): this is not doing anything!");
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnAction:                    // save
                handleSaveButtonClick();
                break;

            case R.id.btnCancel:
                handleCancelButtonClick();
                break;

            case R.id.btnRetire:
                handleRetireButtonClick();
                break;

            case R.id.btnMSDS:
                handleMSDSButtonClick();
                break;

            // Both date buttons open the same calendar dialog; the clicked button's view id is
            // passed in as the dialog id and comes back unchanged in onDatePicked to tell the two
            // apart.
            case R.id.btnProductBirth:
            case R.id.btnProductExpiry:
                showCalendarDialog(view.getId());
                break;

            case R.id.btnCofA:
                handleCofAButtonClick();
                break;
        }
    }

    /*
    Implementation of 'CalendarDialog.CalendarCallback' interface
     */
    @Override
    public void onDatePicked(int dialogId, Date date)
    {
        // dialogId is the view id that showCalendarDialog gave the dialog, so comparing it with
        // each button's id routes the date to the birth or the expiry handler; any other id is
        // ignored.
        if (dialogId == birthButton.getId())
        {
            handleOnBirthDateSelected(date);
        }
        else if (dialogId == expiryButton.getId())
        {
            handleOnExpiryDateSelected(date);
        }
    }

    /*
    Implementation of 'AdapterView.OnItemSelectedListener' interface
     */
    @Override
    @CallSuper
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Both spinners share this listener, so the parent's view id decides which handler runs; a
        // new ion type selection rebuilds the units spinner through handleIonTypeItemClick by
        // default.
        if (parent.getId() == R.id.spinnerIonTypes)
        {
            handleIonTypeItemClick();
        }
        else if (parent.getId() == R.id.spinnerUnits)
        {
            handleUnitsItemClick();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // ignore
    }

    @Override
    @CallSuper
    public MessageListener getMessageListener()
    {
        // Built on mContext each time it is requested; only the global-preferences event does
        // work, re-evaluating the Save button and then calling the subclass hook so it can refresh
        // fields whose display depends on those preferences, such as the date buttons.
        return new MessageListener(mContext)
        {
            @Override
            public void onUserServiceUpdated()
            {
                // do nothing
            }

            @Override
            public void onGlobalPreferencesUpdated()
            {
                // Enable/disable the Save button depending on whether global prefs are ready
                updateSaveButton();

                // Notify child to do specific functionality
                InventoryItemFragment.this.onGlobalPreferencesUpdated();
            }
        };
    }

    // ------------------------- protected Methods (with default implementation) -------------------------
    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void handleIonTypeItemClick()
    {
        // update units spinner
        updateUnitsSpinner(null);
    }

    /**
     * Hook for subclasses that react to a new unit choice; the base class leaves the form
     * unchanged.
     */
    protected void handleUnitsItemClick()
    {
        // no default behaviour
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupDisplayNameRow()
    {
        // edit text (Display Name)
        mETDisplayName = mView.findViewById(R.id.etDisplayName);
        // The only field wired to the shared watcher, so typing here restores the normal
        // background of whichever field was last flagged invalid.
        mETDisplayName.addTextChangedListener(getTextWatcher());
        mETDisplayName.setSelectAllOnFocus(true);
        // Display names are capped at 50 characters by the input filter; isCoreDataValid
        // separately rejects an empty name.
        mETDisplayName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

        // Saved before any highlight is applied, so this is the original background that the text
        // watcher puts back on flagged fields.
        mDrawableEditText = mETDisplayName.getBackground();
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupNotesRow()
    {
        // Show notes entry layout
        LinearLayout layout = mView.findViewById(R.id.notesLayout);
        // The notes layout is revealed only when a subclass calls this method; otherwise
        // mETProductNotes stays null and getEnteredNotes, called on every Save, would dereference
        // null.
        layout.setVisibility(View.VISIBLE);

        // edit text (Notes)
        mETProductNotes = layout.findViewById(R.id.etProductNotes);
        mETProductNotes.setFocusable(true);
        mETProductNotes.setSelectAllOnFocus(true);
        // Notes are limited to 300 characters by the input filter, matching the description limit.
        mETProductNotes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupCategoryRow()
    {
        // edit text (Category)
        mETCategory = mView.findViewById(R.id.etProductCategory);
        // Category is display-only here, filled through updateCategory; isCoreDataValid still
        // checks its text for custom items.
        mETCategory.setFocusable(false);
        mETCategory.setEnabled(false);
        mETCategory.setClickable(false);
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //   but gives the subclass the option to enable/disable the functionality
    //                         -------------------------
    protected void setupDescriptionRow()
    {
        mETDescription = mView.findViewById(R.id.etProductDescription);
        // The subclass flag drives focusable, enabled and clickable together, so a disabled
        // description cannot be edited or receive focus at all.
        mETDescription.setFocusable(isDescriptionEnabled());
        mETDescription.setSelectAllOnFocus(true);
        mETDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        mETDescription.setEnabled(isDescriptionEnabled());
        mETDescription.setClickable(isDescriptionEnabled());
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupBirthDateRow()
    {
        // button (Birth)
        birthButton = mView.findViewById(R.id.btnProductBirth);
        birthButton.setOnClickListener(this);
        // Whether the manufacture date can be changed is left to the subclass; the click listener
        // is always attached, but a disabled button does not receive clicks.
        birthButton.setEnabled(isBirthButtonEnabled());
        birthButton.setClickable(isBirthButtonEnabled());

        // label (Birth)
        mTVBirthLabel =  mView.findViewById(R.id.tvProductBirthLabel);
        // The label text comes from the subclass, so each product type can word the birth date
        // differently.
        mTVBirthLabel.setText(getBirthLabelText());           // overriddable
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupExpiryDateRow()
    {
        // Show expiry date layout
        RelativeLayout layout = mView.findViewById(R.id.expiryLayout);
        layout.setVisibility(View.VISIBLE);

        // button (Expiry)
        expiryButton = layout.findViewById(R.id.btnProductExpiry);
        // Unlike the birth button, the expiry button is never disabled here, so whenever this row
        // is shown the expiry date can always be picked.
        expiryButton.setOnClickListener(this);

        // label (Expiry)
        mTVExpiryLabel =  layout.findViewById(R.id.tvProductExpiryLabel);
    }

    private void setupExpiresInRow()
    {
        // edit text (Expires in)
        mETProductExpiresIn = mView.findViewById(R.id.etProductExpiresIn);
        // Limits the lifetime entry to VALIDATION_MAX_CHARS_LIFETIME characters; updateExpiresIn
        // writes values into this same field.
        mETProductExpiresIn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(VALIDATION_MAX_CHARS_LIFETIME)});
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupManufacturer()
    {
        // Show manufacturer entry layout
        RelativeLayout layout = mView.findViewById(R.id.manufacturerLayout);
        layout.setVisibility(View.VISIBLE);

        // edit text (Manufacturer)
        mETManufacturer = layout.findViewById(R.id.etProductManufacturer);
        mETManufacturer.setFocusable(true);
        mETManufacturer.setSelectAllOnFocus(true);
        mETManufacturer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupBatchNumberRow()
    {
        // Show batch number entry layout
        RelativeLayout layout = mView.findViewById(R.id.batchNumberLayout);
        layout.setVisibility(View.VISIBLE);

        // edit text (Batch Number)
        mETBatchNumber = layout.findViewById(R.id.etBatchNumber);
        // The watcher only changes the CofA button's label as the batch field empties or fills;
        // the button stays clickable, and handleCofAButtonClick checks the length again itself.
        mTextWatcherBatchNumber = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // An empty field shows the "enter batch number" label.
                if (s.length() < 1)
                {
                    disableButtonCofA();
                }
                else
                {
                    enableButtonCofA();
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };
        mETBatchNumber.addTextChangedListener(mTextWatcherBatchNumber);
        mETBatchNumber.setFocusable(true);
        mETBatchNumber.setSelectAllOnFocus(true);
        mETBatchNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        // isBatchNumberEnabled returns false by default, so the batch number is read-only unless a
        // subclass overrides it.
        mETBatchNumber.setEnabled(isBatchNumberEnabled());
        mETBatchNumber.setClickable(isBatchNumberEnabled());

        // button (CofA)
        mProgressCofA = layout.findViewById(R.id.progCofA);
        mBtnCofA = layout.findViewById(R.id.btnCofA);
        // The progress bar and the button come from the same layout; the download callbacks in
        // handleCofAButtonClick hide the bar again.
        mBtnCofA.setOnClickListener(this);
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupMSDSButtonRow()
    {
        // Show MSDS layout
        RelativeLayout layout = mView.findViewById(R.id.msdsLayout);
        layout.setVisibility(View.VISIBLE);

        // button (MSDS)
        mProgressMSDS = layout.findViewById(R.id.progMSDS);
        // The progress bar is found under the MSDS layout while the button is looked up from the
        // whole view; handleMSDSButtonClick uses both.
        mBtnMSDS = mView.findViewById(R.id.btnMSDS);
        mBtnMSDS.setOnClickListener(this);
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupSubCategoryRow()
    {
        // Show sub-category entry layout
        RelativeLayout layout = mView.findViewById(R.id.subCategoryLayout);
        layout.setVisibility(View.VISIBLE);

        // edit text (Sub-category)
        mETSubCategory = layout.findViewById(R.id.etProductSubCategory);
        // The sub-category is never focusable whatever the subclass returns; the subclass flag
        // controls only the enabled and clickable states.
        mETSubCategory.setFocusable(false);
        mETSubCategory.setEnabled(isSubCategoryEnabled());
        mETSubCategory.setClickable(isSubCategoryEnabled());
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //   but gives the subclass the option to enable/disable the functionality
    //                         -------------------------
    protected void setupIonTypeSpinnerRow()
    {
        // Show ion type layout (spinner)
        RelativeLayout layout = mView.findViewById(R.id.ionTypeSpinnerLayout);
        layout.setVisibility(View.VISIBLE);

        mSpinnerIonTypes = mView.findViewById(R.id.spinnerIonTypes);
        mSpinnerIonTypes.setOnItemSelectedListener(this);
        // Registering this fragment as the listener means both user selections and programmatic
        // ones made by updateIonTypeSpinner reach onItemSelected.
        mSpinnerIonTypes.setEnabled(isIonTypeSpinnerEnabled());
        mSpinnerIonTypes.setClickable(isIonTypeSpinnerEnabled());
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupUnitsSpinnerRow()
    {
        // Show units (spinner)
        RelativeLayout layout = mView.findViewById(R.id.unitsSpinnerLayout);
        layout.setVisibility(View.VISIBLE);

        mSpinnerUnits = mView.findViewById(R.id.spinnerUnits);
        // Until this runs mSpinnerUnits is null, which updateUnitsSpinner checks for, while
        // getSelectedUnits and getEnteredUnits do not.
        mSpinnerUnits.setOnItemSelectedListener(this);
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupExpectedSlope()
    {
        // Expected slope layout
        RelativeLayout layout = mView.findViewById(R.id.expectedSlopeLayout);
        // This only finds and enables the field; whether the layout is visible is decided later by
        // updateExpectedSlope from the selected ion type.
        mETExpectedSlope = layout.findViewById(R.id.expectedSlopeEditText);
        mETExpectedSlope.setEnabled(true);
        mETExpectedSlope.setClickable(true);
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupTemperatureRow(boolean isEnabled)
    {
        // Show temperature layout
        RelativeLayout layout = mView.findViewById(R.id.temperatureLayout);
        layout.setVisibility(View.VISIBLE);

        mTemperatureEditText = layout.findViewById(R.id.temperatureEditText);
        // The caller decides editability, unlike the strength-per-unit and compensation fields,
        // which follow isCustom().
        mTemperatureEditText.setEnabled(isEnabled);
        mTemperatureEditText.setClickable(isEnabled);

        mTemperatureLabel = layout.findViewById(R.id.temperatureLabel);
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupStrengthPerUnitsRow()
    {
        // Show strength per unit layout
        RelativeLayout layout = mView.findViewById(R.id.strengthPerUnitLayout);
        layout.setVisibility(View.VISIBLE);

        mStrengthPerUnitEditText = layout.findViewById(R.id.strengthPerUnitEditText);
        // Strength per unit is editable only for custom items; for other items it is just
        // displayed.
        mStrengthPerUnitEditText.setEnabled(isCustom());
        mStrengthPerUnitEditText.setClickable(isCustom());

        mStrengthPerUnitLabel =  layout.findViewById(R.id.strengthPerUnitLabel);
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void setupTemperatureCompensationTable()
    {
        // Show temperature compensation layout
        LinearLayout layout = mView.findViewById(R.id.temperatureCompensationLayout);
        layout.setVisibility(View.VISIBLE);

        // set up table elements
        mTblTemperatureCompensation = layout.findViewById(R.id.tblTemperatureCompensation);

        // Each cell is looked up within the table layout; the rest of this class reads these 40
        // fields directly, so they must be assigned before any compensation method runs.
        mETTemperature1 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature1);
        mETTemperature2 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature2);
        mETTemperature3 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature3);
        mETTemperature4 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature4);
        mETTemperature5 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature5);
        mETTemperature6 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature6);
        mETTemperature7 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature7);
        mETTemperature8 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature8);
        mETTemperature9 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature9);
        mETTemperature10 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature10);
        mETTemperature11 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature11);
        mETTemperature12 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature12);
        mETTemperature13 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature13);
        mETTemperature14 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature14);
        mETTemperature15 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature15);
        mETTemperature16 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature16);
        mETTemperature17 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature17);
        mETTemperature18 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature18);
        mETTemperature19 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature19);
        mETTemperature20 = mTblTemperatureCompensation.findViewById(R.id.etCompensationTemperature20);

        mETValue1 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue1);
        mETValue2 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue2);
        mETValue3 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue3);
        mETValue4 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue4);
        mETValue5 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue5);
        mETValue6 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue6);
        mETValue7 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue7);
        mETValue8 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue8);
        mETValue9 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue9);
        mETValue10 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue10);
        mETValue11 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue11);
        mETValue12 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue12);
        mETValue13 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue13);
        mETValue14 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue14);
        mETValue15 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue15);
        mETValue16 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue16);
        mETValue17 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue17);
        mETValue18 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue18);
        mETValue19 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue19);
        mETValue20 = mTblTemperatureCompensation.findViewById(R.id.etCompensationValue20);

        // For custom items every cell can be edited; otherwise all 40 cells are disabled and only
        // show values written by updateTemperatureCompensationTable.
        boolean collapsable = isCustom();

        mETTemperature1.setEnabled(collapsable);
        mETTemperature2.setEnabled(collapsable);
        mETTemperature3.setEnabled(collapsable);
        mETTemperature4.setEnabled(collapsable);
        mETTemperature5.setEnabled(collapsable);
        mETTemperature6.setEnabled(collapsable);
        mETTemperature7.setEnabled(collapsable);
        mETTemperature8.setEnabled(collapsable);
        mETTemperature9.setEnabled(collapsable);
        mETTemperature10.setEnabled(collapsable);
        mETTemperature11.setEnabled(collapsable);
        mETTemperature12.setEnabled(collapsable);
        mETTemperature13.setEnabled(collapsable);
        mETTemperature14.setEnabled(collapsable);
        mETTemperature15.setEnabled(collapsable);
        mETTemperature16.setEnabled(collapsable);
        mETTemperature17.setEnabled(collapsable);
        mETTemperature18.setEnabled(collapsable);
        mETTemperature19.setEnabled(collapsable);
        mETTemperature20.setEnabled(collapsable);

        mETValue1.setEnabled(collapsable);
        mETValue2.setEnabled(collapsable);
        mETValue3.setEnabled(collapsable);
        mETValue4.setEnabled(collapsable);
        mETValue5.setEnabled(collapsable);
        mETValue6.setEnabled(collapsable);
        mETValue7.setEnabled(collapsable);
        mETValue8.setEnabled(collapsable);
        mETValue9.setEnabled(collapsable);
        mETValue10.setEnabled(collapsable);
        mETValue11.setEnabled(collapsable);
        mETValue12.setEnabled(collapsable);
        mETValue13.setEnabled(collapsable);
        mETValue14.setEnabled(collapsable);
        mETValue15.setEnabled(collapsable);
        mETValue16.setEnabled(collapsable);
        mETValue17.setEnabled(collapsable);
        mETValue18.setEnabled(collapsable);
        mETValue19.setEnabled(collapsable);
        mETValue20.setEnabled(collapsable);
    }

    protected void updateTitle(String tvTitle)
    {
        // mTVTitle is assigned in setupTitleRow during onViewSetup, so this works only after the
        // base view setup has run.
        mTVTitle.setText(tvTitle);
    }

    protected void updateDisplayName(String displayName)
    {
        mETDisplayName.setText(displayName);
    }

    protected void updateBirthDate(Date date)
    {
        // update the birth date button text to the entered birth date (thus allowing the user to see what they've entered)
        if (GlobalPreferences.getInstance().isReady())
        {
            // Until global preferences are ready the button shows "-" instead of a date;
            // onGlobalPreferencesUpdated gives the subclass a chance to call this again once they
            // are.
            birthButton.setText(TordaroHelper.convertToDateString(date));
        }
        else
        {
            birthButton.setText("-");
        }
    }

    protected void updateExpiryDate(Date date)
    {
        // update the expiry date button text to the entered expiry date (thus allowing the user to see what they've entered)
        if (GlobalPreferences.getInstance().isReady())
        {
            expiryButton.setText(TordaroHelper.convertToDateString(date));
        }
        else
        {
            expiryButton.setText("-");
        }
    }

    /**
     * The lifetime is unboxed to int, so callers must pass a non-null value; the text must also
     * fit the five-character filter on this field.
     */
    protected void updateExpiresIn(Integer lifetime)
    {
        // update the edit text
        mETProductExpiresIn.setText(Integer.toString(lifetime));
    }

    protected void updateBatch(String batchNumber)
    {
        // update the edit text
        mETBatchNumber.setText(batchNumber);
    }

    protected void updateIonTypeSpinner(String defaultSelection)
    {
        // The list is rebuilt from scratch on each call and handed to a new adapter, replacing
        // whatever entries the spinner showed before.
        List<String> listAvailableIonTypes = new ArrayList<>();

        // With a filter there is exactly one entry, so any non-empty default selection other than
        // the filter value (ignoring case) ends in the exception below.
        if (mIonTypeFilter != null)
        {
            // If there's an ion type filter present, the user is only permitted to see or edit products matching this filter
            listAvailableIonTypes.add(mIonTypeFilter);
        }
        else
        {
            // User is able to add any ion type
            listAvailableIonTypes = getAvailableIonTypes();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, listAvailableIonTypes);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerIonTypes.setAdapter(adapter);

        // A null or empty default selects the first entry, index 0.
        if (defaultSelection == null || defaultSelection.equals(""))
        {
            mSpinnerIonTypes.setSelection(0);
        }
        else
        {
            // Loop through using getItemAtPosition() and use the is equal to compare method to compare Strings
            Integer position = null;

            // Items are compared case-insensitively and the first match wins; for example, with
            // the entries ["A", "Bb"] a default of "bb" gives position 1.
            for(int index = 0; index < mSpinnerIonTypes.getCount(); index++)
            {
                String currentIonType = mSpinnerIonTypes.getItemAtPosition(index).toString();

                if (defaultSelection.equalsIgnoreCase(currentIonType))
                {
                    position = index;
                    ZLog.DEBUG(TAG, "updateIonTypeSpinner(): " + defaultSelection + " found in list!");
                    break;
                }
                else
                {
                    ZLog.DEBUG(TAG, "updateIonTypeSpinner(): listItem = " + currentIonType + " (not equal to " + defaultSelection + ")");
                }
            }

            if (position != null)
            {
                mSpinnerIonTypes.setSelection(position);
            }
            else
            {
                // NotImplementedException is unchecked, so an unknown default propagates to the
                // caller instead of leaving the spinner unselected.
                throw new NotImplementedException("updateIonTypeSpinner(): ion type of '" + defaultSelection + "' not currently supported");
            }
        }
    }

    protected void updateUnitsSpinner(String defaultSelection)
    {
        // Skipped with a log message when the units row was never set up, which lets
        // handleIonTypeItemClick call this even on screens without a units spinner.
        if (mSpinnerUnits != null)
        {
            ArrayAdapter<String> unitsAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, getUnitsList());
            unitsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mSpinnerUnits.setAdapter(unitsAdapter);
            mSpinnerUnits.setEnabled(isUnitsSpinnerEnabled());
            mSpinnerUnits.setClickable(isUnitsSpinnerEnabled());

            // Otherwise this mirrors the ion type lookup: a null or empty default picks index 0, a
            // case-insensitive match picks the first equal entry, and no match throws.
            if (defaultSelection == null || defaultSelection.equals(""))
            {
                mSpinnerUnits.setSelection(0);
            }
            else
            {
                // Loop through using getItemAtPosition() and use the is equal to compare method to compare Strings
                Integer position = null;

                for (int index = 0; index < mSpinnerUnits.getCount(); index++)
                {
                    String currentUnit = mSpinnerUnits.getItemAtPosition(index).toString();

                    if (defaultSelection.equalsIgnoreCase(currentUnit))
                    {
                        position = index;
                        break;
                    }
                }

                if (position != null)
                {
                    mSpinnerUnits.setSelection(position);
                }
                else
                {
                    throw new NotImplementedException("updateUnitsSpinner(): units '" + defaultSelection + "' not found in units spinner");
                }
            }
        }
        else
        {
            ZLog.INFO(TAG, "updateUnitsSpinner(): units spinner has not been initialised");
        }
    }

    /**
     * Called when the global preferences have been updated
     */
    protected abstract void onGlobalPreferencesUpdated();

    protected void updateDescription(String description)
    {
        mETDescription.setText(description);
    }

    /**
     * Manufacturer value
     *
     * @param manufacturer manufacturer to set the text view
     */
    protected void updateManufacturer(String manufacturer)
    {
        mETManufacturer.setText(manufacturer);
    }

    /**
     * Notes text
     *
     * @param notes notes to set the text view
     */
    protected void updateNotes(String notes)
    {
        mETProductNotes.setText(notes);
    }

    protected void updateCategory(String cat)
    {
        mETCategory.setText(cat);
    }

    protected void updateSubCategory(String subCat)
    {
        mETSubCategory.setText(subCat);
    }

    // ------------------------- INFO -------------------------
    // * base class supplies default implementation so subclass does not need to define method
    //                         -------------------------
    protected void updateExpectedSlope(Double expectedSlope)
    {
        RelativeLayout expectedSlopeLayout = mView.findViewById(R.id.expectedSlopeLayout);

        // The expected slope is shown only when Electrode.isISE reports the selected ion type;
        // otherwise the text is cleared, so a later read parses "" and returns null. The ion type
        // spinner must already have a selection when this is called.
        if (Electrode.isISE(getSelectedIonType()))
        {
            if (expectedSlope != null)
            {
                mETExpectedSlope.setText(expectedSlope.toString());
            }
            else
            {
                mETExpectedSlope.setText("");
            }

            expectedSlopeLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // clear text and hide the layout
            mETExpectedSlope.setText("");
            expectedSlopeLayout.setVisibility(View.GONE);
        }
    }

    protected void updateStrengthPerUnit(Double strengthPerUnit)
    {
        if (strengthPerUnit != null)
        {
            mStrengthPerUnitEditText.setText(strengthPerUnit.toString());
        }
        else
        {
            mStrengthPerUnitEditText.setText("");
        }

        // The label is formatted with the units spinner's current selection, so the units spinner
        // must be populated before this is called.
        mStrengthPerUnitLabel.setText(getString(R.string.strength_per_unit_label, getSelectedUnits()));
    }

    protected void updateTemperature(Double temperatureCelsius)
    {
        // A TemperatureReading built from the Celsius value supplies both the text for the field
        // and the unit name shown in its label.
        TemperatureReading temperatureReading = new TemperatureReading(temperatureCelsius);

        mTemperatureEditText.setText(temperatureReading.getValueString());
        mTemperatureLabel.setText(getString(R.string.temperature_label, temperatureReading.getUnits()));
    }

    protected void updateTemperatureCompensationTable(Double[][] table, String units)
    {

        // lay out table
        updateTemperatureCompensationTemperatureLabel();
        // Value cells are labelled and formatted with the units spinner's current selection, so
        // that spinner must be populated before this table is filled.
        updateTemperatureCompensationValueLabel(getSelectedUnits());

        List<EditText> listTempEditText = compileTemperatureTemperatureCompensationEditTexts();
        List<EditText> listValueEditText = compileValueTemperatureCompensationEditTexts();

        // table[0] holds the temperatures and table[1] the values, one column per row; the column
        // count drives the loop, so it may be at most 20 (the number of cells in each list) and
        // table[1] must be at least as long.
        for(int i = 0; i < table[0].length; i++)
        {
            // populate table with compensation data (temperature, value)
            populateTemperatureCompensationRow(listTempEditText.get(i), listValueEditText.get(i), getSelectedUnits(), table[0][i], table[1][i]);

            // setting focusable and selectall on focus for edit texts
            setTemperatureCompensationEditText(listTempEditText.get(i));
            setTemperatureCompensationEditText(listValueEditText.get(i));
        }
    }

    protected String getEnteredManufacturer()
    {
        return mETManufacturer.getText().toString();
    }

    protected String getEnteredBatchNumber()
    {
        return mETBatchNumber.getText().toString();
    }

    protected String getEnteredIonType()
    {
        return (String) mSpinnerIonTypes.getSelectedItem();
    }

    /**
     * Returns null when the text is empty or not a number; for example "-57.3" gives -57.3 while
     * "" hits NumberFormatException and yields null.
     */
    protected Double getEnteredExpectedSlope()
    {
        String expectedSlopeString = mETExpectedSlope.getText().toString();
        Double expectedSlope;

        try
        {
            expectedSlope = Double.parseDouble(expectedSlopeString);
        }
        catch(NumberFormatException e)
        {
            ZLog.ERROR(TAG,"getEnteredExpectedSlope(): could not convert String to Double");
            expectedSlope = null;
        }

        return expectedSlope;
    }

    protected Double getEnteredStrengthPerUnit()
    {
        String strengthPerUnitString = mStrengthPerUnitEditText.getText().toString();
        Double strengthPerUnit;

        try
        {
            strengthPerUnit = Double.parseDouble(strengthPerUnitString);
        }
        catch(NumberFormatException e)
        {
            ZLog.ERROR(TAG,"getEnteredStrengthPerUnit(): could not convert String to Double");
            strengthPerUnit = null;
        }

        return strengthPerUnit;
    }

    protected Double getEnteredTemperatureCelsius()
    {
        String temperatureString = mTemperatureEditText.getText().toString();
        Double temperature;

        try
        {
            temperature = Double.parseDouble(temperatureString);
        }
        catch(NumberFormatException e)
        {
            ZLog.ERROR(TAG,"getEnteredTemperatureCelsius(): could not convert String to Double");
            temperature = null;
        }

        // The text is parsed in the user's display units and converted to Celsius; on a failed
        // parse null is passed on, and isTemperatureValid treats a null result as missing input.
        return TemperatureReading.getCelsius(temperature, TemperatureReading.isFahrenheitSelected());
    }

    protected String getStringFromEditText(EditText editText)
    {
        String stringFromView = null;

        if (editText != null)
        {
            Editable editable = editText.getText();

            if (editable != null)
            {
                stringFromView = editable.toString();

                // An empty field is treated like a failure and returns null, so callers see a
                // single null for a missing view, a missing Editable and blank text alike.
                if (stringFromView == null || stringFromView.equals(""))
                {
                    ZLog.ERROR(mTag, "getStringFromEditText(): could not convert Editable to String");
                    stringFromView = null;
                }
            }
            else
            {
                ZLog.ERROR(mTag, "getStringFromEditText(): could not get Editable from EditText view");
            }
        }
        else
        {
            ZLog.ERROR(mTag, "getStringFromEditText(): edit text view is null");
        }

        return stringFromView;
    }

    /**
     * Ensure that the batch number is alphanumeric (no punctuation or accented characters)
     *
     * @return true if edit text is valid
     */
    protected boolean isBatchNumberValid()
    {
        boolean isBatchNumberValid = true;
        String name = getEnteredBatchNumber();

        // The pattern allows zero characters, so an empty batch number passes this check; for
        // example "LOT_42-A" passes and "LOT/42" fails.
        if (!name.matches(ALPHANUMERIC_PATTERN))
        {
            ZLog.ERROR(TAG, "isCoreDataValid(): batch is invalid");
            showErrorWithToast(mETBatchNumber, getString(R.string.batch_number_is_non_alphanumeric));
            isBatchNumberValid = false;
        }

        return isBatchNumberValid;
    }

    /**
     * Strength per unit value (if null)
     *
     * @return true if value is valid
     */
    protected boolean isStrengthPerUnitValid()
    {
        boolean isValid = true;
        Double strengthPerUnit = getEnteredStrengthPerUnit();

        // A blank or non-numeric strength both arrive here as null from getEnteredStrengthPerUnit
        // and are reported as not entered.
        if (strengthPerUnit == null)
        {
            ZLog.ERROR(TAG, "isCoreDataValid(): strength per unit is invalid");
            showErrorWithToast(mStrengthPerUnitEditText, getString(R.string.strength_per_unit_was_not_entered));
            isValid = false;
        }

        return isValid;
    }

    /**
     * Temperature value (if null)
     *
     * @return true if value is valid
     */
    protected boolean isTemperatureValid()
    {
        boolean isValid = true;
        Double temperature = getEnteredTemperatureCelsius();

        // Any text that getEnteredTemperatureCelsius cannot turn into a Celsius value arrives here
        // as null and is reported as not entered.
        if (temperature == null)
        {
            ZLog.ERROR(TAG, "isCoreDataValid(): temperature is invalid");
            showErrorWithToast(mTemperatureEditText, getString(R.string.temperature_was_not_entered));
            isValid = false;
        }

        return isValid;
    }

    protected void showErrorWithToast(EditText edittext, String message)
    {
        highlightEditText(edittext);
        // Only one field is remembered at a time; a later error replaces it, and the earlier field
        // keeps its highlight colour.
        mEditTextInvalid = edittext;
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    protected String getSelectedIonType()
    {
        return (String) mSpinnerIonTypes.getSelectedItem();
    }

    protected String getSelectedUnits()
    {
        return (String) mSpinnerUnits.getSelectedItem();
    }

    protected boolean isPropertyPresent(String dtoProperty)
    {
        // Null and "" both count as absent, while whitespace such as " " counts as present because
        // isEmpty does not trim.
        if (dtoProperty != null && !dtoProperty.isEmpty())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    protected void updateTemperatureCompensationValueLabel(String units)
    {
        TextView tvValueLabel = mTblTemperatureCompensation.findViewById(R.id.tvCompensationValueLabel);
        // The value column header includes the units passed in, matching how
        // updateTemperatureCompensationTable formats the value cells.
        tvValueLabel.setText(getResources().getString(R.string.value_at_temperature, units));
    }

    /**
     * Generate temperature compensation string that is one parameter required for database insertion of a custom Ion type
     * Example string: "22.0,23.0\n15.0,22.0"
     *
     * @return table, or null if no row has been entered
     */
    protected String createTemperatureCompensationTable()
    {
        TextView tvUnits = mView.findViewById(R.id.temperatureUnitsTextView);

        // update the temperature label to reflect the choice of units - this could be during creation of a new custom ion type item
        // or while editing an existing custom ion type item
        TemperatureReading temperatureReading = new TemperatureReading(null);
        // A TemperatureReading built from null is used here only for its unit name, so the header
        // reflects the current temperature unit choice every time the string is built.
        tvUnits.setText(getResources().getString(R.string.temperature_brackets_units, temperatureReading.getUnits()));

        String tableString = null;

        List<Double> listTemperatures = new ArrayList<>();
        List<Double> listValues = new ArrayList<>();

        String temperatures = "";
        String values = "";

        // Rows are collected in on-screen order; a row is kept only when both of its cells are
        // non-empty and parse, so gaps and partial rows are skipped and the two lists always have
        // the same length.
        addTemperatureCompensationRowIfValid(mETTemperature1, mETValue1, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature2, mETValue2, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature3, mETValue3, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature4, mETValue4, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature5, mETValue5, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature6, mETValue6, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature7, mETValue7, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature8, mETValue8, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature9, mETValue9, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature10, mETValue10, listTemperatures, listValues);

        addTemperatureCompensationRowIfValid(mETTemperature11, mETValue11, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature12, mETValue12, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature13, mETValue13, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature14, mETValue14, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature15, mETValue15, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature16, mETValue16, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature17, mETValue17, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature18, mETValue18, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature19, mETValue19, listTemperatures, listValues);
        addTemperatureCompensationRowIfValid(mETTemperature20, mETValue20, listTemperatures, listValues);

        // If at least one row has been entered from the user
        if (!listTemperatures.isEmpty())
        {
            // Ensure that the entries are sequential in terms of increasing temperature
            // Use a simple bubble sort to sort the entries in ascending order
            boolean sortingRequired = true;

            // Each pass swaps neighbouring rows that are out of order and repeats until a pass
            // makes no swap. For temperatures 25, 15, 20 the first pass gives 15, 25, 20 and then
            // 15, 20, 25, and a second pass finds nothing to swap.
            while (sortingRequired)
            {
                sortingRequired = false;

                for(int index = 0; index < listTemperatures.size() - 1; index++)
                {
                    // The strict comparison leaves equal temperatures in entry order, and the
                    // temperature and value lists are swapped together so each value stays with
                    // its own temperature.
                    if (listTemperatures.get(index) > listTemperatures.get(index + 1))
                    {
                        double tempTemperature = listTemperatures.get(index);
                        double tempValue = listValues.get(index);

                        listTemperatures.set(index, listTemperatures.get(index + 1));
                        listValues.set(index, listValues.get(index + 1));

                        listTemperatures.set(index + 1, tempTemperature);
                        listValues.set(index + 1, tempValue);

                        sortingRequired = true;
                    }
                }
            }

            // Generate the strings that will be used as the temperature compensation parameter when creating an ion type item
            for(int index = 0; index < listTemperatures.size(); index++)
            {
               // Double.toString is used, so whole numbers gain ".0"; rows (15, 1.0), (20, 1.1),
               // (25, 1.2) become "15.0,20.0,25.0" and "1.0,1.1,1.2" with no trailing commas.
               temperatures += listTemperatures.get(index).toString();

               if (index < listTemperatures.size() - 1)
               {
                   temperatures += ",";
               }

               values += listValues.get(index).toString();

               if (index < listValues.size() - 1)
               {
                   values += ",";
               }
            }

            // Temperatures (already in Celsius) form the first line and values the second; when no
            // row is usable the method returns null instead.
            tableString = temperatures + "\n" + values;
        }

        return tableString;
    }

    protected boolean isTemperatureCompensationTableValid()
    {
        boolean isTableValid = true;

        // The table is required only for custom items, and only in the sense that some row has
        // both cells non-empty; whether those cells parse is not checked here.
        if (isCustom() && !isTemperatureCompensationTablePopulated())
        {
            ZLog.ERROR(TAG, "isCoreDataValid(): temp. comp. table is invalid");
            showErrorWithToast(mETTemperature1, getString(R.string.temperature_compensation_table_not_populated));
            isTableValid = false;
        }

        return isTableValid;
    }

    // ------------------------- INFO -------------------------
    // private Methods
    // -------------------------------------------------------
    private void setupSaveButton()
    {
        mBtnFinish = mView.findViewById(R.id.btnAction);
        mBtnFinish.setOnClickListener(this);
    }

    private void setupCancelButton()
    {
        mBtnCancel = mView.findViewById(R.id.btnCancel);
        mBtnCancel.setOnClickListener(this);
    }

    private void setupRetireButton()
    {
        mBtnRetire = mView.findViewById(R.id.btnRetire);

        // Retire is offered only for existing products; for new ones the button is kept INVISIBLE,
        // which unlike GONE keeps its space so the button row does not shift.
        if (!mIsNewProduct)
        {
            // Only allow the user to retire an item if it is an existing item
            mBtnRetire.setOnClickListener(this);
            mBtnRetire.setEnabled(true);
            mBtnRetire.setClickable(true);
            mBtnRetire.setVisibility(View.VISIBLE);
        }
        else
        {
            // make this item invisible, but still occupying space in layout
            mBtnRetire.setEnabled(false);
            mBtnRetire.setClickable(false);
            mBtnRetire.setVisibility(View.INVISIBLE);
        }
    }

    private void setupTitleRow()
    {
        mTVTitle = mView.findViewById(R.id.tvProduct);
    }

    /**
     * Enable or disable the save button depending on whether global prefs are ready
     */
    private void updateSaveButton()
    {
        // The Save button's enabled state mirrors GlobalPreferences readiness and is re-evaluated
        // whenever the message listener reports an update.
        if (GlobalPreferences.getInstance().isReady())
        {
            mBtnFinish.setEnabled(true);
        }
        else
        {
            mBtnFinish.setEnabled(false);
        }
    }

    private String getEnteredCategory()
    {
        return mETCategory.getText().toString();
    }

    private String getEnteredSubCategory()
    {
        // Returns null when the sub-category row was never set up, whereas the other readers
        // assume their fields exist.
        return mETSubCategory != null ? mETSubCategory.getText().toString() : null;
    }

    private String getEnteredDisplayName()
    {
        return mETDisplayName.getText().toString();
    }

    private String getEnteredDescription()
    {
        return mETDescription.getText().toString();
    }


    private String getEnteredNotes()
    {
        return mETProductNotes.getText().toString();
    }

    private String getEnteredUnits()
    {
        return (String) mSpinnerUnits.getSelectedItem();
    }

    protected abstract String getMSDSUrl();

    protected abstract String getPartNumber();

    protected abstract DataTransferObject getDTO();

    protected abstract Date getBirthDate();

    protected abstract Date getExpiryDate();

    protected abstract void setBirthDate(Date date);

    protected abstract void setExpiryDate(Date date);

    protected abstract boolean isItemSpecificDataValid();

    protected abstract List<String> getUnitsList();

    protected abstract List<String> getAvailableIonTypes();

    protected abstract boolean isDescriptionEnabled();

    protected abstract boolean isSubCategoryEnabled();

    protected abstract boolean isIonTypeSpinnerEnabled();

    protected abstract boolean isUnitsSpinnerEnabled();

    /**
     * Default read-only batch number; subclasses that allow editing override this to return true.
     */
    protected boolean isBatchNumberEnabled()
    {
        return false;
    }

    protected abstract boolean isBirthButtonEnabled();

    protected abstract boolean isCustom();

    protected abstract String getBirthLabelText();

    /**
     * Called only after both validation steps pass; the returned object is what Save sends back to
     * the activity.
     */
    protected abstract DataTransferObject updateDTOWithNewData(Date birth, Date expiry, String category, String subCategory, String DisplayName, String description, String notes);

    private boolean isCoreDataValid(String categoryString, String subCategoryString, String displayName)
    {
        boolean isFragmentDataValid = false;

        // Checks run in order and stop at the first failure, so only one toast appears. The
        // category must be non-empty explicitly because the pattern itself accepts an empty
        // string.
        if (isCustom() && (categoryString.equals("") || !categoryString.matches(ALPHANUMERIC_PATTERN)))
        {
            ZLog.ERROR(TAG, "isCoreDataValid(): category is invalid");
            showErrorWithToast(mETCategory, getString(R.string.category_is_empty_or_non_alphanumeric));
        }
        else if (isCustom() && !subCategoryString.matches(ALPHANUMERIC_PATTERN))
        {
            // Only the pattern is checked for the sub-category, so an empty sub-category passes
            // even for custom items.
            ZLog.ERROR(TAG, "isCoreDataValid(): subcategory is invalid");
            showErrorWithToast(mETSubCategory, getString(R.string.sub_category_is_empty_or_non_alphanumeric));
        }
        else if (displayName.equals(""))
        {
            // The display name is required for every item, custom or not, and only its emptiness
            // is checked here.
            ZLog.ERROR(TAG, "isCoreDataValid(): displayname is invalid");
            showErrorWithToast(mETDisplayName, getString(R.string.display_name_is_empty));
        }
        else
        {
            // all data valid!
            isFragmentDataValid = true;
            ZLog.INFO(TAG, "isCoreDataValid(): all valid");
        }

        return isFragmentDataValid;
    }

    private void handleRetireButtonClick()
    {
        showDialogRetireProduct();
    }

    private void handleCancelButtonClick()
    {
        // Closes without setting a result, so the activity receives no product object.
        mContext.closeActivity();
    }

    private void highlightEditText(EditText editText)
    {
        // A flat colour replaces the field's drawable; the original look comes back only through
        // the text watcher, which applies the display name's saved background.
        editText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.highlight_text_box));
        editText.requestFocus();
    }

    private TextWatcher getTextWatcher()
    {
        // Created once and reused, so every field given this watcher shares the same instance.
        if (mTextWatcher == null)
        {
            mTextWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Any edit in a watched field clears the highlight from the last flagged
                    // field, even when that is a different field.
                    if (mEditTextInvalid != null)
                    {
                        mEditTextInvalid.setBackground(mDrawableEditText);
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            };
        }

        return mTextWatcher;
    }

    private void handleSaveButtonClick()
    {
        // Get fragment data from relevant fields in the subclass
        String category = getEnteredCategory();
        String subCategory = getEnteredSubCategory();
        String displayName = getEnteredDisplayName();
        String description = getEnteredDescription();
        String notes = getEnteredNotes();

        // The && short-circuits, so the subclass's isItemSpecificDataValid runs only when the core
        // fields pass, and at most one set of error toasts appears.
        if (isCoreDataValid(category, subCategory, displayName) && isItemSpecificDataValid())
        {
            // Get birth and expiry date
            Date birthDate = getBirthDate();
            Date expiryDate = getExpiryDate();

            // Update DTO with the data entered by the user
            DataTransferObject dto = updateDTOWithNewData(birthDate, expiryDate, category, subCategory, displayName, description, notes);

            // pass the object back as the activity result
            Intent intent = new Intent();
            intent.putExtra("com.tordaro.blue.extra_object", dto);
            // Result code 1 together with the "com.tordaro.blue.extra_object" extra is what the
            // calling activity receives before this one closes.
            mContext.setResult(1, intent);
            mContext.closeActivity();
        }
        else
        {
            ZLog.ERROR(TAG, "handleSaveButtonClick(): one or more fields are not valid");
        }
    }

    private void handleCofAButtonClick()
    {
        // Check if batch number has an entry
        if (mETBatchNumber.getText().length() > 0)
        {
            // The spinner appears before the viewer check; both branches and both download
            // callbacks set it back to INVISIBLE.
            mProgressCofA.setVisibility(View.VISIBLE);

            // Without an app able to display PDFs, the store activity is started instead of a
            // download.
            if (!PDFUtils.canDisplayPdf(mContext))
            {
                PDFUtils.startPlayStoreActivityToInstallPDFReader(mContext);
                mProgressCofA.setVisibility(View.INVISIBLE);
            }
            else
            {
                // The certificate is looked up by the subclass's part number together with the
                // batch number entered by the user.
                String partNumber = getPartNumber();
                String batchNumber = getEnteredBatchNumber();

                // Try to download CofA to phone
                PDFUtils.retrieveCofAPDF(mContext, partNumber, batchNumber, new PDFUtils.FileDownloadCallback() {
                    @Override
                    public void onFileDownloaded(File file)
                    {
                        // Once the file arrives, the viewer is started and the spinner hidden.
                        ZLog.DEBUG(mTag, "CofA PDF retrieved as '" + file.toString() + "'");
                        PDFUtils.startPDFViewActivity(mContext, file);
                        mProgressCofA.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onFileDownloading(int progress) {

                    }

                    @Override
                    public void onDownloadError(Integer serverReturnCode, String serverReturnMessage) {
                        ZLog.ERROR(mTag, "Attempting to retrieve CofA, server returned " + serverReturnCode + " '" + serverReturnMessage + "'");
                        mProgressCofA.setVisibility(View.INVISIBLE);

                        // The toast shows the server's message when a data connection is enabled;
                        // otherwise it asks the user to turn on a connection.
                        if (NetworkUtilities.isDataConnectionEnabled())
                        {
                            Toast.makeText(mContext, "Error retrieving Certificate of Analysis. Reason: " + serverReturnMessage, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(mContext, "Error: No connection. Please turn on Wifi/Mobile data", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
        else
        {
            // No batch number entered, so bring up soft keyboard info on-screen
            mETBatchNumber.requestFocus();
            // With no batch number the button only moves focus to the batch field and toggles the
            // soft keyboard so the user can type one.
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void handleMSDSButtonClick()
    {
        // The progress bar is made visible before the null URL check, which does not hide it
        // afterwards.
        mProgressMSDS.setVisibility(View.VISIBLE);

        if (!PDFUtils.canDisplayPdf(mContext))
        {
            PDFUtils.startPlayStoreActivityToInstallPDFReader(mContext);
            mProgressMSDS.setVisibility(View.INVISIBLE);
        }
        else
        {
            String msdsUrl = getMSDSUrl();

            // Without an MSDS URL from the subclass no download is started.
            if (msdsUrl != null)
            {
                PDFUtils.retrieveMSDSPDF(mContext, msdsUrl, new PDFUtils.FileDownloadCallback() {
                    @Override
                    public void onFileDownloaded(File file)
                    {
                        ZLog.DEBUG(mTag, "MSDS PDF retrieved as '" + file.toString() + "'");
                        PDFUtils.startPDFViewActivity(mContext, file);
                        mProgressMSDS.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onFileDownloading(int progress) {

                    }

                    @Override
                    public void onDownloadError(Integer serverReturnCode, String serverReturnMessage) {
                        ZLog.ERROR(mTag, "Attempting to retrieve MSDS, server returned " + serverReturnCode + " '" + serverReturnMessage + "'");
                        mProgressMSDS.setVisibility(View.INVISIBLE);

                        if (NetworkUtilities.isDataConnectionEnabled())
                        {
                            Toast.makeText(mContext, "Error retrieving MSDS datasheet. Reason: " + serverReturnMessage, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(mContext, "Error: No connection. Please turn on Wifi/Mobile data", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Hook for subclasses to change the MSDS button based on the URL; the base class leaves it
     * unchanged.
     */
    protected void updateMSDSButton(String msdsUrl)
    {
        // default does nothing - subclasses may override to provide functionality
    }

    private void showDialogRetireProduct()
    {
        // The dialog receives this fragment as its callback and the subclass's current DTO, under
        // the tag that setDialogListeners and onSaveInstanceState also use.
        TordaroHelper.showDialog(getActivity(), RetireProductDialog.newInstance(this, getDTO(), false), "com.tordaro.blue.DIALOG_RETIRE_PRODUCT");
    }

    private void showCalendarDialog(int id)
    {
        Date minDate;
        Date maxDate;
        Date selectedDate;
        int titleID;
        int minYear = -1;

        // The clicked id selects the date range, the current selection and the title. Birth dates
        // run from one year ago up to now, and expiry dates from tomorrow up to ten years ahead.
        if (id == birthButton.getId())
        {
            minDate = getMinBirthDate();
            maxDate = getMaxBirthDate();
            selectedDate = getBirthDate();
            titleID = R.string.set_birth_date_for_item;
        }
        else if (id == expiryButton.getId())
        {
            minDate = getMinExpiryDate();
            maxDate = getMaxExpiryDate();
            selectedDate = getExpiryDate();
            titleID = R.string.set_expiry_date_for_item;
        }
        else
        {
            ZLog.ERROR(TAG, "showCalendarDialog(): unhandled id '" + id + "'");
            // Resources.NotFoundException is unchecked, so an id other than the two date buttons
            // ends the click with an exception.
            throw new Resources.NotFoundException("showCalendarDialog(): unhandled id '" + id + "'");
        }

        // The id passed here comes back as dialogId in onDatePicked, which is how the picked date
        // reaches the correct handler.
        TordaroHelper.showDialog(getActivity(),
                CalendarDialog.newInstance(this, id, titleID, minYear, selectedDate, minDate, maxDate, false),
                "com.tordaro.blue.DIALOG_CALENDAR");
    }

    private Date getMinBirthDate()
    {
        // Manufacture date can be at most one year in the past
        Calendar calendar = Calendar.getInstance();
        // Calendar.add starts from the current time, so the lower bound keeps the current time of
        // day, shifted back one year.
        calendar.add(Calendar.YEAR, -1);
        return calendar.getTime();
    }

    private Date getMaxBirthDate()
    {
        // Manufacture date cannot be in the future
        return new Date();
    }

    /**
     * Get minimum date for expiry (i.e. tomorrow's date)
     * @return earliest selectable expiry date (tomorrow)
     */
    private Date getMinExpiryDate()
    {
        Calendar calendar = Calendar.getInstance();
        // Adding one day to now gives tomorrow at the same time of day as the earliest expiry that
        // can be selected.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private Date getMaxExpiryDate()
    {
        // Expiry date can be at most ten years in the future
        Calendar calendar = Calendar.getInstance();
        // The upper expiry bound is now plus ten years, computed fresh each time the dialog opens.
        calendar.add(Calendar.YEAR, 10);
        return calendar.getTime();
    }

    private void handleOnBirthDateSelected(Date date)
    {
        // An expiry date must come after manufacture date, otherwise the expiry date 'reverts' to the manufacture date
        setBirthDate(date);
        updateBirthDate(date);

        // When there is no stored expiry, nothing is adjusted. If the new birth date is later than
        // the stored expiry, for example an expiry three days ago and a birth date of today, the
        // expiry is moved to the birth date and its button refreshed.
        if (getExpiryDate() != null)
        {
            if (date.after(getExpiryDate()))
            {
                setExpiryDate(date);
                updateExpiryDate(getExpiryDate());
            }
        }
    }

    private void handleOnExpiryDateSelected(Date date)
    {
        setExpiryDate(date);
        // Retrieve the expiry date string
        String expStr = TordaroHelper.convertToDateString(date);
        // The date text is written straight to the button instead of through updateExpiryDate, so
        // the "-" placeholder used before preferences are ready does not apply here.
        expiryButton.setText(expStr);
    }

    private void enableButtonCofA()
    {
        // Only the button's label changes; it stays clickable whatever the batch field holds.
        mBtnCofA.setText(getResources().getString(R.string.label_tap_here_to_view));
    }

    private void disableButtonCofA()
    {
        mBtnCofA.setText(getResources().getString(R.string.label_enter_batch_number));
    }

    private boolean isTemperatureCompensationTablePopulated()
    {
        boolean isTableValid = false;

        // True when any of the 20 rows has both cells non-empty; the text is not parsed here, so a
        // row such as "abc" with "1" counts as populated.
        if ((mETTemperature1.getText().length() > 0 && mETValue1.getText().length() > 0) ||
                (mETTemperature2.getText().length() > 0 && mETValue2.getText().length() > 0) ||
                (mETTemperature3.getText().length() > 0 && mETValue3.getText().length() > 0) ||
                (mETTemperature4.getText().length() > 0 && mETValue4.getText().length() > 0) ||
                (mETTemperature5.getText().length() > 0 && mETValue5.getText().length() > 0) ||
                (mETTemperature6.getText().length() > 0 && mETValue6.getText().length() > 0) ||
                (mETTemperature7.getText().length() > 0 && mETValue7.getText().length() > 0) ||
                (mETTemperature8.getText().length() > 0 && mETValue8.getText().length() > 0) ||
                (mETTemperature9.getText().length() > 0 && mETValue9.getText().length() > 0) ||
                (mETTemperature10.getText().length() > 0 && mETValue10.getText().length() > 0) ||

                (mETTemperature11.getText().length() > 0 && mETValue11.getText().length() > 0) ||
                (mETTemperature12.getText().length() > 0 && mETValue12.getText().length() > 0) ||
                (mETTemperature13.getText().length() > 0 && mETValue13.getText().length() > 0) ||
                (mETTemperature14.getText().length() > 0 && mETValue14.getText().length() > 0) ||
                (mETTemperature15.getText().length() > 0 && mETValue15.getText().length() > 0) ||
                (mETTemperature16.getText().length() > 0 && mETValue16.getText().length() > 0) ||
                (mETTemperature17.getText().length() > 0 && mETValue17.getText().length() > 0) ||
                (mETTemperature18.getText().length() > 0 && mETValue18.getText().length() > 0) ||
                (mETTemperature19.getText().length() > 0 && mETValue19.getText().length() > 0) ||
                (mETTemperature20.getText().length() > 0 && mETValue20.getText().length() > 0))
        {
            // at least one compensation table element has been populated
            isTableValid = true;
        }

        return isTableValid;
    }

    private void setTemperatureCompensationEditText(EditText editText)
    {
        editText.setFocusable(true);
        editText.setSelectAllOnFocus(true);
    }

    private void updateTemperatureCompensationTemperatureLabel()
    {
        // A TemperatureReading built from null is used only for its unit name in the header.
        TemperatureReading temperature = new TemperatureReading(null);
        TextView tvTemperatureLabel = mTblTemperatureCompensation.findViewById(R.id.temperatureUnitsTextView);
        tvTemperatureLabel.setText(getResources().getString(R.string.temperature_brackets_units, temperature.getUnits()));
    }

    private List<EditText> compileTemperatureTemperatureCompensationEditTexts()
    {
        // The list index matches the row number minus one, and the value list must keep the same
        // order so that index i pairs a temperature with its value.
        List<EditText> editTextsList = new ArrayList<>();
        editTextsList.add(mETTemperature1);
        editTextsList.add(mETTemperature2);
        editTextsList.add(mETTemperature3);
        editTextsList.add(mETTemperature4);
        editTextsList.add(mETTemperature5);
        editTextsList.add(mETTemperature6);
        editTextsList.add(mETTemperature7);
        editTextsList.add(mETTemperature8);
        editTextsList.add(mETTemperature9);
        editTextsList.add(mETTemperature10);

        editTextsList.add(mETTemperature11);
        editTextsList.add(mETTemperature12);
        editTextsList.add(mETTemperature13);
        editTextsList.add(mETTemperature14);
        editTextsList.add(mETTemperature15);
        editTextsList.add(mETTemperature16);
        editTextsList.add(mETTemperature17);
        editTextsList.add(mETTemperature18);
        editTextsList.add(mETTemperature19);
        editTextsList.add(mETTemperature20);

        return editTextsList;
    }

    private List<EditText> compileValueTemperatureCompensationEditTexts()
    {
        List<EditText> editTextsList = new ArrayList<>();
        editTextsList.add(mETValue1);
        editTextsList.add(mETValue2);
        editTextsList.add(mETValue3);
        editTextsList.add(mETValue4);
        editTextsList.add(mETValue5);
        editTextsList.add(mETValue6);
        editTextsList.add(mETValue7);
        editTextsList.add(mETValue8);
        editTextsList.add(mETValue9);
        editTextsList.add(mETValue10);

        editTextsList.add(mETValue11);
        editTextsList.add(mETValue12);
        editTextsList.add(mETValue13);
        editTextsList.add(mETValue14);
        editTextsList.add(mETValue15);
        editTextsList.add(mETValue16);
        editTextsList.add(mETValue17);
        editTextsList.add(mETValue18);
        editTextsList.add(mETValue19);
        editTextsList.add(mETValue20);

        return editTextsList;
    }

    private void populateTemperatureCompensationRow(EditText editTextTemperature, EditText editTextValue, String units, Double temperatureValue, Double dValue)
    {
        // Update value with the given units
        Reading valueReading = Reading.createFromValue(dValue, units);
        // The value is formatted with the given units through Reading.createFromValue, while the
        // temperature below is passed as given into TemperatureReading.
        editTextValue.setText(valueReading.getValueString());

        // Update temperature
        // Ignore units here - assume celsius!
        TemperatureReading temperatureReading = new TemperatureReading(temperatureValue);
        editTextTemperature.setText(temperatureReading.getValueString());
    }

    private void addTemperatureCompensationRowIfValid(EditText temperatureEditText, EditText valueEditText, List<Double> listTemperatures, List<Double> listValues)
    {
        // Only add the row if both the temperature and the value have been entered
        if (temperatureEditText.length() > 0 && valueEditText.length() > 0)
        {
            // EditText.length() counts characters, so whitespace-only text passes this gate;
            // parsing then decides whether the row is kept.
            Double temperature = getCelsiusTemperatureFromCompensationTableElement(temperatureEditText);
            Double valueCompensated = getValueFromCompensationTableElement(valueEditText);

            // A row with either cell unparsable, for example "abc" and "1.2", is left out with a
            // log message instead of failing the whole table.
            if (temperature != null && valueCompensated != null)
            {
                listTemperatures.add(temperature);
                listValues.add(valueCompensated);
            }
            else
            {
                ZLog.ERROR(mTag, "addTemperatureCompensationRowIfValue(): temperature and/or value for this row is null - ignoring. temperature = "
                        + temperature + ", valueCompensated = " + valueCompensated);
            }

        }
    }

    private Double getCelsiusTemperatureFromCompensationTableElement(EditText editText)
    {
        String temperatureString = getStringFromEditText(editText);
        Double temperatureFromTemperatureCompensationTable = null;

        if (temperatureString != null)
        {
            try
            {
                temperatureFromTemperatureCompensationTable = Double.parseDouble(temperatureString);
            }
            catch(NullPointerException e)
            {
                ZLog.ERROR(mTag, "getCelsiusTemperatureFromCompensationTableElement(): could not parse String as Double - " + e);
                temperatureFromTemperatureCompensationTable = null;
            }
            catch(NumberFormatException e)
            {
                ZLog.ERROR(mTag, "getCelsiusTemperatureFromCompensationTableElement(): could not parse String as Double - String was " + temperatureString + ". Error = " + e);
                temperatureFromTemperatureCompensationTable = null;
            }

            if (temperatureFromTemperatureCompensationTable != null)
            {
                // Convert the entered value (in the selected temperature units) to celsius
                temperatureFromTemperatureCompensationTable = TemperatureReading.getCelsius(temperatureFromTemperatureCompensationTable, TemperatureReading.isFahrenheitSelected());
            }
            else
            {
                ZLog.ERROR(mTag, "getCelsiusTemperatureFromCompensationTableElement(): could not parse temperature String as Double");
            }
        }

        return temperatureFromTemperatureCompensationTable;
    }

    private Double getValueFromCompensationTableElement(EditText editText)
    {
        // Values are *not* converted into a common format - this cannot be parsed from the GUI settings
        String temperatureString = getStringFromEditText(editText);
        Double valueFromTemperatureCompensationTable = null;

        if (temperatureString != null)
        {
            try
            {
                // Values are parsed as typed and not converted, unlike temperatures; a failed
                // parse returns null, which drops the row in addTemperatureCompensationRowIfValid.
                valueFromTemperatureCompensationTable = Double.parseDouble(temperatureString);
            }
            catch(NullPointerException e)
            {
                ZLog.ERROR(mTag, "getValueFromCompensationTableElement(): could not parse String as Double - " + e);
                valueFromTemperatureCompensationTable = null;
            }
            catch(NumberFormatException e)
            {
                ZLog.ERROR(mTag, "getValueFromCompensationTableElement(): could not parse String as Double - String was " + temperatureString + ". Error = " + e);
                valueFromTemperatureCompensationTable = null;
            }
        }

        return valueFromTemperatureCompensationTable;
    }
}
