/*
 * Edit screen for a generic inventory item with no type-specific data, built on
 * InventoryItemFragment. The OtherDTO is read once from the arguments and cached. onViewSetup
 * creates the name, notes, category, description, date, sub-category and manufacturer rows, adds
 * an MSDS button when a link exists, and fills them all from the DTO. updateDTOWithNewData copies
 * the form values back into that same object, manufacturer included. The ion type and units
 * spinners are disabled and have no lists, and isItemSpecificDataValid always passes.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.OtherDTO;

import java.util.Date;
import java.util.List;

public class OtherItemFragment extends InventoryItemFragment
{
    public static final String TAG = "OtherItemFragment";

    /**
     * Uses the same argument keys as ORPSolutionItemFragment; here only "dto_bundle_key" is read,
     * by getDTO.
     */
    public static OtherItemFragment newInstance(OtherDTO dto, String ionType, boolean isNewProduct)
    {
        OtherItemFragment fragment = new OtherItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("dto_bundle_key", dto);
        args.putString("ion_type_bundle_key", ionType);
        args.putBoolean("is_new_product_bundle_key", isNewProduct);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cache filled by getDTO and mutated in place by the date setters and updateDTOWithNewData.
     */
    private OtherDTO mDTO;

    public OtherItemFragment()
    {
        super("OtherItemFragment");
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View view)
    {

    }

    @Override
    public void onViewSetup()
    {
        super.onViewSetup();
        setupDisplayNameRow();
        setupNotesRow();
        setupCategoryRow();
        setupDescriptionRow();
        setupBirthDateRow();
        setupExpiryDateRow();
        setupSubCategoryRow();
        // The manufacturer row is always shown here, for custom and standard items alike.
        setupManufacturer();

        if(isPropertyPresent(getDTO().specification.msdsUrl))
        {
            setupMSDSButtonRow();
        }

        updateTitle(getString(R.string.other));
        updateDisplayName(getDTO().displayName);

        updateDescription(getDTO().specification.core.description);
        updateNotes(getDTO().notes);
        updateCategory(getDTO().specification.core.category);
        updateSubCategory(getDTO().specification.core.subCategory);
        updateBirthDate(getDTO().birth);
        updateExpiryDate(getDTO().expiry);
        updateMSDSButton(getDTO().specification.msdsUrl);

        updateManufacturer(getDTO().specification.core.manufacturer);
    }

    @Override
    protected void onGlobalPreferencesUpdated()
    {
        // Only the two dates are redrawn when global preferences change.
        updateBirthDate(getDTO().birth);
        updateExpiryDate(getDTO().expiry);
    }

    @Override
    protected OtherDTO getDTO()
    {
        // Deserialized on first use; later calls return the same instance.
        if (mDTO == null)
        {
            mDTO = (OtherDTO) getArguments().getSerializable("dto_bundle_key");
        }

        return mDTO;
    }

    @Override
    protected boolean isCustom()
    {
        return getDTO().specification.core.custom;
    }

    @Override
    protected DataTransferObject updateDTOWithNewData(Date birth, Date expiry, String category, String subCategory, String name, String description, String notes)
    {
        getDTO().specification.core.category = category;
        getDTO().specification.core.subCategory = subCategory;
        getDTO().displayName = name;

        getDTO().specification.core.description = description;
        getDTO().birth = birth;
        getDTO().expiry = expiry;
        getDTO().notes = notes;

        // Manufacturer is taken from the form whether or not the item is custom.
        getDTO().specification.core.manufacturer = getEnteredManufacturer();

        // Keep the entered name as the default display name when none is set
        if (getDTO().specification.core.defaultDisplayName == null || getDTO().specification.core.defaultDisplayName.equals(""))
        {
            getDTO().specification.core.defaultDisplayName = name;
        }

        // Returns the same cached DTO it has just mutated.
        return getDTO();
    }

    @Override
    protected boolean isItemSpecificDataValid()
    {
        // NO ITEM SPECIFIC DATA
        return true;
    }

    @Override
    protected boolean isDescriptionEnabled()
    {
        return true;
    }

    @Override
    protected boolean isIonTypeSpinnerEnabled()
    {
        return false;
    }

    @Override
    protected List<String> getAvailableIonTypes()
    {
        // No ion type list, matching the disabled ion type spinner.
        return null;
    }

    @Override
    protected boolean isUnitsSpinnerEnabled()
    {
        return false;
    }

    @Override
    protected List<String> getUnitsList()
    {
        // No units list, matching the disabled units spinner.
        return null;
    }

    @Override
    protected boolean isSubCategoryEnabled()
    {
        return true;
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
    protected String getBirthLabelText() {
        // The birth date is labelled as the creation date.
        return getString(R.string.created_on);
    }

    @Override
    protected Date getBirthDate()
    {
        return getDTO().birth;
    }

    @Override
    protected void setBirthDate(Date date)
    {
        getDTO().birth = date;
    }

    @Override
    protected boolean isBirthButtonEnabled()
    {
        return true;
    }

    @Override
    protected Date getExpiryDate()
    {
        return getDTO().expiry;
    }

    @Override
    protected void setExpiryDate(Date date)
    {
        getDTO().expiry = date;
    }
}
