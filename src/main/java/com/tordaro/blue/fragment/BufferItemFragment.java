/*
 * Detail form for one buffer item, built on InventoryItemFragment. The overrides here supply the
 * BufferDTO, say which rows are editable, and write edits back. The DTO comes from the fragment
 * arguments and is cached in mDTO, so every getter and setter works on one shared object.
 * onViewSetup creates the rows first and then fills them from the DTO. updateDTOWithNewData copies
 * the entered values back and writes the manufacturer and temperature compensation table only for
 * custom items.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.DataTransferObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BufferItemFragment extends InventoryItemFragment {

	// -----------------------------------------------------------------------------------
	// Static

    public static BufferItemFragment newInstance(
			final BufferDTO buffer,
			final String ionType,
			final boolean isNewProduct
	) {

        // The DTO, ion type and new-product flag are stored in the arguments under string keys;
        // getDTO reads the DTO back under the same key.
        BufferItemFragment fragment = new BufferItemFragment();
        
		Bundle args = new Bundle();
		args.putSerializable("dto_bundle_key", buffer);
		args.putString("ion_type_bundle_key", ionType);
		args.putBoolean("is_new_product_bundle_key", isNewProduct);

		fragment.setArguments(args);

		return fragment;
    }

	public static final String TAG = "BufferItemFragment";

	// -----------------------------------------------------------------------------------

	private BufferDTO mDTO;

	public BufferItemFragment() {
		super("BufferItemFragment");
	}

	// -----------------------------------------------------------------------------------
	// Create and destroy

	@Override
	public void onViewPreSetup(Bundle savedInstanceState, View view) {
	}

	@Override
	public void onViewSetup() {
		// Base setup runs first, and every row is created before any update call fills it.
		super.onViewSetup();

		setupDisplayNameRow();

		setupNotesRow();
		setupCategoryRow();
		setupDescriptionRow();
		setupBirthDateRow();
		setupExpiryDateRow();

		setupSubCategoryRow();

		setupIonTypeSpinnerRow();
		setupUnitsSpinnerRow();

		setupBatchNumberRow();

		setupTemperatureCompensationTable();
		
		// The manufacturer row exists only for custom items, matching the guarded update further
		// down.
		if (isCustom())
			setupManufacturer();

		// The MSDS row is added only when the specification has a URL.
		if (isPropertyPresent(getDTO().specification.msdsUrl)) {
			setupMSDSButtonRow();
		}

		updateTitle(getString(R.string.buffer));
		updateDisplayName(getDTO().displayName);
		updateDescription(getDTO().specification.core.description);

		updateNotes(getDTO().notes);

		updateCategory(getDTO().specification.core.category);
		updateSubCategory(getDTO().specification.core.subCategory);
		updateBirthDate(getDTO().birth);
		updateExpiryDate(getDTO().expiry);
		updateMSDSButton(getDTO().specification.msdsUrl);

		updateIonTypeSpinner(getDTO().specification.ionType);
		
		updateBatch(getDTO().batchNumber);

		updateTemperatureCompensationTable(
				getDTO().specification.getTemperatureCompensationTable(),
				getDTO().specification.temperatureCompensationTableCSV
		);
		
		if (isCustom())
			updateManufacturer(getDTO().specification.core.manufacturer);

	}

	@Override
	protected void onGlobalPreferencesUpdated() {
		// When global preferences change, the temperature table and both dates are redrawn from
		// the DTO; the other rows stay as they are.
		updateTemperatureCompensationTable(
				getDTO().specification.getTemperatureCompensationTable(),
				getDTO().specification.temperatureCompensationTableCSV
		);
		updateBirthDate(getDTO().birth);
		updateExpiryDate(getDTO().expiry);
	}

	// -----------------------------------------------------------------------------------
	// Overrides

	@Override
	protected BufferDTO getDTO() {
		// Read once from the arguments and then cached, so values set through the setters stay for
		// the fragment's lifetime.
		if (mDTO == null) {
			mDTO = (BufferDTO) getArguments()
                    .getSerializable("dto_bundle_key");
		}
		return mDTO;
	}

	@Override
	protected boolean isCustom() {
		return getDTO().specification.core.custom;
	}

	@Override
	protected DataTransferObject updateDTOWithNewData(
			Date birth,
			Date expiry,
			String category,
			String subCategory,
			String displayName,
			String description,
			String notes
	) {
		
		/*
		 * Save the change to the DTO with notes.
		 */
		
		getDTO().specification.core.category = category;
		getDTO().specification.core.subCategory = subCategory;

		// Ion type and units come from the spinners, not from the parameters.
		getDTO().specification.ionType = getEnteredIonType();
		getDTO().specification.units = getSelectedUnits();

		getDTO().displayName = displayName;
		getDTO().specification.core.description = description;

		getDTO().birth = birth;
		getDTO().expiry = expiry;

		getDTO().notes = notes;

		getDTO().batchNumber = getEnteredBatchNumber();

		// A display name becomes the default only when none is set yet; for example, a product
		// with an empty default name takes the first name saved.
		if (getDTO().specification.core.defaultDisplayName == null || getDTO().specification.core.defaultDisplayName.equals(""))
			getDTO().specification.core.defaultDisplayName = displayName;
		
		// Only custom items write back the table as CSV and the manufacturer, matching
		// setupManufacturer, which is called only for custom items.
		if (isCustom()) {

			getDTO().specification.temperatureCompensationTableCSV = createTemperatureCompensationTable();
			getDTO().specification.core.manufacturer = getEnteredManufacturer();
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
		// Units follow the ion type currently selected in the spinner, not the saved one.
		List<String> units = Electrode.getUnitsForIonType(
				getSelectedIonType(),
				false,
				false
		);

		return units;
	}

	@Override
	protected String getBirthLabelText() {
		return getString(R.string.opened_on);
	}

	@Override
	protected boolean isDescriptionEnabled() { return isCustom(); }

	@Override
	protected boolean isIonTypeSpinnerEnabled() {
		return isCustom();
	}

	@Override
	protected boolean isUnitsSpinnerEnabled() {
		return isCustom();
	}

	@Override
	protected boolean isItemSpecificDataValid() {
		// Both the batch number and the compensation table must pass.
		return isBatchNumberValid() && isTemperatureCompensationTableValid();
	}

	/**
	 * The saved units stay selected while the saved ion type is; another ion type starts at its
	 * first units.
	 */
	@Override
	protected void handleIonTypeItemClick() {
		updateUnitsSpinner(getSelectedIonType().equalsIgnoreCase(getDTO().specification.ionType) ? getDTO().specification.units : null);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// The value label follows the selected units and is touched only when the temperature
		// table exists.
		super.onItemSelected(parent, view, position, id);

		// Change display to match the currently selected units
		if (mTblTemperatureCompensation != null)
			updateTemperatureCompensationValueLabel(getSelectedUnits());
	}

	// -----------------------------------------------------------------------------------

	@Override
	protected Date getBirthDate() {
		return getDTO().birth;
	}

	@Override
	protected void setBirthDate(Date birthDate) {
		getDTO().birth = birthDate;
	}

	@Override
	protected Date getExpiryDate() {
		return getDTO().expiry;
	}

	@Override
	protected void setExpiryDate(Date expiryDate) {
		getDTO().expiry = expiryDate;
	}

	@Override
	protected List<String> getAvailableIonTypes() {
		// Buffers offer exactly these two ion types.
		List<String> types = new ArrayList<String>();
		types.add("pH");
		types.add("H+");
		return types;
	}

	// The batch number can only be entered while none is set yet
	@Override
	protected boolean isBatchNumberEnabled() {
		return !isPropertyPresent(getDTO().batchNumber);
	}

	// -----------------------------------------------------------------------------------
	
	@Override
	protected boolean isBirthButtonEnabled() {
		return true;
	}

	@Override
	protected boolean isSubCategoryEnabled() {
		return false;
	}

}
