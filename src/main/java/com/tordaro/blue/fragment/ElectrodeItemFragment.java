/*
 * Drives the edit screen for one electrode inventory item through the hooks of
 * InventoryItemFragment. It is backed by an ElectrodeDTO taken from the fragment arguments and
 * cached in mDTO. onViewSetup builds the rows, adding the manufacturer row only for custom items
 * and the MSDS row only when a URL is present, then fills them from the DTO. On save,
 * updateDTOWithNewData copies the entered values into the same DTO and derives the expected slope
 * from the entered ion type. The slope is kept as entered for ISE types, fixed for oxygen
 * electrodes and cleared otherwise. Validation covers only the expected slope.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.DOElectrode;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.util.ZLog;

import java.util.Date;
import java.util.List;

public class ElectrodeItemFragment extends InventoryItemFragment {

    public static final String TAG = "ElectrodeItemFragment";

    private ElectrodeDTO mDTO;

    public ElectrodeItemFragment() {
        super(ElectrodeItemFragment.TAG);
    }

    public static ElectrodeItemFragment newInstance(ElectrodeDTO dto, String ionType, boolean isNewItem) {
        ElectrodeItemFragment mElectrodeFragment = new ElectrodeItemFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("dto_bundle_key", dto);
        arguments.putString("ion_type_bundle_key", ionType);
        arguments.putBoolean("is_new_product_bundle_key", isNewItem);
        mElectrodeFragment.setArguments(arguments);
        return mElectrodeFragment;
    }

    @Override
    public ElectrodeDTO getDTO() {
        // The first call deserializes the DTO from the arguments and caches it, so later reads and
        // edits share one instance that updateDTOWithNewData finally returns.
        if (mDTO == null) {
            mDTO = (ElectrodeDTO) getArguments().getSerializable("dto_bundle_key");
        }
        return mDTO;
    }

    @Override
    public void onViewSetup() {
        ZLog.INFO(TAG,"onViewSetup()");
        super.onViewSetup();
        setupDisplayNameRow();
        setupNotesRow();

        //SET UP VIEWS
        setupCategoryRow();
        setupDescriptionRow();
        setupBirthDateRow();
        setupExpiryDateRow();
        setupSubCategoryRow();
        setupIonTypeSpinnerRow();
        // The manufacturer row is set up only for custom items. The same check guards
        // updateManufacturer further down, so that row is filled only when it exists.
        if (isCustom()) {
            setupManufacturer();
        }
        // The MSDS row is added only when the DTO carries a URL.
        if (isPropertyPresent(getDTO().specification.msdsUrl))
            setupMSDSButtonRow();
        setupExpectedSlope();

        //SET VIEW CONTENT
        updateTitle(getString(R.string.electrode));
        updateDisplayName(getDTO().displayName);
        updateDescription(getDTO().specification.core.description);
        updateNotes(getDTO().notes);
        updateCategory(getDTO().specification.core.category);
        updateSubCategory(getDTO().specification.core.subCategory);
        updateBirthDate(getDTO().birth);
        updateExpiryDate(getDTO().expiry);
        updateMSDSButton(getDTO().specification.msdsUrl);
        updateIonTypeSpinner(getDTO().specification.ionType);
        updateExpectedSlope(getDTO().expectedSlopePercent);

        if (isCustom()) {
            updateManufacturer(getDTO().specification.core.manufacturer);
        }
    }

    @Override
    protected void onGlobalPreferencesUpdated() {
        updateBirthDate(getDTO().birth);
        updateExpiryDate(getDTO().expiry);
    }

    @Override
    protected void handleIonTypeItemClick() {
        super.handleIonTypeItemClick();
        //update expected slope when a new ion is selected.
        updateExpectedSlope(getDTO().expectedSlopePercent);
    }

    @Override
    protected boolean isItemSpecificDataValid() {
        return isExpectedSlopeValid();
    }

    @Override
    protected DataTransferObject updateDTOWithNewData(Date birth, Date expiry, String category, String subCategory, String name, String description, String notes) {
        getDTO().specification.core.category = category;
        getDTO().specification.core.subCategory = subCategory;
        getDTO().specification.ionType = getEnteredIonType();
        getDTO().displayName = name;
        getDTO().specification.core.description = description;
        getDTO().birth = birth;
        getDTO().expiry = expiry;
        getDTO().notes = notes;
        // The default display name is set only while it is null or empty; after that, renames
        // leave it unchanged.
        if( getDTO().specification.core.defaultDisplayName == null || getDTO().specification.core.defaultDisplayName.equals("") ) {
            getDTO().specification.core.defaultDisplayName = name;
        }

        if (isCustom()) {
            getDTO().specification.core.manufacturer = getEnteredManufacturer();
        }

        // For an ISE type, a typed slope such as 95 is stored as 95. For an oxygen electrode the
        // slope is forced to 20 and the pressure and salinity defaults are applied. For any other
        // type the slope becomes null.
        if (Electrode.isISE(getEnteredIonType())) {
            /** Update the expected slope for ISE's */
            getDTO().expectedSlopePercent = getEnteredExpectedSlope();
        } else if (Electrode.isDO(getEnteredIonType())) {
            //default oxygen electrode expected slope to 20%.
            getDTO().expectedSlopePercent = 20D;
            //Set defaults for DO ONLY after entering ion type is set as O2.
            setDefaultsIfNull(getDTO());
        } else {
            //for other electrodes clear the expected slope.
            getDTO().expectedSlopePercent = null;
        }
        return getDTO();
    }

    @Override
    protected String getMSDSUrl() {
        return getDTO().specification.msdsUrl;
    }

    @Override
    protected String getPartNumber() {
        return getDTO().specification.core.partNumber;
    }

    @Override
    protected List<String> getUnitsList() {
        return null;
    }

    @Override
    protected boolean isUnitsSpinnerEnabled() {
        return false;
    }

    @Override
    protected boolean isSubCategoryEnabled() {
        return false;
    }

    @Override
    protected boolean isDescriptionEnabled() {
        return isCustom();
    }

    @Override
    protected boolean isIonTypeSpinnerEnabled() {
        return isCustom();
    }

    @Override
    protected String getBirthLabelText() {
        return getString(R.string.first_used_on);
    }

    @Override
    protected boolean isCustom() {
        return getDTO().specification.core.custom;
    }

    @Override
    protected List<String> getAvailableIonTypes() {
        return Electrode.getIonTypesAll();
    }

    @Override
    protected boolean isBirthButtonEnabled() {
        return true;
    }

    @Override
    protected Date getBirthDate() {
        return getDTO().birth;
    }

    @Override
    protected void setBirthDate(Date birth) {
        getDTO().birth = birth;
    }

    @Override
    protected Date getExpiryDate() {
        return getDTO().expiry;
    }

    @Override
    protected void setExpiryDate(Date expiry) {
        getDTO().expiry = expiry;
    }

    private boolean isElectrodeCalibrated() {
        return !getDTO().calibrations.isEmpty();
    }

    /**
     * Validates electrode expected slope
     *
     * @return Whether or not the electrode expected slope was valid
     *
     * Cannot be null
     * Must be more or equal to zero
     */
    private boolean isExpectedSlopeValid() {
        // Only ISE types are checked, and the check uses the ion type selected in the spinner; any
        // other type passes. A slope of 0 passes, while -1 fails and an empty field (null) fails.
        // Each failure logs an error and shows a toast on the slope field.
        boolean isExpectedSlopeValid = true;
        if (Electrode.isISE(getSelectedIonType())) {
            Double expectedSlope = getEnteredExpectedSlope();
            if (expectedSlope == null) {
                ZLog.ERROR(TAG, "isExpectedSlopeValid(): expectedSlope is not entered");
                showErrorWithToast(mETExpectedSlope, getString(R.string.expected_slope_must_be_entered));
                isExpectedSlopeValid = false;
            } else if (expectedSlope < 0) {
                ZLog.ERROR(TAG, "isExpectedSlopeValid(): expectedSlope is less than zero percent");
                showErrorWithToast(mETExpectedSlope, getString(R.string.expected_slope_must_be_above_zero));
                isExpectedSlopeValid = false;
            }
        }
        return isExpectedSlopeValid;
    }

    private ElectrodeDTO setDefaultsIfNull(ElectrodeDTO mDTO) {
        // Defaults are written only when pressure and salinity are both null. If either already
        // has a value, nothing changes, so re-saving a DO electrode keeps its earlier settings.
        // Each value is set together with its units.
        if( mDTO.atmosphericPressure == null && mDTO.salinity == null ) {
            mDTO.atmosphericPressure = DOElectrode.getDefaultAtmosphericPressure();
            mDTO.atmosphericPressureUnits = DOElectrode.getDefaultAtmosphericPressureUnits();
            mDTO.salinity = DOElectrode.getDefaultSalinity();
            mDTO.salinityUnits = DOElectrode.getDefaultSalinityUnits();
        }
        else
            ZLog.INFO(TAG,"setDefaultsIfNull(): values have already been set.");
        return mDTO;
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View inflatedView) {}

}
