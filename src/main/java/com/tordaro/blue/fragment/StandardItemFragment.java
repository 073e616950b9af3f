/*
 * Shows and edits a form for a standard, backed by a StandardDTO that getDTO reads from the
 * fragment arguments once and caches. The DTO's specification.core.custom flag, read through
 * isCustom, controls which fields are editable. Custom standards can change the ion type, units,
 * description, temperature and manufacturer, while the other fields are shown read-only. Picking
 * an ion type reloads the units spinner, and picking units redraws the strength from the saved
 * value. On save, updateDTOWithNewData copies the form into the DTO and writes the strength,
 * temperature and manufacturer only for custom standards.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.StandardDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StandardItemFragment extends InventoryItemFragment {

	public static final String TAG = "StandardItemFragment";
	
	private StandardDTO mDTO;
	private EditText mStrengthPerUnitEditText;
	private TextView mStrengthPerUnitLabel;

	public static StandardItemFragment newInstance(
			StandardDTO standardDTO, String currentIonType,
			boolean isNewProduct) {

		StandardItemFragment fragment = new StandardItemFragment();
		Bundle args = new Bundle();
		args.putSerializable("dto_bundle_key", standardDTO);
		args.putString("ion_type_bundle_key", currentIonType);
		args.putBoolean("is_new_product_bundle_key", isNewProduct);

		fragment.setArguments(args);
		return fragment;
	}

	public StandardItemFragment() {
		super(TAG);
	}
	
	@Override
	public void onViewPreSetup(Bundle savedInstanceState, View mView) {
		// Do Nothing
	}

	@Override
	public void onViewSetup() {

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
		setupStrengthPerUnitsRow();
		// Passes isCustom(), so the temperature row follows the same custom rule as the other
		// specification fields.
		setupTemperatureRow(isCustom());
		// The batch row is always shown; isBatchNumberEnabled lets it be edited only while the DTO
		// has no batch number.
		setupBatchNumberRow();
		
		// The manufacturer row is set up and filled only for custom standards; the same check
		// guards updateManufacturer below.
		if (isCustom())
			setupManufacturer();
			
		if (isPropertyPresent(getDTO().specification.msdsUrl))
			setupMSDSButtonRow();

		updateTitle(getString(R.string.standard));
		updateDisplayName(getDTO().displayName);
		updateDescription(getDTO().specification.core.description);
		updateNotes(getDTO().notes);
		updateCategory(getDTO().specification.core.category);
		updateSubCategory(getDTO().specification.core.subCategory);
		updateBirthDate(getDTO().birth);
		updateExpiryDate(getDTO().expiry);
		updateMSDSButton(getDTO().specification.msdsUrl);
		updateBatch(getDTO().batchNumber);
		updateIonTypeSpinner(getDTO().specification.ionType);
		updateStrengthPerUnit(getDTO().specification.value);
		updateTemperature(getDTO().specification.temperature);
		
		if (isCustom())
			updateManufacturer(getDTO().specification.core.manufacturer);
		
	}

	@Override
	protected void onGlobalPreferencesUpdated() {
		updateTemperature(getDTO().specification.temperature);
		updateBirthDate(getDTO().birth);
		updateExpiryDate(getDTO().expiry);
	}

	@Override
	protected StandardDTO getDTO() {
		if (mDTO == null) {
			mDTO  = (StandardDTO) getArguments().getSerializable("dto_bundle_key");
		}
		return mDTO;
	}
	
	@Override
	protected boolean isCustom() {
		
		return getDTO().specification.core.custom;
		
	}

	@Override
	protected DataTransferObject updateDTOWithNewData(Date birth, Date expiry, String category, String subCategory,
			String displayName, String description, String notes) {
		
		getDTO().specification.core.category = category;
		getDTO().specification.core.subCategory = subCategory;
		getDTO().specification.ionType = getEnteredIonType();
		getDTO().specification.units = getSelectedUnits();
		getDTO().displayName = displayName;
		getDTO().specification.core.description = description;
		getDTO().birth = birth;
		getDTO().expiry = expiry;
		getDTO().notes = notes;
		getDTO().batchNumber = getEnteredBatchNumber();
		
		// The default display name is filled once, from the first name saved while it is null or
		// empty, and later renames keep it.
		if (getDTO().specification.core.defaultDisplayName == null || getDTO().specification.core.defaultDisplayName.equals(""))
			getDTO().specification.core.defaultDisplayName = displayName;
			
		// Only custom standards overwrite the manufacturer, strength and temperature, so a
		// standard that is not custom keeps these specification values.
		if (isCustom()) {	
			getDTO().specification.core.manufacturer = getEnteredManufacturer();
			getDTO().specification.value = getEnteredStrengthPerUnit();
			getDTO().specification.temperature = getEnteredTemperatureCelsius();
		}
		
		return getDTO();
	}

	@Override
	protected List<String> getUnitsList() {

		// The units come from Electrode for whichever ion type is selected in the spinner, not the
		// saved one, so they follow a new choice.
		return Electrode.getUnitsForIonType(getSelectedIonType(), false, false);
	}

	@Override
	protected String getBirthLabelText() {
		return getString(R.string.opened_on);
	}

	@Override
	protected boolean isDescriptionEnabled() {
		return isCustom();
	}

	@Override
	protected boolean isSubCategoryEnabled() {
		return false;
	}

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
		
		// With &&, an invalid strength skips the temperature check.
		return isStrengthPerUnitValid() && isTemperatureValid();
	}
	
	@Override
	protected List<String> getAvailableIonTypes() {
		
		List<String> availableIonTypes = new ArrayList<String>();
		
		// Keeps only the ion types that Electrode.isISE accepts, in the order that getIonTypesAll
		// returns them.
		for (String ionType : Electrode.getIonTypesAll()) {
			
			if (Electrode.isISE(ionType))
				availableIonTypes.add(ionType);				
		}
		return availableIonTypes;
	}

	@Override
	protected boolean isBatchNumberEnabled() {
	
			// Editable only while no batch number is stored, so a batch number cannot be changed
			// once saved.
			return !isPropertyPresent(getDTO().batchNumber);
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
	protected void handleUnitsItemClick() {
		// Redraws the strength from the saved specification value, so picking units does not
		// convert any value that was typed.
		updateStrengthPerUnit(getDTO().specification.value);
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

	@Override
	protected String getMSDSUrl() {
		return getDTO().specification.msdsUrl;
	}

	@Override
	protected String getPartNumber() {
		// Both this and getMSDSUrl read from the DTO's specification instead of returning null as
		// the dilution and group forms do.
		return getDTO().specification.core.partNumber;
	}	
}
