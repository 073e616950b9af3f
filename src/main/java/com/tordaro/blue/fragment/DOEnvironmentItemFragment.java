/*
 * Drives the edit screen for one DO environment inventory item by overriding the hooks of
 * InventoryItemFragment. The item is a DOEnvironmentDTO passed in the fragment arguments. getDTO
 * reads it once and caches it in mDTO, so view setup, the getters and updateDTOWithNewData all
 * work on that one object. onViewSetup builds the rows first and then fills them from the DTO;
 * updateDTOWithNewData later copies the entered values back. Units and ion type each have a single
 * choice, the units spinner, ion spinner and birth button are disabled, and no expiry date is
 * kept.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataTransferObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DOEnvironmentItemFragment extends InventoryItemFragment {

    private DOEnvironmentDTO mDTO;

    public static final String TAG = "DOEnvironmentItemFragment";

    public DOEnvironmentItemFragment() {
        super("ZeroSolutionItemFragment");
    }

    /**
     * Stores the DTO, ion type and new-item flag as fragment arguments. getDTO reads the DTO back
     * from dto_bundle_key, so that key must match the one used there.
     */
    public static DOEnvironmentItemFragment newInstance(DOEnvironmentDTO dto, String ionType, boolean isNewItem) {
        DOEnvironmentItemFragment mDOEnvironmentItemFragment = new DOEnvironmentItemFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("dto_bundle_key", dto);
        arguments.putString("ion_type_bundle_key", ionType);
        arguments.putBoolean("is_new_product_bundle_key", isNewItem);
        mDOEnvironmentItemFragment.setArguments(arguments);
        return mDOEnvironmentItemFragment;
    }

    @Override
    public void onViewSetup() {
        super.onViewSetup();

        setupDisplayNameRow();
        setupNotesRow();

        //SET UP VIEWS
        setupCategoryRow();
        setupSubCategoryRow();
        setupDescriptionRow();
        setupBirthDateRow();
        setupUnitsSpinnerRow();
        setupStrengthPerUnitsRow();
        setupTemperatureRow(isCustom());

        //SET VIEW CONTENT
        updateTitle(getString(R.string.do_environment));
        updateDisplayName(getDTO().displayName);
        updateDescription(getDTO().specification.core.description);
        updateNotes(getDTO().notes);
        updateCategory(getDTO().specification.core.category);
        updateSubCategory(getDTO().specification.core.subCategory);
        updateBirthDate(getDTO().birth);
        updateStrengthPerUnit(getDTO().specification.value);
        updateTemperature(getDTO().specification.temperature);
        updateUnitsSpinner(getDTO().specification.units);
    }

    /**
     * Both values are re-read from the DTO, so the temperature and birth date fields are redrawn
     * from the stored values rather than from unsaved edits.
     */
    @Override
    protected void onGlobalPreferencesUpdated() {
        updateTemperature(getDTO().specification.temperature);
        updateBirthDate(getDTO().birth);
    }

    @Override
    protected DOEnvironmentDTO getDTO() {
        // The first call deserializes the DTO from the arguments and caches it. Later calls return
        // the same instance, so every setter here edits one object.
        if (mDTO == null) {
            mDTO = (DOEnvironmentDTO) getArguments().getSerializable("dto_bundle_key");
        }
        return mDTO;
    }

    @Override
    protected boolean isCustom() {
        return getDTO().specification.core.custom;
    }

    @Override
    protected DataTransferObject updateDTOWithNewData(Date birth, Date expiry, String category, String subCategory, String name, String description, String notes) {
        getDTO().specification.core.category = category;
        getDTO().specification.core.subCategory = subCategory;
        getDTO().specification.units = getSelectedUnits();
        getDTO().displayName = name;
        getDTO().specification.core.description = description;
        getDTO().birth = birth;
        getDTO().notes = notes;
        getDTO().specification.value = getEnteredStrengthPerUnit();
        getDTO().specification.temperature = getEnteredTemperatureCelsius();
        // The default name is filled only once. If defaultDisplayName is null and the name is
        // "Tank A", it becomes "Tank A"; a later rename to "Tank B" leaves it as "Tank A".
        if( getDTO().specification.core.defaultDisplayName == null || getDTO().specification.core.defaultDisplayName.equals("") ) {
            getDTO().specification.core.defaultDisplayName = name;
        }
        return getDTO();
    }

    @Override
    protected boolean isDescriptionEnabled() {
        return true;
    }

    @Override
    protected String getPartNumber() {
        return getDTO().specification.core.partNumber;
    }

    @Override
    protected boolean isItemSpecificDataValid() {
        // Because && short-circuits, an invalid strength skips the temperature check.
        return isStrengthPerUnitValid() && isTemperatureValid();
    }

    @Override
    protected List<String> getUnitsList() {
        // This one-entry list matches the disabled units spinner, so only one unit is offered.
        List<String> units = new ArrayList<>();
        units.add("%O2");
        return units;
    }

    @Override
    protected boolean isUnitsSpinnerEnabled() {
        return false;
    }

    @Override
    protected String getBirthLabelText() {
        return getString(R.string.created_on);
    }

    @Override
    protected boolean isIonTypeSpinnerEnabled() {
        return false;
    }

    @Override
    protected boolean isBirthButtonEnabled() {
        return false;
    }

    @Override
    protected List<String> getAvailableIonTypes() {
        List<String> ionTypes = new ArrayList<>();
        ionTypes.add("O2");
        return ionTypes;
    }

    @Override
    protected Date getBirthDate() {
        return getDTO().birth;
    }

    @Override
    protected void setBirthDate(Date birth) {
        getDTO().birth = birth;
    }

    /**
     * The getter always returns null and the setter discards its argument, so no expiry is
     * tracked.
     */
    @Override
    protected Date getExpiryDate() {
        return null;
    }

    @Override
    protected void setExpiryDate(Date expiry) {}

    @Override
    protected boolean isSubCategoryEnabled() {
        return false;
    }

    @Override
    protected String getMSDSUrl() { return null; }
    @Override
    protected void handleUnitsItemClick() {}

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View inflatedView) {}

}
