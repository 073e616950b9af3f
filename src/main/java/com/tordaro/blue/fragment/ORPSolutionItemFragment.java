/*
 * Edit screen for one ORP solution inventory item, built on InventoryItemFragment. The item's
 * ORPSolutionDTO is read once from the arguments and cached. onViewSetup creates the form rows and
 * fills them from it, and updateDTOWithNewData writes the form values back into that same object
 * and returns it. Units are fixed to mV and the ion type to Redox, with both spinners disabled.
 * Manufacturer is shown and saved only for custom items, and the temperature compensation table is
 * saved only for them.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ORPSolutionDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ORPSolutionItemFragment extends InventoryItemFragment
{
    public static final String TAG = "ORPSolutionItemFragment";

    /**
     * Packs the DTO, ion type and new-product flag into the arguments; getDTO reads the DTO back
     * under "dto_bundle_key".
     */
    public static ORPSolutionItemFragment newInstance(ORPSolutionDTO dto, String ionType, boolean isNewProduct)
    {
        ORPSolutionItemFragment fragment = new ORPSolutionItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("dto_bundle_key", dto);
        args.putString("ion_type_bundle_key", ionType);
        args.putBoolean("is_new_product_bundle_key", isNewProduct);
        fragment.setArguments(args);
        return fragment;
    }

    private EditText mStrengthPerUnitEditText;
    private TextView mStrengthPerUnitLabel;
    /**
     * Cache filled by getDTO. The date setters and updateDTOWithNewData all mutate this one
     * instance.
     */
    private ORPSolutionDTO mDTO;

    public ORPSolutionItemFragment()
    {
        super("ORPSolutionItemFragment");
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View view)
    {

    }

    @Override
    public void onViewSetup()
    {
        // The rows are set up before the update calls below write the DTO's values into them.
        super.onViewSetup();
        setupDisplayNameRow();
        setupNotesRow();
        setupCategoryRow();
        setupDescriptionRow();
        setupBirthDateRow();
        setupExpiryDateRow();
        setupSubCategoryRow();
        setupUnitsSpinnerRow();
        setupBatchNumberRow();
        setupTemperatureCompensationTable();

        // The manufacturer row exists only for custom items, and the matching update below uses
        // the same check.
        if (isCustom())
        {
            setupManufacturer();
        }

        // The MSDS button row is added only when the specification has an MSDS link.
        if (isPropertyPresent(getDTO().specification.msdsUrl))
        {
            setupMSDSButtonRow();
        }

        updateTitle(getString(R.string.orp_solution));
        updateDisplayName(getDTO().displayName);

        updateDescription(getDTO().specification.core.description);
        updateNotes(getDTO().notes);
        updateCategory(getDTO().specification.core.category);
        updateSubCategory(getDTO().specification.core.subCategory);
        updateBirthDate(getDTO().birth);
        updateExpiryDate(getDTO().expiry);

        updateMSDSButton(getDTO().specification.msdsUrl);

        updateBatch(getDTO().batchNumber);
        // Both the parsed table and its CSV text are passed in.
        updateTemperatureCompensationTable(getDTO().specification.getTemperatureCompensationTable(), getDTO().specification.temperatureCompensationTableCSV);

        if (isCustom())
        {
            updateManufacturer(getDTO().specification.core.manufacturer);
        }

        // Units are always shown as mV
        updateUnitsSpinner("mV");
    }

    @Override
    protected void onGlobalPreferencesUpdated()
    {
        // Only the temperature table and the two dates are redrawn when global preferences change;
        // the other rows keep their values.
        updateTemperatureCompensationTable(getDTO().specification.getTemperatureCompensationTable(), getDTO().specification.temperatureCompensationTableCSV);
        updateBirthDate(getDTO().birth);
        updateExpiryDate(getDTO().expiry);
    }

    @Override
    protected ORPSolutionDTO getDTO()
    {
        // Deserialized on first use only. Later calls return the cached object, so edits made
        // through it last across calls.
        if (mDTO == null)
        {
            mDTO = (ORPSolutionDTO) getArguments().getSerializable("dto_bundle_key");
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
        getDTO().specification.units = getSelectedUnits();//always mV
        getDTO().displayName = name;
        getDTO().specification.core.description = description;
        getDTO().birth = birth;
        getDTO().expiry = expiry;
        getDTO().notes = notes;
        getDTO().batchNumber = getEnteredBatchNumber();

        // Keep the entered name as the default display name when none is set
        if (getDTO().specification.core.defaultDisplayName == null || getDTO().specification.core.defaultDisplayName.equals(""))
        {
            getDTO().specification.core.defaultDisplayName = name;
        }

        // Non-custom items keep their stored manufacturer and compensation table; only custom
        // items take the values entered in the form.
        if (isCustom())
        {
            getDTO().specification.core.manufacturer = getEnteredManufacturer();
            getDTO().specification.temperatureCompensationTableCSV = createTemperatureCompensationTable();
        }

        // Returns the same cached DTO it has just mutated.
        return getDTO();
    }

    @Override
    protected boolean isDescriptionEnabled()
    {
        return isCustom();
    }

    @Override
    protected boolean isIonTypeSpinnerEnabled()
    {
        return false;
    }

    @Override
    protected List<String> getAvailableIonTypes()
    {
        // Redox is the only ion type offered, and the spinner is disabled.
        List<String> list = new ArrayList<String>();
        list.add("Redox");
        return list;
    }

    @Override
    protected boolean isUnitsSpinnerEnabled()
    {
        return false;
    }

    @Override
    protected List<String> getUnitsList()
    {
        List<String> list = new ArrayList<String>();
        list.add("mV");
        return list;
    }

    @Override
    protected boolean isSubCategoryEnabled()
    {
        return false;
    }

    @Override
    protected String getMSDSUrl()
    {
        return getDTO().specification.msdsUrl;
    }

    @Override
    protected String getPartNumber()
    {
        return getDTO().specification.core.partNumber;
    }

    @Override
    protected boolean isBatchNumberEnabled()
    {
        // The batch number can be typed only while none is stored. Once isPropertyPresent reports
        // one, the field is locked.
        return !isPropertyPresent(getDTO().batchNumber);
    }

    @Override
    protected boolean isItemSpecificDataValid()
    {
        // Saving needs both a valid batch number and a valid temperature compensation table.
        return isBatchNumberValid() && isTemperatureCompensationTableValid();
    }

    @Override
    protected String getBirthLabelText()
    {
        // The birth date is labelled as the date the solution was opened.
        return getString(R.string.opened_on);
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

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        super.onItemSelected(parent, view, position, id);

        // Relabels the table's value column with the selected units, and is skipped while the
        // table view does not exist.
        if (mTblTemperatureCompensation != null)
        {
            updateTemperatureCompensationValueLabel(getSelectedUnits());
        }
    }

}
